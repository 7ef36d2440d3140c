/*
 * Everything the WPS v3 callbacks answer for one opened file, kept as JSON in the cache: file info,
 * permissions, download address and the preview watermark.
 */
package kd.bos.svc.attachment.wps.v3.dto;

import kd.bos.svc.attachment.wps.pri.dto.Watermark;

public class WpsCacheVo {
    private FileInfoVo fileInfoVo;
    private PermissionVo permissionVo;
    private FileDownLoadVo url;
    private Watermark watermark;

    public FileInfoVo getFileInfoVo() {
        return fileInfoVo;
    }

    public void setFileInfoVo(FileInfoVo fileInfoVo) {
        this.fileInfoVo = fileInfoVo;
    }

    public PermissionVo getPermissionVo() {
        return permissionVo;
    }

    public void setPermissionVo(PermissionVo permissionVo) {
        this.permissionVo = permissionVo;
    }

    public FileDownLoadVo getUrl() {
        return url;
    }

    public void setUrl(FileDownLoadVo url) {
        this.url = url;
    }

    public Watermark getWatermark() {
        return watermark;
    }

    public void setWatermark(Watermark watermark) {
        this.watermark = watermark;
    }
}
