// Stand-in for the platform's description of a deleted attachment (its record and where the file was backed up).
package kd.bos.attachment.recover;

import kd.bos.attachment.manage.AttachInfo;

public class AttachmentDeleteInfo {
    private AttachInfo attachManageInfo;
    private String backupPath;

    public AttachInfo getAttachManageInfo() {
        return attachManageInfo;
    }

    public void setAttachManageInfo(AttachInfo attachManageInfo) {
        this.attachManageInfo = attachManageInfo;
    }

    public String getBackupPath() {
        return backupPath;
    }

    public void setBackupPath(String backupPath) {
        this.backupPath = backupPath;
    }
}
