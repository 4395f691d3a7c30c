package standin;

import com.taurus.core.entity.ITObject;
import com.taurus.core.entity.TObject;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import taurus.client.MessageResponse;
import taurus.client.NetManager;
import taurus.client.TaurusClient;

/**
 * 替身：管理程序 robot_mgr 的替身命令。
 * 用 TaurusClient 连到机器人服务器（系统属性 robot.host，默认 127.0.0.1；端口 gameSetting.port，默认 8710），
 * 发送 init_connection {type: robot_mj_cs, client: robot_mgr}，再发送参数给出的命令和 JSON，
 * 打印每个应答（或几秒内没有应答），然后退出。
 * 用法：RobotMgr <cmd> [json]
 */
public class RobotMgr {
    private static final long WAIT_MILLIS = 5000;

    public static void main(String[] args) throws Exception {
        Thread eventThread = new Thread(() -> {
            while (true) {
                NetManager.processEvents();
                try {
                    Thread.sleep(2);
                } catch (InterruptedException e) {
                    break;
                }
            }
        }, "RobotMgr-Events");
        eventThread.setDaemon(true);
        eventThread.start();

        String address = System.getProperty("robot.host", "127.0.0.1") + ":" + Integer.getInteger("gameSetting.port", 8710);
        TaurusClient client = new TaurusClient(address, "robot_mgr", TaurusClient.ConnectionProtocol.Tcp);
        client.connect();
        if (!client.isConnected()) {
            System.out.println("[robot_mgr] 无法连接 " + address);
            System.exit(1);
        }
        ITObject init = TObject.newInstance();
        init.putString("type", "robot_mj_cs");
        init.putString("client", "robot_mgr");
        print("init_connection", request(client, "init_connection", init));
        if (args.length > 0) {
            print(args[0], request(client, args[0], TObject.newFromJsonData(args.length > 1 ? args[1] : "{}")));
        }
        client.killConnection();
        System.exit(0);
    }

    /**
     * 发送请求并等待应答；回调须由另一个线程的 NetManager.processEvents() 执行。超时返回 null。
     */
    public static MessageResponse request(TaurusClient client, String cmd, ITObject param) throws Exception {
        CompletableFuture<MessageResponse> reply = new CompletableFuture<>();
        client.send(cmd, param, reply::complete);
        try {
            return reply.get(WAIT_MILLIS, TimeUnit.MILLISECONDS);
        } catch (TimeoutException e) {
            return null;
        }
    }

    private static void print(String cmd, MessageResponse response) {
        if (response == null) {
            System.out.println("[robot_mgr] " + cmd + ": " + WAIT_MILLIS / 1000 + " 秒内没有应答");
        } else {
            System.out.println("[robot_mgr] " + cmd + ": code " + response.returnCode + " " + response.messageData.param);
        }
    }
}
