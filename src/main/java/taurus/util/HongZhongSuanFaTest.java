/*
 * Decides a Hong Zhong mahjong robot's plays from card values encoded as suit*100+rank (suits 1 to
 * 3, ranks 1 to 9) plus 412 for the wild red dragon. Every decision rests on counts, which turns a
 * hand into a 29-slot histogram, and on isHu, which tries each possible pair and hands the rest to
 * the recursive melds search, using red dragons to fill gaps. tingCards tries all 27 suit tiles
 * against a 3n+1 hand, findDiscardToTing tries each discard of a 3n+2 hand, and outCardSuanFa and
 * shouldPong build on those two.
 */
package taurus.util;

import com.taurus.core.util.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * 红中麻将算法：胡牌判断、听牌分析、出牌与碰牌决策。
 * 每个机器人一个实例：除 drawnCards 外不保存牌局状态，也从不修改传入的手牌。
 */
public class HongZhongSuanFaTest {

    private static final Logger log = Logger.getLogger(HongZhongSuanFaTest.class);

    /** 红中（万能牌） */
    private static final int HONG_ZHONG = 412;

    /** 计数数组下标：0-26 为万条筒，27 为红中，28 为无法识别的牌 */
    private static final int HZ = 27;
    private static final int OTHER = 28;

    /** 最近摸到的牌 */
    public int drawnCards = 0;

    /**
     * 分离分析手牌结构（贪心：先刻子，再顺子，再对子，剩下的是散牌）
     */
    public Map<String, Object> separateAndAnalyzeHand(List<Integer> hand) {
        // Works on a count array, so the greedy passes consume counts without touching the hand;
        // red dragons are only reported, never placed in melds here.
        int[] c = counts(hand);
        List<List<Integer>> melds = new ArrayList<>();
        List<Integer> pairs = new ArrayList<>();
        List<Integer> loose = new ArrayList<>();
        for (int i = 0; i < HZ; i++) {
            // Triplets go first for every tile, which can break up runs: 101 101 101 102 103 gives
            // a triplet of 101 and leaves 102 and 103 as loose cards.
            for (; c[i] >= 3; c[i] -= 3) {
                melds.add(List.of(tile(i), tile(i), tile(i)));
            }
        }
        for (int i = 0; i < HZ; i++) {
            // i % 9 <= 6 keeps a run inside one suit (start rank at most 7) and keeps i+2 at 26 or
            // below, so the red dragon slot is never read as part of a run.
            for (; i % 9 <= 6 && c[i] > 0 && c[i + 1] > 0 && c[i + 2] > 0; c[i]--, c[i + 1]--, c[i + 2]--) {
                melds.add(List.of(tile(i), tile(i + 1), tile(i + 2)));
            }
        }
        for (int i = 0; i < HZ; i++) {
            for (; c[i] >= 2; c[i] -= 2) {
                pairs.add(tile(i));
            }
            // After pairs are taken each slot holds 0 or 1, so a remaining 1 is a loose card.
            if (c[i] == 1) {
                loose.add(tile(i));
            }
        }
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("hongzhong", c[HZ]);
        result.put("melds", melds);
        result.put("pairs", pairs);
        result.put("loose", loose);
        log.info("手牌结构 红中:{} 面子:{} 对子:{} 散牌:{}", c[HZ], melds, pairs, loose);
        return result;
    }

    /**
     * 分析摸牌后的手牌（手牌已包含摸到的牌）：能否胡牌，不能胡时打哪张可听牌
     */
    public Map<String, Object> analyzeDrawCard(List<Integer> hand, int card) {
        Map<String, Object> result = separateAndAnalyzeHand(hand);
        boolean hu = isHu(hand);
        // Listening options are only worked out when the hand cannot already win; a winning hand
        // gets an empty map, and card is used only for the log line.
        Map<Integer, Set<Integer>> ting = hu ? new TreeMap<>() : findDiscardToTing(hand);
        result.put("hu", hu);
        result.put("ting", ting);
        log.info("摸牌:{} 是否胡牌:{} 打出后听牌:{}", card, hu, ting);
        return result;
    }

