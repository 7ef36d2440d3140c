/*
 * Drives a mobile page, opened from a QR code, that collects attachments on a phone and pushes
 * them to a waiting desktop upload page. When the page data is created, it checks the QR session
 * and finds the desktop page by its page id. It then reads the upload source and target control
 * key from that page's cache and copies the target control's limits, upload permission and bill
 * caption onto the mobile attachment panel. Toolbar clicks either push the collected files into
 * the desktop page cache and register a client callback there, or clear the mobile file cache
 * after a confirm dialog. Whenever the desktop page or its cache entries are gone, one shared
 * helper disables the mobile panel and toolbar.
 */
package kd.bos.form.plugin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.attachment.common.AttachmentKit;
import kd.bos.form.attachment.util.AttachmentConstant;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.Toolbar;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.AttachmentEdit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.commonfield.AttachmentField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.control.AttachmentPanelAp;
import kd.bos.mservice.attachment.FieldType;
import kd.bos.mservice.attachment.IAttachmentService;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.web.DispatchServiceHelper;
import kd.bos.web.actions.utils.FileClientUtil;
import kd.bos.web.actions.utils.FilePremissionUtil;

/**
 * 手机端 attachment
 */
public class MobileUploadPlugin extends AbstractFormPlugin {

    private static final String BAR_UPLOAD_TO_PC = "uploadtopc";
    private static final String BAR_DELETE_ALL = "deleteall";
    /**
     * Holds the same key as FLEX_BILLMESSAGELABELAP, so the label that setLabelText fills is the
     * same control that showTipsAndLockControl hides.
     */
    private static final String CONTROL_BILL_MESSAGE_LABEL_AP = "billmessagelabelap";
    private static final String ATT_ENTRYGRID_UPLOADVIEW_FORMID = "bos_entryattach_upload";
    /**
     * Prefix of the page-cache key that removeAllMobAttachment clears. The current page id is
     * appended, so each mobile page has its own entry.
     */
    private static final String TAMP_ATT_CACHE = "TampAttCache";
    /**
     * Custom-parameter names that carry the page ids of the QR page and the desktop upload page;
     * getQRView and getPCUploadView look the views up by them.
     */
    private static final String REQUEST_PARAM_QR_PAGE_ID = "qrPageId";
    private static final String REQUEST_PARAM_UPLOAD_PAGE_ID = "pcUploadPageId";
    private static final String CONTROL_KEY_ATTACHMENT_PANEL = "mobileuploadattachpanel";
    private static final String FLEX_BILLMESSAGELABELAP = "billmessagelabelap";
    private static final String TOOLBAR_AP = "mtoolbarap";
    /**
     * Key written with the value 0 into every pushed attachment map before the list is serialized
     * for the desktop page.
     */
    private static final String DRAGSEQ = "dragseq";

    private static final String BOS_ATTACHMENT = "bos-attachment";

    private static final Log log = LogFactory.getLog(MobileUploadPlugin.class);

