/*
 * Reserves a random six-digit room number in Redis and fills in the room hash with group, play
 * type, an empty player list and the game server address. createRoomInRedis claims the key with
 * hsetnx first, writes the other fields afterwards, and returns the immutable RoomInfo value, or
 * null when any Redis or parsing step throws.
 */
package robot.mj;

import com.taurus.core.plugin.redis.Redis;
import com.taurus.core.util.Logger;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import redis.clients.jedis.Jedis;

/**
 * 在Redis中为机器人创建房间
 */
public class RoomCreator {
    private static final Logger log = Logger.getLogger(RoomCreator.class);

    /**
     * 创建房间：新的未使用的房间号，写入 room:<roomId>，游戏服地址取自Config
     * @return 房间信息，Redis失败时返回 null
     */
    public static RoomInfo createRoomInRedis(int groupId, int wanfaId, int robotId) {
        try (Jedis jedis = Redis.use().getJedis()) {
            String roomId;
            // hsetnx 占用房间号，已存在则换一个
            do {
                // nextInt's upper bound is exclusive, so ids run from 100000 to 999999; hsetnx
                // returns 0 when room:<id> already has an id field, and the loop then draws
                // another number.
                roomId = String.valueOf(ThreadLocalRandom.current().nextInt(100000, 1000000));
            } while (jedis.hsetnx("room:" + roomId, "id", roomId) == 0);

            // Integer.parseInt throws if the configured port is not numeric; the catch below then
            // logs and returns null, and the claimed room key keeps only its id field.
            RoomInfo roomInfo = new RoomInfo(roomId, groupId, wanfaId, Config.GAME_SERVER_HOST, Integer.parseInt(Config.GAME_SERVER_PORT));
            Map<String, String> room = new HashMap<>();
            room.put("group", String.valueOf(groupId));
            room.put("wanfa", String.valueOf(wanfaId));
            // A new room starts with nobody seated, stored as an empty JSON list.
            room.put("players", "[]");
            room.put("server_ip", roomInfo.getServerIp());
            room.put("server_port", String.valueOf(roomInfo.getServerPort()));
            // hset with a map writes all fields in one call and leaves the id field set by hsetnx
            // in place.
            jedis.hset("room:" + roomId, room);
            log.info("机器人{}的房间已创建: room:{}", robotId, roomId);
            return roomInfo;
        } catch (Exception e) {
            log.error("Redis创建房间失败，群组ID: {}, 玩法ID: {}", groupId, wanfaId, e);
            return null;
        }
    }

    /**
     * 房间信息
     */
    public static class RoomInfo {
        private final String roomId;
        private final int groupId;
        private final int wanfaId;
        private final String serverIp;
        private final int serverPort;

        public RoomInfo(String roomId, int groupId, int wanfaId, String serverIp, int serverPort) {
            this.roomId = roomId;
            this.groupId = groupId;
            this.wanfaId = wanfaId;
            this.serverIp = serverIp;
            this.serverPort = serverPort;
        }

        public String getRoomId() {
            return roomId;
        }

        public int getGroupId() {
            return groupId;
        }

        public int getWanfaId() {
            return wanfaId;
        }

        public String getServerIp() {
            return serverIp;
        }

        public int getServerPort() {
            return serverPort;
        }
    }
}
