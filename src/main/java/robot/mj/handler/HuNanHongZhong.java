/*
 * Keeps one robot's mahjong table state: its hand, the cards it has discarded, the last card
 * broadcast as played, and its seat, id, session and token. Server messages arrive as command
 * codes. "811" deals the hand, "812" records a played card, "819" adds a drawn card and "820" only
 * logs a turn change. Each fills the shared lists. Hand analysis and discard choices are delegated
 * to a per-robot HongZhongSuanFaTest. Replies go out through the TaurusClient on a pooled thread
 * after a short random delay. The hand, discards, session and token can be saved to, restored from
 * and removed from a Redis hash keyed by connection id.
 */
package robot.mj.handler;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.taurus.core.entity.ITArray;
import com.taurus.core.entity.ITObject;
import com.taurus.core.entity.TObject;
import com.taurus.core.plugin.redis.Redis;
import com.taurus.core.util.Logger;
import com.taurus.core.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.Set;

import redis.clients.jedis.Jedis;

import robot.mj.info.RobotUser;
import robot.mj.thread.ThreadPoolConfig;

import taurus.client.Message;
import taurus.client.TaurusClient;
import taurus.util.CardUtil;
import taurus.util.HongZhongSuanFaTest;
import taurus.util.Util;

@SuppressWarnings("unused")
public class HuNanHongZhong {

    private static final Logger log = Logger.getLogger(HuNanHongZhong.class);

    /**
     * 手牌
     */
    private final List<Integer> hongZhongCardInhand = new ArrayList<Integer>();


    /**
     * 出牌的牌
     */
    private final List<Integer> hongZhongchuguopai = new ArrayList<Integer>();
    /**
     * 座位号
     */
    private int seat = 0;

    /**
     * 玩家id
     */
    private int playerId = 0;

    /**
     * 桌面牌
     */
    private int hongZhongCard = 0;
    /**
     * session
     */
    public String session = "";

    public String token = "";
    /**
     * 红中算法测试（每个机器人一个实例，摸到的牌不被其他机器人覆盖）
     */
    private final HongZhongSuanFaTest hongZhongSuanFaTest = new HongZhongSuanFaTest();

    public List<Integer> getHongZhongCardInhand() {
        return hongZhongCardInhand;
    }

    public List<Integer> getChuGuoCardInhand() {
        return hongZhongchuguopai;
    }

    public int getSeat() {
        return seat;
    }

    public void setSeat(int seat) {
        this.seat = seat;
    }

    public int getPlayerId() {
        return playerId;
    }

    public void setPlayerId(int playerId) {
        this.playerId = playerId;
    }

    public String getSession() {
        return session;
    }

