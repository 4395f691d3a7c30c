/*
 * Manages the game-server connections of robot players and turns server pushes into play on
 * per-connection HuNanHongZhong state. login and connectGame open a TaurusClient, register the
 * robot in EXGameController.robotRoomMapping under a roomId_robotId key and attach listeners.
 * Every pushed message then goes through handleProtocol, which looks up that robot and its cached
 * HuNanHongZhong instance, lets the instance act, and saves it to Redis. The instance cache, its
 * timestamps and the active-id set are static, so every manager object shares them, and ids left
 * untouched for five minutes are torn down by disconnectFromGameServer during a later lookup. The
 * room-leaving commands end by resetting the robot's flags in the group1_db2 Redis store and
 * calling disconnectFromGameServer.
 */
package robot.mj;

import com.taurus.core.entity.ITArray;
import com.taurus.core.entity.ITObject;
import com.taurus.core.entity.TArray;
import com.taurus.core.entity.TObject;
import com.taurus.core.events.Event;
import com.taurus.core.events.IEventListener;
import com.taurus.core.plugin.redis.Redis;
import com.taurus.core.util.ICallback;
import com.taurus.core.util.Logger;
import com.taurus.core.util.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import redis.clients.jedis.Jedis;

import robot.mj.business.AccountBusiness;
import robot.mj.handler.HuNanHongZhong;
import robot.mj.info.RobotUser;
import robot.mj.thread.ThreadPoolConfig;

import taurus.client.Message;
import taurus.client.MessageResponse;
import taurus.client.SocketCode;
import taurus.client.TaurusClient;

public class RobotConnectionManager {
    private static final Logger log = Logger.getLogger(RobotConnectionManager.class);

    /**
     * Cache of HuNanHongZhong state keyed by connection id (roomId_robotId). Because it is static,
     * every RobotConnectionManager object reads and mutates the same instances. Entries are added
     * only by getHuNanHongZhongInstance and removed only by disconnectFromGameServer.
     */
    private static final Map<String, HuNanHongZhong> huNanHongZhongInstances = new ConcurrentHashMap<>();

    // 活跃连接记录
    private static final Set<String> activeConnections = ConcurrentHashMap.newKeySet();

    // 实例创建时间记录，用于定期清理
    private static final Map<String, Long> connectionCreationTime = new ConcurrentHashMap<>();
    /**
     * Five minutes in milliseconds (5 * 60 * 1000 = 300000). getHuNanHongZhongInstance rewrites
     * the timestamp on every call, so this limit is in effect the idle time since the last lookup,
     * not the age since creation.
     */
    private static final long MAX_CONNECTION_LIFETIME = 5 * 60 * 1000;

    /**
     * Each manager builds its own EXGameController, used here only to rejoin a room after login.
     * robotRoomMapping and the other EXGameController members used in this class are accessed
     * statically.
     */
    private final EXGameController exGameController;  // 游戏管理器引用
    /**
     * Host and port are read from Config when the object is built, and a non-numeric port makes
     * Integer.parseInt throw from the constructor. Only connectToGameServer uses them; connectGame
     * takes host and port from the RobotUser instead.
     */
    private final String host = Config.GAME_SERVER_HOST;
    private final int port = Integer.parseInt(Config.GAME_SERVER_PORT);

    public RobotConnectionManager() {
        this.exGameController = new EXGameController();
    }

    /**
     * Returns the cached instance for connecId, creating one on first use, and refreshes that id's
     * timestamp. The timestamp is written before the expiry sweep, so the requested id can never
     * be swept by its own call, while other ids idle for more than five minutes are disconnected
     * here. A new instance first tries restoreFromRedis, so state saved earlier can come back, and
     * it is cached either way before being returned.
     */
    private HuNanHongZhong getHuNanHongZhongInstance(String connecId) {
        // 记录活跃连接
        activeConnections.add(connecId);

        // 记录连接创建时间
        connectionCreationTime.put(connecId, System.currentTimeMillis());

        // 定期清理过期的连接实例（每次获取时检查）
        cleanupExpiredInstances();

        HuNanHongZhong existingInstance = huNanHongZhongInstances.get(connecId);
        if (existingInstance != null) {
            return existingInstance;
        }
        
        // 创建新实例
        HuNanHongZhong newInstance = new HuNanHongZhong();
        
        // 尝试从Redis恢复数据
        boolean restored = newInstance.restoreFromRedis(connecId);
        if (restored) {
            log.info("从Redis恢复HuNanHongZhong实例: " + connecId);
        } else {
            log.info("创建新的HuNanHongZhong实例: " + connecId);
        }
        
        huNanHongZhongInstances.put(connecId, newInstance);
        log.info("当前HuNanHongZhong实例总数: " + huNanHongZhongInstances.size());
        return newInstance;
    }

