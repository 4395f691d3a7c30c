/*
 * Room subclass for the robot server; it only forwards the room id and Redis map to Room.
 */
package robot.mj;

import com.robot.data.Room;

import java.util.Map;

/**
 * 红中麻将机器人房间
 * 继承自Room
 */
public class EXRoom extends Room {

    public EXRoom(String roomid, Map<String, String> redis_room_map) {
        super(roomid, redis_room_map);
    }
}
