// Stand-in for the platform's attachment field metadata: builds the editor metadata of the field.
package kd.bos.metadata.entity.commonfield;

import java.util.HashMap;
import java.util.Map;

public class AttachmentField extends Field {
    private final Map<String, Object> editor;

    public AttachmentField(String key, Map<String, Object> editor) {
        super(key);
        this.editor = editor;
    }

    public Map<String, Object> createEditor() {
        return new HashMap<>(editor);
    }
}