    /**
     * Goes through getHuNanHongZhongInstance, so it creates the instance if needed and counts as
     * an access that refreshes the expiry timestamp.
     */
    public void setSessionAndToken(String session, String token, String connecId) {
        HuNanHongZhong instance = getHuNanHongZhongInstance(connecId);
        instance.session = session;
        instance.token = token;
    }

    /**
     * 连接到游戏服务器
     */
    public TaurusClient connectToGameServer(String  connecId) {
        try {
            // Client id is the connection id with a robot_ prefix, e.g. connecId 100_7 gives
            // robot_100_7. connectGame names its clients differently, with hz plus the robot id.
            String clientId = "robot_" + connecId; // 确保 clientId 唯一

            TaurusClient client = new TaurusClient(host + ":" + port, clientId, 
                TaurusClient.ConnectionProtocol.Tcp);
            // Listeners are attached before connect so that messages arriving right after the
            // handshake are dispatched. Any exception while building or connecting is logged and
            // turned into a null return, so callers must check for null.
            setupEventListeners(client, connecId);
            client.connect();
            return client;
        } catch (Exception e) {
            log.error("连接到游戏服务器时发生异常: " + connecId, e);
            return null;
        }
    }

    /**
     * 主动断开连接并清理资源
     *
     * @param connecId 机器人connecId
     */
    public void disconnectFromGameServer(String connecId) {
        // The mapping is removed first, so handleProtocol finds no RobotUser for this id and
        // returns early for any message still in flight. The removed RobotUser is kept so its
        // client can be closed at the end.
        log.info("开始主动断开连接：{}", connecId);

        // 1. 先移除机器人和房间的映射关系
        RobotUser robotUser = EXGameController.robotRoomMapping.remove(connecId);

        // 2. 清理活跃连接记录
        activeConnections.remove(connecId);
        // Dropping the timestamp also keeps cleanupExpiredInstances from selecting this id again.
        connectionCreationTime.remove(connecId);

        // 3. 清理HuNanHongZhong实例
        if (connecId != null) {
            // 清理Redis中的数据
            HuNanHongZhong.removeFromRedis(connecId);
            
            // Redis data is removed first, then the hand lists are cleared before the instance
            // leaves the cache, so any other holder of the same object, such as a pending delayed
            // outCard task, sees empty lists.
            HuNanHongZhong instance = huNanHongZhongInstances.get(connecId);
            if (instance != null) {
                instance.getHongZhongCardInhand().clear();
                instance.getChuGuoCardInhand().clear();
                log.info("清理 HuNanHongZhong 集合数据：{}", connecId);
            }
            huNanHongZhongInstances.remove(connecId);
            log.info("清理完成，当前活跃连接数：{}, 实例数：{}",
                    activeConnections.size(), huNanHongZhongInstances.size());
        }

        // 4. 断开客户端连接
        if (robotUser != null) {
            // Closing the client and removing room info happen only when a mapping existed. An id
            // known only to the instance cache is cleaned above but has no client to close.
            TaurusClient client = robotUser.getClient();

            if (client != null) {
                try {
                    // killConnection runs only for a live client. A failure here is logged and
                    // does not stop the removeRobotRoomInfo call that follows.
                    if (client.isConnected()) {
                        client.killConnection();
                        log.info("客户端连接已强制断开：{}", connecId);
                    } else {
                        log.info("客户端连接已经断开：{}", connecId);
                    }
                } catch (Exception e) {
                    log.error("断开客户端连接时发生异常：{}, 错误：{}", connecId, e.getMessage());
                }
            } else {
                log.info("客户端连接不存在：{}", connecId);
            }
            // Room info is keyed by robot id, while the mapping removed above is keyed by the
            // roomId_robotId connection id.
            EXGameController.removeRobotRoomInfo(robotUser.getRobotId());
        }
    }

    /**
     * 清理过期的连接实例
     */
    private void cleanupExpiredInstances() {
        // Collects expired ids in one pass and disconnects them in a second, so
        // disconnectFromGameServer removes from connectionCreationTime outside the loop over it.
        // Example: an entry stamped 300001 ms ago is older than 300000 and is disconnected, while
        // one stamped exactly 300000 ms ago is kept, because the check is strictly greater.
        long currentTime = System.currentTimeMillis();
        List<String> expiredConnections = new ArrayList<>();

        for (Map.Entry<String, Long> entry : connectionCreationTime.entrySet()) {
            if (currentTime - entry.getValue() > MAX_CONNECTION_LIFETIME) {
                expiredConnections.add(entry.getKey());
            }
        }

        for (String connecId : expiredConnections) {
            log.info("清理过期连接实例: " + connecId);
            disconnectFromGameServer(connecId);
        }

        if (!expiredConnections.isEmpty()) {
            log.info("本次清理了 " + expiredConnections.size() + " 个过期连接实例");
        }
    }

