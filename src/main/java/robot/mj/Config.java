/*
 * Holds the shared constants the robot server reads. These are the command identifiers for the
 * game and web protocols, and the game server host and port, which the game.host and game.port
 * system properties can override. They also include login defaults, the HTTP listener port and
 * join path, and the group and player ids whose Redis hash lists the robots.
 */
package robot.mj;

/**
 * 机器人游戏配置类
 */
public class Config {
    /** 创建机器人房间命令（游戏服指令） */
    public static final String CREATE_ROOM_ROBOT = "create_room_for_robot";
    /** 初始化连接命令（内部控制器指令） */
    public static final String INIT_CONNECTION = "init_connection";
    /** 游戏服加入房间命令ID */
    public static final String JOIN_ROOM = "2002";
    /** 游戏服准备命令ID */
    public static final String GAME_READY = "2003";
    public static final String GAME_READY_CS ="1003";
    public static final String JOIN_ROOM_CS = "1002";
    public static final String WEB_GROUP_JOIN_ROOM = "225";
    public static final String WEB_GROUP_JOIN_ROOM11 = "285";
    public static final String WEB_GROUP_ACTIVE_RECONNECT = "226";

    /** 游戏服地址（系统属性 game.host） */
    public static final String GAME_SERVER_HOST = System.getProperty("game.host", "203.0.113.10");
    /** 游戏服端口（系统属性 game.port） */
    public static final String GAME_SERVER_PORT = System.getProperty("game.port", "26421");
    /** 默认登录密码 */
    public static final String DEFAULT_PASSWORD = "YOUR_PASSWORD";
    /** 默认玩家ID */
    public static final String DEFAULT_PID = "22";

    /**
     * Port that EXMainServer.onStart binds for the embedded HTTP listener, which registers
     * HTTP_PATH_JOIN_ROOM as its single context.
     */
    public static final int HTTP_SERVER_PORT = 9722;
    public static final String HTTP_PATH_JOIN_ROOM = "/robot/joinRoom";
    /** 默认机器人分组ID */
    public static final String DEFAULT_GROUP_ID = "383709";
}
