// Stand-in for the platform's attachment operation record.
package kd.bos.mservice.attachment;

import java.util.Date;

/**
 * Most values are write-only here and can be read only through toString; downloadUrl is the only
 * one with a getter. toString joins fieldType, fieldKey and mark with no separator between them.
 */
public class AttachmentInfo {
    private AttachmentType attSourceType;
    private String appId;
    private String entityNum;
    private String billno;
    private String billPkId;
    private String ext;
    private String fileName;
    private Object filelocation;
    private String downloadUrl;
    private String previewUrl;
    private String mark;
    private String fieldKey;
    private FieldType fieldType;
    private Date createTime;
    private String createUserId;
    private Date modifyTime;
    private String client;

    public void setAttSourceType(AttachmentType attSourceType) {
        this.attSourceType = attSourceType;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setEntityNum(String entityNum) {
        this.entityNum = entityNum;
    }

    public void setBillno(String billno) {
        this.billno = billno;
    }

    public void setBillPkId(String billPkId) {
        this.billPkId = billPkId;
    }

    public void setExt(String ext) {
        this.ext = ext;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setFilelocation(Object filelocation) {
        this.filelocation = filelocation;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public void setPreviewUrl(String previewUrl) {
        this.previewUrl = previewUrl;
    }

    public void setMark(String mark) {
        this.mark = mark;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public void setFieldType(FieldType fieldType) {
        this.fieldType = fieldType;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public void setCreateUserId(String createUserId) {
        this.createUserId = createUserId;
    }

    public void setModifyTime(Date modifyTime) {
        this.modifyTime = modifyTime;
    }

    public void setClient(String client) {
        this.client = client;
    }

    @Override
    public String toString() {
        return attSourceType + " " + client + " " + appId + "/" + entityNum + "/" + billno + "/" + billPkId + " "
                + fileName + " (" + ext + ", " + filelocation + ", " + fieldType + fieldKey + mark + ") " + downloadUrl
                + " " + previewUrl + " by " + createUserId + " at " + createTime + "/" + modifyTime;
    }
}
