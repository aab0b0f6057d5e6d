/*
 * Looks up the optional contact-card task by class name at runtime, so the app runs whether or not
 * that class is packaged. isMounted reports whether the class is present; getTask builds a new
 * instance, or returns null on any failure.
 */
package cn.rongcloud.rce.kit.config;

import cn.rongcloud.rce.lib.ITask;

public class ContactCardModule {

    private static final String ContactCardTask = "cn.calvalix.kxyj.ContactCardTask";

    public static boolean isMounted() {
        try {
            Class<?> cl = Class.forName(ContactCardTask);
            return cl != null;
        } catch (Exception e) {
            return false;
        }
    }

    public static ITask getTask() {
        try {
            Class<?> cl = Class.forName(ContactCardTask);
            return (ITask) cl.getConstructor().newInstance();
        } catch (Exception e) {
            return null;
        }
    }
}
