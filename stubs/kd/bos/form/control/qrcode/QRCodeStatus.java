// Stand-in for the platform's states of a QR code control.
package kd.bos.form.control.qrcode;

public enum QRCodeStatus {
    Scanned, Failure
}
