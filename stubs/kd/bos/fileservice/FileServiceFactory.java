// Stand-in for the platform's file service factory: the local-disk file service, wrapped by the
// attachment center's AttachFileService when that is on.
package kd.bos.fileservice;

import kd.bos.attachment.manage.AttachManageService;
import kd.bos.attachment.manage.AttachmentManageUtils;
import kd.bos.fileservice.impl.LocalFileService;
import kd.bos.service.attachment.AttachFileService;

public class FileServiceFactory {
    private FileServiceFactory() {
    }

    public static FileService getAttachmentFileService() {
        FileService target = new LocalFileService();
        if (AttachmentManageUtils.enableAttachmentCenter()) {
            return new AttachFileService(target, new AttachManageService());
        }
        return target;
    }
}
