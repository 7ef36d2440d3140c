/*
 * Where WPS v3 downloads a file from.
 */
package kd.bos.svc.attachment.wps.v3.dto;

public class FileDownLoadVo {
    private String url;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
