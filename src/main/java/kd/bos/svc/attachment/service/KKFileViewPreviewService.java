/*
 * Defines the kkFileView preview contract: implementations turn preview arguments into a result
 * map, and a default method checks a file suffix against the configured kkFileView types.
 */
package kd.bos.svc.attachment.service;

import java.util.Map;

import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.svc.attachment.service.args.KKFileViewPreviewArgs;

/**
 * kkFileView预览
 */
public interface KKFileViewPreviewService {

    Map<String, Object> getPreviewResult(KKFileViewPreviewArgs previewArgs);


    default boolean isSupportFileType(String suffix) {
        String[] fileTypes = AttachmentServiceHelper.getKKFileViewFileTypes();
        for (String fileType : fileTypes) {
            // The comparison ignores case, so "PDF" matches a configured "pdf"; a null suffix
            // throws NullPointerException here.
            if (suffix.equalsIgnoreCase(fileType)) {
                return true;
            }
        }
        return false;
    }
}
