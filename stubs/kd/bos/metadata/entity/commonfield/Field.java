// Stand-in for the platform's field metadata.
package kd.bos.metadata.entity.commonfield;

import kd.bos.metadata.entity.EntityItem;

public class Field extends EntityItem<Object> {
    public Field(String key) {
        super(key);
    }
}
