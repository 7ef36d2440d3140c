// Stand-in for the platform's event of a QR code control asking for its URL.
package kd.bos.form.control.qrcode;

import java.util.EventObject;

public class QRCodeEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    public QRCodeEvent(Object source) {
        super(source);
    }
}
