package com.robot;

/**
 * 替身：框架全局对象的替身。gameCtr 为 MainServer 启动时 newController() 创建的控制器。
 */
public class Global {
    public static GameController gameCtr;
}
