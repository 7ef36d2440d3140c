/*
 * The envelope of every WPS v3 callback reply: code (0 success, -1 failure) and the data.
 */
package kd.bos.svc.attachment.wps.v3.dto;

public class WpsResponseVo {
    private int code;
    private Object data;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