    public void setSession(String session) {
        this.session = session;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public HongZhongSuanFaTest getHongZhongSuanFaTest() {
        return hongZhongSuanFaTest;
    }

    /**
     * Gson 静态实例 (复用)
     */
    private static final Gson gson = new Gson();

    /**
     * 保存游戏状态到Redis (Redis Hash)
     * 
     * @param connecId 连接ID
     */
    public void saveToRedis(String connecId) {
        // Every Redis method takes a pooled connection and closes it in finally, so it is returned
        // even when the try block throws.
        Jedis jedis = Redis.use("group1_db2").getJedis();
        try {
            // 创建Jedis Hash字段映射
            Map<String, String> stateMap = new HashMap<>();
            // Lists are stored as JSON arrays so restoreFromRedis can parse them back with a
            // List<Integer> TypeToken. Seat, player id and table card are not stored.
            stateMap.put("hongZhongCardInhand", gson.toJson(hongZhongCardInhand));
            stateMap.put("hongZhongchuguopai", gson.toJson(hongZhongchuguopai));
            stateMap.put("session", session);
            stateMap.put("token", token);

            // 使用Hash存储
            String redisKey = "{hzmj}:" + connecId;
            jedis.hmset(redisKey, stateMap);
            // The one-hour TTL is reset on every save, so state lives for 3600 seconds after the
            // last saveToRedis call.
            jedis.expire(redisKey, 3600); // 1小时过期

            log.info("保存HuNanHongZhong状态到Redis: {}", connecId);
        } catch (Exception e) {
            // Failures are only logged and not rethrown, so callers cannot tell whether the save
            // succeeded.
            log.error("保存HuNanHongZhong状态到Redis失败: {}", e.getMessage());
        } finally {
            jedis.close();
        }
    }
    
    /**
     * 从Redis恢复游戏状态
     * 
     * @param connecId 连接ID
     * @return 是否恢复成功
     */
    public boolean restoreFromRedis(String connecId) {
        Jedis jedis = Redis.use("group1_db2").getJedis();
        try {
            String redisKey = "{hzmj}:" + connecId;
            Map<String, String> stateMap = jedis.hgetAll(redisKey);
            
            // With no hash stored, or an expired one, the method returns false and leaves all
            // in-memory state unchanged.
            if (stateMap == null || stateMap.isEmpty()) {
                log.warn("Redis中没有找到HuNanHongZhong状态数据: {}", connecId);
                return false;
            }
            
            // A list is replaced only when its field exists. A missing field keeps the current
            // contents rather than clearing them.
            if (stateMap.containsKey("hongZhongCardInhand")) {
                hongZhongCardInhand.clear();
                List<Integer> handCards = gson.fromJson(
                    stateMap.get("hongZhongCardInhand"), 
                    new TypeToken<List<Integer>>(){}.getType()
                );
                if (handCards != null) hongZhongCardInhand.addAll(handCards);
            }
            
            if (stateMap.containsKey("hongZhongchuguopai")) {
                hongZhongchuguopai.clear();
                List<Integer> handCards = gson.fromJson(
                    stateMap.get("hongZhongchuguopai"), 
                    new TypeToken<List<Integer>>(){}.getType()
                );
                if (handCards != null) hongZhongchuguopai.addAll(handCards);
            }
            
            // Missing session or token fields fall back to the empty string.
            session = stateMap.getOrDefault("session", "");
            token = stateMap.getOrDefault("token", "");
            
            log.info("从Redis恢复HuNanHongZhong状态成功: {}, 手牌数量: {}", connecId, hongZhongchuguopai.size());
            return true;
        } catch (Exception e) {
            log.error("从Redis恢复HuNanHongZhong状态失败: {}", e.getMessage());
            return false;
        } finally {
            jedis.close();
        }
    }
    
    /**
     * 从Redis删除游戏状态
     * 
     * @param connecId 连接ID
     */
    public static void removeFromRedis(String connecId) {
        Jedis jedis = Redis.use("group1_db2").getJedis();
        try {
            String redisKey = "{hzmj}:" + connecId;
            // Deleting a key that does not exist is not an error, so this can be called more than
            // once for the same connection.
            jedis.del(redisKey);
            log.info("从Redis删除HuNanHongZhong状态: {}", connecId);
        } catch (Exception e) {
            log.error("从Redis删除HuNanHongZhong状态失败: {}", e.getMessage());
        } finally {
            jedis.close();
        }
    }

    public void updateHandCard(List<Integer> handCard){
        log.info("updateHandCard同步手牌: {}",handCard);
        // Clearing and refilling the list, instead of reassigning it, keeps the final list
        // instance that other holders of getHongZhongCardInhand see.
        hongZhongCardInhand.clear();
        log.debug("updateHandCard同步手牌hongZhongCardInhand: {}",hongZhongCardInhand);
        hongZhongCardInhand.addAll(handCard);
        log.info("updateHandCard同步手牌add: {}",hongZhongCardInhand);
    }

    public void updateOutCard(List<Integer> outCard){
        hongZhongchuguopai.clear();
        hongZhongchuguopai.addAll(outCard);
    }
    /**
     * Handles only "812" broadcasts. It records the played card for the next outCard decision and
     * sends nothing.
     */
    public String drawCard(String command, Message message) {
        if (command.equalsIgnoreCase("812")) {
            ITObject param = message.param;
            if (param == null) {
                return null;
            }
            hongZhongCard = param.getInt("card");
            log.info("出牌广播: {}", hongZhongCard);
            log.info("座位号:{}的用户出牌:{}", param.getInt("seat"), param.getInt("card"));
        }
        return null;
    }

    /**
     * 机器人摸牌
     */
    public String getCard(String command, Message message, RobotUser robotUser) {
        if (command.equalsIgnoreCase("819")) {
            ITObject param = message.param;
            if (param == null) {
                return null;
            }
            log.info("819机器人摸牌所有参数"+param);
            Integer paramSeat = param.getInt("seat");
            Integer robotSeat = robotUser.getSeat();
            log.info("819摸牌 后台发的座位号" + paramSeat);
            log.info("819摸牌 机器人座位号" + robotSeat);
            // Objects.equals compares the boxed seat values. A draw broadcast for another seat is
            // ignored, so only this robot's own draws enter its hand.
            if (Objects.equals(paramSeat, robotSeat)) {
                int drawnCard = param.getInt("card"); // 1. 获取摸到的牌
                //保存当前摸得牌
                hongZhongSuanFaTest.drawnCards = drawnCard;
                // 2. 将摸到的牌加入到手牌中
                hongZhongCardInhand.add(drawnCard);
                log.info("摸牌后手牌: {}", hongZhongCardInhand);
                
                // 3. 在摸完牌后，再次进行分析
                // --- 步骤 1: 创建当前手牌的“分析拍照” ---
                // 创建一个新的 List，复制当前手牌的内容。
                // 这会让新的 List 与 hongZhongCardInhand 完全断开联系，一个独立的数据副本。
                List<Integer> newHand = new ArrayList<>(hongZhongCardInhand);

                // --- 步骤 2: 将这张“分析拍照”交给分析工具去处理 ---
                log.info("[HuNanHongZhong] 开始分离分析手牌结构...");
                // 让 hongZhongSuanFaTest 去研究这张复制出来的新“拍照”。
                hongZhongSuanFaTest.separateAndAnalyzeHand(newHand);

                // 分析摸到的牌
                hongZhongSuanFaTest.analyzeDrawCard(hongZhongCardInhand, drawnCard);

                // --- 分析打出哪张牌可以听牌 ---
                log.info("[HuNanHongZhong] 开始分析打出哪张牌可以听牌...");
                // The result is only logged. The actual discard is chosen later by outCard.
                Map<Integer, Set<Integer>> discardOptions = hongZhongSuanFaTest.findDiscardToTing(newHand);
                if (!discardOptions.isEmpty()) {
                    log.info("[HuNanHongZhong] 发现{}个可打出后听牌的选项", discardOptions.size());
                } else {
                    log.info("[HuNanHongZhong] 当前没有可以打出后听牌的牌");
                }
            }
        }
        return null;
    }

    /**
     * 判断是否应该碰牌
     * 当别家打出一张牌时，机器人需要决定是否碰
     */
    public boolean shouldPong(int proposedCard) {
        log.debug("判断是否应该碰牌: {}", proposedCard);
        return hongZhongSuanFaTest.shouldPong(proposedCard, hongZhongCardInhand);
    }
    /**
     * 初始化手牌，庄家需要先出牌
     */
    public String cardInHead(String command, Message message, TaurusClient client) {
        // Appends the dealt cards without clearing the hand first. A robot holding more than 13
        // cards after dealing, for example 14 as dealer, discards at once through outCard.
        if (command.equalsIgnoreCase("811")) {
            ITObject param = message.param;
            if (param == null) {
                return null;
            }
            ITArray cardList = param.getTArray("card_list");
            for (int i = 0; i < cardList.size(); i++) {
                hongZhongCardInhand.add(cardList.getInt(i));
            }
            System.out.println("初始化手牌" + hongZhongCardInhand);
            //如果机器人为庄家出牌
            if (hongZhongCardInhand.size() > 13) {
                outCard(client);
                log.info("机器人:{}为庄家，需要出牌，牌为：{}", param.getInt("seat"), hongZhongCardInhand.get(0));
            }
            log.info("机器人:{}初始化手牌，牌为：{}", param.getInt("seat"), hongZhongCardInhand.toString());
        }
        return null;
    }

    /**
     * 操作牌
     */
    public String actionCard(ITObject param, TaurusClient client) {
        ITArray tipList = param.getTArray("tip_list");
        int id = 0;
        int type = 0;
        int opcard = 0;
        ITObject params = TObject.newInstance();
        System.out.println("机器人杠碰胡参数 " + tipList);
        if (tipList != null && tipList.size() > 0) {
            // 优先选择胡牌，否则取第一个提示
            for (int i = 0; i < tipList.size(); i++) {
                TObject item = (TObject) tipList.get(i).getObject();
                int currentType = item.getInt("type");
                // The first type 6 (hu) tip wins. Without one, the first tip in the list is used
                // whatever its type.
                if (currentType == 6) {
                    // 胡牌
                    id = item.getInt("id");
                    type = currentType;
                    opcard = item.getTArray("opcard").getInt(0);
                    break;
                }
            }
            if (type != 6 && tipList.size() > 0) {
                TObject firstTip = (TObject) tipList.get(0).getObject();
                id = firstTip.getInt("id");
                type = firstTip.getInt("type");
                opcard = firstTip.getTArray("opcard").getInt(0);
            }
            log.debug("id ++ {}", id);
            log.debug("type ++ {}", type);
        }
        // The number of cards removed from the hand depends on the type. Type 2 removes 2, type 3
        // removes 3, type 4 removes 4 and type 5 removes 1, while type 6 removes none. Any other
        // type leaves params without session, id or qi but is still sent.
        if (type == 2) {
            // 判断是否应该碰牌
            if (shouldPong(opcard)) {
                params.putString("session", session + "," + token);
                params.putInt("qi", 0);
                params.putInt("id", id);
                // 成功碰牌后，使用 Util.removeCard() 从手牌中清除牌
                Util.removeCard(hongZhongCardInhand, opcard, 2);
                log.info("执行碰牌并删除碰的牌");
            } else {
                // 不碰牌
                params.putString("session", session + "," + token);
                params.putInt("qi", 1);  // qi=1 表示过/不执行
                params.putInt("id", 0);
                log.info("根据规则，决定不碰牌: {}", opcard);
            }
        } else if (type == 6) {
            // 胡
            params.putString("session", session + "," + token);
            params.putInt("qi", 0);
            params.putInt("id", id);
            log.info("执行胡牌");
        } else if (type == 3) {
            // 吃杠 - 使用 Util.removeCard() 删除相关的牌
            params.putString("session", session + "," + token);
            params.putInt("qi", 0);
            params.putInt("id", id);
            // 吃杠时需要删除3张相关的牌
            Util.removeCard(hongZhongCardInhand, opcard, 3);
            log.info("执行吃杠");
        } else if (type == 4) {
            // 自杠 - 使用 Util.removeCard() 删除相关的牌（需要4张）
            params.putString("session", session + "," + token);
            params.putInt("qi", 0);
            params.putInt("id", id);
            // 自杠时需要删除4张相关的牌
            Util.removeCard(hongZhongCardInhand, opcard, 4);
            log.info("执行自杠");
        } else if (type == 5) {
            // 碰后补杠 - 使用 Util.removeCard() 删除相关的牌
            params.putString("session", session + "," + token);
            params.putInt("qi", 0);
            params.putInt("id", id);
            // 碰后补杠时需要删除1张相关的牌
            Util.removeCard(hongZhongCardInhand, opcard, 1);
            log.info("执行碰后补杠");
        }
        // 使用线程池执行，避免创建新线程
        ThreadPoolConfig.getBusinessThreadPool().execute(() -> {
            try {
                // nextInt(2) yields 0 or 1, so the reply waits 1 or 2 seconds before it is sent.
                int delaySeconds = 1 + new Random().nextInt(2);
                log.debug("执行延迟{}秒", delaySeconds);
                Thread.sleep(delaySeconds * 1000);
                client.send("612", params, response -> {
                });
            } catch (Exception e) {
                log.error("执行动作时发生异常: {}", e.getMessage());
            }
        });
        return null;
    }

    /**
     * 出牌权转移到座位号
     */
    public static String changePlayer(String command, Message message) {
        if (command.equalsIgnoreCase("820")) {
            ITObject param = message.param;
            if (param == null) {
                return null;
            }
            log.info("出牌权转移到座位号:{}的用户", param.getInt("seat"));
        }
        return null;
    }




    /**
     * Chooses a discard, records it locally and sends command "611" with the card, the prior
     * discards and the hand. Exceptions anywhere in the body are swallowed and the method still
     * returns null.
     */
    public String outCard(TaurusClient client) {
        try {
            System.out.println("当前机器人手牌"+hongZhongCardInhand);
            // 使用 HongZhongSuanFaTest 进行分离分析
            log.info("[HuNanHongZhong] 出牌前分离分析手牌结构...");
            hongZhongSuanFaTest.separateAndAnalyzeHand(hongZhongCardInhand);
            
            // 使用红中算法的出牌方法
            String hongzhongOutCard = hongZhongSuanFaTest.outCardSuanFa(hongZhongCardInhand, hongZhongCard);
            ITObject params = TObject.newInstance();
            // 如果算法返回空，使用备用方案：取第一张牌
            int cardToOut;
            // An empty algorithm result falls back to the first card in the hand. That fallback
            // throws if the hand is also empty, and the outer catch absorbs it.
            if (StringUtil.isNotEmpty(hongzhongOutCard)) {
            	cardToOut = Integer.parseInt(hongzhongOutCard);
            } else {
                // 备用方案：取第一张牌
                cardToOut = hongZhongCardInhand.get(0);
            }
            
            params.putInt("card", cardToOut);
            // The outcard_list and card_list parameters are built before the new discard is
            // recorded. Where there are no earlier discards, outcard_list is omitted entirely.
            int outCountBefore = hongZhongchuguopai.size();  // 记录修改前的大小
            if (outCountBefore >= 1) {
                // 使用 subList 获取前 outCountBefore 个元素
                List<Integer> cardsToSend = hongZhongchuguopai.subList(0, outCountBefore);
                params.putTArray("outcard_list", CardUtil.maJiangToTArray(cardsToSend));
            }

            params.putTArray("card_list", CardUtil.maJiangToTArray(hongZhongCardInhand));

            hongZhongchuguopai.add(cardToOut);
            // Boxing with Integer.valueOf makes remove drop the first card equal to cardToOut
            // rather than the element at that index.
            hongZhongCardInhand.remove(Integer.valueOf(cardToOut));

            log.info("机器人 出牌" + cardToOut);
            log.info("目前机器人剩余手牌" + hongZhongCardInhand);
            params.putString("session", session + "," + token);
            log.info("机器人params" + params);

            // 使用线程池执行，避免创建新线程
            ThreadPoolConfig.getBusinessThreadPool().execute(() -> {
                try {
                    int ot = new Random().nextInt(2);
                    // The delay is 0 or 1 second plus 1000 ms, so the discard is sent after 1 or 2
                    // seconds.
                    Thread.sleep(ot * 1000 + 1000);
                    client.send("611", params, response -> {
                    });
                } catch (Exception e) {
                    log.error("线程执行错误");
                }
            });

        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Called when another player claims a card. For types 2, 3 and 5 it drops that card from this
     * robot's discard list. A card not found there leaves the list unchanged.
     */
    public String shanchuchuguopai(ITObject param){
            if (param == null) {
                return null;
            }
            Integer card = param.getInt("card"); // 删除的牌
            Integer type = param.getInt("type"); // 删除牌的类型;
            Integer from_seat = param.getInt("from_seat");// 触发的玩家，别人打出的牌,碰吃杠，对这张牌执行了操作

            log.debug("删除出过的牌组 card: {}",card);
            log.debug("删除出过的牌组 type: {}",type);
            log.debug("删除出过的牌组 from_seat: {}",from_seat);

            // 操作为碰吃补杠类型
            if(type==2 || type==3|| type==5 ){
                // Integer.valueOf ensures removal by value, taking out only the first matching
                // discard.
                getChuGuoCardInhand().remove(Integer.valueOf(card));
                log.info("删除出过的牌组 成功");
            }
        return null;
    }

}
