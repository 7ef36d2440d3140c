/*
 * Edits attachment preview settings for a calling form. The caller passes its current settings as
 * custom parameters. The form shows the panel for the chosen preview type and fills its fields.
 * The OK button checks the required fields and returns a flat settings map to the parent. Type "0"
 * hides all configuration, "1" uses the yunHome.* keys and "2" uses the wps.* keys. Both
 * afterCreateNewData and propertyChanged call showFlexByPreviewType and then autoFillConfig, so
 * switching type on screen reloads what the caller first passed for that type.
 */
package kd.bos.form.plugin.param;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.IDataModelChangeListener;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Button;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.svc.util.PropertiesUtil;

/**
 *预览配置编辑界面插件
 *存在两种配置
 * 1，云之家
 * 2，WPS
 */
public class AttachPreviewConfigPlugin extends AbstractFormPlugin implements IDataModelChangeListener {
    /**
     * Model field holding the preview type as a string "0", "1" or "2"; any other value is handled
     * like "0" by the visibility and fill logic.
     */
    private static final String PREVIEWTYPE = "previewtype";
    /**
     * Outer container that is hidden for type "0" and shown for types "1" and "2"; the two inner
     * panels below are toggled inside it.
     */
    private static final String CONFIGFLEX = "configflex";
    private static final String YZJ_CONFIGFLEX = "flexpanelap";
    private static final String WPS_CONFIGFLEX = "wpsconfigflex";
    private static final String WPS_APPID = "wpsappid";
    private static final String WPS_APP_SECRET = "wpsappsecret";
    private static final String WPS_PREVIEW_STYLE = "wpspreviewstyle";
    private static final String URL = "url";
    private static final String CLIENT_ID = "clientid";
    private static final String CLIENT_SECRET = "clientsecret";
    private static final String T_ID = "tid";
    private static final String U_ID = "uid";
    private static final String T_ID_SECRET = "tidsecret";
    private static final String YZJ_PREVIEW_STYLE = "yzjpreviewstyle";
    private static final String YZJ_TIPS = "yzjtips";
    private static final String WPS_TIPS = "wpstips";
    private static final String CUSTOM_PREVIEW_EXT = "custompreviewext";

    /**
     * Tip label texts read once, at class initialization, from a properties file; each is set on
     * its tip label when its type is shown.
     */
    private static final String YZJ_TIPS_DETAIL = PropertiesUtil.getProperty("hard-code-url.properties",
            "YZJ_TIPS_DETAIL");
    private static final String WPS_TIPS_DETAIL = PropertiesUtil.getProperty("hard-code-url.properties",
            "WPS_TIPS_DETAIL");
    private static final String BOS_ATTACHMENT = "bos-attachment";

    @Override
    public void registerListener(EventObject e) {
        // Only the OK button is registered here; click also ignores any event source that is not a
        // Button.
        this.addClickListeners(new String[]{"btnok"});
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The custom params are the caller's existing settings, keyed by the same dotted names
        // that createReturnConfig writes back.
        Map<String, Object> data = this.getView().getFormShowParameter().getCustomParams();
        // With no params the type becomes "0", the whole configuration area is hidden and no field
        // is filled.
        if (data == null) {
            // 默认无界面配置
            this.getModel().setValue(PREVIEWTYPE, "0");
            this.getView().setVisible(Boolean.FALSE, new String[]{CONFIGFLEX});
            return;
        }
        Object previewType = data.get(PREVIEWTYPE);
        // A missing or blank type in the params also falls back to "0"; e.g. {"previewtype": ""}
        // shows no panel.
        if (StringUtils.isBlank(previewType)) {
            previewType = "0";
        }

        // String.valueOf turns a non-string value such as Integer 1 into "1", so the string
        // comparisons below still match.
        showFlexByPreviewType(String.valueOf(previewType));
        // 现有的配置自动填充的model中
        autoFillConfig(String.valueOf(previewType), data);
    }


    /**
     * 现有的配置自动填充的model中
     */
    private void autoFillConfig(String previewType, Map<String, Object> configMap) {
        // The type is written first; then only the keys of that type are copied in, and the other
        // type's fields keep their current values. With no caller params nothing is copied.
        this.getModel().setValue(PREVIEWTYPE, previewType);
        if (configMap == null) {
            return;
        }
        if ("1".equals(previewType)) {
            this.getModel().setValue(URL, configMap.get("yunHome.serverUrl"));
            this.getModel().setValue(CLIENT_ID, configMap.get("yunHome.apiGateway.clientId"));
            this.getModel().setValue(CLIENT_SECRET, configMap.get("yunHome.apiGateway.clientSecret"));
            this.getModel().setValue(T_ID, configMap.get("yunHome.apiGateway.tid"));
            this.getModel().setValue(U_ID, configMap.get("yunHome.apiGateway.uid"));
            this.getModel().setValue(T_ID_SECRET, configMap.get("yunHome.apiGateway.tidSecret"));
            // The preview style falls back to "0" when the caller's map lacks it, so the field
            // does not start empty.
            this.getModel().setValue(YZJ_PREVIEW_STYLE, configMap.get("yunHome.apiGateway.yzjPreviewStyle") != null ? configMap.get("yunHome.apiGateway.yzjPreviewStyle") : "0");
            this.getModel().setValue(CUSTOM_PREVIEW_EXT, configMap.get("yunHome.customPreviewExt"));
        } else if ("2".equals(previewType)) {
            this.getModel().setValue(WPS_APPID, configMap.get("wps.appid"));
            this.getModel().setValue(WPS_APP_SECRET, configMap.get("wps.appsecret"));
            // The same "0" fallback keeps the WPS preview style from failing the blank check in
            // checkMustInput when the field is untouched.
            this.getModel().setValue(WPS_PREVIEW_STYLE, configMap.get("wps.previewstyle") != null ? configMap.get("wps.previewstyle") : "0");
        }
    }

