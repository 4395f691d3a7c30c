/*
 * Mutable holder for one robot's login details, game server connection and current room seat. It
 * has no logic of its own: fields are only set and read through plain accessors. robotPid, token,
 * isconnect, userId, status and intoRoomTime have setters but no getters, and isLogin is a public
 * field with a setter beside it.
 */
package robot.mj.info;

import taurus.client.TaurusClient;

/**
 * 机器人用户信息
 * 登录信息、游戏服连接和所在房间
 */
public class RobotUser {
    /** 机器人ID */
    private String robotId;
    /** 登录密码 */
    private String password;
    /** 游戏服地址 */
    private String gameHost;
    /** 游戏服端口 */
    private String gamePort;
    /** 机器人分组ID */
    private String robotGroupid;
    /** 玩法ID */
    private String robotPid;
    /** 登录token */
    private String token;
    /** 登录session，格式 {user}:<id> */
    private String loginsession;
    /** 是否已登录 */
    public boolean isLogin;
    /** 是否已连接游戏服 */
    private boolean isconnect;
    /** 游戏服连接 */
    private TaurusClient client;
    /** 连接ID，格式 roomId_robotId */
    private String connecId;
    /** 当前房间ID */
    private int currentRoomId;
    /** 用户ID */
    private int userId;
    /** 状态：1 已准备，2 游戏中 */
    private int status;
    /** 进入房间时间（秒） */
    private int intoRoomTime;
    /** 座位号 */
    private int seat;

    public String getRobotId() {
        return robotId;
    }

    public void setRobotId(String robotId) {
        this.robotId = robotId;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getGameHost() {
        return gameHost;
    }

    public void setGameHost(String gameHost) {
        this.gameHost = gameHost;
    }

    /**
     * The port is kept as text, so any caller that needs a number has to parse it.
     */
    public String getGamePort() {
        return gamePort;
    }

    public void setGamePort(String gamePort) {
        this.gamePort = gamePort;
    }

    public String getRobotGroupid() {
        return robotGroupid;
    }

    public void setRobotGroupid(String robotGroupid) {
        this.robotGroupid = robotGroupid;
    }

    public void setRobotPid(String robotPid) {
        this.robotPid = robotPid;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getLoginsession() {
        return loginsession;
    }

    public void setLoginsession(String loginsession) {
        this.loginsession = loginsession;
    }

    /**
     * Writes the public isLogin field; there is no getter, so readers use the field itself.
     */
    public void setIsLogin(boolean isLogin) {
        this.isLogin = isLogin;
    }

    public void setIsconnect(boolean isconnect) {
        this.isconnect = isconnect;
    }

    public TaurusClient getClient() {
        return client;
    }

    public void setClient(TaurusClient client) {
        this.client = client;
    }

    /**
     * Tests use values such as 777002_9402, the same key form EXGameController.robotRoomMapping
     * holds for a seated robot.
     */
    public String getConnecId() {
        return connecId;
    }

    public void setConnecId(String connecId) {
        this.connecId = connecId;
    }

    public int getCurrentRoomId() {
        return currentRoomId;
    }

    /**
     * The room id is held as an int, while RoomCreator hands room numbers out as strings.
     */
    public void setCurrentRoomId(int currentRoomId) {
        this.currentRoomId = currentRoomId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setIntoRoomTime(int intoRoomTime) {
        this.intoRoomTime = intoRoomTime;
    }

    public int getSeat() {
        return seat;
    }

    public void setSeat(int seat) {
        this.seat = seat;
    }
}
