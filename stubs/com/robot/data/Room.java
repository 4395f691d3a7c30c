package com.robot.data;

import java.util.Map;

/**
 * 替身：框架房间类的替身（机器人服务器不使用其中的数据）。
 */
public class Room {
    public Room(String roomid, Map<String, String> redis_room_map) {
    }
}
