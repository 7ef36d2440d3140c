/*
 * Web API entry point that binds attachments for a form after validating the request. It resolves
 * formNumber to form metadata and then to its entity, checks that the current user holds a fixed
 * permission item on that entity, and only then passes the whole parameter map to
 * AttachmentServiceHelper.bindingAttachment. Every failure, whether a failed check or an
 * exception, is returned as a failed ApiResult instead of being thrown.
 */
package kd.bos.service.webapi.attachment;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.web.actions.utils.FilePremissionUtil;

import org.apache.commons.collections4.MapUtils;

/**
 * @Description  附件同步，支持多条数据的附件同步
 */
public class BatSyncAttachmentWebApiPlugin implements IBillWebApiPlugin {

    private static final Log log = LogFactory.getLog(BatSyncAttachmentWebApiPlugin.class);
    private static final String BOS_SVC_METADATA = "bos-svc-metadata";

    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        try {
            if (MapUtils.isEmpty(params)) {
                return ApiResult.fail(ResManager.loadKDString("获取不到参数", "AttachmentPanel_6", BOS_SVC_METADATA));
            }
            Object formNumber = params.get("formNumber");
            if (StringUtils.isBlank(formNumber)) {
                return ApiResult.fail(ResManager.loadKDString("缺少formNumber参数", "AttachmentPanel_7", BOS_SVC_METADATA));
            }

            // A null id means no form metadata exists with that number.
            String id = MetadataDao.getIdByNumber(formNumber.toString(), MetaCategory.Form);
            if (id == null) {
                return ApiResult.fail(String.format(ResManager.loadKDString("formNumber参数有误：%s。", "AttachmentPanel_10", BOS_SVC_METADATA), formNumber.toString()));
            }
            FormMetadata formMeta = (FormMetadata) MetadataDao.readRuntimeMeta(id, MetaCategory.Form);
            // A form with no bound entity is rejected with the same message as an unknown number,
            // because permissions are checked on the entity.
            if (StringUtils.isBlank(formMeta.getEntityId())) {
                return ApiResult.fail(String.format(ResManager.loadKDString("formNumber参数有误：%s。", "AttachmentPanel_10", BOS_SVC_METADATA), formNumber.toString()));
            }
            // 通过formNumber获取对应的实体
            String entityId = formMeta.getEntityId();
            EntityMetadata entityMeta = (EntityMetadata)MetadataDao.readRuntimeMeta(entityId, MetaCategory.Entity);
            String entityNumber = entityMeta.getKey();
            // 当前用户拥有该表单的权限才可以调用该服务。
            long curUserId = RequestContext.get().getCurrUserId();
            Set<String> permSet = new HashSet<>();
            String permItemId = "2NJ5SR4NUEJ=";
            permSet.add(permItemId);
            // The permission is checked against the entity number, not the form number, for the
            // single item in permSet.
            Map<String, Boolean> permItemInfos = PermissionServiceHelper.checkMultiPermItemInfos(curUserId, entityNumber, permSet);
            // A missing map entry would unbox null and throw, which the catch below turns into a
            // failed result.
            if (!permItemInfos.get(permItemId)) {
                return ApiResult.fail(FilePremissionUtil.genNoPermissionTips(formNumber.toString(),permItemId));
            }

            // The full params map, formNumber included, is handed over unchanged.
            AttachmentServiceHelper.bindingAttachment(params);
        } catch (Exception e) {
            // The exception message becomes the failure text.
            return ApiResult.fail(e.getMessage());
        }
        return ApiResult.success(ResManager.loadKDString("请求成功", "REQUEST_SUCCESS", "bos-attachment"));
    }
}