    @Override
    public void click(EventObject evt) {
        if (!(evt.getSource() instanceof Button)) {
            return;
        }
        Button btn = (Button) evt.getSource();
        String key = btn.getKey();
        // If a check fails, the form stays open with one error notification; on success the map
        // goes to the parent and the view closes.
        if ("btnok".equals(key)) {
            if (!checkMustInput()) {
                return;
            }
            Map<String, Object> returnConfigMap = createReturnConfig();
            this.getView().returnDataToParent(returnConfigMap);
            this.getView().close();
        } else {
            // Any other registered button hands back the caller's original params unchanged and
            // does not close the view.
            this.getView().returnDataToParent(this.getView().getFormShowParameter().getCustomParams());
        }
    }


    /**
     * 拼装要给使用页面返回的配置map
     */
    private Map<String, Object> createReturnConfig() {
        Object previewType = this.getModel().getValue(PREVIEWTYPE);
        Map<String, Object> returnConfigMap = new HashMap<String, Object>();
        // For types "1" and "2" every field of both groups is written. The map then always has all
        // yunHome.* and wps.* keys, and the inactive group carries whatever the model holds,
        // possibly null.
        if ("1".equals(previewType) || "2".equals(previewType)) {
            returnConfigMap.put("yunHome.serverUrl", this.getModel().getValue(URL));
            returnConfigMap.put("yunHome.apiGateway.clientId", this.getModel().getValue(CLIENT_ID));
            returnConfigMap.put("yunHome.apiGateway.clientSecret", this.getModel().getValue(CLIENT_SECRET));
            returnConfigMap.put("yunHome.apiGateway.tid", this.getModel().getValue(T_ID));
            returnConfigMap.put("yunHome.apiGateway.uid", this.getModel().getValue(U_ID));
            returnConfigMap.put("yunHome.apiGateway.tidSecret", this.getModel().getValue(T_ID_SECRET));
            returnConfigMap.put("yunHome.apiGateway.yzjPreviewStyle", this.getModel().getValue(YZJ_PREVIEW_STYLE));
            returnConfigMap.put("yunHome.customPreviewExt", this.getModel().getValue(CUSTOM_PREVIEW_EXT));

            returnConfigMap.put("wps.appid", this.getModel().getValue(WPS_APPID));
            returnConfigMap.put("wps.appsecret", this.getModel().getValue(WPS_APP_SECRET));
            returnConfigMap.put("wps.previewstyle", this.getModel().getValue(WPS_PREVIEW_STYLE));
        } else if (this.getView().getFormShowParameter().getCustomParams() != null) {
            // For any other type the caller's original params, if any, are reused, so earlier
            // settings are kept while preview is off; only previewtype is overwritten below.
            returnConfigMap = this.getView().getFormShowParameter().getCustomParams();
        }
        // The type is always written last; e.g. switching to "0" returns the old map with
        // previewtype set to "0", or only previewtype when the caller passed no params.
        returnConfigMap.put(PREVIEWTYPE, this.getModel().getValue(PREVIEWTYPE));
        return returnConfigMap;
    }

