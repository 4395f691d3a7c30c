package taurus.client;

/**
 * 替身：客户端库请求应答的替身。returnCode 非 0 为失败。
 */
public class MessageResponse {
    public Message messageData;
    public int returnCode;

    public MessageResponse(Message messageData, int returnCode) {
        this.messageData = messageData;
        this.returnCode = returnCode;
    }

    @Override
    public String toString() {
        return "MessageResponse{returnCode=" + returnCode + ", messageData=" + messageData + "}";
    }
}
