// Stand-in for the platform's reader of the file service configuration (saved public parameters of
// bos_fileserverconfig; "$$"-prefixed secrets are stored encrypted).
package kd.bos.form.attachment.util;

import java.util.HashMap;
import java.util.Map;

import kd.bos.param.service.IParameterReaderService;
import kd.bos.service.ServiceSvcFactory;
import kd.bos.util.EncryptUtils;

public class ParamUtil {
    public static final String FORM_ID = "bos_fileserverconfig";
    /** The edit mode a configuration starts with when none is stored. */
    private static final String DEFAULT_EDIT_TYPE = "1";

    private ParamUtil() {
    }

    static String get(String key) {
        Map<String, Object> config = ServiceSvcFactory.getService(IParameterReaderService.class)
                .loadPublicParameterFromCache(FORM_ID);
        Object value = config == null ? null : config.get(key);
        if (value == null) {
            return null;
        }
        String text = value.toString();
        return text.startsWith("$$") ? EncryptUtils.decrypt(null, text.substring(2)) : text;
    }

    /** Preview fields end in "1", edit fields in "2". */
    public static Map<String, String> getWpsPrivateParam(boolean isPreview) {
        String n = isPreview ? "1" : "2";
        Map<String, String> param = new HashMap<>(4);
        param.put("wpsPrivateAppId", get("apppackage" + n));
        param.put("wpsPrivateSecret", get("appsecret" + n));
        param.put("wpsPrivateServerUrl", get("wpsfileserviceaddress" + n));
        return param;
    }

    public static Map<String, String> getOnlyOfficeParam(boolean isPreview) {
        Map<String, String> param = new HashMap<>(4);
        param.put("onlyOfficeServerUrl", get(isPreview ? "onlyofficeserviceaddress1" : "onlyofficeserviceaddress2"));
        param.put("onlyOfficeDeployUrl", get(isPreview ? "onlyofficedeployaddress" : "onlyofficedeployaddress1"));
        param.put("jwtSecret", get(isPreview ? "jwtsecret" : "jwtsecret1"));
        return param;
    }

    /**
     * The callback parameters appended to the document server's URLs, starting with "&"; type "2"
     * is WPS (private or public as the parsing group of preview or edit says), other types have none.
     */
    public static String getParamByType(String type, boolean isPreview) {
        if (!"2".equals(type)) {
            return "";
        }
        boolean isPrivate = "2".equals(get(isPreview ? "previewparsingbuttongroup" : "editparsingbuttongroup"));
        String param = get((isPrivate ? "wpspricallbackparam" : "wpspubcallbackparam") + (isPreview ? "" : "1"));
        if (param == null || param.trim().isEmpty()) {
            return "";
        }
        return param.startsWith("&") ? param : "&" + param;
    }

    public static String getYozoPreviewServerAddress() {
        return trimSlash(get("tomcatintranetaddress1"));
    }

    public static String getYozoEditServerAddress() {
        return trimSlash(get("tomcatintranetaddress2"));
    }

    public static String getDefaultEditType() {
        return DEFAULT_EDIT_TYPE;
    }

    static String trimSlash(String url) {
        return url != null && url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }
}
