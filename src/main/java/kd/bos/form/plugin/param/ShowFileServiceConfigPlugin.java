/*
 * Backs the file service configuration form: it checks the preview and edit settings before an
 * operation runs, keeps paired preview and edit fields in step while the user types, and fills
 * help links, migrated values and defaults when the form's data is created. beforeDoOperation
 * turns the chosen button-group values into maps from a display label to a model field key, checks
 * those fields for blanks and, for three address fields, for parsable URLs, and cancels with a
 * localized message on failure. propertyChanged validates callback-parameter strings, copies a
 * changed value onto its counterpart field and derives the edit group from the preview group or an
 * edit checkbox. All state lives in the form's data model; the class itself holds only constants
 * and a logger.
 */
package kd.bos.form.plugin.param;

import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.attachment.util.AttachmentUrlUtil;
import kd.bos.form.attachment.util.ParamUtil;
import kd.bos.form.control.Hyperlink;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.param.util.ParamDealUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.param.service.IParameterReaderService;
import kd.bos.service.ServiceSvcFactory;
import kd.bos.servicehelper.portal.InitailVersionServiceHelper;
import kd.bos.svc.util.PropertiesUtil;

public class ShowFileServiceConfigPlugin extends AbstractFormPlugin {
	/**
	 * Model field keys. Most preview fields end in "1" and most edit fields end in "2", but the
	 * suffix is not uniform: ONLY_OFFICE_DEPLOY_ADDRESS_EDIT is "onlyofficedeployaddress1" and
	 * several preview keys have no suffix at all, so look up the exact key rather than deriving
	 * one from a suffix.
	 */
	private static final String WPS_APPID_PREVIEW = "wpsappid1";
	private static final String WPS_APP_SECRET_PREVIEW = "wpsappsecret1";
	private static final String URL_ = "url";
	private static final String CLIENT_ID = "clientid";
	private static final String CLIENT_SECRET = "clientsecret";
	private static final String T_ID = "tid";
	private static final String U_ID = "uid";
	private static final String T_ID_SECRET = "tidsecret";
	private static final String PREVIEW_STYLE = "previewstyle";
	private static final String CUSTOM_PREVIEW_EXT = "custompreviewext";
	private static final String PREVIEW_BUTTONGROUP = "previewbuttongroup";
	private static final String PREVIEW_PARSING_BUTTONGROUP = "previewparsingbuttongroup";
	private static final String EDIT_BUTTONGROUP = "editbuttongroup";
	private static final String EDIT_PARSING_BUTTONGROUP = "editparsingbuttongroup";
	private static final String APP_PACKAGE_PREVIEW = "apppackage1";
	private static final String APP_SECRET_PREVIEW = "appsecret1";
	private static final String WPS_FILE_SERVICE_ADDRESS_PREVIEW = "wpsfileserviceaddress1";
	private static final String ONLY_OFFICE_SERVICE_ADDRESS_PREVIEW = "onlyofficeserviceaddress1";
	private static final String TOMCAT_INTRANET_ADDRESS_PREVIEW = "tomcatintranetaddress1";
	private static final String CLIENTID = "clientid";
	private static final String CUSTOM_PREVIEWEXT = "custompreviewext";
	private static final String WPS_APPID_EDIT = "wpsappid2";
	private static final String WPS_APPSECRET_EDIT = "wpsappsecret2";
	private static final String APPPACKAGE_EDIT = "apppackage2";
	private static final String APPSECRET_EDIT = "appsecret2";
	private static final String WPSFILESERVICEADDRESS_EDIT = "wpsfileserviceaddress2";
	private static final String ONLYOFFICESERVICEADDRESS_EDIT = "onlyofficeserviceaddress2";
	private static final String TOMCAT_INTRANET_ADDRESS_EDIT = "tomcatintranetaddress2";
	private static final String PREVIEW_CONFIG = "previewconfig";
	private static final String FILE_EDIT_MODE = "file_edit_mode";
	private static final String EDITFILEBYDOCUMENTCENTER = "editfilebydocumentcenter";
	private static final String EDITFILEBYOPENPLATFROM = "editfilebyopenplatfrom";
	private static final String EDITFILEBYONLYOFFICE = "editfilebyonlyoffice";
	private static final String PREVIEWTYPE = "previewtype";
	private static final String BOS_ATTACHMENT = "bos-attachment";
	private static final String ONLY_OFFICE_DEPLOY_ADDRESS = "onlyofficedeployaddress";
	private static final String ONLY_OFFICE_DEPLOY_ADDRESS_EDIT = "onlyofficedeployaddress1";
	private static final String WPS_V3_DEPLOY_ADDRESS = "wpsv3serveraddress";
	private static final String WPS_V3_DEPLOY_ADDRESS_EDIT = "wpsv3editserveraddress";
	private static final String WPS_PUB_DOMAIN_PREVIEW = "wpspubdowndomain";
	private static final String WPS_PUB_DOMAIN_EDIT = "wpspubdowndomain1";
	private static final String WPS_PRI_DOMAIN_PREVIEW = "wpspridowndomain";
	private static final String WPS_PRI_DOMAIN_EDIT = "wpspridowndomain1";
	private static final String ONLYOFFICE_DOMAIN_PREVIEW = "onlyofficedowndomain";
	private static final String ONLYOFFICE_DOMAIN_EDIT = "onlyofficedowndomain1";
	private static final String WPS_PRI_REPLACE_PREVIEW = "wpspriurlreplace";
	private static final String WPS_PRI_REPLACE_EDIT = "wpspriurlreplace1";
	private static final String WPS_PUB_APPEND_PREVIEW = "wpspubcallbackparam";
	private static final String WPS_PUB_APPEND_EDIT = "wpspubcallbackparam1";
	private static final String WPS_PRI_APPEND_PREVIEW = "wpspricallbackparam";
	private static final String WPS_PRI_APPEND_EDIT = "wpspricallbackparam1";
	private static final String ONLYOFFICE_JWT_KEY_PREVIEW = "jwtsecret";
	private static final String ONLYOFFICE_JWT_KEY_EDIT = "jwtsecret1";
	/**
	 * Used both to ask ParamDealUtil whether migration is due and as the key for the cached public
	 * parameters in propertyChanged.
	 */
	public static final  String FORM_ID = "bos_fileserverconfig";
	 private static final Log log = LogFactory.getLog(ShowFileServiceConfigPlugin.class);

