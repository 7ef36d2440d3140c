// Stand-in for the platform's event fired before an attachment is removed from an attachment control.
package kd.bos.form.control.events;

import java.util.EventObject;

public class BeforeAttachmentRemoveEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    public BeforeAttachmentRemoveEvent(Object source) {
        super(source);
    }
}
