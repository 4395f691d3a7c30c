/*
 * Starts the robot server once through Fixture after seeding Redis. It then checks three things:
 * that robots log in at start-up, that init_connection answers by client type, and that
 * create_room_for_robot writes a room hash. Results are read back from db0.
 */
package robot.mj;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static robot.mj.Fixture.*;

import com.taurus.core.entity.ITObject;

import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import redis.clients.jedis.Jedis;

/**
 * 启动时的机器人登录、init_connection、create_room_for_robot
 */
class StartTest {

    @BeforeAll
    static void start() throws Exception {
        // Three robots are listed under g{383709}:play:22. 9101 already owns token tok9101, 9102
        // has a {robot} entry with Config.DEFAULT_PASSWORD and 9103 has another password, so the
        // test can tell a reused token, a new login and a refusal apart.
        Fixture.start((db0, db2) -> {
            db2.hset("g{383709}:play:22", Map.of("9101", "1", "9102", "1", "9103", "1"));
            db0.sadd("{user}:9101_token", "tok9101");
            db0.set("tok9101", "{user}:9101");
            db2.hset("{robot}:9102", "password", Config.DEFAULT_PASSWORD);
            db2.hset("{robot}:9103", "password", "other");
        });
    }

    @Test
    void startLogsInRobots() throws Exception {
        Map<String, robot.mj.info.RobotUser> robots = EXGameController.robotRoomMapping;
        await(() -> robots.get("9101").isLogin && robots.get("9102").isLogin);
        assertFalse(robots.get("9103").isLogin);
        try (Jedis db0 = db0()) {
            // 9101 keeps exactly its seeded token, while 9102 gets exactly one new token whose
            // value maps back to {user}:9102.
            assertEquals(Set.of("tok9101"), db0.smembers("{user}:9101_token"));
            Set<String> tokens = db0.smembers("{user}:9102_token");
            assertEquals(1, tokens.size());
            assertEquals("{user}:9102", db0.get(tokens.iterator().next()));
            assertTrue(db0.smembers("{user}:9103_token").isEmpty());
        }
    }

    @Test
    void initConnection() throws Exception {
        assertEquals(0, request("init_connection", "{\"type\":\"robot_mj_cs\",\"client\":\"robot_mgr\"}").returnCode);
        assertEquals(1, request("init_connection", "{\"type\":\"game_mj_cs\",\"client\":\"robot_mgr\"}").returnCode);
    }

    @Test
    void createRoomForRobot() throws Exception {
        ITObject room = request("create_room_for_robot", "{\"groupId\":383709,\"wanfaId\":22,\"robotId\":9104}").messageData.param;
        assertEquals(9104, room.getInt("robotId"));
        assertEquals(22, room.getInt("wanfaId"));
        try (Jedis db0 = db0()) {
            // The hash must equal this map exactly, so robotId is echoed in the reply but not
            // stored, and players starts as an empty list.
            assertEquals(Map.of("id", room.getString("roomKey"), "group", "383709", "wanfa", "22", "players", "[]",
                    "server_ip", "127.0.0.1", "server_port", "26431"), db0.hgetAll("room:" + room.getString("roomKey")));
        }
    }
}
