// Stand-in for the platform's image list control.
package kd.bos.form.control;

import kd.bos.form.control.events.BeforeImageUploadEvent;
import kd.bos.form.control.events.BeforeImageUploadListener;

public class ImageList extends Control {
    public void addBeforeUploadListener(BeforeImageUploadListener listener) {
        listen(BeforeImageUploadEvent.class, listener);
    }
}
