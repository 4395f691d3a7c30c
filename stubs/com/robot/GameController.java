package com.robot;

/**
 * 替身：框架控制器基类的替身。子类中带 @ActionKey 的方法由 MainServer 按命令调用。
 */
public abstract class GameController {
}
