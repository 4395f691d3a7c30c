/*
 * Hand-editing helper that removes up to count copies of one card from a mutable list, stopping
 * early when none are left; a count of 0 or less removes nothing.
 */
package taurus.util;

import java.util.List;

/**
 * 通用工具类：手牌增删等小工具。
 */
public class Util {

    /**
     * 从手牌中删除最多 count 张指定的牌
     */
    public static void removeCard(List<Integer> hand, int card, int count) {
        for (int i = 0; i < count; i++) {
            // Integer.valueOf 保证按值删除而不是按下标删除
            if (!hand.remove(Integer.valueOf(card))) {
                break;
            }
        }
    }
}
