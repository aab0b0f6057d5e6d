/*
 * Application class with no members of its own; all behaviour comes from RceApp.
 */
package cn.calvalix.kxyj;

import cn.rongcloud.rce.kit.RceApp;

public class App extends RceApp {
}
