// Stand-in for the platform's listener of countdown controls.
package kd.bos.ext.form.control.events;

public interface CountDownListener {
    default void onCountDownEnd(CountDownEvent evt) {
    }
}
