/*
 * Backs the attachment parameter form. Several fields open a modal sub-form seeded from the JSON
 * stored in a field, and closedCallBack writes the returned data back. It matches each return by
 * an action id equal to the sub-form id. Upload and download limits are each kept as a pair: a
 * JSON content field with per-second, per-minute, per-hour and per-day counts, and a display field
 * with the readable summary from formatConfigTips. afterCreateNewData sets defaults for the
 * maximum upload size and both limits and sets whether the SMS panel shows; propertyChanged
 * refreshes that panel when the mobile upload switch changes.
 */
package kd.bos.form.plugin.param;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.param.util.ParamDealUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 单据附件参数设置
 */
public class AttachmentServerParamPlugin extends AbstractFormPlugin {

    private static final String FIELD_MAXUPLOADSIZE = "maxuploadsize";
    private static final String FIELD_FORBIDFILETYPE = "forbidfiletype";
    private static final String FORM_FORBIDFILETYPE = "bos_forbidfiletype";

    private static final String FIELD_PREVIEWCONFIG = "previewconfig";
    private static final String FIELD_PREVIEWCONFIG_SHOWINFO = "previewconfig_show";
    private static final String FORM_PREVIEWCONFIG = "bos_attach_previewconfig";

    private static final String FIELD_MANAGERSERVICE = "managerservice";
    private static final String FORM_MANAGERSERVICE = "bos_attach_managerservice";

    private static final String FIELD_UPLOADLIMIT = "uploadlimit";
    private static final String FIELD_UPLOADLIMIT_CONTENT = "uploadlimitcontent";
    private static final String FORM_UPLOADLIMIT = "bos_attach_uploadlimit";

    private static final String FIELD_DOWNLOADLIMIT = "downloadlimit";
    private static final String FIELD_DOWNLOADLIMIT_CONTENT = "downloadlimitcontent";
    private static final String FORM_DOWNLOADLIMIT = "bos_attach_downloadlimit";
    private static final String FIELD_SECONDLIMIT = "secondlimit";
    private static final String FIELD_MINUTELIMIT = "minutelimit";
    private static final String FIELD_HOURLIMIT = "hourlimit";
    private static final String FIELD_DAYLIMIT = "daylimit";

    private static final String FIELD_MOBATTACHUPLOAD = "mobattachupload";
    private static final String FLEX_SMSAUTHFLEX = "smsauthflex";
    private static final String BUTTON_SMSAUTH = "smsauth";

    private static final String BOS_ATTACHMENT = "bos-attachment";
    /**
     * Scales the file service's maxUploadSize result into the unit stored in maxuploadsize; e.g.
     * 104857600 / 1048576 = 100.
     */
    private static final int FILE_SIZE_DIVISOR = 1048576;
    /**
     * Fallback stored when the file service reports a zero or negative size.
     */
    private static final long DEFAULT_SIZE = 50L;

    private static final Log log = LogFactory.getLog(AttachmentServerParamPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners(new String[]{FIELD_FORBIDFILETYPE, FIELD_PREVIEWCONFIG, FIELD_MANAGERSERVICE,
                FIELD_UPLOADLIMIT, FIELD_DOWNLOADLIMIT, FIELD_PREVIEWCONFIG_SHOWINFO});
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // 隐藏上传限制的清空按钮
        hideUploadLimitFork();

        // 缺省附件最大大小
        int maxSize = (int) this.getModel().getValue(FIELD_MAXUPLOADSIZE);
        // A stored 0 means no size has been set yet; any other value is left as it is.
        if (maxSize == 0) {
            Long maxUploadBytes = FileServiceFactory.getAttachmentFileService().maxUploadSize();
            long mb;
            if (maxUploadBytes <= 0) {
                mb = DEFAULT_SIZE;
            } else {
                mb = maxUploadBytes / FILE_SIZE_DIVISOR;
            }
            this.getModel().setValue(FIELD_MAXUPLOADSIZE, (int) mb);
        }

        // Both limit pairs are set up on every new data load, so neither display field opens
        // empty.
        setLimit(FIELD_UPLOADLIMIT_CONTENT, FIELD_UPLOADLIMIT);
        setLimit(FIELD_DOWNLOADLIMIT_CONTENT, FIELD_DOWNLOADLIMIT);

        setSMSAuthFlexVisible();
    }

    /**
     * Rebuilds a display field from its JSON content field; when the content is blank, first
     * stores a default of 600 per minute with the other periods empty, so the display shows only
     * the minute limit.
     */
    private void setLimit(String fieldLimitContent, String fieldLimit) {
        String limitContent = (String) this.getModel().getValue(fieldLimitContent);
        String configTips;
        if (StringUtils.isNotBlank(limitContent)) {
            // The JSON values are expected as numeric strings, because formatConfigTips runs
            // Long.parseLong on every non-blank value.
            Map<String, String> configMap = SerializationUtils.fromJsonString(limitContent, Map.class);
            configTips = formatConfigTips(configMap);
        } else {
            Map<String, String> config = new HashMap<>();
            config.put(FIELD_SECONDLIMIT, "");
            config.put(FIELD_MINUTELIMIT, "600");
            config.put(FIELD_HOURLIMIT, "");
            config.put(FIELD_DAYLIMIT, "");
            this.getModel().setValue(fieldLimitContent, SerializationUtils.toJsonString(config));
            configTips = formatConfigTips(config);
        }
        this.getModel().setValue(fieldLimit, configTips);
    }

