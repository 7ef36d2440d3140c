/*
 * Picks the ThirdPreviewAndEditService implementation on every call: a class name read from the
 * cached custom system parameters is instantiated reflectively, and otherwise the built-in
 * implementation is returned.
 */
package kd.bos.svc.attachment.service;

import java.util.Map;

import kd.bos.entity.param.CustomParam;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.svc.attachment.service.impl.ThirdPreviewAndEditServiceImpl;
import kd.sdk.annotation.ScriptDeprecated;

import org.apache.commons.lang.StringUtils;

/**
 * 第三方预览编辑服务工厂
 */
@ScriptDeprecated
public class ThirdPreviewAndEditServiceFactory {

    public static ThirdPreviewAndEditService getService() {
        Map<String, String> customParameterFromCache = SystemParamServiceHelper.loadCustomParameterFromCache(new CustomParam());
        String serviceConfig = customParameterFromCache.get("THIRD_PREVIEW_EDIT_IMPL_CLASSNAME");
        // A missing or empty setting falls back to ThirdPreviewAndEditServiceImpl, so the default
        // needs no configuration.
        if (StringUtils.isEmpty(serviceConfig)) {
            return new ThirdPreviewAndEditServiceImpl();
        }
        return createByClassName(serviceConfig);
    }

    private static ThirdPreviewAndEditService createByClassName(String className) {
        try {
            Class<?> clazz = Class.forName(className);
            // The named class needs a public no-argument constructor and must implement the
            // interface; any failure, including a failed cast, is wrapped as a bOSNotImplemented
            // KDException that names the class.
            return (ThirdPreviewAndEditService) clazz.newInstance();
        } catch (Exception e) {
            throw new KDException(e, BosErrorCode.bOSNotImplemented, "Can't create ThirdPreviewAndEditService by class:" + className);
        }
    }


}
