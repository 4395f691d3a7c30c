/*
 * Logs robot accounts in against Redis. Database group1_db0 holds each user's token set and one
 * key per token, and group1_db2 holds robot passwords. fastLogin reuses any token that still
 * exists as a key, idPasswordLogin checks the password and issues a new token, and both build the
 * same reply through loginResult. Each method opens its own connections and closes them in
 * finally, even when it returns null.
 */
package robot.mj.business;

import com.taurus.core.entity.ITObject;
import com.taurus.core.entity.TObject;
import com.taurus.core.plugin.redis.Redis;
import com.taurus.core.util.Logger;

import java.util.UUID;

import redis.clients.jedis.Jedis;

/**
 * 机器人账号登录
 * 返回 {token, account: {id, roomid（在房间中时）}}，失败返回 null
 */
public class AccountBusiness {
    private static final Logger log = Logger.getLogger(AccountBusiness.class);

    /**
     * 快速登录：使用 {user}:<id>_token 中仍有效的token
     */
    public ITObject fastLogin(int id) {
        Jedis jedis0 = Redis.use("group1_db0").getJedis();
        try {
            // smembers gives no order, so with several live tokens any one may be chosen; an empty
            // or missing set falls through to null.
            for (String token : jedis0.smembers("{user}:" + id + "_token")) {
                // A token counts as live only while its own key exists, which is the key
                // idPasswordLogin writes below.
                if (jedis0.exists(token)) {
                    log.info("机器人{}快速登录成功", id);
                    return loginResult(jedis0, id, token);
                }
            }
            return null;
        } finally {
            jedis0.close();
        }
    }

    /**
     * 账号密码登录：校验 {robot}:<id> 的密码，生成新token
     */
    public ITObject idPasswordLogin(int id, String password) {
        Jedis jedis0 = Redis.use("group1_db0").getJedis();
        Jedis jedis2 = Redis.use("group1_db2").getJedis();
        try {
            String robotPassword = jedis2.hget("{robot}:" + id, "password");
            // A robot with no password field is refused just like a wrong password.
            if (robotPassword == null || !robotPassword.equals(password)) {
                log.warn("机器人{}密码登录失败", id);
                return null;
            }
            String userKey = "{user}:" + id;
            // A random UUID without dashes gives a 32-character hex token; it joins the user's
            // token set and is stored as a key pointing back to {user}:<id>, which is what
            // fastLogin checks with exists.
            String token = UUID.randomUUID().toString().replace("-", "");
            jedis0.sadd(userKey + "_token", token);
            jedis0.set(token, userKey);
            log.info("机器人{}密码登录成功", id);
            return loginResult(jedis0, id, token);
        } finally {
            jedis0.close();
            jedis2.close();
        }
    }

    private ITObject loginResult(Jedis jedis0, int id, String token) {
        ITObject account = TObject.newInstance();
        account.putInt("id", id);
        String roomid = jedis0.hget("{user}:" + id, "roomid");
        if (roomid != null) {
            // roomid is added only when the user hash has one; parseInt throws if the stored value
            // is not numeric.
            account.putInt("roomid", Integer.parseInt(roomid));
        }
        ITObject result = TObject.newInstance();
        result.putString("token", token);
        result.putTObject("account", account);
        return result;
    }
}