    /**
     * 隐藏上传限制字段的清空按钮
     */
    private void hideUploadLimitFork() {
        // Builds the metadata patch {"item": {"showClearButton": false}} and applies it only to
        // the upload-limit display field.
        Map<String, Object> meta = new HashMap<>();
        Map<String, Object> itemMap = new HashMap<>();
        itemMap.put("showClearButton", false);
        meta.put("item", itemMap);
        this.getView().updateControlMetadata(FIELD_UPLOADLIMIT, meta);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String fieldName = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        // Only the first change entry is read; clearing the display text also clears its JSON, so
        // the next open of the sub-form passes no custom params.
        if (FIELD_UPLOADLIMIT.equals(fieldName)) {
            // 显示字段被清空时，同时清空限制内容
            if (StringUtils.isBlank(changeSet[0].getNewValue())) {
                this.getModel().setValue(FIELD_UPLOADLIMIT_CONTENT, null);
            }
        }
        if (FIELD_DOWNLOADLIMIT.equals(fieldName)) {
            if (StringUtils.isBlank(changeSet[0].getNewValue())) {
                this.getModel().setValue(FIELD_DOWNLOADLIMIT_CONTENT, null);
            }
        }
        // Turning the mobile upload switch on or off re-runs the SMS panel logic, which may also
        // reset the smsauth value.
        if(FIELD_MOBATTACHUPLOAD.equals(fieldName)){
            setSMSAuthFlexVisible();
        }
    }

    @Override
    public void click(EventObject evt) {
        // The cast relies on every registered click source being a Control.
        Control c = (Control) evt.getSource();
        if (FIELD_FORBIDFILETYPE.equals(c.getKey())) {
            showAttahConfigFrom(FORM_FORBIDFILETYPE, FIELD_FORBIDFILETYPE);
            return;
        }
        if (FIELD_PREVIEWCONFIG_SHOWINFO.equals(c.getKey())) {
            // The display field opens the preview form seeded from the JSON stored in
            // previewconfig.
            showAttahConfigFrom(FORM_PREVIEWCONFIG, FIELD_PREVIEWCONFIG);
            return;
        }
        if (FIELD_MANAGERSERVICE.equals(c.getKey())) {
            showAttahConfigFrom(FORM_MANAGERSERVICE, FIELD_MANAGERSERVICE);
            return;
        }
        if (FIELD_UPLOADLIMIT.equals(c.getKey())) {
            showAttahConfigFrom(FORM_UPLOADLIMIT, FIELD_UPLOADLIMIT_CONTENT);
            return;
        }
        if (FIELD_DOWNLOADLIMIT.equals(c.getKey())) {
            showAttahConfigFrom(FORM_DOWNLOADLIMIT, FIELD_DOWNLOADLIMIT_CONTENT);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        // Each branch matches by the form id used as the callback action id in
        // showAttahConfigFrom; a null return, such as the form closed without data, writes
        // nothing.
        if (FORM_FORBIDFILETYPE.equals(e.getActionId()) && null != e.getReturnData()) {
            String forbidfiletype = (String) e.getReturnData();
            this.getModel().setValue(FIELD_FORBIDFILETYPE, forbidfiletype);

        } else if (FORM_PREVIEWCONFIG.equals(e.getActionId()) && e.getReturnData() != null) {
            if (null != e.getReturnData()) {
                // The returned map goes to ParamDealUtil.setValue4PreviewConfig with the model and
                // is then stored as JSON in previewconfig, which seeds the preview form the next
                // time it opens.
                ParamDealUtil.setValue4PreviewConfig(this.getModel(), e.getReturnData());
            }
            this.getModel().setValue(FIELD_PREVIEWCONFIG, SerializationUtils.toJsonString(e.getReturnData()));
        } else if (FORM_MANAGERSERVICE.equals(e.getActionId())) {
            @SuppressWarnings("unchecked")
            Map<String, Object> returnData = (Map<String, Object>) e.getReturnData();
            if (returnData != null) {
                // An empty returned map is stored as "" rather than "{}", so the field reads as
                // blank and the next open passes no custom params.
                this.getModel().setValue(FIELD_MANAGERSERVICE,
                        returnData.size() == 0 ? "" : SerializationUtils.toJsonString(e.getReturnData()));
            }
        } else if (FORM_UPLOADLIMIT.equals(e.getActionId())) {
            setUserConfig(e, FIELD_UPLOADLIMIT, FIELD_UPLOADLIMIT_CONTENT);
        } else if (FORM_DOWNLOADLIMIT.equals(e.getActionId())) {
            setUserConfig(e, FIELD_DOWNLOADLIMIT, FIELD_DOWNLOADLIMIT_CONTENT);
        }
    }

    /**
     * Opens formId modally. A non-blank field value is parsed as a JSON object into the form's
     * custom params. The callback action id is formId itself, so closedCallBack can tell which
     * form closed.
     */
    private void showAttahConfigFrom(String formId, String fieldKey) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        Object fieldKeyValue = this.getModel().getValue(fieldKey);
        if (StringUtils.isNotBlank(fieldKeyValue)) {
            Map<String, Object> params = SerializationUtils.fromJsonString(fieldKeyValue.toString(), Map.class);
            parameter.setCustomParams(params);
        }
        CloseCallBack callBack = new CloseCallBack(this, formId);
        parameter.setCloseCallBack(callBack);
        this.getView().showForm(parameter);
    }

