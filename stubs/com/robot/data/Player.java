package com.robot.data;

/**
 * 替身：框架玩家类的替身。
 */
public class Player {
    protected Room room;

    public Player(int playerid, Room table, String session_id) {
        this.room = table;
    }
}
