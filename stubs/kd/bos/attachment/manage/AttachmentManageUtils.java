// Stand-in for the platform's attachment center switch (setting attachment.center.enable, on by default).
package kd.bos.attachment.manage;

public class AttachmentManageUtils {
    private AttachmentManageUtils() {
    }

    public static boolean enableAttachmentCenter() {
        return Boolean.parseBoolean(System.getProperty("attachment.center.enable", "true"));
    }
}
