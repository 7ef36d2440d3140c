/*
 * Chooses the file-preview permission extension. The class name comes from the cached public
 * parameter bos_filesecurityparam, or from a system property when that parameter map is empty. The
 * named class is loaded and instantiated by reflection; with no name, the built-in default, which
 * passes every check, is returned.
 */
package kd.bos.service.attachment.extend.permission;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.param.service.IParameterReaderService;
import kd.bos.service.ServiceSvcFactory;
import kd.sdk.annotation.SdkPublic;

/**
 * @Description  文件预览验权扩展的工厂类。
 *
 */
@SdkPublic
public class FilePermissionExtensionFactory {


    private static Log logger = LogFactory.getLog(FilePermissionExtensionFactory.class);

    private static final String CLASSNAME_KEY = "file.permission.ext.impl.classname";

    /**
     * 获取文件验权扩展实现类
     * @return 文件验权扩展实现类
     */
    public static IFilePermissionExtension getFilePermissionExtension() {
        IParameterReaderService svc = ServiceSvcFactory.getService(IParameterReaderService.class);
        Map<String, Object> securityParam = svc.loadPublicParameterFromCache("bos_filesecurityparam");
        // When the parameter map has entries but no attpermissionimpldetail value, className is
        // null, and the system property is not consulted.
        String className = securityParam.size() == 0 ? System.getProperty(CLASSNAME_KEY) : Objects.toString(securityParam.get("attpermissionimpldetail"), null);
        if (StringUtils.isNotBlank(className)) {
            try {
                Class<?> klass = Class.forName(className);
                // The class needs an accessible no-argument constructor, and a new instance is
                // created on every call with nothing cached.
                return (IFilePermissionExtension) klass.newInstance();
            } catch (Exception ex) {
                logger.error("init class " + className + " error:", ex);
                // Any failure, such as an unknown class, a wrong type or a constructor error, is
                // logged and rethrown as a KDException with code FilePermissionExtensionInitError.
                throw new KDException(ex, new ErrorCode("FilePermissionExtensionInitError",
                        String.format(ResManager.loadKDString("文件验权扩展类“%1$s”初始化失败。", "FilePermissionExtensionFactory_0", "bos-attachment"), className)));
            }
        }
        return getDefaultFilePermissionExtension();
    }

    /**
     * 默认的文件验权扩展实现
     * @return 文件验权扩展实现
     */
    public static IFilePermissionExtension getDefaultFilePermissionExtension() {
        return new FilePermissionExtensionFactory.DefaultFilePermissionExtension();
    }

    /**
     * 默认的扩展类，实际为空实现，不做任何处理
     */
    static class DefaultFilePermissionExtension implements IFilePermissionExtension {
        @Override
        public void dealPermissionParam(List<FilePermissionParam> fileParamList) {
        }

        @Override
        public PermissionResult checkPermission(FilePermissionParam filePermissionParam) {
            // Grants every request, leaving permission decisions unchanged when no extension is
            // configured.
            return PermissionResult.pass();
        }
    }

}