    /**
     * 设置事件监听器
     */
    public void setupEventListeners(TaurusClient client, String connecId) {
        // Handles every pushed message. The msg parameter is cast to Message, and each non-empty
        // command goes to handleProtocol on the listener's thread. Any exception thrown by
        // handleProtocol is logged with the connecId and command.
        IEventListener messageListener = new IEventListener() {
            @Override
            public void handleEvent(Event event) {
                try {
                    Message message = (Message) event.getParameter("msg");
                    String command = message.command;
                    log.info("收到游戏协议   " + command);
                    if (StringUtil.isNotEmpty(command)) {
                        handleProtocol(command, message, client, connecId);
                    }
                } catch (Exception e) {
                    log.error("处理游戏协议时发生异常：connecId: {}, command: {}", connecId, ((Message) event.getParameter("msg")).command, e);
                }
            }
        };

        // Only logs. SocketCode.Connect is the sole code acted on, and other socket codes are
        // ignored.
        IEventListener connectListener = new IEventListener() {
            @Override
            public void handleEvent(Event event) {

                SocketCode code = (SocketCode) event.getParameter("code");
                if (code == SocketCode.Connect) {
                    log.info("连接建立成功：connecId: {}", connecId);
                }

            }
        };

        // Both listeners capture connecId, so every message from this client is routed to the same
        // robot entry and cached instance.
        client.addEventListener("onevent", messageListener);
        client.addEventListener("connect", connectListener);
    }

    /**
     * 重连
     */
    public void reconnectToGameServer(MessageResponse response, RobotUser robotUser, TaurusClient client) {
        //重连
        String connecId = robotUser.getCurrentRoomId() + "_" + robotUser.getRobotId();
        // The connection id is rebuilt from room and robot id, e.g. room 100 and robot 7 give
        // 100_7, the same key connectGame stores. Status 1 is set before anything else; only the
        // delayed task below moves it to 2.
        robotUser.setStatus(1);
        //已连接
        if (client.isConnected()) {
            // With a live client the robot resyncs from the server's reconnect data. Otherwise the
            // else branch only reopens the existing client.
            log.info(String.valueOf(response.messageData.param));

            if (response.messageData.param == null) {
                log.info("警告：reconnectToGameServer 重连时未获取到参数");
                return;
            }

            ITObject obj = response.messageData.param.getTObject("tableInfo");
            ITObject reloadInfo = response.messageData.param.getTObject("reloadInfo");
            if (obj != null) {

                // Finds the robot's seat by matching each player's aid to the robot id. The seat
                // decides below whether the server is waiting for this robot to play.
                ITArray playerData = obj.getTArray("playerData");
                for (int i = 0; i < playerData.size(); i++) {
                    ITObject tms = playerData.getTObject(i);
                    Integer tmuserid = tms.getInt("aid");
                    if (tmuserid == Integer.parseInt(robotUser.getRobotId())) {
                        Integer seat = tms.getInt("seat");
                        robotUser.setSeat(seat);
                    }
                }
                log.info("playerData:" + playerData);
                log.info("obj:" + obj);
                log.info("reloadInfo:" + reloadInfo);
                if (reloadInfo != null) {
                    // Hand and played cards are synced only when curren_outcard_seat equals the
                    // robot's seat, so nothing is scheduled when it is another player's turn.
                    int curren_outcard_seat = reloadInfo.getInt("curren_outcard_seat");
                    if (curren_outcard_seat == robotUser.getSeat()) {
                        ITArray hand_card = reloadInfo.getTArray("hand_card");
                        ITArray info_list = reloadInfo.getTArray("info_list");

                        List<Integer> hcard = new ArrayList<>();
                        if (hand_card != null) {
                            for (int i = 0; i < hand_card.size(); i++) {
                                hcard.add(hand_card.getInt(i));
                            }
                        }
                        // o stays an empty array if info_list is missing or has no entry whose
                        // playerid is this robot. In that case the played cards are left as they
                        // are.
                        ITArray o = new TArray();
                        if (info_list != null) {
                            for (int i = 0; i < info_list.size(); i++) {
                                ITObject tms = info_list.getTObject(i);
                                Integer playerid = tms.getInt("playerid");
                                if (playerid == Integer.parseInt(robotUser.getRobotId())) {
                                    o = tms.getTArray("outcard_list");
                                }
                            }
                        }
                        log.info("hcard>0" + hcard);

                        if (hcard.size() > 0) {
                            // 同步手牌和出牌数据到HuNanHongZhong实例
                            HuNanHongZhong currentInstance = getHuNanHongZhongInstance(connecId);
                            
                            // 优先使用Redis中的数据（如果存在）
                            List<Integer> currentHand = currentInstance.getHongZhongCardInhand();
                            
                            // 如果Redis中没有数据或者数据量少于服务器数据，则使用服务器数据
                            if (currentHand.isEmpty() || hcard.size() > currentHand.size()) {
                                // The server hand replaces the local one only when the local list
                                // is empty or shorter. With 13 local cards and 14 from the server,
                                // the server's 14 are used; with 14 local and 13 from the server,
                                // the local 14 are kept.
                                currentInstance.updateHandCard(hcard);
                                log.info("断线重连：同步手牌数据，服务器手牌:" + hcard);
                            } else {
                                log.info("断线重连：使用Redis恢复的手牌数据，数量:" + currentHand.size());
                            }
                            
                            if(o.size()>0) {
                                List<Integer> outcards = new ArrayList<>();
                                for (int i = 0; i < o.size(); i++) {
                                    outcards.add(o.getInt(i));
                                }
                                
                                // 优先使用Redis中的数据
                                List<Integer> currentOutCards = currentInstance.getChuGuoCardInhand();
                                // Played cards follow the same rule: the server list is used only
                                // if the local list is empty or holds fewer entries.
                                if (currentOutCards.isEmpty() || outcards.size() > currentOutCards.size()) {
                                    currentInstance.updateOutCard(outcards);
                                    log.info("断线重连：同步出牌数据，服务器出牌:" + outcards);
                                } else {
                                    log.info("断线重连：使用Redis恢复的出牌数据，数量:" + currentOutCards.size());
                                }
                            }
                            
                            // 延迟2秒触发出牌逻辑
                            ThreadPoolConfig.scheduleDelay(() -> {
                                try {
                                    // Runs on the scheduler two seconds later with the captured
                                    // instance and client. Status becomes 2 whether outCard
                                    // succeeds or throws, because hcard is always non-empty when
                                    // this task is scheduled.
                                    currentInstance.outCard(client);
                                    log.info("断线重连后成功执行出牌操作");

                                    if (hcard.size() > 0) {
                                        robotUser.setStatus(2);
                                    }
                                } catch (Exception e) {
                                    log.error("断线重连后执行出牌操作时发生异常", e);
                                    // 即使出牌失败，也要恢复正常状态
                                    try {
                                        if (robotUser != null) {
                                            if (hcard.size() > 0) {
                                                robotUser.setStatus(2); // 有手牌，保持游戏状态
                                            } else {
                                                robotUser.setStatus(1); // 无手牌，回到等待状态
                                            }
                                        }
                                    } catch (Exception statusEx) {
                                        log.error("更新机器人状态时发生异常", statusEx);
                                    }
                                }
                            }, 2, TimeUnit.SECONDS);
                        } else {
                            log.info("警告：重连时未获取到手牌数据");
                        }
                    }

                }
            }
        } else {
            // reconnect only reopens the robot's existing client. It does not resync any cards.
            this.reconnect(robotUser);
        }
    }

