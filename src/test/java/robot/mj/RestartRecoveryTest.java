package robot.mj;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static robot.mj.Fixture.*;

import com.taurus.core.entity.ITObject;

import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * 重启恢复：账号仍有房间的机器人重新进房，按 reloadInfo 轮到自己时出牌
 */
class RestartRecoveryTest {

    @Test
    void robotResumesItsRoomAndDiscards() throws Exception {
        Fixture.start((db0, db2) -> {
            db2.hset("g{383709}:play:22", "9401", "1");
            db2.hset("{robot}:9401", "password", Config.DEFAULT_PASSWORD);
            db2.hset("gallrobot", "9401", "1");
            db0.hset("room:777001", Map.of("id", "777001", "group", "383709", "wanfa", "22", "players", "[9401,8001]"));
            db0.hset("{user}:9401", "roomid", "777001");
        }, "reload 777001 {\"curren_outcard_seat\":1,\"hand_card\":[101,102,103,204,205,206,307,308,309,105,105,106,107,209],"
                + "\"info_list\":[{\"playerid\":9401,\"outcard_list\":[301]}]}");

        awaitGame("player 9401 cmd 1002");
        ITObject discard = param(awaitGame("player 9401 cmd 611"));
        assertEquals(209, discard.getInt("card"));
        assertEquals("[301]", discard.getTArray("outcard_list").toString());
    }
}
