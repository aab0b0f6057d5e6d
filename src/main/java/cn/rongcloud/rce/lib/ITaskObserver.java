package cn.rongcloud.rce.lib;

/**
 * 各 Task 观察者接口的标记接口。
 */
public interface ITaskObserver {
}
