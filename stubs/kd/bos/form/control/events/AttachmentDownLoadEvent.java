// Stand-in for the platform's event fired after an attachment is downloaded from an attachment control.
package kd.bos.form.control.events;

import java.util.EventObject;

public class AttachmentDownLoadEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    public AttachmentDownLoadEvent(Object source) {
        super(source);
    }
}
