/*
 * Drives robots through play by feeding GameMjCs commands of the form "<player> <cmd> <json>" and
 * reading the requests the robot sends back: 611 carries a discard, 612 a claim and 1005 a leave.
 * Each test first seats a fresh robot with joinRobot, so tests share only the running servers.
 */
package robot.mj;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static robot.mj.Fixture.*;

import com.taurus.core.entity.ITArray;
import com.taurus.core.entity.ITObject;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * 打牌：发牌、摸牌出牌、操作牌、结算、房间只剩机器人时退出
 */
class PlayTest {

    @BeforeAll
    static void start() throws Exception {
        Fixture.start((db0, db2) -> { });
    }

    @Test
    void bankerDiscardsThenDrawAndDiscard() throws Exception {
        joinRobot(9301);
        game.command("9301 811 {\"seat\":1,\"card_list\":[412,101,102,103,204,205,206,307,308,309,105,105,106,301]}");
        int first = param(awaitGame("player 9301 cmd 611")).getInt("card");
        // The deal holds one red dragon (412), and the first discard must not be it.
        assertNotEquals(412, first);

        game.command("9301 819 {\"seat\":1,\"card\":209}");
        game.command("9301 813 {}");
        // The awaited line is the one whose outcard_list already holds the first discard; its
        // card_list must have 14 cards including the drawn 209.
        ITArray hand = param(awaitGame("\"outcard_list\":[" + first + "]")).getTArray("card_list");
        assertEquals(14, hand.size());
        assertTrue(hand.toString().contains("209"));
    }

    @Test
    void claimsPreferHu() throws Exception {
        joinRobot(9302);
        game.command("9302 814 {\"tip_list\":[{\"id\":3,\"type\":2,\"opcard\":[105]},{\"id\":7,\"type\":6,\"opcard\":[105]}]}");
        ITObject claim = param(awaitGame("player 9302 cmd 612"));
        // Of the two offered claims the robot picks id 7 (type 6) over id 3 (type 2), with qi 0.
        assertEquals(7, claim.getInt("id"));
        assertEquals(0, claim.getInt("qi"));
    }

    @Test
    void settlementReleasesRobot() throws Exception {
        joinRobot(9303);
        game.command("9303 817 {\"type\":1}");
        awaitGame("player 9303 disconnected");
        // Settlement type 1 disconnects the robot and sets its gallrobot entry back to 0.
        assertEquals("0", gallrobot(9303));
    }

    @Test
    void leavesWhenAlone() throws Exception {
        String room2001 = joinRobot(9304);
        String room2009 = joinRobot(9305);
        // Commands 2001 and 2009 each lead their robot to send 1005, after which both rooms'
        // players lists are empty.
        game.command("9304 2001 {}");
        game.command("9305 2009 {\"aid\":9305}");
        awaitGame("player 9304 cmd 1005");
        awaitGame("player 9305 cmd 1005");
        await(() -> "[]".equals(players(room2001)) && "[]".equals(players(room2009)) && "0".equals(gallrobot(9304)));
    }
}
