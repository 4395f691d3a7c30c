/*
 * Checks what the robot server does at start-up with robots whose accounts still point at a room.
 * The seed lists robots 9401 and 9402 under g{383709}:play:22 with the default password, marks
 * 9401 as 1 and 9402 as 0 in gallrobot, and ties them to rooms 777001 and 777002, and GameMjCs
 * gets a reload state for 777001 before the server starts. The third test calls
 * RobotConnectionManager.connectGame directly on a RobotUser built by hand.
 */
package robot.mj;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static robot.mj.Fixture.*;

import com.taurus.core.entity.ITObject;
import com.taurus.core.entity.TObject;

import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import robot.mj.info.RobotUser;
import taurus.client.TaurusClient;

/**
 * 重启恢复：账号仍有房间的机器人重新进房，按 reloadInfo 轮到自己时出牌
 */
class RestartRecoveryTest {
    /**
     * Shared 14-card deal for seat 1, with no red dragon.
     */
    private static final String DEAL = "{\"seat\":1,\"card_list\":[101,102,103,204,205,206,307,308,309,105,105,106,107,301]}";

    @BeforeAll
    static void start() throws Exception {
        Fixture.start((db0, db2) -> {
            db2.hset("g{383709}:play:22", Map.of("9401", "1", "9402", "1"));
            db2.hset("{robot}:9401", "password", Config.DEFAULT_PASSWORD);
            db2.hset("{robot}:9402", "password", Config.DEFAULT_PASSWORD);
            db2.hset("gallrobot", Map.of("9401", "1", "9402", "0"));
            db0.hset("room:777001", Map.of("id", "777001", "group", "383709", "wanfa", "22", "players", "[9401,8001]"));
            db0.hset("{user}:9401", "roomid", "777001");
            db0.hset("room:777002", Map.of("id", "777002", "group", "383709", "wanfa", "22", "players", "[9402]"));
            db0.hset("{user}:9402", "roomid", "777002");
        }, "reload 777001 {\"curren_outcard_seat\":1,\"hand_card\":[101,102,103,204,205,206,307,308,309,105,105,106,107,209],"
                + "\"info_list\":[{\"playerid\":9401,\"outcard_list\":[301]}]}");
    }

    @Test
    void robotResumesItsRoomAndDiscards() throws Exception {
        awaitGame("player 9401 cmd 1002");
        ITObject discard = param(awaitGame("player 9401 cmd 611"));
        // The expected discard is 209, and outcard_list repeats 9401's [301] from the reload state
        // rather than starting empty.
        assertEquals(209, discard.getInt("card"));
        assertEquals("[301]", discard.getTArray("outcard_list").toString());
    }

    @Test
    void freedRobotWithEarlierRoomJoinsNewRoom() throws Exception {
        // 9402 的账号仍在 777002，但已被释放（gallrobot 为 0），重启后不回原房间
        Map<String, RobotUser> robots = EXGameController.robotRoomMapping;
        // Waits until 9402 is known under its own id with connecId 777002_9402 while no mapping
        // key 777002_9402 exists.
        await(() -> robots.get("9402") != null && "777002_9402".equals(robots.get("9402").getConnecId()) && !robots.containsKey("777002_9402"));

        String roomId = joinRobot(9402);
        assertTrue(robots.containsKey(roomId + "_9402"));
        game.command("9402 811 " + DEAL);
        awaitGame("player 9402 cmd 611");
    }

    @Test
    void connectGameReplacesDisconnectedClient() throws Exception {
        RobotUser robot = new RobotUser();
        robot.setRobotId("9403");
        robot.setCurrentRoomId(777003);
        robot.setGameHost("127.0.0.1");
        robot.setGamePort("26431");
        robot.setLoginsession("{user}:9403");
        robot.setIsLogin(true);
        // The client is built but not connected before connectGame is called.
        robot.setClient(new TaurusClient("127.0.0.1:26431", "hz9403", TaurusClient.ConnectionProtocol.Tcp));
        new RobotConnectionManager().connectGame(robot);

        // 新连接须带着游戏协议的监听：游戏服替身按这条请求认出连接的玩家，再推送发牌
        ITObject hello = TObject.newInstance();
        hello.putString("session", "{user}:9403,t9403");
        // Sent through getClient() after connectGame, so it uses whatever client connectGame left
        // on the robot.
        robot.getClient().send("1003", hello, response -> { });
        awaitGame("player 9403 cmd 1003");
        game.command("9403 811 " + DEAL);
        awaitGame("player 9403 cmd 611");
    }
}
