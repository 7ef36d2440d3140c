// Stand-in for the platform's event fired before images are uploaded to an image list.
package kd.bos.form.control.events;

import java.util.EventObject;

public class BeforeImageUploadEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    public BeforeImageUploadEvent(Object source) {
        super(source);
    }
}
