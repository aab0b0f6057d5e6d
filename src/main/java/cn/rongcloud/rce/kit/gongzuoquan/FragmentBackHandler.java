/*
 * Lets a fragment handle the back key before its host does.
 */
package cn.rongcloud.rce.kit.gongzuoquan;

public interface FragmentBackHandler {
    /** 如果Fragment消费了当前返回事件则应返回true*/
    boolean onBackPressed();
}
