// Stand-in for the platform's attachment panel layout: builds the control metadata of the panel.
package kd.bos.metadata.form.control;

import java.util.HashMap;
import java.util.Map;

public class AttachmentPanelAp {
    private final String key;
    private final Map<String, Object> control;

    public AttachmentPanelAp(String key, Map<String, Object> control) {
        this.key = key;
        this.control = control;
    }

    public String getKey() {
        return key;
    }

    public Map<String, Object> createControl() {
        return new HashMap<>(control);
    }
}
