// Stand-in for the platform's event of a countdown control.
package kd.bos.ext.form.control.events;

import java.util.EventObject;

public class CountDownEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    public CountDownEvent(Object source) {
        super(source);
    }
}