    /**
     * 根据协议处理游戏逻辑
     */
    private void handleProtocol(String command, Message message, TaurusClient client, String connecId) {
        // 根据connecId获取机器人用户
        RobotUser robotUser = EXGameController.robotRoomMapping.get(connecId);
        // The robot is looked up by connecId first. The loop below then logs every mapping entry
        // on each message.
        log.info("connecId " + connecId);
        for (Map.Entry<String, RobotUser> entry : EXGameController.robotRoomMapping.entrySet()) {
            String key = entry.getKey();
            RobotUser user = entry.getValue();
            // 使用 key 和 user 进行操作
            log.info("Key" + key);
            log.info("user seat" + user.getSeat());
            log.info("user connecId" + user.getConnecId());
            log.info("user robotId" + user.getRobotId());
            log.info("robotRoomMapping " + EXGameController.robotRoomMapping);

        }

        // 更新最后访问时间，防止被定期清理误删
        EXGameController.updateLastAccessTime(connecId);

        // 检查robotUser是否存在
        if (robotUser == null) {
            // Messages for a connection with no mapping, for example after
            // disconnectFromGameServer, are dropped here. The access time has already been updated
            // above.
            log.info("未找到机器人用户信息，连接ID: " + connecId);
            return;
        }

        // Parsed before the try block, so a non-numeric robot id propagates to the listener's
        // catch rather than the one at the end of this method.
        int robotId = Integer.parseInt(robotUser.getRobotId());

        ITObject param = message.param;

        // 获取对应的HuNanHongZhong实例
        HuNanHongZhong huNanHongZhong = getHuNanHongZhongInstance(connecId);
        
        // 获取Redis连接，用于关闭操作
        Jedis jedisDefault = Redis.use().getJedis();
        // Both pooled connections are taken for every handled message and returned in the finally
        // block, whichever branch runs.
        Jedis jedisGroup1 = Redis.use("group1_db2").getJedis();

        try {
            // 发牌
            if ("811".equalsIgnoreCase(command)) {
                //修改用户状态为游戏中
                robotUser.setStatus(2);
                // 牌数据
                huNanHongZhong.cardInHead(command, message, client);
                
                // 保存HuNanHongZhong状态到Redis
                HuNanHongZhong currentInstance = huNanHongZhongInstances.get(connecId);
                // Each game-state branch reads the instance back from the map after the instance
                // has acted and writes it to Redis. That saved state is what restoreFromRedis
                // brings back when a new instance is created.
                currentInstance.saveToRedis(connecId);

            }
            // 轮次
            else if ("812".equalsIgnoreCase(command)) {
                huNanHongZhong.drawCard(command, message);
                
                // 保存HuNanHongZhong状态到Redis
                HuNanHongZhong currentInstance = huNanHongZhongInstances.get(connecId);
                currentInstance.saveToRedis(connecId);

            } else if ("819".equalsIgnoreCase(command)) {
                huNanHongZhong.getCard(command, message, robotUser);
                
                // 保存HuNanHongZhong状态到Redis
                HuNanHongZhong currentInstance = huNanHongZhongInstances.get(connecId);
                currentInstance.saveToRedis(connecId);

            }
            // 出牌
            else if ("813".equalsIgnoreCase(command)) {
                huNanHongZhong.outCard(client);
                
                // 保存HuNanHongZhong状态到Redis
                HuNanHongZhong currentInstance = huNanHongZhongInstances.get(connecId);
                currentInstance.saveToRedis(connecId);

            }
            // 结算
            else if ("817".equalsIgnoreCase(command)) {
                // 红中结算后清空手牌数据
                huNanHongZhong.getHongZhongCardInhand().clear();
                huNanHongZhong.getChuGuoCardInhand().clear();
                // The hands are cleared on every settlement message, whatever its type.
                log.info("红中结算");
                Integer type = param.getInt("type");
                // Types 1 and 2 make the robot leave: its flags are reset, then the connection is
                // fully torn down. Other types keep the connection.
                if (type == 1 || type == 2) {

                    // 标记机器人已退出房间
                    updateLeftoverRobot(Integer.parseInt(robotUser.getRobotId()));

                    disconnectFromGameServer(connecId);
                }

                // A ready request carrying the client's session is sent for every settlement type.
                // The callback ignores the response.
                ITObject params = TObject.newInstance();
                params.putString("session", client.getSession());
                client.send(Config.GAME_READY_CS, params, new ICallback<MessageResponse>() {
                    @Override
                    public void action(MessageResponse messageResponse) {

                    }
                });
            }
            // 操作牌
            else if ("814".equalsIgnoreCase(command)) {
                huNanHongZhong.actionCard(param, client);
                
                // 保存HuNanHongZhong状态到Redis
                HuNanHongZhong currentInstance = huNanHongZhongInstances.get(connecId);
                currentInstance.saveToRedis(connecId);
            }
            // 下一轮
            else if ("820".equalsIgnoreCase(command)) {
                HuNanHongZhong.changePlayer(command, message);
                
                // 保存HuNanHongZhong状态到Redis
                HuNanHongZhong currentInstance = huNanHongZhongInstances.get(connecId);
                currentInstance.saveToRedis(connecId);
            }
            // 删除出过的牌
            else if ("815".equalsIgnoreCase(command)) {
                huNanHongZhong.shanchuchuguopai(param);
                
                // 保存HuNanHongZhong状态到Redis
                HuNanHongZhong currentInstance = huNanHongZhongInstances.get(connecId);
                currentInstance.saveToRedis(connecId);
            } else if ("2001".equalsIgnoreCase(command)) {
                // Waits six seconds, then reads the room's players field from the default Redis
                // store. The value is a bracketed id list: [7] becomes 7 once the brackets are
                // stripped and yields one id, while [7,12] yields two ids and nothing happens.
                // Only when this robot is the sole player does it send 1005; the response callback
                // then drops its room info, resets its flags and disconnects.
                ThreadPoolConfig.scheduleDelay(() -> {
                    Jedis jedis = Redis.use().getJedis();
                    try {

                        String roomKey = String.valueOf(robotUser.getCurrentRoomId());
                        // The room hash key has the form room:<roomId>, e.g. room:100.
                        String playersStr = jedis.hget("room:" + roomKey, "players");

                        // 收到2001的时候判断房间人数只有一人的时候自动退出房间
                        if (!playersStr.equals("[]")) {
                            // 去掉方括号并分割
                            String players = playersStr.substring(1, playersStr.length() - 1);
                            String[] playerIds = players.split(",");
                            if (playerIds.length == 1) {
                                // 现在playerIds数组包含所有玩家ID
                                int playerId = Integer.parseInt(playerIds[0].trim());  // 将字符串转换为整数

                                if (playerId == robotId) {
                                    ITObject params = TObject.newInstance();
                                    client.send("1005", params, new ICallback<MessageResponse>() {
                                        @Override
                                        public void action(MessageResponse messageResponse) {
                                            // 同时移除robotRoomMapping中的映射关系
                                            EXGameController.removeRobotRoomInfo(String.valueOf(robotId));
                                            updateLeftoverRobot(robotId);
                                            disconnectFromGameServer(connecId);
                                            log.info("2002发送退出房间协议1005，robotId: {" + robotId + "}");
                                        }
                                    });
                                }
                            }
                        }
                    } catch (Exception e) {
                        log.error("处理玩家加入房间检查时发生异常", e);
                    } finally {
                        // The task borrows its own Jedis because the handler's two connections are
                        // closed in the handler's finally long before the delay ends.
                        if (jedis != null) {
                            jedis.close();
                        }
                    }
                }, 6, TimeUnit.SECONDS);

                log.info("玩家{" + robotUser.getCurrentRoomId() + "}加入房间:" + param);
            } else if ("2002".equalsIgnoreCase(command)) {
                // Runs the same six-second sole-player check as 2001, here after a player leaves.
                ThreadPoolConfig.scheduleDelay(() -> {
                    Jedis jedis = Redis.use().getJedis();
                    try {
                        String roomKey = String.valueOf(robotUser.getCurrentRoomId());
                        String playersStr = jedis.hget("room:" + roomKey, "players");

                        // 判断房间人数只有一人的时候自动退出房间
                        if (!playersStr.equals("[]")) {
                            // 去掉方括号并分割
                            String players = playersStr.substring(1, playersStr.length() - 1);
                            String[] playerIds = players.split(",");
                            if (playerIds.length == 1) {
                                // 现在playerIds数组包含所有玩家ID
                                int playerId = Integer.parseInt(playerIds[0].trim());  // 将字符串转换为整数

                                if (playerId == robotId) {
                                    ITObject params = TObject.newInstance();
                                    client.send("1005", params, new ICallback<MessageResponse>() {
                                        @Override
                                        public void action(MessageResponse messageResponse) {
                                            // 同时移除robotRoomMapping中的映射关系
                                            EXGameController.removeRobotRoomInfo(String.valueOf(robotId));
                                            updateLeftoverRobot(robotId);
                                            disconnectFromGameServer(connecId);
                                            log.info("2002发送退出房间协议1005，robotId: {" + robotId + "}");
                                        }
                                    });
                                }
                            }
                        }
                    } catch (Exception e) {
                        log.error("处理玩家退出房间检查时发生异常", e);
                    } finally {
                        if (jedis != null) {
                            jedis.close();
                        }
                    }
                }, 6, TimeUnit.SECONDS);
            } else if ("2005".equalsIgnoreCase(command)) {
                // 同时移除robotRoomMapping中的映射关系
                EXGameController.removeRobotRoomInfo(String.valueOf(robotId));
                // Leaves immediately, without checking the room: room info is removed, flags are
                // reset and the connection is closed.
                updateLeftoverRobot(robotId);
                disconnectFromGameServer(connecId);

                log.info("2005玩家发送解散房间协议，robotId: {" + robotId + "}");
            } else if ("2008".equalsIgnoreCase(command)) {
                // 标记机器人已退出房间
                updateLeftoverRobot(Integer.parseInt(robotUser.getRobotId()));

                // Only the flags are reset before disconnectFromGameServer. That call removes the
                // mapping itself and, because a mapping is found, also removes the robot's room
                // info.
                disconnectFromGameServer(connecId);
            } else if ("2009".equalsIgnoreCase(command)) {

                // Same sole-player check as 2001, but it compares against the aid carried in the
                // message instead of this robot's id, and a missing players field means no action.
                // Number-format and null errors are logged separately with the connecId.
                ThreadPoolConfig.scheduleDelay(() -> {
                    Jedis jedis = null;
                    try {
                        jedis = Redis.use().getJedis();
                        
                        // 安全地获取参数
                        Integer paramRobotId = param.getInt("aid");
                        if (robotUser == null || paramRobotId == null) {
                            return; // 如果机器人用户不存在，直接返回
                        }

                        String roomKey = String.valueOf(robotUser.getCurrentRoomId());
                        String playersStr = jedis.hget("room:" + roomKey, "players");

                        // 安全地检查房间玩家信息
                        if (playersStr != null && !playersStr.equals("[]")) {
                            // 去掉方括号并分割
                            String players = playersStr.substring(1, playersStr.length() - 1);
                            String[] playerIds = players.split(",");
                            if (playerIds.length == 1) {
                                // 安全地解析玩家ID
                                int playerId = Integer.parseInt(playerIds[0].trim());  // 将字符串转换为整数

                                // Matches only when the one remaining player is the aid from the
                                // message.
                                if (playerId == paramRobotId) {
                                    ITObject params = TObject.newInstance();
                                    client.send("1005", params, new ICallback<MessageResponse>() {
                                        @Override
                                        public void action(MessageResponse messageResponse) {

                                            // 同时移除robotRoomMapping中的映射关系
                                            EXGameController.removeRobotRoomInfo(String.valueOf(paramRobotId));

                                            // The order differs from 2001 and 2002: the disconnect
                                            // runs before the flags are reset.
                                            disconnectFromGameServer(connecId);
                                            
                                            updateLeftoverRobot(paramRobotId);
                                            
                                            log.info("2009发送退出房间协议1005，robotId: {" + paramRobotId + "}");
                                        }
                                    });
                                }
                            }
                        }
                    } catch (NumberFormatException e) {
                        log.error("2009协议数字格式异常，robotId: " + param.get("aid") + ", connecId: " + connecId);
                    } catch (NullPointerException e) {
                        log.error("2009协议空指针异常，connecId: " + connecId);
                    } catch (Exception e) {
                        log.error("2009协议处理异常: " + e.getMessage() + ", connecId: " + connecId);
                    } finally {
                        // 确保关闭Jedis连接
                        if (jedis != null) {
                            jedis.close();
                        }
                    }
                }, 6, TimeUnit.SECONDS);
            }
        } catch (Exception e) {
            log.error("处理接收到的游戏协议异常，command: " + command + ", connecId: " + connecId, e);
        } finally {
            // 关闭Redis连接
            jedisDefault.close();
            jedisGroup1.close();
        }
    }