	/**
	 * Runs before every operation on the form. The preview result is passed into the edit check as
	 * its starting value, so a missing preview field also counts as a failed edit check and skips
	 * the edit reachability check. Reachability runs only while no required field has been found
	 * blank so far.
	 */
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		boolean isCancel = false;
		boolean previewReachable = true;
		boolean editReachable = true;
		// Collects the "must fill in" message, which has the shape: prefix, then the preview
		// group, then "；", then the edit group, then "。".
		StringBuffer mustInputTips = new StringBuffer();
		List<String> previewTipsList = new ArrayList<>();
		List<String> editTipsList = new ArrayList<>();
		List<String> reachableTipsList = new ArrayList<>();
		String previewbuttongroup = (String) this.getView().getModel().getValue("previewbuttongroup");
		String previewparsingbuttongroup = (String) this.getView().getModel().getValue("previewparsingbuttongroup");
		String editbuttongroup = (String) this.getView().getModel().getValue("editbuttongroup");
		String editparsingbuttongroup = (String) this.getView().getModel().getValue("editparsingbuttongroup");
		Map<String, String> previewCheckMap = this.genPreviewCheckMap(previewbuttongroup, previewparsingbuttongroup);
		Map<String, String> editCheckMap = this.genEditCheckMap(editbuttongroup, editparsingbuttongroup);
		isCancel = this.genPreviewTipsList(previewTipsList, false, previewCheckMap);
		if (!isCancel) {
			previewReachable = this.genReachableTipsList(reachableTipsList, previewCheckMap);
		}

		isCancel = this.genEditTipsList(editTipsList, isCancel, editCheckMap);
		if (!isCancel) {
			editReachable = this.genReachableTipsList(reachableTipsList, editCheckMap);
		}

