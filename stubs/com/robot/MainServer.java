package com.robot;

import com.robot.data.Player;
import com.robot.data.Room;
import com.taurus.core.entity.ITObject;
import com.taurus.core.entity.TObject;
import com.taurus.core.routes.ActionKey;
import com.taurus.permanent.data.Session;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 替身：框架服务器基类的替身。
 * start() 监听 gameSetting.port（系统属性 gameSetting.port，默认 8710），
 * 每个连接是一个 Session，请求 {"cmd","gid","param"} 按 cmd 分发到控制器中 @ActionKey(value = cmd) 的方法，
 * sendResponse 写回 {"gid","code","param"}。stop()（JVM 关闭时也会执行）调用 onStop()。
 */
public abstract class MainServer {
    private static final Logger log = LoggerFactory.getLogger(MainServer.class);

    public static MainServer instance;

    public static class GameSetting {
        public int port;
    }

    protected final GameSetting gameSetting = new GameSetting();

    private final Map<String, Method> actions = new HashMap<>();
    private ServerSocket serverSocket;

    public void start() throws IOException {
        instance = this;
        Global.gameCtr = newController();
        for (Method method : Global.gameCtr.getClass().getMethods()) {
            ActionKey key = method.getAnnotation(ActionKey.class);
            if (key != null) {
                actions.put(key.value(), method);
            }
        }
        gameSetting.port = Integer.getInteger("gameSetting.port", 8710);
        serverSocket = new ServerSocket(gameSetting.port);
        Session.serve(serverSocket, this::dispatch, session -> { });
        Runtime.getRuntime().addShutdownHook(new Thread(this::stop));
        log.info("框架服务已监听端口 {}", gameSetting.port);
        onStart();
    }

    public synchronized void stop() {
        if (serverSocket == null) {
            return;
        }
        try {
            serverSocket.close();
        } catch (IOException ignored) {
        }
        serverSocket = null;
        onStop();
    }

    private void dispatch(Session session, ITObject request) {
        String cmd = request.getString("cmd");
        Integer gid = request.getInt("gid");
        ITObject param = request.getTObject("param");
        Method method = actions.get(cmd);
        if (method == null) {
            log.warn("未知协议: {}", cmd);
            return;
        }
        try {
            method.invoke(Global.gameCtr, session, param != null ? param : TObject.newInstance(), gid != null ? gid : 0);
        } catch (Exception e) {
            log.error("协议 {} 处理异常", cmd, e);
        }
    }

    public void sendResponse(int gid, int code, ITObject param, Session session) {
        ITObject response = TObject.newInstance();
        response.putInt("gid", gid);
        response.putInt("code", code);
        response.putTObject("param", param);
        session.write(response);
    }

    public void onStart() {
    }

    public void onStop() {
    }

    public abstract Room newRoom(String roomid, Map<String, String> redis_room_map);

    public abstract Player newPlayer(int playerid, Room room, String session_id);

    protected abstract GameController newController();
}
