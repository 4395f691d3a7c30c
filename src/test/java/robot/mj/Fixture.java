/*
 * Shared static state for the integration tests. start runs first in each test class: it sets
 * system properties, seeds Redis, starts the GameMjCs server on port 26431 and then the robot
 * server, and connects the mgr client to port 8711. Every line GameMjCs prints is kept in
 * gameLines, and awaitGame and await poll that list or any other condition for up to 15 seconds.
 * joinRobot chains createRoom, a 225 request and two waits, so a test gets a robot already seated
 * and ready.
 */
package robot.mj;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.fail;

import com.taurus.core.entity.ITObject;
import com.taurus.core.entity.TObject;
import com.taurus.core.plugin.redis.Redis;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import redis.clients.jedis.Jedis;

import standin.GameMjCs;
import standin.RobotMgr;
import taurus.client.MessageResponse;
import taurus.client.TaurusClient;

/**
 * 测试环境（每个测试类一个 JVM）：清空 Redis 0、2 号库并写入测试数据，启动游戏服替身和机器人服务器，
 * 以 robot_mgr 替身的方式发请求。
 */
class Fixture {
    static final List<String> gameLines = new CopyOnWriteArrayList<>();
    static GameMjCs game;
    static TaurusClient mgr;

    /** 服务器启动前：seed(db0, db2) 写入数据，gameCommands 作为游戏服替身的标准输入行执行 */
    static void start(SeedRedis seed, String... gameCommands) throws Exception {
        // The values match the ports used below: 26431 for GameMjCs and 8711 for the mgr client.
        System.setProperty("game.host", "127.0.0.1");
        System.setProperty("game.port", "26431");
        System.setProperty("gameSetting.port", "8711");
        // Both databases are wiped before seeding, so each test class starts with only the data
        // its own seed writes.
        try (Jedis db0 = Redis.use().getJedis(); Jedis db2 = Redis.use("group1_db2").getJedis()) {
            db0.flushDB();
            db2.flushDB();
            seed.accept(db0, db2);
        }
        // Only println(String) is captured: it is echoed to stdout and recorded in gameLines, and
        // every other write goes to the null stream.
        game = new GameMjCs(new PrintStream(OutputStream.nullOutputStream()) {
            @Override
            public void println(String line) {
                System.out.println(line);
                gameLines.add(line);
            }
        });
        game.start(26431);
        // Commands run after GameMjCs starts but before the robot server, so state such as a
        // reload entry is ready when the robot server comes up.
        for (String command : gameCommands) {
            game.command(command);
        }
        new EXMainServer().start();
        mgr = new TaurusClient("127.0.0.1:8711", "robot_mgr", TaurusClient.ConnectionProtocol.Tcp);
        mgr.connect();
    }

    interface SeedRedis {
        void accept(Jedis db0, Jedis db2);
    }

    static MessageResponse request(String cmd, String json) throws Exception {
        return RobotMgr.request(mgr, cmd, TObject.newFromJsonData(json));
    }

    static Jedis db0() {
        return Redis.use().getJedis();
    }

    static Jedis db2() {
        return Redis.use("group1_db2").getJedis();
    }

    /** 等待游戏服替身打印出含有 text 的一行 */
    static String awaitGame(String text) throws InterruptedException {
        String[] found = new String[1];
        // The lambda stores the first matching line in found[0] so it can be returned after await;
        // gameLines is copy-on-write, so streaming it while lines are appended is allowed.
        await(() -> (found[0] = gameLines.stream().filter(line -> line.contains(text)).findFirst().orElse(null)) != null);
        return found[0];
    }

    /** 游戏服替身打印的请求参数 */
    static ITObject param(String line) {
        // Takes the JSON from the first '{' to the end of the line; a line with no brace makes
        // indexOf return -1 and substring throw.
        return TObject.newFromJsonData(line.substring(line.indexOf('{')));
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        // 150 checks 100 ms apart make the 15-second limit; the final check catches a condition
        // that turns true during the last sleep.
        for (int i = 0; i < 150 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        if (!condition.getAsBoolean()) {
            fail("15 秒内条件未满足");
        }
    }

    static String players(String roomId) {
        try (Jedis db0 = db0()) {
            return db0.hget("room:" + roomId, "players");
        }
    }

    static String gallrobot(int robotId) {
        try (Jedis db2 = db2()) {
            return db2.hget("gallrobot", String.valueOf(robotId));
        }
    }

    /** create_room_for_robot，返回房间号 */
    static String createRoom(int robotId) throws Exception {
        // Group 383709 and play type 22 are fixed; the room number comes back as roomKey.
        ITObject room = request("create_room_for_robot", "{\"groupId\":383709,\"wanfaId\":22,\"robotId\":" + robotId + "}").messageData.param;
        assertNotNull(room.getString("roomKey"));
        return room.getString("roomKey");
    }

    /** 创建房间并用 225 让机器人进房，等到 1003 准备完成；返回房间号 */
    static String joinRobot(int robotId) throws Exception {
        String roomId = createRoom(robotId);
        mgr.send("225", TObject.newFromJsonData(joinRoomParams(robotId, roomId)), response -> { });
        // The 1003 line shows the robot has sent its ready request; its gallrobot entry turning to
        // 1 is awaited next.
        awaitGame("player " + robotId + " cmd 1003");
        await(() -> "1".equals(gallrobot(robotId)));
        return roomId;
    }

    /** 225 与 HTTP 进房的参数 */
    static String joinRoomParams(int robotId, String roomId) {
        // roomid is sent as a JSON string here; JoinTest also covers the numeric form.
        return "{\"robotid\":" + robotId + ",\"roomid\":\"" + roomId + "\",\"groupid\":383709}";
    }
}