    /**
     * Both toolbar keys are registered for click and item-click events, and the toolbar itself
     * gets an item-click listener; the click method dispatches on the control key.
     */
    @Override
    public void registerListener(EventObject e) {
        addClickListeners(BAR_UPLOAD_TO_PC);
        addItemClickListeners(BAR_UPLOAD_TO_PC);
        addClickListeners(BAR_DELETE_ALL);
        addItemClickListeners(BAR_DELETE_ALL);

        Toolbar tbMain = this.getControl(TOOLBAR_AP);
        tbMain.addItemClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter curFormShowParameter = this.getView().getFormShowParameter();
        // 判断二维码是否过期
        String globalSessionId = RequestContext.get().getGlobalSessionId();
        // The checkId custom parameter must equal the current global session id. Any mismatch
        // locks the page with the expired-QR tip and stops all further setup.
        if (!StringUtils.equals(globalSessionId, (String)this.getView().getFormShowParameter().getCustomParam("checkId"))) {
            // 二维码过期
            showTipsAndLockControl(ResManager.loadKDString("二维码已失效或已被使用，请重新生成二维码！", "MobileUploadPlugin_4",
                    BOS_ATTACHMENT));
            return;
        }
        // Runs only after the session check passes and before the desktop page is looked up.
        FileClientUtil.updateQRStatus(this.getView(), (String) curFormShowParameter.getCustomParam(REQUEST_PARAM_QR_PAGE_ID));
        // 查找PCUploadView
        IFormView pcUploadView = getPCUploadView();
        // isNullView has already shown the closed-page tip and locked the panel, so only a log
        // line is added here.
        if (isNullView(pcUploadView)) {
            log.info("pcUploadFormView is null.");
            return;
        }
        IPageCache pcUploadViewCache = pcUploadView.getPageCache();
        // The desktop page writes both cache entries. If either is blank, that page is treated as
        // closed; for example, a set source with a blank control key still locks the mobile page.
        String fileSource = pcUploadViewCache.get("redis_key_upload_source");
        String pcAttachControlKey = pcUploadViewCache.get("redis_key_mobile_upload_control_key");
        if (StringUtils.isBlank(fileSource) || StringUtils.isBlank(pcAttachControlKey)) {
            // pc端页面关闭了
            showTipsAndLockControl(ResManager.loadKDString("pc端页面已关闭，请重新扫码！", "MobileUploadPlugin_5", BOS_ATTACHMENT));
            return;
        }

        // 这里判断一下-是否是分录子菜单
        String pcUploadFormId = pcUploadView.getModel().getDataEntityType().getName();
        IFormView billRootFormView = pcUploadView;
        // 需要将PcAttachControlKey 改为所属附件控件的标识
        if (StringUtils.equals(ATT_ENTRYGRID_UPLOADVIEW_FORMID, pcUploadFormId)) {
            // 当前是分录附件操作
            pcAttachControlKey = (String)pcUploadView.getFormShowParameter().getCustomParam("k");
            // A missing parent is handled like a closed desktop page, because isNullView shows the
            // tip and locks the panel.
            billRootFormView = pcUploadView.getParentView();
            if (isNullView(billRootFormView)) {
                log.info("billRootFormView is null.");
                return;
            }
        }
        //需要查询一次权限信息  (客户端)
        queryUploadPermission(billRootFormView);
        //更新 moblie附件控件样式
        updateAttachMetadata(billRootFormView, fileSource, pcAttachControlKey);

        // 设置相关标签文字
        setLabelText(billRootFormView, fileSource, pcAttachControlKey);
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        String controlKey = control.getKey();
        if (StringUtils.equals(controlKey, BAR_UPLOAD_TO_PC)) {
            this.uploadToPc();
        }
        // Delete-all first reads the panel data. When the list is empty, a plain OK box is shown
        // instead of the confirm that carries the callback id deleteOrNot.
        if (StringUtils.equals(controlKey, BAR_DELETE_ALL)) {
            List<Map<String, Object>> attMaps = getAttachmentData();
            if (CollectionUtils.isEmpty(attMaps)) {
                this.getView().showConfirm(ResManager.loadKDString("无可删除的文件。", "MobileUploadPlugin_9", BOS_ATTACHMENT), MessageBoxOptions.OK);
                return;
            }
            this.getView().showConfirm(ResManager.loadKDString("文件删除后将无法上传电脑，确定删除该文件？", "MobileUploadPlugin_10", BOS_ATTACHMENT),
                    MessageBoxOptions.OKCancel, ConfirmTypes.Delete,
                    new ConfirmCallBackListener("deleteOrNot", this));
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        log.info("confirmCallBack -- start");
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // Only a Yes answer to the deleteOrNot confirm clears the cache. Any other answer or
        // callback id is ignored.
        if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes && StringUtils.equals(callBackId, "deleteOrNot")) {
            removeAllMobAttachment();
        }
    }

