/*
 * Runs HongZhongSuanFaTest on fixed tile lists to check winning hands, the discards that leave a
 * ready hand, the tile chosen to discard and the pong decision.
 */
package taurus.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * 红中麻将规则测试：胡牌、听牌、出牌、碰牌。
 */
class HongZhongRulesTest {

    private final HongZhongSuanFaTest suanFa = new HongZhongSuanFaTest();

    /** 差一张听牌：打 301 听 105/108，打 105 听 301 */
    private static final int[] NEAR = {101, 102, 103, 204, 205, 206, 307, 308, 309, 105, 105, 106, 107, 301};

    private static List<Integer> hand(int... cards) {
        List<Integer> list = new ArrayList<>();
        for (int c : cards) {
            list.add(c);
        }
        return list;
    }

    /**
     * The last argument counts as the drawn tile but stays in the list, so analyzeDrawCard sees
     * the full hand including it.
     */
    private boolean hu(int... cards) {
        return (Boolean) suanFa.analyzeDrawCard(hand(cards), cards[cards.length - 1]).get("hu");
    }

    @Test
    void huTest() {
        // The first two hands need 412 to complete 307 308 and to pair 108 in seven pairs; the
        // last is expected to fail with 105 106 108 left over.
        assertTrue(hu(101, 102, 103, 205, 205, 205, 307, 308, 412, 104, 105, 106, 309, 309));
        assertTrue(hu(101, 101, 203, 203, 305, 305, 107, 107, 209, 209, 302, 302, 108, 412));
        assertTrue(hu(412, 412, 412, 412, 101, 105, 109, 203, 207, 301, 305, 309, 104, 208));
        assertFalse(hu(101, 102, 103, 201, 202, 203, 301, 302, 303, 105, 106, 108, 209, 209));
    }

    @Test
    void findDiscardToTing() {
        Map<Integer, Set<Integer>> ting = suanFa.findDiscardToTing(hand(NEAR));
        assertEquals(Map.of(301, Set.of(105, 108), 105, Set.of(301)), ting);
    }

    @Test
    void outCard() {
        List<Integer> near = hand(NEAR);
        // Of the two discards that leave a ready hand, 301 is chosen, and choosing it leaves the
        // list at 14 tiles.
        assertEquals("301", suanFa.outCardSuanFa(near, 0));
        assertEquals(14, near.size());
        assertEquals("105", suanFa.outCardSuanFa(hand(412, 105, 105, 105), 0));
        // This hand has no discard that leaves a ready hand, so the second argument decides the
        // result: 0 gives 101 and 309 gives 309.
        int[] loose = {412, 101, 104, 107, 202, 205, 208, 303, 306, 309, 105, 206, 304, 109};
        assertTrue(suanFa.findDiscardToTing(hand(loose)).isEmpty());
        assertEquals("101", suanFa.outCardSuanFa(hand(loose), 0));
        assertEquals("309", suanFa.outCardSuanFa(hand(loose), 309));
    }

    @Test
    void shouldPong() {
        // Pong on 412 is refused even with a pair in hand, and pong on 105 is refused with a
        // single 105 or when the hand is NEAR without 301. Of these four hands, only the scattered
        // one holding two 105 accepts.
        assertFalse(suanFa.shouldPong(412, hand(412, 412, 101, 104, 107, 202, 205, 208, 303, 306, 309, 201, 207)));
        assertFalse(suanFa.shouldPong(105, hand(105, 101, 109, 202, 205, 208, 303, 306, 309, 201, 207, 301, 304)));
        assertFalse(suanFa.shouldPong(105, hand(101, 102, 103, 204, 205, 206, 307, 308, 309, 105, 105, 106, 107)));
        assertTrue(suanFa.shouldPong(105, hand(105, 105, 101, 109, 202, 205, 208, 303, 306, 309, 201, 207, 301)));
    }
}
