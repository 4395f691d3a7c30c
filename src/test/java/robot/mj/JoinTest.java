/*
 * Integration tests for the routes a robot takes into a room: mgr requests 225 and 226, the HTTP
 * endpoint on port 9722, and 2002 followed by 2003. All tests share one Fixture start, so each
 * uses its own robot ids and fresh rooms. Results are read from the room's players field in Redis,
 * from EXGameController.robotRoomMapping and from lines printed by GameMjCs.
 */
package robot.mj;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static robot.mj.Fixture.*;

import com.taurus.core.entity.TObject;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import redis.clients.jedis.Jedis;

/**
 * 进房：225、226、HTTP、2002+2003
 */
class JoinTest {
    private static final URI JOIN_URI = URI.create("http://127.0.0.1:9722/robot/joinRoom");

    @BeforeAll
    static void start() throws Exception {
        // The seed writes a password for robot 9202 only; every other robot id starts with no
        // Redis data.
        Fixture.start((db0, db2) -> db2.hset("{robot}:9202", "password", "p"));
    }

    private static HttpResponse<String> post(String body) throws Exception {
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(JOIN_URI).POST(HttpRequest.BodyPublishers.ofString(body)).build(),
                HttpResponse.BodyHandlers.ofString());
    }

    /**
     * Overwrites the players JSON so a test can set who is already seated.
     */
    private static void setPlayers(String roomId, String players) {
        try (Jedis db0 = db0()) {
            db0.hset("room:" + roomId, "players", players);
        }
    }

    @Test
    void join225() throws Exception {
        String roomId = joinRobot(9201);
        assertEquals("[9201]", players(roomId));
        // Mapping keys take the form <roomId>_<robotId>.
        assertTrue(EXGameController.robotRoomMapping.containsKey(roomId + "_9201"));

        // 第二个机器人进同一房间，不清理仍在房间中的第一个机器人的映射
        mgr.send("225", TObject.newFromJsonData(joinRoomParams(9210, roomId)), response -> { });
        awaitGame("player 9210 cmd 1003");
        assertEquals("[9201,9210]", players(roomId));
        assertTrue(EXGameController.robotRoomMapping.containsKey(roomId + "_9201"));
    }

    @Test
    void refusals225() throws Exception {
        String twoReal = createRoom(9203);
        setPlayers(twoReal, "[8001,8002]");
        // With players 8001 and 8002 already seated, 225 is refused with return code 1.
        assertEquals(1, request("225", joinRoomParams(9203, twoReal)).returnCode);

        String realAndRobot = createRoom(9203);
        setPlayers(realAndRobot, "[8001,9202]");
        // A room with 8001 and robot 9202 is refused the same way.
        assertEquals(1, request("225", joinRoomParams(9203, realAndRobot)).returnCode);

        // Redis 中有本机器人，而本地映射中该房间是另一个机器人：code 2
        String taken = joinRobot(9204);
        setPlayers(taken, "[9205]");
        HttpResponse<String> response = post(joinRoomParams(9205, taken));
        // HTTP reports refusals in the body: the status stays 200 and the code field carries the
        // result.
        assertEquals(200, response.statusCode());
        assertEquals(2, TObject.newFromJsonData(response.body()).getInt("code"));
    }

    @Test
    void active226SkipsChecks() throws Exception {
        String roomId = createRoom(9206);
        setPlayers(roomId, "[8001,8002]");
        // 226 joins the same kind of two-player room that 225 refused, and the robot is appended
        // to players.
        mgr.send("226", TObject.newFromJsonData(joinRoomParams(9206, roomId)), response -> { });
        awaitGame("player 9206 cmd 1003");
        assertEquals("[8001,8002,9206]", players(roomId));
    }

    @Test
    void httpAnswers() throws Exception {
        HttpResponse<String> get = HttpClient.newHttpClient().send(HttpRequest.newBuilder(JOIN_URI).GET().build(),
                HttpResponse.BodyHandlers.ofString());
        // GET gives 405, and a POST without groupid gives 400.
        assertEquals(405, get.statusCode());
        assertEquals(400, post("{\"robotid\":9207,\"roomid\":\"1\"}").statusCode());

        String roomId = createRoom(9207);
        HttpResponse<String> ok = post(joinRoomParams(9207, roomId));
        assertEquals(200, ok.statusCode());
        assertEquals(0, TObject.newFromJsonData(ok.body()).getInt("code"));
        awaitGame("player 9207 cmd 1003");

        // 房间号为 JSON 数字
        String numeric = createRoom(9209);
        HttpResponse<String> number = post("{\"robotid\":9209,\"roomid\":" + numeric + ",\"groupid\":383709}");
        assertEquals(0, TObject.newFromJsonData(number.body()).getInt("code"));
        awaitGame("player 9209 cmd 1003");
    }

    @Test
    void join2002Then2003PlaysDeal() throws Exception {
        // 房间号不是数字的 2002：1002 回调抛出异常，事件线程须继续处理之后的事件
        request("2002", "{\"connecId\":\"abc_9212\",\"session\":\"{user}:9212,t9212\",\"groupId\":383709,\"roomId\":\"abc\",\"robotId\":\"9212\"}");
        awaitGame("player 9212 cmd 1002");

        String roomId = createRoom(9208);
        String connecId = roomId + "_9208";
        assertEquals(0, request("2002", "{\"connecId\":\"" + connecId + "\",\"session\":\"{user}:9208,t9208\",\"groupId\":383709,\"roomId\":\""
                + roomId + "\",\"robotId\":\"9208\"}").returnCode);
        String line = awaitGame("player 9208 cmd 1002");
        // Everything before " player" names the connection, so later lines that start with it came
        // over the same connection.
        String connection = line.substring(0, line.indexOf(" player"));
        await(() -> EXGameController.robotRoomMapping.containsKey(connecId));

        assertEquals(0, request("2003", "{\"connecId\":\"" + connecId + "\"}").returnCode);
        assertTrue(awaitGame("player 9208 cmd 1003").startsWith(connection));
        // A 14-card deal to seat 1 makes the robot discard, and the 611 must arrive on the
        // connection opened by 2002.
        game.command("9208 811 {\"seat\":1,\"card_list\":[101,102,103,204,205,206,307,308,309,105,105,106,107,301]}");
        assertTrue(awaitGame("player 9208 cmd 611").startsWith(connection));
    }
}
