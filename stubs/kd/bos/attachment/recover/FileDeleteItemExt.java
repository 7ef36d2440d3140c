// Stand-in for the platform's delete request that is recorded for recovery.
package kd.bos.attachment.recover;

import kd.bos.fileservice.recycle.FileDeleteItem;

public class FileDeleteItemExt extends FileDeleteItem {
    private AttachmentDeleteInfo attachmentDeleteInfo;
    private boolean onlyRecord;

    public FileDeleteItemExt(String path) {
        super(path);
    }

    public AttachmentDeleteInfo getAttachmentDeleteInfo() {
        return attachmentDeleteInfo;
    }

    public void setAttachmentDeleteInfo(AttachmentDeleteInfo attachmentDeleteInfo) {
        this.attachmentDeleteInfo = attachmentDeleteInfo;
    }

    public boolean isOnlyRecord() {
        return onlyRecord;
    }

    public void setOnlyRecord(boolean onlyRecord) {
        this.onlyRecord = onlyRecord;
    }
}
