package taurus.client;

import com.taurus.core.entity.ITObject;

/**
 * 替身：客户端库消息的替身。command 为协议命令，param 为参数。
 */
public class Message {
    public String command;
    public ITObject param;

    public Message(String command, ITObject param) {
        this.command = command;
        this.param = param;
    }

    @Override
    public String toString() {
        return "Message{command=" + command + ", param=" + param + "}";
    }
}
