// Stand-in for the platform's attachment records of images (callers get number + extension back).
package kd.bos.attachment.manage;

public class ImageManageService extends AttachManageService {
}
