/*
 * Turns a download path into a storage path: the decode service decrypts it, SecurityUtils
 * normalizes it, and a leading slash is added if missing.
 */
package kd.bos.web.actions.utils;

import kd.bos.fileservice.path.DecodeFileFactory;
import kd.bos.util.SecurityUtils;

public class FilePathUtil {

    /**
     * 将下载地址中path参数的值（已URL解码）转为附件存储路径：解密、规范化，并以"/"开头
     *
     * @param path 下载地址中的path
     * @param type 存储区域，附件为"attach"
     */
    public static String dealPath(String path, String type) {
        String decodePath = DecodeFileFactory.getDecodeService().getDecodeFilePath(path);
        decodePath = SecurityUtils.normalize(decodePath);
        return decodePath.startsWith("/") ? decodePath : "/" + decodePath;
    }
}