    /**
     * 获取上传/下载限制的值，并写入对应字段完成赋值和限制样式显示
     */
    private void setUserConfig(ClosedCallBackEvent e, String showFieldKey, String contentFieldKey) {
        // A null return writes nothing. An empty map sets the content to "" and the display to "",
        // since formatConfigTips builds nothing from an empty map.
        @SuppressWarnings("unchecked")
        Map<String, String> returnData = (Map<String, String>) e.getReturnData();
        if (returnData != null) {
            this.getModel().setValue(contentFieldKey,
                    returnData.size() == 0 ? "" : SerializationUtils.toJsonString(returnData));
            String configTips = formatConfigTips(returnData);
            this.getModel().setValue(showFieldKey, configTips);
        }
    }

    /**
     * 格式化显示限制的描述信息
     *
     * @param configContentMap 限制内容
     */
    private String formatConfigTips(Map<String, String> configContentMap) {
        // Each count that is positive adds a localized "count per unit" text ending in a "，"
        // separator, in the order second, minute, hour, day. Blank, zero or negative counts are
        // skipped, and non-numeric text makes Long.parseLong throw. The outer check joins the four
        // strings, and a missing key adds "null", so each value is still checked on its own.
        StringBuilder configTips = new StringBuilder();
        String secondlimit = configContentMap.get(FIELD_SECONDLIMIT);
        String minutelimit = configContentMap.get(FIELD_MINUTELIMIT);
        String hourlimit = configContentMap.get(FIELD_HOURLIMIT);
        String daylimit = configContentMap.get(FIELD_DAYLIMIT);
        if (StringUtils.isNotBlank(secondlimit + minutelimit + hourlimit + daylimit)) {
            if (StringUtils.isNotBlank(secondlimit) && Long.parseLong(secondlimit) > 0) {
                configTips.append(String.format(ResManager.loadKDString("%1$s次/秒%2$s",
                        "AttachUploadLimitPlugin_1", BOS_ATTACHMENT), secondlimit, "，"));
            }
            if (StringUtils.isNotBlank(minutelimit) && Long.parseLong(minutelimit) > 0) {
                configTips.append(String.format(ResManager.loadKDString("%1$s次/分钟%2$s",
                        "AttachUploadLimitPlugin_2", BOS_ATTACHMENT), minutelimit, "，"));
            }
            if (StringUtils.isNotBlank(hourlimit) && Long.parseLong(hourlimit) > 0) {
                configTips.append(String.format(ResManager.loadKDString("%1$s次/小时%2$s",
                        "AttachUploadLimitPlugin_3", BOS_ATTACHMENT), hourlimit, "，"));
            }
            if (StringUtils.isNotBlank(daylimit) && Long.parseLong(daylimit) > 0) {
                configTips.append(String.format(ResManager.loadKDString("%1$s次/天%2$s",
                        "AttachUploadLimitPlugin_4", BOS_ATTACHMENT), daylimit, "，"));
            }
            if (configTips.length() != 0) {
                // Each appended piece ends with the one-character separator, so removing the final
                // character drops only the trailing one; e.g. minute 600 and hour 1000 give the
                // per-minute text, a separator, then the per-hour text.
                configTips.deleteCharAt(configTips.length() - 1);
            }
        }
        log.debug(
                "kd.bos.form.plugin.param.AttachmentServerParamPlugin.formatConfigTips --- 5" + configTips);
        return configTips.toString();
    }

    /**
     * The panel is hidden first and shown again only when mobile upload is on. When it is off,
     * smsauth is forced to false, so the hidden option cannot stay enabled.
     */
    private void setSMSAuthFlexVisible(){
        getView().setVisible(false, FLEX_SMSAUTHFLEX);
        boolean isOpenMobAttachUpload = (boolean)getView().getModel().getValue(FIELD_MOBATTACHUPLOAD);
        if(isOpenMobAttachUpload){
            getView().setVisible(true, FLEX_SMSAUTHFLEX);
        }else{
            getView().getModel().setValue(BUTTON_SMSAUTH, false);
        }
    }
}