    /**
     * 手牌为 3n+2 张时，打出哪张（红中除外）后可以听牌，以及听哪些牌
     */
    public Map<Integer, Set<Integer>> findDiscardToTing(List<Integer> hand) {
        Map<Integer, Set<Integer>> result = new TreeMap<>();
        // A hand not of 3n+2 cards, such as 13 cards between draws, has nothing to discard and
        // gives an empty map.
        if (hand.size() % 3 != 2) {
            return result;
        }
        // The TreeSet visits each distinct card once, in ascending order, so the result map is
        // keyed in ascending card order too.
        for (int card : new TreeSet<>(hand)) {
            // Red dragons are never offered as discards.
            if (card == HONG_ZHONG) {
                continue;
            }
            List<Integer> rest = new ArrayList<>(hand);
            // Integer.valueOf makes remove delete one card by value, not by index.
            rest.remove(Integer.valueOf(card));
            Set<Integer> ting = tingCards(rest);
            if (!ting.isEmpty()) {
                result.put(card, ting);
            }
        }
        log.debug("打出后可听牌的选项: {}", result);
        return result;
    }

    /**
     * 是否碰牌：红中不碰，不足两张不碰，已经听牌不碰
     */
    public boolean shouldPong(int card, List<Integer> hand) {
        // Checks in order: the card is not a red dragon, the hand holds at least two copies, and
        // the hand as passed is not listening; tingCards only answers for a 3n+1 hand, so a hand
        // of any other size always counts as not listening.
        boolean pong = card != HONG_ZHONG && Collections.frequency(hand, card) >= 2 && tingCards(hand).isEmpty();
        log.info("碰牌判断 牌:{} 结果:{}", card, pong);
        return pong;
    }

    /**
     * 出牌算法：保留红中；优先打出后听牌最多的牌；否则打最没用的牌（幺九优先，同分打桌面刚出的牌）
     */
    public String outCardSuanFa(List<Integer> hand, int tableCard) {
        if (hand == null || hand.isEmpty()) {
            return "";
        }
        // 0 is never a card value, so best == 0 means no choice has been made yet.
        int best = 0;
        Map<Integer, Set<Integer>> ting = findDiscardToTing(hand);
        for (Map.Entry<Integer, Set<Integer>> e : ting.entrySet()) {
            // Only a strictly larger waiting set replaces the current best, so on a tie the lowest
            // discard wins because entries come in ascending order.
            if (best == 0 || e.getValue().size() > ting.get(best).size()) {
                best = e.getKey();
            }
        }
        if (best == 0) {
            // 分数越小越没用：有用度*4，非幺九+2，不是桌面牌+1
            int bestScore = Integer.MAX_VALUE;
            for (int card : new TreeSet<>(hand)) {
                int rank = card % 100;
                // Usefulness is weighted by 4 so it outranks both tie-breakers together (2+1=3).
                // Example with tableCard 301: a lone 109 with no 107 or 108 scores 0+0+1=1, a lone
                // 105 scores 0+2+1=3, so 109 goes first.
                int score = usefulness(hand, card) * 4 + (rank == 1 || rank == 9 ? 0 : 2) + (card == tableCard ? 0 : 1);
                // The red dragon is scored but never chosen here; ties keep the lower card because
                // the comparison is strict.
                if (card != HONG_ZHONG && score < bestScore) {
                    bestScore = score;
                    best = card;
                }
            }
        }
        // Reached only when no listening discard exists and every card in the hand is a red
        // dragon.
        if (best == 0) {
            best = HONG_ZHONG; // 手里只剩红中
        }
        log.info("出牌算法 手牌:{} 桌面牌:{} 打出:{}", hand, tableCard, best);
        return String.valueOf(best);
    }

    /** 有用度：每多一张相同的牌 +3，相邻的牌 +2，隔一张的牌 +1；0 表示孤张 */
    private int usefulness(List<Integer> hand, int card) {
        // Example for 105 in 104 105 105 107: one extra copy gives 3, neighbour 104 gives 2 and
        // 107, two away, gives 1, for 6 in all.
        int score = 3 * (Collections.frequency(hand, card) - 1);
        for (int d = 1; d <= 2; d++) {
            score += (hand.contains(card - d) ? 3 - d : 0) + (hand.contains(card + d) ? 3 - d : 0);
        }
        return score;
    }

    /** 3n+1 张手牌听哪些牌（27 种万条筒） */
    private Set<Integer> tingCards(List<Integer> hand) {
        Set<Integer> result = new TreeSet<>();
        if (hand.size() % 3 != 1) {
            return result;
        }
        // One extra slot is appended once and overwritten with each candidate, so no new list is
        // built per tile; isHu only reads the list.
        List<Integer> test = new ArrayList<>(hand);
        test.add(0);
        // Red dragons are not tried as a winning card; only the 27 suit tiles are.
        for (int i = 0; i < HZ; i++) {
            test.set(test.size() - 1, tile(i));
            if (isHu(test)) {
                result.add(tile(i));
            }
        }
        return result;
    }

