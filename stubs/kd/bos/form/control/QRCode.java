// Stand-in for the platform's QR code control: its url, validity and status are shown on the page.
package kd.bos.form.control;

import kd.bos.form.control.qrcode.QRCodeEvent;
import kd.bos.form.control.qrcode.QRCodeListener;
import kd.bos.form.control.qrcode.QRCodeOption;

public class QRCode extends Control {
    public void addQRCodeListener(QRCodeListener listener) {
        listen(QRCodeEvent.class, listener);
    }

    public void setUrl(String url) {
        update("url", url);
    }

    public void setValidDuration(int validDuration) {
        update("validDuration", validDuration);
    }

    public void setStatus(QRCodeOption option) {
        update("status", option.toString());
    }
}