    /**
     * Marks the robot as available again in the group1_db2 store by setting its gallrobot field
     * and the start field of {grobot}:<id> to 0, e.g. robot 7 writes gallrobot 7 = 0 and
     * {grobot}:7 start = 0. The connection is closed even if a write throws, and the exception
     * still reaches the caller.
     */
    private void updateLeftoverRobot(int robotId) {
        Jedis jedisGroup1 = Redis.use("group1_db2").getJedis();
        try {
            jedisGroup1.hset("gallrobot", String.valueOf(robotId), "0");
            jedisGroup1.hset("{grobot}:" + robotId, "start", "0");
            log.info("机器人 {" + robotId + "} 退出房间，修改gallrobot为0");
        } finally {
            jedisGroup1.close();
        }
    }

    /**
     * 机器人登录
     */
    public void login(RobotUser robotUser) {

        log.info("开始机器人登录，robotId: {" + robotUser.getRobotId() + "}");

        ITObject object = null;

        // fastLogin is tried first, and idPasswordLogin runs only when it returns null. Both take
        // the numeric robot id, so a non-numeric id ends in the catch below.
        AccountBusiness accountBusiness = new AccountBusiness();

        try {

            object = accountBusiness.fastLogin(Integer.parseInt(robotUser.getRobotId()));

            log.info("机器人登录成功，robotId: {" + robotUser.getRobotId() + "}");

            if (object == null) {
                object = accountBusiness.idPasswordLogin(Integer.parseInt(robotUser.getRobotId()), robotUser.getPassword());
            }

            // Copied into an effectively final variable so the async lambda can capture it.
            ITObject finalObject = object;

            // The rest runs asynchronously, so login returns before the token is set. Exceptions
            // thrown in this block are not caught by the surrounding try; they are logged below.
            CompletableFuture.runAsync(() -> {
                // Nothing happens unless the login result holds an account object. From it the
                // token, a session of the form {user}:<robotId> and the login flag are set; the
                // session is never null at this point, so the flag is always set.
                if (finalObject != null && finalObject.getTObject("account") != null) {

                    robotUser.setToken(finalObject.getString("token"));
                    robotUser.setLoginsession("{user}:" + robotUser.getRobotId());

                    if (robotUser.getLoginsession() != null) {
                        robotUser.setIsLogin(true);
                    }

                    //判断服务器机器人是否重启，判断当前机器人是否有房间
                    if (finalObject.getTObject("account").get("roomid") != null) {


                        // A roomid on the account means the robot was already in a room, so it
                        // reconnects and rejoins. connectGame only runs because the login flag was
                        // set just above. With roomid 100 and robot 7, the connecId becomes 100_7,
                        // the same key connectGame used for the mapping.
                        String roomid = finalObject.getTObject("account").get("roomid").toString();
                        robotUser.setCurrentRoomId(Integer.parseInt(roomid));
                        this.connectGame(robotUser);
                        robotUser.setConnecId(robotUser.getCurrentRoomId() + "_" + robotUser.getRobotId());
                        log.info("重启获取的机器人还有当前房间，准备加入: " + robotUser.getConnecId());
                        exGameController.webGroupJoinRoom(robotUser);
                    }
                }
            }).exceptionally(e -> {
                log.error("机器人登录后进房异常，robotId: {" + robotUser.getRobotId() + "}", e);
                return null;
            });
        } catch (Exception e) {
            log.error("机器人登录异常，robotId: {" + robotUser.getRobotId() + "}", e);
        }

    }

