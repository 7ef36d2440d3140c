/*
 * Extends the file-service upload item with attachment data that callers set before upload: the
 * source, organization id, attachment status and whether to compute a digest.
 */
package kd.bos.service.attachment;

import java.io.InputStream;

import kd.bos.fileservice.FileItem;

/**
 * 带附件信息（来源、组织、状态、是否计算摘要）的上传文件
 */
public class FileItemExt extends FileItem {

    /**
     * Starts as FileSource.Unknown, so getSource returns null only after setSource(null).
     */
    private FileSource source = FileSource.Unknown;
    private Long orgId;
    private String attachStatus;
    /**
     * Stays false unless setComputeDigest(true) is called.
     */
    private boolean computeDigest;

    public FileItemExt(String fileName, String path, InputStream in) {
        super(fileName, path, in);
    }

    public FileSource getSource() {
        return source;
    }

    public void setSource(FileSource source) {
        this.source = source;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public String getAttachStatus() {
        return attachStatus;
    }

    public void setAttachStatus(String attachStatus) {
        this.attachStatus = attachStatus;
    }

    public boolean isComputeDigest() {
        return computeDigest;
    }

    public void setComputeDigest(boolean computeDigest) {
        this.computeDigest = computeDigest;
    }
}
