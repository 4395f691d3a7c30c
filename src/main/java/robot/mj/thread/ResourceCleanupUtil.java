/*
 * A single cleanup step that hands off to the game controller's expired-connection cleanup.
 */
package robot.mj.thread;

import robot.mj.EXGameController;

/**
 * 资源清理工具
 * 由ResourceCleanupThread每30秒调用一次
 */
public class ResourceCleanupUtil {

    /**
     * 执行资源清理：清理超时的游戏服连接和映射
     */
    public static void performCleanup() {
        EXGameController.cleanupExpiredConnections();
    }
}
