// Stand-in for the platform's event fired when an attachment of an attachment control is marked.
package kd.bos.form.control.events;

import java.util.EventObject;

public class AttachmentMarkEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    public AttachmentMarkEvent(Object source) {
        super(source);
    }
}
