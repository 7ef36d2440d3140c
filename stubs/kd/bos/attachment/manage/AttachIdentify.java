// Stand-in for the platform's answer to "which stored file is this and how many records share it".
package kd.bos.attachment.manage;

public class AttachIdentify {
    private final String path;
    private final int count;
    private final AttachInfo attachInfo;
    private final Object rowId;

    AttachIdentify(String path, int count, AttachInfo attachInfo, Object rowId) {
        this.path = path;
        this.count = count;
        this.attachInfo = attachInfo;
        this.rowId = rowId;
    }

    public String getPath() {
        return path;
    }

    public int getCount() {
        return count;
    }

    public AttachInfo getAttachInfo() {
        return attachInfo;
    }

    Object getRowId() {
        return rowId;
    }
}
