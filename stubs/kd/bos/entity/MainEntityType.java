// Stand-in for the platform's main entity type (the data type of a form's model).
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {
    public MainEntityType(String name) {
        super(name);
    }
}
