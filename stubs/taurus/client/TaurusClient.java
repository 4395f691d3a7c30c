package taurus.client;

import com.taurus.core.entity.ITObject;
import com.taurus.core.entity.TObject;
import com.taurus.core.events.Event;
import com.taurus.core.events.IEventListener;
import com.taurus.core.util.ICallback;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 替身：客户端库 TCP 客户端的替身。每行一个 JSON 对象：
 * 请求 {"cmd","gid","param"}，应答 {"gid","code","param"}，推送 {"cmd","param"}。
 * connect() 返回时已连上（或失败），结果也以 "connect" 事件（参数 code）送出；
 * 推送以 "onevent" 事件（参数 msg）送出；回调与事件都在 NetManager.processEvents() 的线程上执行。
 */
public class TaurusClient {
    public enum ConnectionProtocol {
        Tcp
    }

    private final String host;
    private final int port;
    private final String gameId;
    private final Map<String, List<IEventListener>> listeners = new ConcurrentHashMap<>();
    private final Map<Integer, Request> pending = new ConcurrentHashMap<>();
    private final AtomicInteger nextGid = new AtomicInteger();
    private volatile Socket socket;
    private volatile Writer out;
    private volatile boolean connected;
    private String session;

    public TaurusClient(String address, String gameId, ConnectionProtocol protocol) {
        int index = address.lastIndexOf(':');
        this.host = address.substring(0, index);
        this.port = Integer.parseInt(address.substring(index + 1));
        this.gameId = gameId;
    }

    public void connect() {
        Event event = new Event();
        try {
            Socket s = new Socket();
            s.connect(new InetSocketAddress(host, port), 5000);
            socket = s;
            out = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8);
            connected = true;
            Thread reader = new Thread(() -> readLoop(s), "TaurusClient-" + gameId);
            reader.setDaemon(true);
            reader.start();
            event.setParameter("code", SocketCode.Connect);
        } catch (IOException e) {
            connected = false;
            event.setParameter("code", SocketCode.Exception);
        }
        fire("connect", event);
    }

    private void readLoop(Socket s) {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null) {
                ITObject data = TObject.newFromJsonData(line);
                if (data.containsKey("cmd")) {
                    Event event = new Event();
                    event.setParameter("msg", new Message(data.getString("cmd"), data.getTObject("param")));
                    fire("onevent", event);
                } else {
                    Request request = pending.remove(data.getInt("gid"));
                    if (request != null) {
                        answer(request, data.getTObject("param"), data.getInt("code"));
                    }
                }
            }
        } catch (IOException e) {
            // 连接已关闭
        } finally {
            if (socket == s) {
                connected = false;
            }
            for (Integer gid : pending.keySet()) {
                Request request = pending.remove(gid);
                if (request != null) {
                    answer(request, null, -1);
                }
            }
        }
    }

    private record Request(String cmd, ICallback<MessageResponse> callback) {
    }

    private void answer(Request request, ITObject param, int code) {
        MessageResponse response = new MessageResponse(new Message(request.cmd(), param), code);
        NetManager.post(() -> request.callback().action(response));
    }

    private void fire(String type, Event event) {
        NetManager.post(() -> {
            for (IEventListener listener : listeners.getOrDefault(type, List.of())) {
                listener.handleEvent(event);
            }
        });
    }

    public void addEventListener(String type, IEventListener listener) {
        listeners.computeIfAbsent(type, t -> new CopyOnWriteArrayList<>()).add(listener);
    }

    public void send(String cmd, ITObject param, ICallback<MessageResponse> callback) {
        Request request = new Request(cmd, callback);
        if (!connected) {
            answer(request, null, -1);
            return;
        }
        int gid = nextGid.incrementAndGet();
        pending.put(gid, request);
        ITObject data = TObject.newInstance();
        data.putString("cmd", cmd);
        data.putInt("gid", gid);
        data.putTObject("param", param);
        try {
            synchronized (this) {
                out.write(data.toJson() + "\n");
                out.flush();
            }
        } catch (IOException e) {
            pending.remove(gid);
            answer(request, null, -1);
        }
    }

    public boolean isConnected() {
        return connected;
    }

    public void killConnection() {
        connected = false;
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException ignored) {
        }
    }

    public void setSession(String session) {
        this.session = session;
    }

    public String getSession() {
        return session;
    }

    public String getGameID() {
        return gameId;
    }
}
