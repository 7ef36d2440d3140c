// Stand-in for the platform's countdown control: duration and start are shown on the page; the host fires its end.
package kd.bos.ext.form.control;

import kd.bos.ext.form.control.events.CountDownEvent;
import kd.bos.ext.form.control.events.CountDownListener;
import kd.bos.form.control.Control;

public class CountDown extends Control {
    public void addCountDownListener(CountDownListener listener) {
        listen(CountDownEvent.class, listener);
    }

    public void setDuration(int duration) {
        update("duration", duration);
    }

    public void start() {
        update("start", true);
    }
}
