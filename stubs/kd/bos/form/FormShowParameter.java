// Stand-in for the platform's form show parameter: which form to open, how, and with what custom params.
package kd.bos.form;

import java.util.HashMap;
import java.util.Map;

public class FormShowParameter {
    private String formId;
    private String parentPageId;
    private CloseCallBack closeCallBack;
    private Map<String, Object> customParams = new HashMap<>();
    private final OpenStyle openStyle = new OpenStyle();

    public static class OpenStyle {
        private ShowType showType = ShowType.MainNewTabPage;

        public ShowType getShowType() {
            return showType;
        }

        public void setShowType(ShowType showType) {
            this.showType = showType;
        }
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getParentPageId() {
        return parentPageId;
    }

    public void setParentPageId(String parentPageId) {
        this.parentPageId = parentPageId;
    }

    public String getAppId() {
        return null; // forms are not opened from an app here
    }

    public CloseCallBack getCloseCallBack() {
        return closeCallBack;
    }

    public void setCloseCallBack(CloseCallBack closeCallBack) {
        this.closeCallBack = closeCallBack;
    }

    public Map<String, Object> getCustomParams() {
        return customParams;
    }

    public void setCustomParams(Map<String, Object> customParams) {
        this.customParams = customParams == null ? new HashMap<>() : new HashMap<>(customParams);
    }

    public Object getCustomParam(String key) {
        return customParams.get(key);
    }


    public OpenStyle getOpenStyle() {
        return openStyle;
    }
}
