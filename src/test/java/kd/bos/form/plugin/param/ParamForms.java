package kd.bos.form.plugin.param;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/** Opens the parameter forms in the host's form runtime and reads what their pages show. */
final class ParamForms {
    private ParamForms() {
    }

    static FormView open(String formId, Map<String, Object> params) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId(formId);
        p.setCustomParams(params);
        return FormView.open(p);
    }

    /** The last state ("visible" or "enable") the page sent for the control. */
    @SuppressWarnings("rawtypes")
    static Object state(FormView v, String key, String name) {
        Object r = null;
        for (Object a : v.getActionResult()) {
            Map m = (Map) a;
            if (key.equals(m.get("key")) && m.containsKey(name)) {
                r = m.get(name);
            }
        }
        return r;
    }

    static Object shown(FormView v, String key, String name) {
        return v.getControl(key).getMeta().get(name);
    }

    static int count(String text, String part) {
        return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }

    /** Nothing saved for these forms. */
    static void unsave(String... formIds) {
        for (String f : formIds) {
            SystemParamServiceHelper.savePublicParameter(f, new HashMap<>());
        }
    }

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }
}
