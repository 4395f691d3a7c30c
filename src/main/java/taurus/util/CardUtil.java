/*
 * Copies card values, in list order, into a new Taurus int array; a null element fails when it is
 * unboxed.
 */
package taurus.util;

import com.taurus.core.entity.ITArray;
import com.taurus.core.entity.TArray;

import java.util.List;

/**
 * 牌工具类
 */
public class CardUtil {

    /**
     * 牌列表转为ITArray
     */
    public static ITArray maJiangToTArray(List<Integer> cards) {
        ITArray array = TArray.newInstance();
        for (Integer card : cards) {
            array.addInt(card);
        }
        return array;
    }
}