    /**
     * Reports whether the page cache holds a non-blank entry under UploadingAtt plus this page id.
     * uploadToPc refuses to push while it does.
     */
    private boolean hasAttachmentUploading() {
        //上传中的附件的存储
        IPageCache cache = this.getView().getService(IPageCache.class);
        String uploadingAttJson = cache.get("UploadingAtt" + this.getView().getPageId());
        return StringUtils.isNotBlank(uploadingAttJson);
    }

    /**
     * Writes the bill-number caption first. Only for an attachment field that lives in an entry
     * grid is it overwritten with the entry's display name; for an attachment panel source the
     * bill-number text stays.
     */
    private void setLabelText(IFormView billRootFormView, String fileSource, String pcAttachControlKey) {
        Label label = this.getControl(CONTROL_BILL_MESSAGE_LABEL_AP);
        label.setText(String.format(ResManager.loadKDString("单据编号：%s", "MobileUploadPlugin_2", BOS_ATTACHMENT),
                getBillNoByView(billRootFormView)));
        if (StringUtils.equals(fileSource, FieldType.AttachmentEdit.getValue())) {
            AttachmentEdit pcAttachmentEdit = billRootFormView.getControl(pcAttachControlKey);
            if (pcAttachmentEdit.isAnyEntryGridField()) {
                String entryKey = pcAttachmentEdit.getEntryKey();
                DynamicObjectType entryType = billRootFormView.getModel().getEntryEntity(entryKey).getDynamicObjectType();
                label.setText(String.format(ResManager.loadKDString("单据分录：%s", "MobileUploadPlugin_3", BOS_ATTACHMENT),
                        entryType.getDisplayName().getLocaleValue()));
            }
        }
    }

    /**
     * String.valueOf turns an absent page id into the text null, which is passed to
     * getViewByPageId unchanged. Callers check the returned view for null.
     */
    private IFormView getPCUploadView() {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String pcUploadPageId = String.valueOf(customParams.get(REQUEST_PARAM_UPLOAD_PAGE_ID));
        return FileClientUtil.getViewByPageId(pcUploadPageId);
    }
    /**
     * Same lookup as getPCUploadView but with the QR page id. closeQRView returns quietly when
     * this gives null.
     */
    private IFormView getQRView() {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String QRPageId = String.valueOf(customParams.get(REQUEST_PARAM_QR_PAGE_ID));
        return FileClientUtil.getViewByPageId(QRPageId);
    }

    // 删除移动端附件缓存
    private void removeAllMobAttachment() {
        log.info("removeAllMobAttachment start --- removeAllMobAttachment");
        IPageCache cache = this.getView().getService(IPageCache.class);
        // Removing this page's TampAttCache entry and then refreshing the panel control is the
        // step that both the delete-all confirm and a successful push use to empty the mobile
        // list.
        cache.remove(TAMP_ATT_CACHE + this.getView().getPageId());
        this.getView().updateView(MobileUploadPlugin.CONTROL_KEY_ATTACHMENT_PANEL);
    }

    /**
     * Returns an empty string unless the model is a bill entity with a non-blank bill-number
     * property. In that case the property's value is read from the current data entity.
     */
    private String getBillNoByView(IFormView view) {
        String billno = "";
        MainEntityType dataEntityType = view.getModel().getDataEntityType();
        if (dataEntityType instanceof BillEntityType
                && StringUtils.isNotBlank(((BillEntityType) dataEntityType).getBillNo())) {
            billno = view.getModel().getDataEntity().getString(((BillEntityType) dataEntityType).getBillNo());
        }
        return billno;
    }

    /**
     * 关闭二维码
     */
    private void closeQRView() {
        // With no QR page found nothing happens. Otherwise the QR page is closed first and the
        // websocket action is sent for it afterwards.
        IFormView qrView = getQRView();
        if (qrView == null) {
            return;
        }
        // 关闭二维码页面
        qrView.close();
        // 同步关闭页面
        FileClientUtil.sendQRControlWebSocketAction(qrView);
    }

