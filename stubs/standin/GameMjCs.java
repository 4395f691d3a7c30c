package standin;

import com.taurus.core.entity.ITObject;
import com.taurus.core.entity.TArray;
import com.taurus.core.entity.TObject;
import com.taurus.core.plugin.redis.Redis;
import com.taurus.permanent.data.Session;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import redis.clients.jedis.Jedis;

/**
 * 替身：游戏服 game_mj_cs 的替身程序。它不发牌、不管规则，只让机器人服务器有对手可连。
 * 监听系统属性 game.port（默认 26421）。请求的玩家取参数 session（{user}:<id>,<token>）中的用户，
 * 否则取在该连接上加入过的玩家。
 * - 1002：用户没有 roomid 时应答 {code: 1, message}；否则把用户加入 room:<roomid> 的 players，
 *   应答 {tableInfo: {playerData: [{aid, seat}]}}（座位按 players 顺序 1、2……），有 reloadInfo 时一并返回。
 * - 1005：把玩家移出 players，删除其 roomid；应答 code 0。
 * - 其他请求（1003、611、612 等）：应答 code 0。每个请求都打印（连接、玩家、命令、参数）。
 * 标准输入每行：`<playerId|all> <cmd> <json>` 向玩家的连接推送消息；`reload <roomId> <json>` 设置该房间之后 1002 应答中的 reloadInfo。
 */
public class GameMjCs {
    private final PrintStream out;
    /** 连接 -> 玩家 */
    private final Map<Session, Integer> players = new ConcurrentHashMap<>();
    /** 玩家 -> 最近使用的连接 */
    private final Map<Integer, Session> sessions = new ConcurrentHashMap<>();
    /** 房间号 -> reloadInfo */
    private final Map<String, ITObject> reloadInfos = new ConcurrentHashMap<>();

    public GameMjCs(PrintStream out) {
        this.out = out;
    }

    public static void main(String[] args) throws IOException {
        GameMjCs game = new GameMjCs(System.out);
        game.start(Integer.parseInt(System.getProperty("game.port", "26421")));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            game.command(line);
        }
    }

    public void start(int port) throws IOException {
        Session.serve(new ServerSocket(port), this::handle, session -> {
            Integer player = players.remove(session);
            if (player != null) {
                sessions.remove(player, session);
            }
            out.println("[game_mj_cs] " + session + " player " + player + " disconnected");
        });
        out.println("[game_mj_cs] listening on " + port);
    }

    /**
     * 标准输入的一行：推送消息或设置 reloadInfo
     */
    public void command(String line) {
        String[] parts = line.trim().split("\\s+", 3);
        if (parts.length < 2) {
            return;
        }
        ITObject param = TObject.newFromJsonData(parts.length == 3 ? parts[2] : "{}");
        if ("reload".equals(parts[0])) {
            reloadInfos.put(parts[1], param);
            return;
        }
        ITObject push = TObject.newInstance();
        push.putString("cmd", parts[1]);
        push.putTObject("param", param);
        for (Map.Entry<Integer, Session> entry : sessions.entrySet()) {
            if ("all".equals(parts[0]) || entry.getKey().toString().equals(parts[0])) {
                entry.getValue().write(push);
            }
        }
    }

    private void handle(Session session, ITObject request) {
        String cmd = request.getString("cmd");
        ITObject param = request.getTObject("param");
        Integer player = playerOf(param);
        if (player == null) {
            player = players.get(session);
        } else {
            players.put(session, player);
            sessions.put(player, session);
        }
        out.println("[game_mj_cs] " + session + " player " + player + " cmd " + cmd + " " + param);

        ITObject reply = TObject.newInstance();
        try (Jedis jedis = Redis.use().getJedis()) {
            if ("1002".equals(cmd)) {
                reply = join(jedis, player);
            } else if ("1005".equals(cmd) && player != null) {
                synchronized (this) {
                    String roomid = jedis.hget("{user}:" + player, "roomid");
                    if (roomid != null) {
                        List<String> ids = playersOf(jedis, roomid);
                        ids.remove(player.toString());
                        jedis.hset("room:" + roomid, "players", "[" + String.join(",", ids) + "]");
                        jedis.hdel("{user}:" + player, "roomid");
                    }
                }
            }
        }
        ITObject response = TObject.newInstance();
        response.putInt("gid", request.getInt("gid"));
        response.putInt("code", 0);
        response.putTObject("param", reply);
        session.write(response);
    }

    private synchronized ITObject join(Jedis jedis, Integer player) {
        ITObject reply = TObject.newInstance();
        String roomid = player == null ? null : jedis.hget("{user}:" + player, "roomid");
        if (roomid == null) {
            reply.putInt("code", 1);
            reply.putString("message", "玩家不在任何房间");
            return reply;
        }
        List<String> ids = playersOf(jedis, roomid);
        if (!ids.contains(player.toString())) {
            ids.add(player.toString());
            jedis.hset("room:" + roomid, "players", "[" + String.join(",", ids) + "]");
        }
        TArray playerData = TArray.newInstance();
        for (int i = 0; i < ids.size(); i++) {
            ITObject data = TObject.newInstance();
            data.putInt("aid", Integer.parseInt(ids.get(i)));
            data.putInt("seat", i + 1);
            playerData.addTObject(data);
        }
        ITObject tableInfo = TObject.newInstance();
        tableInfo.putTArray("playerData", playerData);
        reply.putTObject("tableInfo", tableInfo);
        if (reloadInfos.containsKey(roomid)) {
            reply.putTObject("reloadInfo", reloadInfos.get(roomid));
        }
        return reply;
    }

    private static List<String> playersOf(Jedis jedis, String roomid) {
        String text = jedis.hget("room:" + roomid, "players");
        List<String> ids = new ArrayList<>();
        if (text != null && text.length() > 2) {
            for (String id : text.substring(1, text.length() - 1).split(",")) {
                ids.add(id.trim());
            }
        }
        return ids;
    }

    /** 参数 session 形如 {user}:<id>,<token>，取出 id */
    private static Integer playerOf(ITObject param) {
        String session = param == null ? null : param.getString("session");
        if (session == null || !session.startsWith("{user}:")) {
            return null;
        }
        int end = session.indexOf(',');
        return Integer.valueOf(session.substring("{user}:".length(), end < 0 ? session.length() : end));
    }
}
