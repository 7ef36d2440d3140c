/*
 * File-service extension whose beforeWriteToResponse passes the download stream through unchanged,
 * so subclasses can override it to substitute content.
 */
package kd.bos.service.attachment;

import java.io.InputStream;

import kd.bos.fileservice.extension.FileServiceExt;

/**
 * 附件文件服务的扩展：作为文件服务扩展时，附件按编号映射路径；子类可在下载时替换输出内容
 */
public class FilePathService implements FileServiceExt {

    @Override
    public InputStream beforeWriteToResponse(String originalPath, InputStream in, String userAgent) {
        return in;
    }
}
