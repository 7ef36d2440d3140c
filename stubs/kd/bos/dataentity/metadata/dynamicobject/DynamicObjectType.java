// Stand-in for the platform's entity type of a data row.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.LocaleString;

public class DynamicObjectType {
    private final String name;

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public LocaleString getDisplayName() {
        return new LocaleString(name);
    }
}
