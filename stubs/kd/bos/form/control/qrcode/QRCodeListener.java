// Stand-in for the platform's listener of QR code controls.
package kd.bos.form.control.qrcode;

public interface QRCodeListener {
    void getQrCodeUrl(QRCodeEvent event);
}
