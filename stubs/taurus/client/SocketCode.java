package taurus.client;

/**
 * 替身：客户端库连接结果码的替身。
 */
public enum SocketCode {
    Connect,
    Exception
}
