package taurus.client.business;

import com.taurus.core.entity.ITObject;
import com.taurus.core.entity.TObject;
import com.taurus.core.plugin.redis.Redis;

import redis.clients.jedis.Jedis;

/**
 * 替身：客户端库群组房间业务的替身。
 * joinRoom：房间 roomKey（room:<roomId>）须存在且属于该群组，然后写入用户 session（{user}:<id>）的 roomid。
 */
public class GroupRoomBusiness {

    /**
     * @param x 未使用
     * @return code 0 成功；非 0 失败，并带 message
     */
    public static ITObject joinRoom(int groupId, String roomKey, String session, Object x) {
        ITObject result = TObject.newInstance();
        Jedis jedis = Redis.use().getJedis();
        try {
            String group = jedis.hget(roomKey, "group");
            if (group == null) {
                result.putInt("code", 1);
                result.putString("message", "房间不存在: " + roomKey);
            } else if (!group.equals(String.valueOf(groupId))) {
                result.putInt("code", 2);
                result.putString("message", "房间不属于群组: " + groupId);
            } else if (session == null) {
                result.putInt("code", 3);
                result.putString("message", "缺少用户session");
            } else {
                jedis.hset(session, "roomid", roomKey.substring(roomKey.indexOf(':') + 1));
                result.putInt("code", 0);
            }
            return result;
        } finally {
            jedis.close();
        }
    }
}
