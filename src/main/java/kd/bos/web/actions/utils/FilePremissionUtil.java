/*
 * Decides whether the current user may act on attachments and builds the refusal tip. Every
 * permission lookup goes through hasPermItem, which asks PermissionServiceHelper about one item on
 * one entity for the user id from RequestContext. hasAttachmentOpPermission consults the service
 * switch and the form's hasRight parameter before making that lookup.
 */
package kd.bos.web.actions.utils;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.mservice.attachment.IAttachmentService;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.web.DispatchServiceHelper;

/**
 * 附件操作的权限校验
 */
public class FilePremissionUtil {

    /**
     * 打开页面时由调用方传入的“已校验权限”标识
     */
    private static final String HAS_RIGHT = "hasRight";

    private static final String UPLOAD_PERM_ITEM = "2NJ5SR4NUEJ=";

    /**
     * 每个map指定实体(logEntityNum或entityNum)与权限项(permItem)，当前用户需拥有全部权限项
     */
    public static boolean hasEntityPermission(List<Map<String, Object>> refEntityList) {
        long userId = RequestContext.get().getCurrUserId();
        for (Map<String, Object> refEntity : refEntityList) {
            Object permItem = refEntity.get("permItem");
            // Entries without a String permItem impose no requirement, so an empty list, or a list
            // with no such entries, yields true.
            if (!(permItem instanceof String)) {
                continue;
            }
            // logEntityNum takes precedence over entityNum when it is present, and the loop stops
            // at the first item the user lacks.
            Object entityNum = refEntity.get("logEntityNum") != null ? refEntity.get("logEntityNum") : refEntity.get("entityNum");
            if (!hasPermItem(userId, String.valueOf(entityNum), (String) permItem)) {
                return false;
            }
        }
        return true;
    }

    /**
     * 未启用附件权限校验、调用方已校验过权限或用户拥有该权限项时有权限（appId、billPkId与最后一个参数不参与判断）
     */
    public static boolean hasAttachmentOpPermission(String appId, String entityNum, Object billPkId, String permItemId,
            IFormView view, boolean reserved) {
        // The switch is fetched from the attachment service on every call, and its reply is
        // stringified and parsed, so only a case-insensitive "true" turns checking on.
        boolean checkFilePermission = Boolean.parseBoolean(String.valueOf(
                DispatchServiceHelper.invokeBOSService(IAttachmentService.class.getSimpleName(), "checkFilePermission", new Object[0])));
        if (!checkFilePermission || getHasRightValue(view)) {
            return true;
        }
        return hasPermItem(RequestContext.get().getCurrUserId(), entityNum, permItemId);
    }

    public static String genNoPermissionTips(String entityNum, String permItemId) {
        // When permItemId equals UPLOAD_PERM_ITEM, the tip shows the label loaded under
        // FilePremissionUtil_1 instead of the raw id; {0} receives entityNum and {1} receives that
        // name.
        String permItemName = UPLOAD_PERM_ITEM.equals(permItemId)
                ? ResManager.loadKDString("上传", "FilePremissionUtil_1", "bos-attachment") : permItemId;
        return ResManager.loadKDString("无“{0}”的“{1}”权限，请联系管理员。", "FilePremissionUtil_0", "bos-attachment", entityNum, permItemName);
    }

    public static boolean getHasRightValue(IFormView view) {
        if (view == null) {
            return false;
        }
        Object hasRight = view.getFormShowParameter().getCustomParam(HAS_RIGHT);
        // An absent parameter becomes the string "null", which parses as false.
        return Boolean.parseBoolean(String.valueOf(hasRight));
    }

    private static boolean hasPermItem(long userId, String entityNum, String permItemId) {
        Map<String, Boolean> result = PermissionServiceHelper.checkMultiPermItemInfos(userId, entityNum,
                Collections.singleton(permItemId));
        // A null map, or a missing or non-true entry for the item, counts as no permission.
        return result != null && Boolean.TRUE.equals(result.get(permItemId));
    }
}