    private boolean checkMustInput() {
        // Fields are checked in a fixed order and the method stops at the first blank one, so only
        // one notification shows; type "0" has no required fields.
        Object previewType = this.getModel().getValue(PREVIEWTYPE);
        if ("1".equals(previewType)) {
            // The casts rely on the model storing these fields as strings.
            String clientId = (String) this.getModel().getValue(CLIENT_ID);
            if (StringUtils.isBlank(clientId)) {
                this.getView().showErrorNotification(ResManager.loadKDString("应用ID不能为空。", "AttachPreviewConfigPlugin_1", BOS_ATTACHMENT));
                return false;
            }

            String clientSecret = (String) this.getModel().getValue(CLIENT_SECRET);
            if (StringUtils.isBlank(clientSecret)) {
                this.getView().showErrorNotification(ResManager.loadKDString("客户端秘钥不能为空。", "AttachPreviewConfigPlugin_2", BOS_ATTACHMENT));
                return false;
            }

            String tid = (String) this.getModel().getValue(T_ID);
            if (StringUtils.isBlank(tid)) {
                this.getView().showErrorNotification(ResManager.loadKDString("企业（组织）ID不能为空。", "AttachPreviewConfigPlugin_3", BOS_ATTACHMENT));
                return false;
            }

            String uid = (String) this.getModel().getValue(U_ID);
            if (StringUtils.isBlank(uid)) {
                this.getView().showErrorNotification(ResManager.loadKDString("用户ID不能为空。", "AttachPreviewConfigPlugin_4", BOS_ATTACHMENT));
                return false;
            }

            String tidSecret = (String) this.getModel().getValue(T_ID_SECRET);
            if (StringUtils.isBlank(tidSecret)) {
                this.getView().showErrorNotification(ResManager.loadKDString("企业（组织）安全码不能为空。", "AttachPreviewConfigPlugin_5", BOS_ATTACHMENT));
                return false;
            }

            String url = (String) this.getModel().getValue(URL);
            if (StringUtils.isBlank(url)) {
                this.getView().showErrorNotification(ResManager.loadKDString("请求地址不能为空。", "AttachPreviewConfigPlugin_6", BOS_ATTACHMENT));
                return false;
            }
        } else if ("2".equals(previewType)) {
            String wpsappid = (String) this.getModel().getValue(WPS_APPID);
            if (StringUtils.isBlank(wpsappid)) {
                this.getView().showErrorNotification(ResManager.loadKDString("应用ID不能为空。", "AttachPreviewConfigPlugin_7", BOS_ATTACHMENT));
                return false;
            }

            String wpsappSecret = (String) this.getModel().getValue(WPS_APP_SECRET);
            if (StringUtils.isBlank(wpsappSecret)) {
                this.getView().showErrorNotification(ResManager.loadKDString("客户端秘钥不能为空。", "AttachPreviewConfigPlugin_8", BOS_ATTACHMENT));
                return false;
            }

            // This normally holds "0" from autoFillConfig, so it fails only when the user has
            // cleared it.
            String wpspreviewstyle = (String) this.getModel().getValue(WPS_PREVIEW_STYLE);
            if (StringUtils.isBlank(wpspreviewstyle)) {
                this.getView().showErrorNotification(ResManager.loadKDString("预览页面打开方式不能为空。", "AttachPreviewConfigPlugin_9", BOS_ATTACHMENT));
                return false;
            }
        }
        return true;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propertyName = e.getProperty().getName();
        // The name is compared without regard to case; no other property changes are handled.
        if (PREVIEWTYPE.equalsIgnoreCase(propertyName)) {
            ChangeData[] changeSet = e.getChangeSet();
            for (ChangeData data : changeSet) {
                // Each change entry reapplies visibility and refills from the caller's original
                // params, so edits already made to the newly chosen group's fields are
                // overwritten.
                showFlexByPreviewType(String.valueOf(data.getNewValue()));
                // 现有的配置自动填充的model中
                autoFillConfig(String.valueOf(data.getNewValue()), this.getView().getFormShowParameter().getCustomParams());
            }
        }
    }

    /**
     * 根据预览类型展示不同的控件
     */
    private void showFlexByPreviewType(String previewType) {
        // Each of types "1" and "2" sets its own tip text, shows its own panel and tip and hides
        // the other type's; the custom preview extension field is shown only for type "1".
        if ("1".equals(previewType)) {
            ((Label) this.getView().getControl(YZJ_TIPS)).setText(YZJ_TIPS_DETAIL);
            this.getView().setVisible(Boolean.TRUE, new String[]{CONFIGFLEX});
            this.getView().setVisible(Boolean.TRUE, new String[]{YZJ_CONFIGFLEX});
            this.getView().setVisible(Boolean.FALSE, new String[]{WPS_CONFIGFLEX});
            this.getView().setVisible(Boolean.TRUE, new String[]{YZJ_TIPS});
            this.getView().setVisible(Boolean.FALSE, new String[]{WPS_TIPS});
            this.getView().setVisible(Boolean.TRUE, new String[]{CUSTOM_PREVIEW_EXT});
        } else if ("2".equals(previewType)) {
            ((Label) this.getView().getControl(WPS_TIPS)).setText(WPS_TIPS_DETAIL);
            this.getView().setVisible(Boolean.TRUE, new String[]{CONFIGFLEX});
            this.getView().setVisible(Boolean.FALSE, new String[]{YZJ_CONFIGFLEX});
            this.getView().setVisible(Boolean.TRUE, new String[]{WPS_CONFIGFLEX});
            this.getView().setVisible(Boolean.FALSE, new String[]{YZJ_TIPS});
            this.getView().setVisible(Boolean.TRUE, new String[]{WPS_TIPS});
            this.getView().setVisible(Boolean.FALSE, new String[]{CUSTOM_PREVIEW_EXT});
        } else {
            // Any other value, including "0" or the "null" text produced from a null new value,
            // hides only the outer area; the inner panels keep their last visibility.
            this.getView().setVisible(Boolean.FALSE, new String[]{CONFIGFLEX});
        }
    }
}
