/*
 * Program entry point: builds the robot server and starts it.
 */
package robot.mj;

/**
 * 启动入口：创建红中麻将机器人服务器并通过框架启动
 */
public class Main {
    public static void main(String[] args) throws Exception {
        new EXMainServer().start();
    }
}
