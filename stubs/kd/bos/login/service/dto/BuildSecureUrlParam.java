// Stand-in for the login service's request to build a signed-in (secure) access URL.
package kd.bos.login.service.dto;

/**
 * Only carries values through its getters and setters; expireTime starts at zero.
 */
public class BuildSecureUrlParam {
    private String url;
    private String formId;
    private String paramName;
    private String paramValue;
    private int expireTime;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getParamName() {
        return paramName;
    }

    public void setParamName(String paramName) {
        this.paramName = paramName;
    }

    public String getParamValue() {
        return paramValue;
    }

    public void setParamValue(String paramValue) {
        this.paramValue = paramValue;
    }

    public int getExpireTime() {
        return expireTime;
    }

    public void setExpireTime(int expireTime) {
        this.expireTime = expireTime;
    }
}
