// Stand-in for the platform's QR code status option (a status and a message; the default clears the status).
package kd.bos.form.control.qrcode;

public class QRCodeOption {
    private final QRCodeStatus status;
    private final String message;

    public QRCodeOption() {
        this(null, null);
    }

    public QRCodeOption(QRCodeStatus status, String message) {
        this.status = status;
        this.message = message;
    }

    @Override
    public String toString() {
        return status == null ? "" : message == null ? status.name() : status + " " + message;
    }
}
