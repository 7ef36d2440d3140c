// Stand-in for the platform's data row: a map of property values of a named entity.
package kd.bos.dataentity.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObject {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public Object get(String property) {
        return values.get(property);
    }

    public void set(String property, Object value) {
        values.put(property, value);
    }

    public String getString(String property) {
        Object v = values.get(property);
        return v == null ? null : String.valueOf(v);
    }

    public int getInt(String property) {
        Object v = values.get(property);
        if (v == null || "".equals(v)) {
            return 0;
        }
        return v instanceof Number ? ((Number) v).intValue() : Integer.parseInt(v.toString().trim());
    }

    public long getLong(String property) {
        Object v = values.get(property);
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v == null || "".equals(v)) {
            return 0L;
        }
        return v instanceof Number ? ((Number) v).longValue() : Long.parseLong(v.toString().trim());
    }

    public boolean getBoolean(String property) {
        Object v = values.get(property);
        return v instanceof Boolean ? (Boolean) v : v != null && ("1".equals(v.toString()) || Boolean.parseBoolean(v.toString()));
    }

    public DynamicObject getDynamicObject(String property) {
        return (DynamicObject) values.get(property);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String property) {
        Object v = values.get(property);
        if (v == null) {
            // An entry not yet filled gets an empty collection whose row type is named by the entry.
            v = new DynamicObjectCollection(new DynamicObjectType(property));
            values.put(property, v);
        }
        return (DynamicObjectCollection) v;
    }

    public LocaleString getLocaleString(String property) {
        Object v = values.get(property);
        if (v instanceof LocaleString) {
            return (LocaleString) v;
        }
        return new LocaleString(v == null ? null : v.toString());
    }

    /**
     * This stub always reads the property named id, whereas the platform reads the primary key
     * property of the row's type.
     */
    public Object getPkValue() {
        return values.get("id");
    }

    @Override
    public String toString() {
        return (type == null ? "" : type.getName()) + values;
    }
}
