/*
 * Runs an embedded JDK HTTP server that takes join-room requests as JSON and forwards them to the
 * game controller. start binds the port, registers JoinRoomHandler on the configured path and
 * hands requests to a fixed pool of worker threads; stop undoes both. The handler reads robotid,
 * roomid and groupid, calls EXGameController.processWebGroupJoin, and turns the returned code and
 * message into a JSON reply.
 */
package robot.mj;

import com.google.gson.Gson;
import com.robot.Global;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.taurus.core.entity.ITObject;
import com.taurus.core.entity.TObject;
import com.taurus.core.util.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class RobotHttpServer {
    private static final Logger log = Logger.getLogger(RobotHttpServer.class);

    // 工作线程数
    private static final int WORKER_THREADS = 8;
    // 优雅停止延迟（秒）
    private static final int STOP_DELAY = 2;

    private HttpServer server;
    private ExecutorService executor;
    private final Gson gson = new Gson();

    public void start(int port) throws IOException {
        // A backlog of 0 lets the system choose the length of the pending-connection queue.
        server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext(Config.HTTP_PATH_JOIN_ROOM, new JoinRoomHandler());
        // 使用固定线程池，避免无限制创建线程
        executor = Executors.newFixedThreadPool(WORKER_THREADS);
        server.setExecutor(executor);
        server.start();
        log.info("RobotHttpServer已启动，监听端口：" + port + "，路径：" + Config.HTTP_PATH_JOIN_ROOM + "，工作线程：" + WORKER_THREADS);
    }

    /**
     * Gives open exchanges up to STOP_DELAY seconds, then allows the worker pool another
     * STOP_DELAY seconds before forcing it down. Both fields are nulled, so a repeated call does
     * nothing but log.
     */
    public void stop() {
        if (server != null) {
            server.stop(STOP_DELAY);
            server = null;
        }
        if (executor != null) {
            executor.shutdown();
            try {
                if (!executor.awaitTermination(STOP_DELAY, TimeUnit.SECONDS)) {
                    executor.shutdownNow();
                }
            } catch (InterruptedException e) {
                executor.shutdownNow();
                // Restores the interrupt flag after forcing shutdown, so the caller still sees the
                // interruption.
                Thread.currentThread().interrupt();
            }
            executor = null;
        }
        log.info("RobotHttpServer已停止");
    }

    /**
     * 加入房间接口：机器人加入房间请求
     */
    private class JoinRoomHandler implements HttpHandler {
        @Override
        public void handle(HttpExchange exchange) throws IOException {
            // Non-POST requests get HTTP 405 and bad input gets 400, both with code -1; every
            // other outcome, including handler exceptions, gets HTTP 200 with the result in code
            // and message.
            if (!"POST".equalsIgnoreCase(exchange.getRequestMethod())) {
                writeJsonResponse(exchange, 405, buildErrorResponse("Method Not Allowed", "只支持POST请求"));
                return;
            }

            Map<String, Object> respData = new HashMap<>();

            try {
                String body = readRequestBody(exchange);
                log.info("HTTP 收到加入房间请求：" + body);

                @SuppressWarnings("unchecked")
                Map<String, Object> data = gson.fromJson(body, Map.class);
                // Gson returns null for an empty body, which is reported as 400; malformed JSON
                // throws instead and ends in the code 500 reply.
                if (data == null) {
                    writeJsonResponse(exchange, 400, buildErrorResponse("Bad Request", "请求体为空或非合法JSON"));
                    return;
                }

                // robotid and groupid must be JSON numbers, otherwise the cast throws and the
                // reply carries code 500; roomid may be a number or a string.
                Number robotIdNum = (Number) data.get("robotid");
                Object roomIdObj = data.get("roomid");
                Number groupIdNum = (Number) data.get("groupid");

                if (robotIdNum == null || roomIdObj == null || groupIdNum == null) {
                    writeJsonResponse(exchange, 400, buildErrorResponse("Bad Request",
                            "缺少必要参数 robotid/roomid/groupid"));
                    return;
                }

                int robotId = robotIdNum.intValue();
                // Gson 把 JSON 数字读成 Double，房间号按整数取，避免出现 ".0"
                String roomId = roomIdObj instanceof Number ? String.valueOf(((Number) roomIdObj).longValue()) : String.valueOf(roomIdObj);
                int groupId = groupIdNum.intValue();

                ITObject params = TObject.newInstance();
                params.putInt("robotid", robotId);
                params.putString("roomid", roomId);
                params.putInt("groupid", groupId);

                // Global.gameCtr must be an EXGameController, as EXMainServer.newController
                // creates, or the cast fails and the reply carries code 500.
                ITObject result = ((EXGameController) Global.gameCtr).processWebGroupJoin(robotId, roomId, groupId, params);

                // A result without code counts as 0 and one without message as "success", so an
                // empty result object is reported as success.
                int code = result.containsKey("code") ? result.getInt("code") : 0;
                String message = result.containsKey("message") ? result.getString("message") : "success";

                respData.put("code", code);
                respData.put("message", message);
            } catch (Exception e) {
                log.error("HTTP处理加入房间请求异常", e);
                respData.put("code", 500);
                respData.put("message", "服务器内部错误: " + e.getMessage());
            }

            writeJsonResponse(exchange, 200, respData);
        }

        private String readRequestBody(HttpExchange exchange) throws IOException {
            InputStream in = exchange.getRequestBody();
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int n;
            // Reads until the stream reports end of body, then decodes all bytes at once, so
            // multi-byte UTF-8 characters split across chunks stay intact.
            while ((n = in.read(buf)) > 0) {
                baos.write(buf, 0, n);
            }
            in.close();
            return new String(baos.toByteArray(), StandardCharsets.UTF_8);
        }

        private void writeJsonResponse(HttpExchange exchange, int httpCode, Map<String, Object> data) throws IOException {
            String json = gson.toJson(data);
            byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
            // The declared length is the UTF-8 byte count, not the character count, so the Chinese
            // text in messages is sent in full.
            exchange.sendResponseHeaders(httpCode, bytes.length);
            OutputStream out = exchange.getResponseBody();
            out.write(bytes);
            out.close();
        }

        /**
         * Error bodies carry code -1 plus error and message, whereas processed requests reply with
         * code and message only.
         */
        private Map<String, Object> buildErrorResponse(String error, String message) {
            Map<String, Object> data = new HashMap<>();
            data.put("code", -1);
            data.put("error", error);
            data.put("message", message);
            return data;
        }
    }
}
