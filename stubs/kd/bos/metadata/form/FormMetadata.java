// Stand-in for the platform's form metadata: its entity and its control layouts (here the attachment panels).
package kd.bos.metadata.form;

import java.util.List;

public class FormMetadata {
    private final String entityId;
    private final List<Object> items;

    public FormMetadata(String entityId, List<Object> items) {
        this.entityId = entityId;
        this.items = items;
    }

    public String getEntityId() {
        return entityId;
    }

    public List<Object> getItems() {
        return items;
    }
}
