// Stand-in for the platform's entity metadata: its number and its items.
package kd.bos.metadata.entity;

import java.util.List;

public class EntityMetadata {
    private final String key;
    private final List<EntityItem<?>> items;

    public EntityMetadata(String key, List<EntityItem<?>> items) {
        this.key = key;
        this.items = items;
    }

    public String getKey() {
        return key;
    }

    public List<EntityItem<?>> getItems() {
        return items;
    }
}