    /**
     * 连接游戏服务器
     */
    public void connectGame(RobotUser robotUser) {
        //加入房间，进行连线
        if (robotUser.isLogin) {

            // Does nothing unless the robot is logged in. A robot without a client gets a new one,
            // one whose client has dropped gets a replacement built the same way, and a connected
            // client is kept as it is.
            if (robotUser.getClient() == null) {

                // The client id is hz plus the robot id, while messages are routed with the
                // roomId_robotId key, so currentRoomId must be set before this call.
                TaurusClient client = new TaurusClient(robotUser.getGameHost() + ":" + robotUser.getGamePort(), "hz" + robotUser.getRobotId(), TaurusClient.ConnectionProtocol.Tcp);

                // The session and the listeners are set before connect so the connection carries
                // the login session and no early message finds the client without its listeners.
                client.setSession(robotUser.getLoginsession());
                setupEventListeners(client, robotUser.getCurrentRoomId() + "_" + robotUser.getRobotId());
                client.connect();
                // The connection state is recorded right after connect, then the robot is
                // registered under roomId_robotId so that handleProtocol can find it for incoming
                // messages.
                robotUser.setIsconnect(client.isConnected());
                robotUser.setClient(client);

                // 将roomId_robotId作为key，robotUser作为value存入map
                EXGameController.robotRoomMapping.put(robotUser.getCurrentRoomId() + "_" + robotUser.getRobotId(), robotUser);

                try {
                    // Blocks the caller for one second after connecting. An interrupt is only
                    // logged and the method returns normally.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    log.error("连接超时异常");
                }
            } else {
                log.info("机器人已连接，准备加入房间");
                log.info("client.isConnected()" + robotUser.getClient().isConnected());
                if (robotUser.getClient().isConnected()) {
                    robotUser.setIsconnect(true);

                } else {
                    log.info("reconnect" + robotUser.getClient().getGameID());
                    // Builds a replacement client instead of reconnecting the old one. After
                    // setClient, the RobotUser no longer refers to the old client.
                    TaurusClient client = new TaurusClient(robotUser.getGameHost() + ":" + robotUser.getGamePort(), "hz" + robotUser.getRobotId(), TaurusClient.ConnectionProtocol.Tcp);
                    client.setSession(robotUser.getLoginsession());
                    setupEventListeners(client, robotUser.getCurrentRoomId() + "_" + robotUser.getRobotId());
                    client.connect();
                    robotUser.setIsconnect(client.isConnected());
                    robotUser.setClient(client);

                    // 将roomId_robotId作为key，robotUser作为value存入map
                    EXGameController.robotRoomMapping.put(robotUser.getCurrentRoomId() + "_" + robotUser.getRobotId(), robotUser);

                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        log.error("连接超时异常");
                    }
                }
            }
        }
    }

    /**
     * 断线重连
     */
    public void reconnect(RobotUser robotUser) {
        // Only reopens an existing client that reports it is disconnected. A robot with no client,
        // or with a connected one, is left unchanged.
        TaurusClient client = robotUser.getClient();
        if (client != null) {
            if (!client.isConnected()) {
                client.connect();
                robotUser.setIsconnect(client.isConnected());
            }
        }
    }

    /**
     * 获取游戏连接
     */
    public TaurusClient getGameClient(String connecId) {
        // Returns null when no robot is mapped to connecId; otherwise returns that robot's client,
        // which may itself be null.
        return EXGameController.robotRoomMapping.get(connecId) != null ? EXGameController.robotRoomMapping.get(connecId).getClient() : null;
    }

    /**
     * 获取时间
     */
    public int getTime() {
        // Gets seconds from the millisecond clock by keeping the first ten decimal digits. For a
        // 13-digit value such as 1234567890123 this gives 1234567890, the same as dividing by
        // 1000.
        return Integer.parseInt((System.currentTimeMillis() + "").substring(0, 10));
    }

    /**
     * 休眠
     */
    public static void sleepTime(int time) {
        try {
            // Blocks the caller for the given number of milliseconds. An interrupt is logged and
            // swallowed.
            Thread.sleep(time);
        } catch (InterruptedException e) {
            log.error("连接超时异常");
        }
    }
}
