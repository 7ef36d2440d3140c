// Stand-in for the platform's business data service: an in-memory store of rows per entity.
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    private static final Map<String, Map<Object, DynamicObject>> STORE = new ConcurrentHashMap<>();

    /** Host and tests: the rows of one entity, keyed by id. */
    public static Map<Object, DynamicObject> table(String entityName) {
        return STORE.computeIfAbsent(entityName, k -> new ConcurrentHashMap<>());
    }

    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(new DynamicObjectType(entityName));
    }

    public static DynamicObject newDynamicObject(String entityName, boolean useDefaultValue, OperateOption option) {
        return newDynamicObject(entityName);
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        Map<Object, DynamicObject> rows = table(entityName);
        DynamicObject row = pk == null ? null : rows.get(pk);
        if (row == null && pk != null) {
            // ids arrive as Long or as their text
            for (DynamicObject r : rows.values()) {
                if (String.valueOf(pk).equals(String.valueOf(r.getPkValue()))) {
                    return r;
                }
            }
        }
        return row;
    }

    /**
     * selectFields is ignored and the whole stored row is returned, unlike the platform, where
     * only the listed fields are loaded.
     */
    public static DynamicObject loadSingleFromCache(Object pk, String entityName, String selectFields) {
        return loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingleFromCache(String entityName, QFilter[] filters) {
        Map<Object, DynamicObject> rows = loadFromCache(entityName, filters);
        return rows.isEmpty() ? null : rows.values().iterator().next();
    }

    public static DynamicObject loadSingleFromCache(String entityName, String selectFields, QFilter[] filters) {
        return loadSingleFromCache(entityName, filters);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, QFilter[] filters) {
        Map<Object, DynamicObject> result = new LinkedHashMap<>();
        for (DynamicObject row : table(entityName).values()) {
            if (matches(row, filters)) {
                result.put(row.getPkValue(), row);
            }
        }
        return result;
    }

    static boolean matches(DynamicObject row, QFilter[] filters) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !f.test(row)) {
                    return false;
                }
            }
        }
        return true;
    }
}