    /**
     * Checked against the desktop upload view at push time. On denial, the error notification is
     * built for the same permission item id, and the false result stops uploadToPc before any data
     * is written.
     */
    private boolean checkUploadPermission(IFormView pcUploadView) {
        String entityNum = AttachmentKit.getPermissionEntityNum(pcUploadView);
        Object billPkId = AttachmentKit.getPermissionBillPkId(pcUploadView);
        // 判断上传权限
        boolean hasPermission = FilePremissionUtil.hasAttachmentOpPermission(null, entityNum, billPkId,
                "2NJ5SR4NUEJ=", pcUploadView, false);
        if (!hasPermission) {
            this.getView().showErrorNotification(FilePremissionUtil.genNoPermissionTips(entityNum, "2NJ5SR4NUEJ="));
        }
        return hasPermission;
    }

    /**
     * Runs once during page creation. When checking applies, it asks the permission service about
     * the single item in genPermissionCheckSet for the current user, then sends the packed result
     * to the mobile panel's client method setAttPermission.
     */
    private void queryUploadPermission(IFormView billRootFormView) {
        //不需要校验权限
        if (!needCheckPermission(billRootFormView)) {
            return;
        }
        String entityNum = AttachmentKit.getPermissionEntityNum(billRootFormView);
        // 判断上传权限
        Map<String, Boolean> permissionMap = PermissionServiceHelper.checkMultiPermItemInfos(RequestContext.get().getCurrUserId(), entityNum, genPermissionCheckSet());
        Map<String, Object> resultMap = genResultMap(entityNum, permissionMap.get("2NJ5SR4NUEJ="));
        IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
        clientViewProxy.invokeControlMethod(CONTROL_KEY_ATTACHMENT_PANEL, "setAttPermission", new Object[]{resultMap});
    }

    private Set<String> genPermissionCheckSet() {
        Set<String> permissionCheckSet = new HashSet<>();
        permissionCheckSet.add("2NJ5SR4NUEJ=");
        return permissionCheckSet;
    }

    /**
     * Packs one permission answer for the client. For example, false gives upload mapped to
     * {upload: false, msg: no-permission tip}, and true gives {upload: true, msg: empty string}; a
     * null answer also leaves msg empty.
     */
    private Map<String, Object> genResultMap(String entityNum, Boolean permResult) {
        String msg = "";
        Map<String, Object> detailMap = new HashMap<>();
        if (StringUtils.isNotBlank(permResult) && !permResult) {
            msg = FilePremissionUtil.genNoPermissionTips(entityNum, "2NJ5SR4NUEJ=");
        }
        detailMap.put("upload", permResult);
        detailMap.put("msg", msg);

        Map<String, Object> result = new HashMap<>();
        result.put("upload", detailMap);
        return result;
    }

    /**
     * A null or non-true service result parses as false and skips checking. A current user id of
     * -1 or a true getHasRightValue for the view also skips it; only when all three checks pass is
     * true returned.
     */
    private boolean needCheckPermission(IFormView view) {
        boolean checkFilePermission = Boolean.parseBoolean(String.valueOf(
            DispatchServiceHelper.invokeBOSService(IAttachmentService.class.getSimpleName(), "checkFilePermission")));
        long curUserId = RequestContext.get().getCurrUserId();
        log.info("checkFilePermission参数 : " + checkFilePermission + " ; curUserId : " + curUserId);
        // 附件中心控制权限参数
        if (!checkFilePermission) {
            return false;
        }
        // 无用户信息
        if (-1 == curUserId) {
            return false;
        }
        // 有权限控制标识时不校验
        if (FilePremissionUtil.getHasRightValue(view)) {
            return false;
        }
        return true;
    }

