// Stand-in for the platform's metadata store: answers from the form metadata files forms/<formId>.json
// (the form runtime's format; a form's entity bears the form's id).
package kd.bos.metadata.dao;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.commonfield.AttachmentField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.AttachmentPanelAp;

public class MetadataDao {

    public static String getIdByNumber(String number, MetaCategory category) {
        return read(number) == null ? null : number;
    }

    public static Object readRuntimeMeta(String id, MetaCategory category) {
        JSONObject form = read(id);
        if (form == null) {
            return null;
        }
        JSONObject controls = form.getJSONObject("controls");
        controls = controls == null ? new JSONObject() : controls;
        if (category == MetaCategory.Form) {
            List<Object> items = new ArrayList<>();
            for (String key : controls.keySet()) {
                if ("attachmentpanel".equals(type(controls.get(key)))) {
                    items.add(new AttachmentPanelAp(key, controlMeta(key, controls.get(key))));
                }
            }
            return new FormMetadata(id, items);
        }
        List<EntityItem<?>> items = new ArrayList<>();
        JSONObject fields = form.getJSONObject("fields");
        for (String key : fields == null ? new JSONObject().keySet() : fields.keySet()) {
            // A [] default marks an attachment field; its editor settings are those of its control.
            items.add(fields.get(key) instanceof List ? new AttachmentField(key, controlMeta(key, controls.get(key))) : new Field(key));
        }
        return new EntityMetadata(id, items);
    }

    private static JSONObject read(String formId) {
        if (formId == null || !formId.matches("\\w+")) {
            return null;
        }
        try (InputStream in = MetadataDao.class.getClassLoader().getResourceAsStream("forms/" + formId + ".json")) {
            return in == null ? null : JSON.parseObject(IOUtils.toString(in, StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** A control spec is its type name, or an object with "type" and its properties. */
    private static String type(Object spec) {
        String type = spec instanceof JSONObject ? ((JSONObject) spec).getString("type") : (String) spec;
        return type == null ? null : type.substring(type.lastIndexOf('.') + 1).toLowerCase();
    }

    /** The client metadata of a control: its properties, the allowed extensions (extendName) as "ext". */
    private static Map<String, Object> controlMeta(String key, Object spec) {
        Map<String, Object> meta = new HashMap<>();
        if (spec instanceof JSONObject) {
            meta.putAll((JSONObject) spec);
            meta.remove("type");
        }
        if (meta.containsKey("extendName")) {
            meta.put("ext", meta.remove("extendName"));
        }
        meta.put("id", key);
        return meta;
    }
}
