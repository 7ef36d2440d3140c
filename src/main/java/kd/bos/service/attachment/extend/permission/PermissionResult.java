/*
 * Immutable verdict, built only through pass(), which has no message, or refuse(msg), which
 * carries the reason; isPass tells callers which kind they hold.
 */
package kd.bos.service.attachment.extend.permission;

/**
 * 文件验权结果
 */
public class PermissionResult {

    private final boolean pass;
    private final String msg;

    private PermissionResult(boolean pass, String msg) {
        this.pass = pass;
        this.msg = msg;
    }

    public static PermissionResult pass() {
        return new PermissionResult(true, null);
    }

    public static PermissionResult refuse(String msg) {
        return new PermissionResult(false, msg);
    }

    public boolean isPass() {
        return pass;
    }

    public String getMsg() {
        return msg;
    }
}
