// Stand-in for the platform's hyperlink control.
package kd.bos.form.control;

public class Hyperlink extends Control {
    public void setUrl(String url) {
        update("url", url);
    }
}
