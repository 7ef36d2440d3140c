/*
 * Helps parameter forms in two ways. isMigrate reports whether the public parameters cached for a
 * form are missing or empty. setValue4PreviewConfig turns the previewtype in a returned map into a
 * localized label in the previewconfig_show field.
 */
package kd.bos.form.plugin.param.util;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.param.service.IParameterReaderService;
import kd.bos.service.ServiceSvcFactory;

/**
 * 参数表单的公共处理
 */
public class ParamDealUtil {

    private static final String BOS_ATTACHMENT = "bos-attachment";

    /**
     * 表单尚未保存过公共参数时需要迁移旧配置
     */
    public static boolean isMigrate(String formId) {
        IParameterReaderService svc = ServiceSvcFactory.getService(IParameterReaderService.class);
        Map<String, Object> params = svc.loadPublicParameterFromCache(formId);
        // Null and an empty map both count as never saved, so either one means the old settings
        // must be migrated.
        return params == null || params.isEmpty();
    }

    /**
     * 按返回的预览配置填写预览方式的显示字段
     */
    @SuppressWarnings("unchecked")
    public static void setValue4PreviewConfig(IDataModel model, Object returnData) {
        // Anything that is not a Map, or any previewtype other than the strings "1" or "2" (an
        // Integer 1 included), falls to the default label.
        Object previewType = returnData instanceof Map ? ((Map<String, Object>) returnData).get("previewtype") : null;
        String showInfo;
        if ("1".equals(previewType)) {
            showInfo = ResManager.loadKDString("YZJ预览", "ParamDealUtil_1", BOS_ATTACHMENT);
        } else if ("2".equals(previewType)) {
            showInfo = ResManager.loadKDString("WPS预览", "ParamDealUtil_2", BOS_ATTACHMENT);
        } else {
            showInfo = ResManager.loadKDString("默认预览", "ParamDealUtil_0", BOS_ATTACHMENT);
        }
        model.setValue("previewconfig_show", showInfo);
    }
}