		if (isCancel) {
			args.setCancel(true);
			mustInputTips.append(ResManager.loadKDString("请填写", "AttachmentAction_8", BOS_ATTACHMENT, new Object[0]));
			if (!CollectionUtils.isEmpty(previewTipsList)) {
				this.doAppend(ResManager.loadKDString("文件预览配置参数：", "AttachmentAction_9", BOS_ATTACHMENT, new Object[0]),
						previewTipsList, mustInputTips);
			}

			if (!CollectionUtils.isEmpty(editTipsList)) {
				// The "；" separator is added only when both groups have missing fields, so a
				// message with a single group carries no stray separator.
				if (!CollectionUtils.isEmpty(previewTipsList)) {
					mustInputTips.append("；");
				}

				this.doAppend(ResManager.loadKDString("文件编辑配置参数：", "AttachmentAction_10", BOS_ATTACHMENT, new Object[0]),
						editTipsList, mustInputTips);
			}

			mustInputTips.append("。");
			args.setCancelMessage(mustInputTips.toString());
		}
		// When both checks fail, this message replaces the must-input message set above, because
		// setCancelMessage is called later with the new text.
		if (!previewReachable || !editReachable) {
			args.setCancel(true);
			// reachableTipsList holds the rejected values themselves, not labels, joined with "；"
			// and placed into the %1$s slot.
			String tips = String.format(ResManager.loadKDString(
					"“%1$s”参数格式不符合规范或不可用，请参考示例：“https://www.xx.com”进行修改。", "AttachmentAction_35", BOS_ATTACHMENT, new Object[0]),
					String.join("；", reachableTipsList));
			args.setCancelMessage(tips);
		}
		// Encryption runs only for the "donothing" operate key, and it runs whether or not the
		// checks above cancelled the operation.
		if (args.getSource() instanceof AbstractOperate) {
			AbstractOperate source = (AbstractOperate) args.getSource();
			if(source.getOperateKey().equals("donothing")) {
				this.encryptSensitiveFields();
			}

		}

	}

	/**
	 * Stores three secret fields in the model as "$$" followed by AttachmentUrlUtil.encryptPath of
	 * the plain value. Only the preview-side keys are handled here; their edit-side counterparts
	 * are not touched by this method.
	 */
	private void encryptSensitiveFields() {
		IDataModel model = this.getModel();
		Map<String, Object> sensitiveFields = new HashMap();
		sensitiveFields.put("wpsappsecret1", model.getValue("wpsappsecret1"));
		sensitiveFields.put("appsecret1", model.getValue("appsecret1"));
		sensitiveFields.put("jwtsecret", model.getValue("jwtsecret"));
		Iterator iterator = sensitiveFields.entrySet().iterator();

		while(iterator.hasNext()) {
			Entry<String, Object> entry = (Entry)iterator.next();
			String fieldName = entry.getKey();
			Object value = entry.getValue();
			// The "$$" prefix marks a value that is already stored in this form, so saving a
			// second time does not encrypt the encrypted text again. Blank values are left as they
			// are.
			if (StringUtils.isNotBlank(value) && !value.toString().startsWith("$$")) {
				String valueStr = value.toString();
				model.setValue(fieldName, "$$" + AttachmentUrlUtil.encryptPath(valueStr));
			}
		}

	}

	/**
	 * Only the first entry of the change set is read, and its value is turned into a string, so a
	 * null new value arrives as an empty string.
	 */
	public void propertyChanged(PropertyChangedArgs e) {
		String changeKey = e.getProperty().getName();
		ChangeData[] changeSet = e.getChangeSet();
		String newValue = Objects.toString(changeSet[0].getNewValue(), "");
		// The four callback-parameter fields must pass checkAppendParam before anything else
		// happens; any other field always goes ahead.
		if (!changeKey.equals("wpspubcallbackparam") && !changeKey.equals("wpspubcallbackparam1") && !"wpspricallbackparam".equals(changeKey) && !"wpspricallbackparam1".equals(changeKey)
				|| this.checkAppendParam(newValue)) {
			this.carryConfigData(changeKey, newValue);
			this.belongToUseSimultaneously(changeKey, newValue);
			// When the cache already holds parameters for this form, the method returns before
			// belongToPreview. A changed preview group then drives the edit group only while no
			// configuration has been stored yet; the field copying and checkbox handling above
			// still run.
			Map<String, Object> fileServerConfig = ServiceSvcFactory.getService(IParameterReaderService.class).loadPublicParameterFromCache(FORM_ID);
			if (fileServerConfig.size() != 0) {
				return;
			}
			this.belongToPreview(changeKey, newValue);
		} else {
			// An invalid callback-parameter string is cleared, not kept, and a tip tells the user
			// its format was rejected.
			this.getModel().setValue(changeKey, null);
			this.getView().showTipNotification(ResManager.loadKDString("所填的参数格式不符合要求。", "SHOWFILECONFIG_0", BOS_ATTACHMENT, new Object[0]));
		}

	}

	/**
	 * Builds the help-link URLs from the "resources/hard-code-url" properties, adds a lang query
	 * parameter, and then migrates old data and sets the default edit mode.
	 */
	public void afterCreateNewData(EventObject e) {
		String curLangTag = RequestContext.getOrCreate().getLang().name();
		String defaultLink = PropertiesUtil.getProperty("resources/hard-code-url", "DEFAULTLINK");
		String wpspLink = PropertiesUtil.getProperty("resources/hard-code-url", "WPSPLINK");
		String onlyLink = PropertiesUtil.getProperty("resources/hard-code-url", "ONLYLINK");
		String hyperlinkap1212 = PropertiesUtil.getProperty("resources/hard-code-url", "HYPERLINKAP1212");
		String hyperlinkap111 = PropertiesUtil.getProperty("resources/hard-code-url", "HYPERLINKAP111");
		// Only zh_CN and zh_TW get "&lang=zh-CN"; every other language, including any unlisted
		// one, gets "&lang=en-US". The "&" assumes each stored URL already has a query string.
		if (!StringUtils.equals(curLangTag, "zh_CN") && !StringUtils.equals(curLangTag, "zh_TW")) {
			defaultLink = defaultLink + "&lang=en-US";
			wpspLink = wpspLink + "&lang=en-US";
			onlyLink = onlyLink + "&lang=en-US";
			hyperlinkap1212 = hyperlinkap1212 + "&lang=en-US";
			hyperlinkap111 = hyperlinkap111 + "&lang=en-US";
		} else {
			defaultLink = defaultLink + "&lang=zh-CN";
			wpspLink = wpspLink + "&lang=zh-CN";
			onlyLink = onlyLink + "&lang=zh-CN";
			hyperlinkap1212 = hyperlinkap1212 + "&lang=zh-CN";
			hyperlinkap111 = hyperlinkap111 + "&lang=zh-CN";
		}
		((Hyperlink) this.getControl("defaultpreviewtipsdetail")).setUrl(defaultLink);
		((Hyperlink) this.getControl("wpspreviewtipslink")).setUrl(wpspLink);
		((Hyperlink) this.getControl("onlyofficetipslink")).setUrl(onlyLink);
		((Hyperlink) this.getControl("hyperlinkap1212")).setUrl(hyperlinkap1212);
		((Hyperlink) this.getControl("defaultpreviewtipsdetail1")).setUrl(defaultLink);
		((Hyperlink) this.getControl("hyperlinkap1")).setUrl(wpspLink);
		((Hyperlink) this.getControl("hyperlinkap11")).setUrl(onlyLink);
		((Hyperlink) this.getControl("hyperlinkap111")).setUrl(hyperlinkap111);
		//判断是否迁移
		if(ParamDealUtil.isMigrate(FORM_ID)){
			// Migration runs before setDefaultEditTypeValue, so the default is applied to whatever
			// the migration left in the model.
			migrateHistoricalData();
		}
		setDefaultEditTypeValue();
	}

	/**
	 * Fills file_edit_mode with ParamUtil.getDefaultEditType() only when it is blank, so a value
	 * already in the model is kept. It then toggles the edit-mode controls on
	 * InitailVersionServiceHelper.isInitailVersion(7).
	 */
	private void setDefaultEditTypeValue() {
		Object editType = getModel().getValue(FILE_EDIT_MODE);
		if (StringUtils.isBlank(editType)) {
			getModel().setValue(FILE_EDIT_MODE, ParamUtil.getDefaultEditType());
		}

		boolean isV7NewAccount = InitailVersionServiceHelper.isInitailVersion(7);
		// When that check is true, the edit-mode field is disabled and "flexpanelap2" is hidden
		// while "defaultwpstipsflex" is shown; when it is false, the reverse.
		getView().setEnable(!isV7NewAccount, new String[] { FILE_EDIT_MODE });
		getView().setVisible(!isV7NewAccount, new String[] { "flexpanelap2" });
		getView().setVisible(isV7NewAccount, new String[] { "defaultwpstipsflex" });
	}

	// 组装预览校验
	private Map<String, String> genPreviewCheckMap(String previewbuttongroup, String previewparsingbuttongroup) {
		// Maps a localized display label to the model field that must be filled in. Preview group
		// "2" needs the parsing group too: "1" selects two app fields, "2" selects three. Any
		// other preview group value yields an empty map, so nothing is checked. Because this is a
		// HashMap, the order of labels in the tip follows hash order, not the order of the put
		// calls.
		Map<String, String> previewCheckMap = new HashMap();
		if ("2".equals(previewbuttongroup) && "1".equals(previewparsingbuttongroup)) {
			previewCheckMap.put("APPID", "wpsappid1");
			previewCheckMap.put("APPKEY", "wpsappsecret1");
		} else if ("2".equals(previewbuttongroup) && "2".equals(previewparsingbuttongroup)) {
			previewCheckMap.put(
					ResManager.loadKDString("应用包名", "AttachmentAction_11", BOS_ATTACHMENT, new Object[0]),
					"apppackage1");
			previewCheckMap.put(ResManager.loadKDString("应用密钥", "AttachmentAction_12", BOS_ATTACHMENT, new Object[0]),
					"appsecret1");
			previewCheckMap.put(
					ResManager.loadKDString("文件服务器访问地址", "AttachmentAction_13", BOS_ATTACHMENT, new Object[0]),
					"wpsfileserviceaddress1");
		} else if ("3".equals(previewbuttongroup)) {
			previewCheckMap.put(
					ResManager.loadKDString("服务访问地址", "AttachmentAction_17", BOS_ATTACHMENT, new Object[0]),
					"onlyofficeserviceaddress1");
			previewCheckMap.put(ResManager.loadKDString("服务部署地址", "AttachmentAction_18", BOS_ATTACHMENT, new Object[0]),
					"onlyofficedeployaddress");
		} else if ("4".equals(previewbuttongroup)) {
			previewCheckMap
					.put(ResManager.loadKDString("tomcat地址", "AttachmentAction_19", BOS_ATTACHMENT, new Object[0]),
							"tomcatintranetaddress1");
		} else if ("1".equals(previewbuttongroup)) {
			previewCheckMap.put(ResManager.loadKDString("应用ID", "AttachmentAction_20", BOS_ATTACHMENT, new Object[0]),
					"clientid");
			previewCheckMap
					.put(ResManager.loadKDString("应用secret", "AttachmentAction_21", BOS_ATTACHMENT, new Object[0]),
							"clientsecret");
			previewCheckMap.put(ResManager.loadKDString("tid", "AttachmentAction_22", BOS_ATTACHMENT, new Object[0]),
					"tid");
			previewCheckMap.put(ResManager.loadKDString("账号ID", "AttachmentAction_23", BOS_ATTACHMENT, new Object[0]),
					"uid");
			previewCheckMap
					.put(ResManager.loadKDString("tidsecret", "AttachmentAction_24", BOS_ATTACHMENT, new Object[0]),
							"tidsecret");
			previewCheckMap.put(
					ResManager.loadKDString("请求地址", "AttachmentAction_25", BOS_ATTACHMENT, new Object[0]), "url");
		} else if ("5".equals(previewbuttongroup)) {
			previewCheckMap.put(
					ResManager.loadKDString("自定义预览文件类型（插件方案）", "AttachmentAction_26", BOS_ATTACHMENT, new Object[0]),
					"custompreviewext");
		}

		return previewCheckMap;
	}

	private Map<String, String> genEditCheckMap(String editbuttongroup, String editparsingbuttongroup) {
		// Same label-to-field shape as the preview map, for the edit-side keys. Edit group "1" and
		// unknown values add nothing, so no edit field is required for them.
		Map<String, String> editCheckMap = new HashMap();
		if ("2".equals(editbuttongroup) && "1".equals(editparsingbuttongroup)) {
			editCheckMap.put("APPID", "wpsappid2");
			editCheckMap.put("APPKEY", "wpsappsecret2");
		} else if ("2".equals(editbuttongroup) && "2".equals(editparsingbuttongroup)) {
			editCheckMap.put(
					ResManager.loadKDString("应用包名", "AttachmentAction_11", BOS_ATTACHMENT, new Object[0]),
					"apppackage2");
			editCheckMap.put(ResManager.loadKDString("应用密钥", "AttachmentAction_12", BOS_ATTACHMENT, new Object[0]),
					"appsecret2");
			editCheckMap.put(
					ResManager.loadKDString("文件服务器访问地址", "AttachmentAction_13", BOS_ATTACHMENT, new Object[0]),
					"wpsfileserviceaddress2");
		} else if ("3".equals(editbuttongroup)) {
			editCheckMap.put(
					ResManager.loadKDString("文件服务器访问地址", "AttachmentAction_13", BOS_ATTACHMENT, new Object[0]),
					"onlyofficeserviceaddress2");
		} else if ("4".equals(editbuttongroup)) {
			editCheckMap
					.put(ResManager.loadKDString("tomcat地址", "AttachmentAction_19", BOS_ATTACHMENT, new Object[0]),
							"tomcatintranetaddress2");
		}

		return editCheckMap;
	}

	/**
	 * Appends the prefix and then the labels joined by "、". For ["A", "B", "C"] it appends prefix
	 * + "A、B、C"; for an empty list it appends only the prefix. The same helper serves the edit
	 * list as well.
	 */
	private void doAppend(String tipsPrefix, List<String> tipsList, StringBuffer mustInputTips) {
		mustInputTips.append(tipsPrefix);

		for (int i = 0; i < tipsList.size(); ++i) {
			if (i == tipsList.size() - 1) {
				mustInputTips.append(tipsList.get(i));
			} else {
				mustInputTips.append(tipsList.get(i)).append("、");
			}
		}

	}

	/**
	 * Adds the label of every blank mapped field, so all missing fields are reported in one
	 * message rather than one at a time. It returns true if any field is blank, or if true was
	 * passed in.
	 */
	private boolean genPreviewTipsList(List<String> previewTipsList, boolean isCancel, Map<String, String> previewCheckMap) {
		Iterator iterator = previewCheckMap.entrySet().iterator();

		while (iterator.hasNext()) {
			Entry<String, String> checkEntrySet = (Entry) iterator.next();
			String noticeField = checkEntrySet.getKey();
			String propName = checkEntrySet.getValue();
			String val = Objects.toString(this.getView().getModel().getValue(propName), null);
			if (StringUtils.isBlank(val)) {
				isCancel = Boolean.TRUE;
				previewTipsList.add(noticeField);
			}
		}

		return isCancel;
	}

	//校验url格式是否合法
	private boolean genReachableTipsList(List<String> reachableTipsList, Map<String, String> checkMap) {
		boolean reachAble = true;
		Iterator iterator = checkMap.entrySet().iterator();

		while (iterator.hasNext()) {
			Entry<String, String> checkEntrySet = (Entry) iterator.next();
			String propName = checkEntrySet.getValue();
			String val = String.valueOf(this.getView().getModel().getValue(propName));
			if ((StringUtils.equals(ONLY_OFFICE_SERVICE_ADDRESS_PREVIEW, propName)
					|| StringUtils.equals(WPS_FILE_SERVICE_ADDRESS_PREVIEW, propName)
					|| StringUtils.equals(TOMCAT_INTRANET_ADDRESS_PREVIEW, propName))) {
				reachAble = this.isUrlReachable(val);
				if (!reachAble) {
					reachableTipsList.add(val);
				}
			}
		}

		return reachAble;
	}

	private boolean isUrlReachable(String urlString) {
		try {
			URL url = new URL(urlString);
			url.toURI();
			return true;
		} catch (MalformedURLException | URISyntaxException e) {
			log.error("third previewurl can not reach" + urlString);
			return false;
		}
	}

	// 组装编辑校验
	private boolean genEditTipsList(List<String> editTipsList, boolean isCancel, Map<String, String> editCheckMap) {
		Iterator iterator = editCheckMap.entrySet().iterator();

		while (iterator.hasNext()) {
			Entry<String, String> checkEntrySet = (Entry) iterator.next();
			String noticeField = checkEntrySet.getKey();
			String propName = checkEntrySet.getValue();
			String val = Objects.toString(this.getView().getModel().getValue(propName), null);
			if (StringUtils.isBlank(val)) {
				isCancel = true;
				editTipsList.add(noticeField);
			}
		}

		return isCancel;
	}

	/**
	 * 将老版本的数据(bos_publicparametertpl中)迁移到bos_fileserverconfig中。
	 */
	private void migrateHistoricalData() {
		// Reads the old settings from the cached public parameters of "bos_publicparametertpl";
		// only the previewconfig and file_edit_mode entries are used.
		Map<String, Object> publicParameterConfig = ServiceSvcFactory
				.getService(IParameterReaderService.class).loadPublicParameterFromCache("bos_publicparametertpl");
		log.info("migrateHistoricalData---publicParameterConfig："
				+ (publicParameterConfig == null ? null : publicParameterConfig.keySet()));
		String previewConfig = Objects.toString(publicParameterConfig.get(PREVIEW_CONFIG), null);
		String fileEditMode = Objects.toString(publicParameterConfig.get(FILE_EDIT_MODE), null);
		// Preview data is migrated first because migrateEditData reads the preview group that
		// migratePreviewData has just written.
		migratePreviewData(previewConfig);
		migrateEditData(fileEditMode);
	}

	/**
	 * Sets the edit group to "1", then to "2" with parsing group "1" when the migrated preview
	 * group is "2".
	 */
	private void migrateEditData(String fileEditMode) {
		if (StringUtils.isBlank(fileEditMode)) {
			return;
		}

		getModel().setValue(EDIT_BUTTONGROUP, "1");
		if ("2".equals(getView().getModel().getValue(PREVIEW_BUTTONGROUP))) {
			getModel().setValue(EDIT_BUTTONGROUP, "2");
			getModel().setValue(EDIT_PARSING_BUTTONGROUP, "1");
		}
	}

	/**
	 * Parses previewconfig as a JSON object and copies its dotted keys onto the form's fields.
	 * previewtype is stored as text, so a JSON value of 1 becomes the group value "1".
	 */
	private void migratePreviewData(String previewConfig) {
		if (StringUtils.isBlank(previewConfig)) {
			return;
		}

		Map<String, String> previewConfigMap = SerializationUtils.fromJsonString(previewConfig, Map.class);
		String previewtype = String.valueOf(previewConfigMap.get(PREVIEWTYPE));
		getModel().setValue(PREVIEW_BUTTONGROUP, previewtype);
		// 验证一下，要是非wps预览，且存在插件类，则将预览类型改为自定义预览
		if ("1".equals(previewtype)
				&& StringUtils.isNotBlank(System.getProperty("attachmentServer.previewImpl.className"))) {
			getModel().setValue(PREVIEW_BUTTONGROUP, "5");
			getModel().setValue(EDIT_BUTTONGROUP, "1");
		}
		getModel().setValue(WPS_APPID_PREVIEW, previewConfigMap.get("wps.appid"));
		getModel().setValue(WPS_APP_SECRET_PREVIEW, previewConfigMap.get("wps.appsecret"));
		getModel().setValue(PREVIEW_STYLE,
				previewConfigMap.get("wps.previewstyle") != null ? previewConfigMap.get("wps.previewstyle") : "0");
		getModel().setValue(CLIENT_ID, previewConfigMap.get("yunHome.apiGateway.clientId"));
		getModel().setValue(CLIENT_SECRET, previewConfigMap.get("yunHome.apiGateway.clientSecret"));
		getModel().setValue(T_ID, previewConfigMap.get("yunHome.apiGateway.tid"));
		getModel().setValue(U_ID, previewConfigMap.get("yunHome.apiGateway.uid"));
		getModel().setValue(T_ID_SECRET, previewConfigMap.get("yunHome.apiGateway.tidSecret"));
		getModel().setValue(URL_, previewConfigMap.get("yunHome.serverUrl"));
		// preview style is written twice; this second write decides the stored value, and it falls
		// back to "0" when the yzjPreviewStyle key is absent.
		getModel().setValue(PREVIEW_STYLE,
				previewConfigMap.get("yunHome.apiGateway.yzjPreviewStyle") != null
						? previewConfigMap.get("yunHome.apiGateway.yzjPreviewStyle")
						: "0");
		getModel().setValue(CUSTOM_PREVIEW_EXT, previewConfigMap.get("yunHome.customPreviewExt"));
	}

	// 将wps或only office中预览的配置和编辑页面的配置互相映射录入的数据
	private void carryConfigData(String changeKey, String newValue) {
		// Each shared setting lives in a preview field and an edit field, and an edit to either
		// one is written to the other, so the two tabs always show the same value. Keys that have
		// no counterpart fall through to the default branch and are ignored.
		switch (changeKey) {
		case "wpsappid1":
			this.getView().getModel().setValue("wpsappid2", newValue);
			break;
		case "wpsappsecret1":
			this.getView().getModel().setValue("wpsappsecret2", newValue);
			break;
		case "apppackage1":
			this.getView().getModel().setValue("apppackage2", newValue);
			break;
		case "appsecret1":
			this.getView().getModel().setValue("appsecret2", newValue);
			break;
		case "wpsfileserviceaddress1":
			this.getView().getModel().setValue("wpsfileserviceaddress2", newValue);
			break;
		case "onlyofficeserviceaddress1":
			this.getView().getModel().setValue("onlyofficeserviceaddress2", newValue);
			break;
		case "wpsappid2":
			this.getView().getModel().setValue("wpsappid1", newValue);
			break;
		case "wpsappsecret2":
			this.getView().getModel().setValue("wpsappsecret1", newValue);
			break;
		case "apppackage2":
			this.getView().getModel().setValue("apppackage1", newValue);
			break;
		case "appsecret2":
			this.getView().getModel().setValue("appsecret1", newValue);
			break;
		case "wpsfileserviceaddress2":
			this.getView().getModel().setValue("wpsfileserviceaddress1", newValue);
			break;
		case "onlyofficeserviceaddress2":
			this.getView().getModel().setValue("onlyofficeserviceaddress1", newValue);
			break;
		case "onlyofficedeployaddress":
			this.getView().getModel().setValue("onlyofficedeployaddress1", newValue);
			break;
		case "onlyofficedeployaddress1":
			this.getView().getModel().setValue("onlyofficedeployaddress", newValue);
			break;
		case "wpsv3serveraddress":
			this.getView().getModel().setValue("wpsv3editserveraddress", newValue);
			break;
		case "wpsv3editserveraddress":
			this.getView().getModel().setValue("wpsv3serveraddress", newValue);
			break;
		case "wpspubdowndomain":
			this.getView().getModel().setValue("wpspubdowndomain1", newValue);
			break;
		case "wpspubdowndomain1":
			this.getView().getModel().setValue("wpspubdowndomain", newValue);
			break;
		case "wpspridowndomain":
			this.getView().getModel().setValue("wpspridowndomain1", newValue);
			break;
		case "wpspridowndomain1":
			this.getView().getModel().setValue("wpspridowndomain", newValue);
			break;
		case "onlyofficedowndomain":
			this.getView().getModel().setValue("onlyofficedowndomain1", newValue);
			break;
		case "onlyofficedowndomain1":
			this.getView().getModel().setValue("onlyofficedowndomain", newValue);
			break;
		case "wpspriurlreplace":
			this.getView().getModel().setValue("wpspriurlreplace1", newValue);
			break;
		case "wpspriurlreplace1":
			this.getView().getModel().setValue("wpspriurlreplace", newValue);
			break;
		case "jwtsecret":
			getView().getModel().setValue(ONLYOFFICE_JWT_KEY_EDIT, newValue);
			break;
		case "jwtsecret1":
			getView().getModel().setValue(ONLYOFFICE_JWT_KEY_PREVIEW, newValue);
			break;
		default:
			break;
		}

	}

	/**
	 * When the user picks a preview group, the matching edit group is chosen: "2", "3" and "4" map
	 * to the same value, while "0", "1" and "5" map to edit group "1". Any other value leaves the
	 * edit group unchanged.
	 */
	private void belongToPreview(String changeKey, String newValue) {
		if ("previewbuttongroup".equalsIgnoreCase(changeKey)) {
			switch (newValue) {
			case "0":
				this.getModel().setValue("editbuttongroup", "1");
				break;
			case "2":
				this.getModel().setValue("editbuttongroup", "2");
				break;
			case "3":
				this.getModel().setValue("editbuttongroup", "3");
				break;
			case "4":
				this.getModel().setValue("editbuttongroup", "4");
				break;
			case "1":
			case "5":
				this.getModel().setValue("editbuttongroup", "1");
				break;
			default:
				break;
			}
		}

	}

	/**
	 * Reacts only when one of the three edit checkboxes turns true. For example, checking
	 * editfilebyopenplatfrom sets the edit group to "2" and the parsing group to "1". Unchecking a
	 * box leaves both groups as they are, and Boolean.parseBoolean treats anything but "true" as
	 * false.
	 */
	private void belongToUseSimultaneously(String changeKey, String newValue) {
		boolean newValueBoolean = Boolean.parseBoolean(newValue);
		if ("editfilebyopenplatfrom".equalsIgnoreCase(changeKey) && newValueBoolean) {
			this.getModel().setValue("editbuttongroup", "2");
			this.getModel().setValue("editparsingbuttongroup", "1");
		}

		if ("editfilebydocumentcenter".equalsIgnoreCase(changeKey) && newValueBoolean) {
			this.getModel().setValue("editbuttongroup", "2");
			this.getModel().setValue("editparsingbuttongroup", "2");
		}

		if ("editfilebyonlyoffice".equalsIgnoreCase(changeKey) && newValueBoolean) {
			this.getModel().setValue("editbuttongroup", "3");
		}

	}

	/**
	 * A blank value passes, because these parameters are optional. Otherwise it needs at least two
	 * "&"-separated pieces, each of exactly one key=value pair. "a=1&b=2" passes. "a=1" fails with
	 * only one piece. "a=1&b" fails because "b" has no "=". "a=1&&b=2" passes because the empty
	 * middle piece is skipped.
	 */
	private boolean checkAppendParam(String param) {
		if (StringUtils.isBlank(param)) {
			return true;
		} else {
			// String.split drops trailing empty strings, so "a=1&" yields one piece and fails the
			// length check.
			String[] paramArray = param.split("&");
			if (paramArray.length < 2) {
				return false;
			} else {
				for (int i = 0; i < paramArray.length; ++i) {
					String oneParam = paramArray[i];
					if (!StringUtils.isEmpty(oneParam)) {
						// "a=" splits to a single element and "a=b=c" to three, so both are
						// rejected.
						String[] oneParamSplit = oneParam.split("=");
						if (oneParamSplit.length != 2) {
							return false;
						}
					}
				}

				return true;
			}
		}
	}
}
