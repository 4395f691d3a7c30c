/*
 * Feeds HuNanHongZhong JSON messages for commands 811 and 819, then checks the hand and the drawn
 * card it keeps.
 */
package robot.mj.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.taurus.core.entity.TObject;

import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import robot.mj.info.RobotUser;

import taurus.client.Message;
import taurus.client.TaurusClient;

class HuNanHongZhongTest {

    @Test
    void bankerDealLeavesThirteen() {
        // After this 14-tile deal the robot must hold 13 tiles, with one copy fewer of the tile it
        // chose, and that tile must not be 412.
        List<Integer> deal = List.of(412, 101, 102, 103, 204, 205, 206, 307, 308, 309, 105, 105, 106, 301);
        HuNanHongZhong robot = new HuNanHongZhong();
        robot.cardInHead("811", new Message("811", TObject.newFromJsonData("{\"seat\":1,\"card_list\":" + deal + "}")),
                new TaurusClient("127.0.0.1:1", "test", TaurusClient.ConnectionProtocol.Tcp));

        List<Integer> hand = robot.getHongZhongCardInhand();
        int card = robot.getChuGuoCardInhand().get(0);
        assertEquals(13, hand.size());
        assertNotEquals(412, card);
        assertEquals(Collections.frequency(deal, card) - 1, Collections.frequency(hand, card));
    }

    @Test
    void eachRobotKeepsItsDrawnCard() {
        RobotUser seat1 = new RobotUser();
        seat1.setSeat(1);
        HuNanHongZhong first = new HuNanHongZhong();
        HuNanHongZhong second = new HuNanHongZhong();
        // Two robots on the same seat draw different tiles, and the first must still report 101,
        // so the drawn tile is not shared between instances.
        first.getCard("819", new Message("819", TObject.newFromJsonData("{\"seat\":1,\"card\":101}")), seat1);
        second.getCard("819", new Message("819", TObject.newFromJsonData("{\"seat\":1,\"card\":202}")), seat1);
        assertEquals(101, first.getHongZhongSuanFaTest().drawnCards);
    }
}
