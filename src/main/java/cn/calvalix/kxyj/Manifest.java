/*
 * Holds this package's MiPush receive permission name as a string constant.
 */
package cn.calvalix.kxyj;

public final class Manifest {
    public static final class permission {
        public static final String MIPUSH_RECEIVE = "cn.calvalix.kxyj.permission.MIPUSH_RECEIVE";
    }
}