    /**
     * Copies upload limits from the bill's own attachment control onto the mobile panel. For a
     * panel source, it scans the form's panel layouts for the key and keeps the last match. For a
     * field source, it reads the entity's runtime metadata and builds the editor of each field
     * item with that key. Any exception is only logged, so page setup continues.
     */
    public void updateAttachMetadata(IFormView billRootFormView, String fileSource, String controlKey) {
        try {
            if (StringUtils.equals(fileSource, FieldType.AttachmentPanel.getValue())) {
                //附件面板
                String billRootFormId = billRootFormView.getFormShowParameter().getFormId();
                List<AttachmentPanelAp> attachmentPanelAps = AttachmentKit.getAttachmentPanelAps(billRootFormId);
                AttachmentPanelAp uploadAttachmentPanelAp = null;
                for (AttachmentPanelAp attachmentPanelAp : attachmentPanelAps) {
                    if (StringUtils.equals(controlKey, attachmentPanelAp.getKey())) {
                        uploadAttachmentPanelAp = attachmentPanelAp;
                    }
                }
                // No panel layout with this key means the mobile panel metadata is left untouched.
                if (uploadAttachmentPanelAp == null) {
                    // 未找到对应的附件面板
                    log.info("controlKey not find");
                    return;
                }
                Map<String, Object> sourceMeta = uploadAttachmentPanelAp.createControl();
                updateMeta(sourceMeta);
            } else if (StringUtils.equals(fileSource, FieldType.AttachmentEdit.getValue())) {
                // 附件字段
                String mainEntityNumber = billRootFormView.getEntityId();
                EntityMetadata entityMetadata = (EntityMetadata) MetadataDao.readRuntimeMeta(
                        MetadataDao.getIdByNumber(mainEntityNumber, MetaCategory.Entity), MetaCategory.Entity);
                List<EntityItem<?>> entityItems = entityMetadata.getItems();
                if (!CollectionUtils.isEmpty(entityItems)) {
                    for (EntityItem<?> entityItem : entityItems) {
                        // Non-field items and items with other keys are skipped; a matching item
                        // is cast to AttachmentField to build its editor map.
                        if (!(entityItem instanceof Field) || !StringUtils.equals(controlKey, entityItem.getKey())) {
                            continue;
                        }
                        // 该单据上可能多个附件控件，取当前的附件控件
                        Map<String, Object> sourceMeta = ((AttachmentField) entityItem).createEditor();
                        updateMeta(sourceMeta);
                    }
                }
            }
        } catch (Exception e) {
            log.error("updateAttachMetadata error", e);
        }
    }

    /**
     * Builds a partial metadata map addressed to the mobile panel. Size and count limits are
     * copied only when present, ext falls back to an empty string, and the remaining three keys
     * are copied as they are, even when null.
     */
    private void updateMeta(Map<String, Object> sourceMeta) {
        HashMap<String, Object> meta = new HashMap<>();
        meta.put("id", MobileUploadPlugin.CONTROL_KEY_ATTACHMENT_PANEL);
        Object maxSize = sourceMeta.get("maxatmsize");
        if (maxSize != null) {
            meta.put("maxatmsize", maxSize);
        }
        Object maxCount = sourceMeta.get("maxatmcount");
        if (maxCount != null) {
            meta.put("maxatmcount", maxCount);
        }
        meta.put("ext", sourceMeta.get("ext") == null ? "" : sourceMeta.get("ext"));
        meta.put("checkDuplicateFileName", sourceMeta.get("checkDuplicateFileName"));
        meta.put("imgCompThr", sourceMeta.get("imgCompThr"));
        //增加控制是否可以拖拽移动文件位置
        meta.put("dragAtm", sourceMeta.get("dragAtm"));
        this.getView().updateControlMetadata(CONTROL_KEY_ATTACHMENT_PANEL, meta);
    }

