// Stand-in for the platform's label control.
package kd.bos.form.control;

public class Label extends Control {
    public void setText(String text) {
        update("text", text);
    }
}
