/*
 * Permission extension: dealPermissionParam may adjust the whole parameter list, and
 * checkPermission judges one parameter, answering pass or refuse.
 */
package kd.bos.service.attachment.extend.permission;

import java.util.List;

/**
 * 文件预览验权扩展
 */
public interface IFilePermissionExtension {

    /**
     * 验权前对参数的预处理
     */
    void dealPermissionParam(List<FilePermissionParam> filePermissionParamList);

    PermissionResult checkPermission(FilePermissionParam filePermissionParam);
}