    /** 胡牌判断：n 个面子加一对将，或十四张的七对；红中可当任意牌，四个红中直接胡 */
    private boolean isHu(List<Integer> hand) {
        int[] c = counts(hand);
        int hz = c[HZ];
        // Any card outside the three suits and the red dragon makes the hand unwinnable.
        if (hand.size() % 3 != 2 || c[OTHER] > 0) {
            return false;
        }
        // Four red dragons win outright once the size check above has passed.
        if (hz == 4) {
            return true;
        }
        // Seven pairs: each suit tile with an odd count needs one red dragon to complete its pair,
        // so 14 cards with three odd counts and three red dragons give single 3 <= 3 and win.
        if (hand.size() == 14) {
            int single = 0;
            for (int i = 0; i < HZ; i++) {
                single += c[i] % 2;
            }
            if (single <= hz) {
                return true;
            }
        }
        // 选将：两张相同、一张加红中、或两张红中
        for (int i = 0; i < HZ; i++) {
            // use is how many real copies go into the pair (1 or 2) and 2 - use red dragons make
            // up the rest; counts are put back right after the trial so the next choice starts
            // from the same state.
            int use = Math.min(c[i], 2);
            if (use > 0 && hz >= 2 - use) {
                c[i] -= use;
                // hz - 2 + use is the red dragons left after the pair: with hz 1 and a single 105
                // as the pair card, use 1 leaves 0.
                boolean ok = melds(c, hz - 2 + use);
                c[i] += use;
                if (ok) {
                    return true;
                }
            }
        }
        // Last choice: the pair is two red dragons.
        return hz >= 2 && melds(c, hz - 2);
    }

    /** 剩下的牌能否全部组成面子（w 为可用红中数） */
    private boolean melds(int[] c, int w) {
        // Always builds a meld around the lowest remaining tile, since that tile must belong to
        // some meld; this stops the search from trying the same grouping in different orders.
        int i = 0;
        while (i < HZ && c[i] == 0) {
            i++;
        }
        // Each meld removes three units, real or wild, from a total that was a multiple of three,
        // so the red dragons left here also number a multiple of three.
        if (i == HZ) { // 剩下的红中自成刻子
            return true;
        }
        // 刻子，缺的用红中补
        int use = Math.min(c[i], 3);
        if (w >= 3 - use) {
            c[i] -= use;
            boolean ok = melds(c, w - 3 + use);
            c[i] += use;
            if (ok) {
                return true;
            }
        }
        // 含第 i 张的顺子（起点 s 在同一花色内），缺的用红中补
        for (int s = Math.max(i - 2, i - i % 9); s <= i && s % 9 <= 6; s++) {
            int need = 0;
            for (int k = s; k < s + 3; k++) {
                // Each empty slot in the run costs one red dragon; tiles below i are already zero,
                // so only i and higher tiles give real cards.
                need += c[k] == 0 ? 1 : 0;
            }
            if (need > w) {
                continue;
            }
            // took records which slots gave a real card, so exactly those are put back after the
            // recursive call.
            boolean[] took = new boolean[3];
            for (int k = 0; k < 3; k++) {
                took[k] = c[s + k] > 0;
                c[s + k] -= took[k] ? 1 : 0;
            }
            boolean ok = melds(c, w - need);
            for (int k = 0; k < 3; k++) {
                c[s + k] += took[k] ? 1 : 0;
            }
            if (ok) {
                return true;
            }
        }
        return false;
    }

    /** 统计每种牌的数量 */
    private int[] counts(List<Integer> hand) {
        int[] c = new int[OTHER + 1];
        for (int card : hand) {
            int suit = card / 100;
            int rank = card % 100;
            // Example: 307 has suit 3 and rank 7, giving index (3-1)*9+7-1 = 24; 412 goes to slot
            // 27, and values such as 110 or 501 go to slot 28.
            c[card == HONG_ZHONG ? HZ : suit >= 1 && suit <= 3 && rank >= 1 && rank <= 9 ? (suit - 1) * 9 + rank - 1 : OTHER]++;
        }
        return c;
    }

    /** 下标转牌值 */
    private static int tile(int index) {
        // Inverse of counts: index 24 gives (24/9+1)*100 + 24%9 + 1 = 307.
        return (index / 9 + 1) * 100 + index % 9 + 1;
    }
}
