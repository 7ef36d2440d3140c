// Stand-in for the platform's system parameter service: the in-memory parameter store.
package kd.bos.servicehelper.parameter;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.entity.param.CustomParam;
import kd.bos.param.service.IParameterReaderService;

public class SystemParamServiceHelper {

    private static final Map<String, Map<String, Object>> PUBLIC = new ConcurrentHashMap<>();
    private static final Map<String, String> CUSTOM = new ConcurrentHashMap<>();

    static {
        // an account holds the platform's older public parameter template, saved with blank preview settings
        Map<String, Object> tpl = new HashMap<>();
        tpl.put("previewconfig", "");
        tpl.put("file_edit_mode", "");
        PUBLIC.put("bos_publicparametertpl", tpl);
    }

    /** Host: saving a parameter form stores its values. */
    public static void savePublicParameter(String formId, Map<String, Object> values) {
        PUBLIC.put(formId, new HashMap<>(values));
    }

    /** Host: sets (or with null removes) a custom parameter. */
    public static void setCustomParameter(String key, String value) {
        if (value == null) {
            CUSTOM.remove(key);
        } else {
            CUSTOM.put(key, value);
        }
    }

    /** One public parameter by field key, searching the saved forms (the attachment server form first). */
    public static Object loadPublicParameterFromCache(String key) {
        Map<String, Object> att = PUBLIC.get("bos_attachmentserverparam");
        if (att != null && att.containsKey(key)) {
            return att.get(key);
        }
        for (Map<String, Object> values : PUBLIC.values()) {
            if (values.containsKey(key)) {
                return values.get(key);
            }
        }
        return null;
    }

    /** All custom parameters, the Java system properties given at the start first (callers pick their keys). */
    public static Map<String, String> loadCustomParameterFromCache(CustomParam param) {
        Map<String, String> all = new HashMap<>();
        for (String key : System.getProperties().stringPropertyNames()) {
            all.put(key, System.getProperty(key));
        }
        all.putAll(CUSTOM);
        return all;
    }

    /** IParameterReaderService over the saved parameter forms. */
    public static class ParameterReader implements IParameterReaderService {

        public static Map<String, Object> load(String formId) {
            Map<String, Object> values = PUBLIC.get(formId);
            return values == null ? new HashMap<>() : new HashMap<>(values);
        }

        @Override
        public Map<String, Object> loadPublicParameterFromCache(String formId) {
            return load(formId);
        }
    }
}
