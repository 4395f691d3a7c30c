package com.taurus.permanent.data;

import com.taurus.core.entity.ITObject;
import com.taurus.core.entity.TObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 替身：框架会话的替身。一个 TCP 连接一个会话，每行一个 JSON 对象（UTF-8）。
 */
public class Session {
    private static final Logger log = LoggerFactory.getLogger(Session.class);

    private final Socket socket;
    private final Writer out;

    private Session(Socket socket) throws IOException {
        this.socket = socket;
        this.out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
    }

    /**
     * 在 server 上接受连接，每个连接一个线程，逐行解析后交给 handler；连接断开后调用 onClose。
     */
    public static void serve(ServerSocket server, BiConsumer<Session, ITObject> handler, Consumer<Session> onClose) {
        Thread acceptThread = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Session session = new Session(server.accept());
                    new Thread(() -> session.readLoop(handler, onClose), "Session-" + session).start();
                } catch (IOException e) {
                    if (!server.isClosed()) {
                        log.error("接受连接失败", e);
                    }
                }
            }
        }, "Accept-" + server.getLocalPort());
        acceptThread.start();
    }

    private void readLoop(BiConsumer<Session, ITObject> handler, Consumer<Session> onClose) {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null) {
                if (line.isBlank()) {
                    continue;
                }
                try {
                    handler.accept(this, TObject.newFromJsonData(line));
                } catch (Exception e) {
                    log.error("处理请求失败: {}", line, e);
                }
            }
        } catch (IOException e) {
            log.debug("连接断开: {}", this);
        } finally {
            close();
            onClose.accept(this);
        }
    }

    public synchronized void write(ITObject message) {
        try {
            out.write(message.toJson() + "\n");
            out.flush();
        } catch (IOException e) {
            log.warn("发送失败: {}", this);
        }
    }

    public void close() {
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }

    @Override
    public String toString() {
        return "Session" + socket.getRemoteSocketAddress();
    }
}
