// Stand-in for the platform's entity metadata item (a field or an entry of an entity).
package kd.bos.metadata.entity;

public class EntityItem<T> {
    private final String key;

    public EntityItem(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
