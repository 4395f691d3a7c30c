/*
 * Starts the robot server: after the base startup it brings up the HTTP join-room listener,
 * registers a shutdown hook, and launches a network polling thread and a cleanup thread. It then
 * loads the robot list from Redis and logs each robot in. Robots live in
 * EXGameController.robotRoomMapping, which startup fills and the shutdown hook walks to disconnect
 * connected clients. The factory overrides make the base server build EXRoom, EXPlayer and
 * EXGameController instances.
 */
package robot.mj;

import com.robot.GameController;
import com.robot.MainServer;
import com.robot.data.Player;
import com.robot.data.Room;
import com.taurus.core.plugin.redis.Redis;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.Jedis;

import robot.mj.info.RobotUser;
import robot.mj.thread.ResourceCleanupUtil;
import robot.mj.thread.ThreadPoolConfig;

import taurus.client.NetManager;

/**
 * 红中麻将机器人服务器主类
 * 继承MainServer，扩展了机器人控制器和房间功能
 * 
 * 线程策略：
 * - Hongzhong-Thread：处理机器人网络事件
 * - ResourceCleanupThread：资源清理定时任务
 */
public class EXMainServer extends MainServer
{
    private static final Logger log = LoggerFactory.getLogger(EXMainServer.class);

    /** 机器人连接管理器单例（全服共享） */
    private static final RobotConnectionManager robotConnectionManager = new RobotConnectionManager();
    
    /** HTTP服务（接收机器人加入房间请求） */
    private RobotHttpServer robotHttpServer;

    @Override
    public void onStart() {
        super.onStart();
        // A failed HTTP start is logged and swallowed, so startup continues without the join-room
        // endpoint.
        try {
            robotHttpServer = new RobotHttpServer();
            robotHttpServer.start(Config.HTTP_SERVER_PORT);
        } catch (Exception e) {
            log.error("启动 RobotHttpServer 失败，端口：{}", Config.HTTP_SERVER_PORT, e);
        }

        //  添加JVM关闭钩子，用于优雅关闭
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            log.info("收到JVM关闭信号，开始优雅关闭...");
            try {
                for (Map.Entry<String, RobotUser> entry : EXGameController.robotRoomMapping.entrySet()) 
                {
                    RobotUser robotUser = entry.getValue();
                    if (robotUser.getClient() != null && robotUser.getClient().isConnected()) 
                    {
                        robotConnectionManager.disconnectFromGameServer(robotUser.getConnecId());
                    }
                }
                ThreadPoolConfig.shutdown();
                log.info("优雅关闭完成");
            } catch (Exception e) {
                log.error("关闭过程中发生异常", e);
            }
        }));
        
        // 启动net事件处理线程
        startNetEventThread();

        // 启动独立的资源清理任务
        startResourceCleanupScheduler();

        // 从Redis读取机器人列表并登录
        Jedis jedis2 = Redis.use("group1_db2").getJedis();
        // Key of the Redis hash listing the robots; each field name becomes a robot id, and field
        // values are only logged.
        String robotskey = "g{"+Config.DEFAULT_GROUP_ID+"}:play:"+Config.DEFAULT_PID;
        Map< String, String> maprobot = jedis2.hgetAll(robotskey);
        for (Map.Entry< String, String> entry : maprobot.entrySet()) {


            log.info("机器人配置 - {}: {}", entry.getKey(), entry.getValue());
            RobotUser robotUser = new RobotUser();
            robotUser.setRobotId(entry.getKey());
            robotUser.setPassword(Config.DEFAULT_PASSWORD);
            robotUser.setGameHost(Config.GAME_SERVER_HOST);
            robotUser.setGamePort(Config.GAME_SERVER_PORT);
            robotUser.setRobotGroupid(Config.DEFAULT_GROUP_ID);
            robotUser.setRobotPid(Config.DEFAULT_PID);

            // Keyed by robot id, so a robot already in the mapping is replaced by a fresh
            // RobotUser.
            EXGameController.robotRoomMapping.put(entry.getKey(), robotUser);
        }
        // Logs in every mapped robot whose isLogin flag is false, including entries that were in
        // the mapping before this load.
        for (Map.Entry<String, RobotUser> entry : EXGameController.robotRoomMapping.entrySet()) {
            RobotUser robotUser = entry.getValue();
            if (!robotUser.isLogin) {
                robotConnectionManager.login(robotUser);
            }
        }


        


        log.info("红中麻将机器人服务器已启动");
        log.info("服务器将监听端口 {} 用于接收robot_mgr管理协议", gameSetting.port);
        log.info("当前线程池配置: {}", ThreadPoolConfig.getThreadPoolStatus());
        jedis2.close();
    }
    
    /**
     * 启动net事件处理线程
     * 线程名：Hongzhong-Thread
     */
    private void startNetEventThread() {
        // Polls NetManager with a 2 ms pause between passes; an interrupt ends the loop, while any
        // other exception is logged and polling goes on. As a daemon, the thread does not keep the
        // JVM alive.
        Thread eventThread = new Thread(() -> {
            while (true) {
                try {
                    NetManager.processEvents();
                    Thread.sleep(2);
                } catch (InterruptedException e) {
                    break;
                } catch (Exception e) {
                    // 单个事件处理异常不能结束事件线程，记录后继续处理事件
                    log.error("处理网络事件时发生异常", e);
                }
            }
        }, "Hongzhong-Thread");
        eventThread.setDaemon(true);
        eventThread.start();
    }
    
    /**
     * 启动资源清理定时任务
     * 线程名：ResourceCleanupThread
     * 每30秒执行一次资源清理
     */
    private void startResourceCleanupScheduler() {
        Thread cleanupThread = new Thread(() -> {
            while (true) {
                try {
                    // Sleeping first means the first cleanup runs 30 seconds after startup, not
                    // immediately.
                    Thread.sleep(30000); // 每30秒清理一次
                    // 执行资源清理
                    ResourceCleanupUtil.performCleanup();
                    // 记录线程池状态
                    log.info("线程池状态: {}", ThreadPoolConfig.getThreadPoolStatus());
                } catch (InterruptedException e) {
                    break;
                } catch (Exception e) {
                    // On failure, cleanup is retried once right away, and the next regular pass
                    // still waits the full 30 seconds.
                    log.error("资源清理任务异常: {}", e.getMessage());
                    // 发生异常时再尝试清理一次
                    try {
                        ResourceCleanupUtil.performCleanup();
                    } catch (Exception cleanupEx) {
                        log.error("异常清理也失败: {}", cleanupEx.getMessage());
                    }
                }
            }
        }, "ResourceCleanupThread");
        cleanupThread.setDaemon(true);
        cleanupThread.start();
        log.info("资源清理定时任务已启动");
    }

    @Override
    public Room newRoom(String roomid, Map<String, String> redis_room_map) {
        // Returning EXRoom here is what lets EXPlayer.getRoom cast the room it holds.
        return new EXRoom(roomid, redis_room_map);
    }

    @Override
    public Player newPlayer(int playerid, Room room, String session_id) {
        return new EXPlayer(playerid, room, session_id);
    }

    @Override
    protected GameController newController() {
        return new EXGameController();
    }

    @Override
    public void onStop() {
        // Stops the HTTP listener after the base shutdown and clears the field, so a second onStop
        // skips it.
        super.onStop();
        if (robotHttpServer != null) {
            robotHttpServer.stop();
            robotHttpServer = null;
        }
        log.info("红中麻将机器人服务器已停止");
    }
}
