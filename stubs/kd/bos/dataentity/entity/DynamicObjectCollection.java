// Stand-in for the platform's collection of data rows (entry rows, multi-value fields).
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private static final long serialVersionUID = 1L;
    private final DynamicObjectType type;

    public DynamicObjectCollection() {
        this(null);
    }

    public DynamicObjectCollection(DynamicObjectType type) {
        this.type = type;
    }

    // The row type: the one given, else that of the first row.
    public DynamicObjectType getDynamicObjectType() {
        if (type == null && !isEmpty()) {
            return get(0).getDataEntityType();
        }
        return type;
    }
}