    /**
     * Checks run in a fixed order before anything is sent: desktop page and cache entries, upload
     * permission, no upload still running, non-empty data, and for attachment fields a current and
     * parent row in the desktop cache.
     */
    private void uploadToPc() {
        IFormView pcUploadView = getPCUploadView();
        if (isNullView(pcUploadView)) {
            return;
        }
        IPageCache pcUploadViewCache = pcUploadView.getPageCache();
        String pcAttachControlKey = pcUploadViewCache.get("redis_key_mobile_upload_control_key");
        String fileSource = pcUploadViewCache.get("redis_key_upload_source");
        if (StringUtils.isBlank(fileSource) || StringUtils.isBlank(pcAttachControlKey)) {
            // pc端页面关闭了
            showTipsAndLockControl(ResManager.loadKDString("pc端页面已关闭，请重新扫码！", "MobileUploadPlugin_5", BOS_ATTACHMENT));
            return;
        }
        // 上传前检查附件控件权限
        if (!checkUploadPermission(pcUploadView)) {
            return;
        }
        // 判断移动端附件是否上传完毕
        if (hasAttachmentUploading()) {
            //移动端还有附件在上传
            this.getView().showTipNotification(ResManager.loadKDString("附件上传中，请稍后再试。", "MobileUploadPlugin_1", BOS_ATTACHMENT));
            return;
        }
        // 发送信息给 PC
        List<Map<String, Object>> attachmentPanelData = getAttachmentData();
        if (CollectionUtils.isEmpty(attachmentPanelData)) {
            this.getView().showConfirm(ResManager.loadKDString("请在手机端上传文件后再上传电脑。", "MobileUploadPlugin_7", BOS_ATTACHMENT), MessageBoxOptions.OK);
            return;
        }
        // Every map is given dragseq 0, so for example three photos all carry 0 when serialized.
        for (Map<String, Object> panelData : attachmentPanelData) {
            //补'dragseq'参数
            panelData.put(DRAGSEQ,0);
        }
        if (StringUtils.equals(fileSource, FieldType.AttachmentEdit.getValue())) {
            // 附件字段，需要检查是否当前行有效
            String curRow = pcUploadViewCache.get(AttachmentConstant.REDIS_KEY_ATTACHMENT_EDIT_ROW);
            String prow = pcUploadViewCache.get(AttachmentConstant.REDIS_KEY_ATTACHMENT_EDIT_PARENT_ROW);
            if (StringUtils.isBlank(curRow) || StringUtils.isBlank(prow)) {
                showTipsAndLockControl(ResManager.loadKDString("pc端页面已关闭，请重新扫码！", "MobileUploadPlugin_5", BOS_ATTACHMENT));
                return;
            }
        }
        // The JSON list goes into the desktop page cache under the sync key before the client
        // callback is registered on the desktop control key.
        pcUploadViewCache.put(AttachmentConstant.CACHE_KEY_SYNC_ATTACH, SerializationUtils.toJsonString(attachmentPanelData));
        this.getView().showMessage(
                ResManager.loadKDString("推送成功。", "MobileUploadPlugin_6", BOS_ATTACHMENT),
                "kdfont-xuanxianggou", MessageTypes.ImageWithText_m);
        // pc 客户端回调
        pcUploadView.addControlClientCallBack(pcAttachControlKey, "callBack", 1);
        // 移动端删除无效数据和关闭二维码
        removeAllMobAttachment();
        // The mobile cache is cleared before the QR page is closed, and the websocket action for
        // the desktop view is sent last.
        closeQRView();
        FileClientUtil.sendQRControlWebSocketAction(pcUploadView);
    }

    /**
     * Also serves as the closed-desktop handler: a null view shows the tip and locks the page
     * before true is returned.
     */
    private boolean isNullView(IFormView view) {
        if (view == null) {
            showTipsAndLockControl(ResManager.loadKDString("pc端页面已关闭，请重新扫码！", "MobileUploadPlugin_5", BOS_ATTACHMENT));
            return true;
        }
        return false;
    }

    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> getAttachmentData() {
        // Reads the list from the mobile panel control; click and uploadToPc treat an empty result
        // as nothing to delete or push.
        AttachmentPanel panelControl = this.getControl(CONTROL_KEY_ATTACHMENT_PANEL);
        return panelControl.getAttachmentData();
    }

    private void showTipsAndLockControl(String tip) {
        // Shows the tip in an OK box, then disables the panel and toolbar and hides the bill
        // caption, so every failed check leaves the page without usable upload controls.
        this.getView().showConfirm(tip, MessageBoxOptions.OK);
        // 锁住控件
        this.getView().setEnable(false, CONTROL_KEY_ATTACHMENT_PANEL, TOOLBAR_AP);
        this.getView().setVisible(false, FLEX_BILLMESSAGELABELAP);
    }
}
