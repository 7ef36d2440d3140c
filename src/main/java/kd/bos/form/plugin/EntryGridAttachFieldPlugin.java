/*
 * Runs a child form that edits the attachment field of one row of a parent's entry grid.
 * afterCreateNewData reads the parent's custom parameters (row "r", field key "k", ids "v", lock
 * "l", limits). It stores row, field key, entity and table names in the page cache, pushes control
 * metadata and loads the initial ids. propertyChanged marks the page as changed and batch-removes
 * attachments whose ids vanished from the field. beforeClosed can block closing; if not, it
 * returns the row, key and completed attachment ids to the parent and saves the temporary
 * attachments. The upload, remove, download and mark events are forwarded to the plugins of the
 * parent view.
 */
package kd.bos.form.plugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.IDataModelChangeListener;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.events.AttachmentDownLoadEvent;
import kd.bos.form.control.events.AttachmentDownloadListener;
import kd.bos.form.control.events.AttachmentMarkEvent;
import kd.bos.form.control.events.AttachmentMarkListener;
import kd.bos.form.control.events.BeforeAttachmentRemoveEvent;
import kd.bos.form.control.events.BeforeAttachmentRemoveListener;
import kd.bos.form.control.events.BeforeAttachmentUploadEvent;
import kd.bos.form.control.events.BeforeAttachmentUploadListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.field.AttachmentEdit;
import kd.bos.mservice.attachment.AttachmentRemoveSource;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.attachment.AttachmentFieldServiceHelper;

public class EntryGridAttachFieldPlugin extends AbstractFormPlugin implements IDataModelChangeListener,
		AttachmentDownloadListener, AttachmentMarkListener, BeforeAttachmentUploadListener, BeforeAttachmentRemoveListener  {
	private static final String ATTFIELDKEY = "attachmentfield";
    private static final String BILL_ENTRY_PKID = "billentrypkid";
    private static final String IS_FROM_SUB_ENTRY = "isFromSubEntry";
	private static final String ISCHANGED = "isChanged";
	private static final String TABLENAME = "tableName";

	/**
	 * Status values counted as a finished upload in beforeClosed; a file with any other status is
	 * treated as temporary and left out of the returned ids.
	 */
	private static final String ATT_SUCCESS_STATUS = "B";
	private static final String ATT_SUCCESS = "success";

	private static final String BOS_ATTACHMENT = "bos-attachment";

	/**
	 * 0 means not set; afterCreateNewData uses it only when positive, and it then wins over the
	 * field's own limit.
	 */
	private int fileSizeLimit = 0;
	
	public void setFileSizeLimit(int fileSizeLimit) {
		this.fileSizeLimit = fileSizeLimit;
	}

	protected int getFileSizeLimit() {
		return fileSizeLimit;
	}
	
	@Override
	public void initialize() {
		// Registering this plugin on the control is what makes the forwarding methods below
		// receive events.
		AttachmentEdit attachmentEdit = getControl(ATTFIELDKEY);
		attachmentEdit.addDownloadListener(this);
		attachmentEdit.addBeforeUploadListener(this);
		attachmentEdit.addBeforeRemoveListener(this);
        attachmentEdit.addMarkListener(this);
        super.initialize();
	}

	/**
	 * The checks run in order: a pending upload, then timed-out temporary attachments. Either one
	 * cancels the close and returns before anything is saved or sent to the parent.
	 */
	public void beforeClosed(BeforeClosedEvent e) {
		// 判断是否有附件上传中，有则取消关闭，提示稍后再试
		if (hasAttachmentUploading()) {
			getView().showTipNotification(ResManager.loadKDString("附件上传中，请稍后再试。", "Save_8", "bos-entity-business"));
			e.setCancel(true);
			return;
		}
		// 检查已超时的临时附件
		Boolean hasTimeoutAtt = Boolean.FALSE;
		StringBuilder timeoutMessage = new StringBuilder(
				ResManager.loadKDString("临时附件已超时，请重新上传以下文件:\r\n", "TempAttTimeOutValidator_0", "bos-mservice-operation"));
		List<DynamicObject> timeOutAttList=AttachmentFieldServiceHelper.getTimeOutAttList(getView().getPageId());
		if(!CollectionUtils.isEmpty(timeOutAttList)) {
			for(DynamicObject attDynamicObj:timeOutAttList) {
				timeoutMessage.append(attDynamicObj.getLocaleString("name").getLocaleValue()).append("\r\n");
				hasTimeoutAtt = Boolean.TRUE;
			}
		}
		if (hasTimeoutAtt) {
			getView().showConfirm(timeoutMessage.toString(), MessageBoxOptions.OK);
			e.setCancel(true);
			return;
		}
		List<Object> ids = new ArrayList<>();

		// 关闭单据时，操作附件
		IPageCache pageCache = getView().getService(IPageCache.class);
		Map<String, Object> returnValue = new HashMap<>();
		// Throws NumberFormatException if "row" was never cached; afterCreateNewData stores it
		// from custom parameter "r".
		int row = Integer.parseInt(pageCache.get("row"));
		String attachKey = pageCache.get("fieldKey");
		returnValue.put("k", attachKey);
		returnValue.put("r", row);
		// The map holds the same list object, so the ids added by the loop below appear in the
		// returned data.
		returnValue.put("data", ids);
		returnValue.put("isSuccessDelAtt", pageCache.get("isSuccessDelAtt"));

		// parseBoolean of a missing value gives false, so this is true only after propertyChanged
		// has cached "true".
		boolean isChanged = Boolean.parseBoolean(pageCache.get(ISCHANGED));
		returnValue.put(ISCHANGED, isChanged);

		DynamicObjectCollection dynamicObjectCollection = (DynamicObjectCollection) getModel()
				.getValue(ATTFIELDKEY);
		boolean fileDelete = false;
		// Example: rows whose files have status B, a temporary status and a null reference give
		// ids with one entry and fileDelete true. isChanged is then forced to true.
		for (DynamicObject dynamicObject : dynamicObjectCollection) {
			DynamicObject currentDynamicObj = dynamicObject.getDynamicObject("fbasedataid");
			if (null == currentDynamicObj) {// 文件被删除，附件同步删除
				fileDelete = true;
				continue;
			}
			String status = currentDynamicObj.getString("status");
			// 临时状态的文件不记录字段
			if (!ATT_SUCCESS_STATUS.equals(status) && !ATT_SUCCESS.equals(status))
				continue;

			ids.add(dynamicObject.get("fbasedataid_id"));
		}
		// When a file reference is gone, the parent view gets a tip. The tip uses the non-blank
		// text the parent cached under "custom.tips", or else the default text. sendFormAction
		// then pushes that tip to the parent view.
		if (fileDelete) {
			returnValue.put(ISCHANGED, true);
			String parentPageId = getView().getFormShowParameter().getParentPageId();
			if (StringUtils.isNotBlank(parentPageId)) {
				IFormView parentView = getView().getViewNoPlugin(parentPageId);
				if (null != parentView) {// 自定义提示信息
					String customTips = parentView.getPageCache().get("custom.tips");
					if (StringUtils.isNotBlank(customTips))
					    parentView.showTipNotification(customTips);
					else
						parentView.showTipNotification(ResManager.loadKDString("附件已发生改动，请重新打开分录附件窗口查看。", "EntryGridAttach_1",
								BOS_ATTACHMENT));
					getView().sendFormAction(parentView);
				}
			}
		}

		// The payload is serialized to JSON for saveTempAttachments. It names this page and the
		// entity's primary key, bill number, app, cached entityNum and the entry primary key from
		// the custom parameters.
		Map<String, Object> attachmentField = new HashMap<>();
		Object pkId = getView().getModel().getDataEntity().getPkValue();
		attachmentField.put("PageId", getView().getPageId());
		attachmentField.put("PkId", pkId);
		Object billNo = getView().getFormShowParameter().getCustomParam("billno");
		attachmentField.put("BillNo", billNo);
		attachmentField.put("appId", getView().getFormShowParameter().getAppId());
		attachmentField.put("formId", getPageCache().get("entityNum"));
		Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        Object entryPkId = customParams.get(BILL_ENTRY_PKID);
        attachmentField.put("BillEntryPkId", entryPkId);
		AttachmentFieldServiceHelper.saveTempAttachments(SerializationUtils.toJsonString(attachmentField));
		// Data goes back to the parent only after the temporary attachments are saved.
		getView().returnDataToParent(returnValue);
	}

	/**
	 * 初始化附件控件元数据
	 */
	public void afterCreateNewData(EventObject e) {
		Map<String, Object> cus = getView().getFormShowParameter().getCustomParams();
		// A missing "l" or any value other than "true", ignoring case, leaves the control enabled.
		boolean lock = Boolean.parseBoolean(cus.get("l") != null ? cus.get("l").toString() : "false");
		// Unchecked cast; "v" must be present, because data.toArray() below dereferences it.
		List<Long> data = (List<Long>) cus.get("v");
		// 附件控件记录列表、服务端缓存依赖于fieldKey,行所在位置
		IPageCache pageCache = getView().getService(IPageCache.class);
		// "r", "k" and "tempAttPageId" must be present, or toString throws NullPointerException.
		// entityNum and logEntityNum use String.valueOf, so a missing value is cached as "null".
		pageCache.put("row", cus.get("r").toString());
		pageCache.put("fieldKey", cus.get("k").toString());
		pageCache.put("tempAttPageId", cus.get("tempAttPageId").toString());
		pageCache.put("entityNum", String.valueOf(cus.get("entityNum")));
		pageCache.put("logEntityNum", String.valueOf(cus.get("logEntityNum")));
		// A blank table name is cached as "", so propertyChanged reads "" and not null from this
		// key.
		pageCache.put(TABLENAME, StringUtils.isBlank(cus.get(TABLENAME)) ? "" : String.valueOf(cus.get(TABLENAME)));
		Map<String, Object> meta = new HashMap<>();
		// 单据上动态创建附件控件，设置最大上传数量
		if (!"0".equals(cus.get("maxAtmCount").toString())) {
			meta.put("maxatmcount", cus.get("maxAtmCount"));
		}
		// 大小限制依次取插件设置、附件字段设置，都没有时取maxAtmSize
		int maxAtmSize = (int) cus.get("maxAtmSize");
		int fieldFileSizeLimit = cus.get("fileSizeLimit") != null ? (int) cus.get("fileSizeLimit") : 0;
		if (getFileSizeLimit() > 0) {
			meta.put("maxatmsize", getFileSizeLimit());
		} else if (fieldFileSizeLimit > 0) {
			meta.put("maxatmsize", fieldFileSizeLimit);
		} else if (maxAtmSize != 0 && maxAtmSize != 20) {
			meta.put("maxatmsize", maxAtmSize);
		}

		meta.put("sct", true);
		meta.put("scd", true);
		meta.put("smk", true);
		if (StringUtils.isNotBlank(cus.get("extendName"))) {
			meta.put("ext", cus.get("extendName"));
		}
		meta.put("sortField", cus.get("sortField"));
		meta.put("sortType", cus.get("sortType"));
		meta.put("checkDuplicateFileName", cus.get("checkDuplicateFileName"));
		meta.put("dragAtm", cus.get("dragAtm"));
		meta.put("pKey", cus.get("k").toString());
		meta.put("upb", cus.get("uploadProgressBar"));
		Map<String, Object> item = new HashMap<>();
		item.put("item", meta);
		// The metadata must sit under the "item" key for updateControlMetadata.
		getView().updateControlMetadata(ATTFIELDKEY, item);
		getModel().setValue(ATTFIELDKEY, data.toArray());
		// A locked row disables the attachment field but still shows the loaded ids.
		this.getView().setEnable(!lock, new String[] { ATTFIELDKEY });
	}

	public void propertyChanged(PropertyChangedArgs e) {
		// Any change marks the page as changed, even when the change set is null and nothing is
		// removed.
		getView().getPageCache().put(ISCHANGED, "true");
		if (Objects.isNull(e.getChangeSet())) {
			return;
		}
		List<Object> deleteIds = new ArrayList<>(10);
		for (ChangeData changeData : e.getChangeSet()) {
			DynamicObjectCollection oldValue = (DynamicObjectCollection)changeData.getOldValue();
			DynamicObjectCollection newValue = (DynamicObjectCollection)changeData.getNewValue();
			List<String> oldIds = new ArrayList<>();
			List<String> newIds = new ArrayList<>();
			for(DynamicObject obj : oldValue) {
				if(obj.get("fbasedataid_id") == null) {
					continue;
				}
				oldIds.add(obj.get("fbasedataid_id").toString());
			}
			for(DynamicObject obj : newValue) {
				if(obj.get("fbasedataid_id") == null) {
					continue;
				}
				newIds.add(obj.get("fbasedataid_id").toString());
			}
			// Keeps ids that were in the old value but not the new one: old [1,2,3] and new
			// [2,3,4] give [1] to delete. Added ids are ignored.
			oldIds.removeAll(newIds);
			for(Object id : oldIds) {
				// Ids are parsed as long, so each id must print as a whole number.
				deleteIds.add(Long.parseLong(id.toString()));
			}
		}
		if (!deleteIds.isEmpty()) {
			String entityNum = getView().getPageCache().get("entityNum");
			String tableName = getView().getPageCache().get(TABLENAME);
			Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
            Object entryPkId = customParams.get(BILL_ENTRY_PKID);
            // String.valueOf of a missing parameter is "null", which parses to false, so removal
            // is tagged ENTRY unless the parameter is "true".
            Boolean isFromSubEntry = Boolean.valueOf(String.valueOf(customParams.get(IS_FROM_SUB_ENTRY)));
            AttachmentRemoveSource removeSource = isFromSubEntry ? AttachmentRemoveSource.SUB_ENTRY : AttachmentRemoveSource.ENTRY;
            // Only ids removed from this field's value are sent, together with the single entry
            // primary key.
            AttachmentFieldServiceHelper.batchRemoveAtt(entityNum, tableName,deleteIds.toArray(), new Object[] { entryPkId }, removeSource, false);
		}
	}
    
	private boolean hasAttachmentUploading() {
		final IPageCache cache = getView().getService(IPageCache.class);
		// The cache key is "UploadingAtt" joined with this page id; any non-blank value counts as
		// an upload in progress.
		String uploadingAttJson = cache.get("UploadingAtt" + getView().getPageId());
		return StringUtils.isNotBlank(uploadingAttJson);
	}

	@Override
	public void attachmentAfterDownload(AttachmentDownLoadEvent evt) {
		// Each forwarding method passes the same event object to every plugin of the parent view
		// that implements the matching listener. A change one plugin makes to the event is
		// therefore seen by later plugins and by the control.
		List<IFormPlugin> plugins = getPlugins();
		if (plugins == null) {
			return;
		}
		for (IFormPlugin plugin : plugins) {
			if (plugin instanceof AttachmentDownloadListener) {
				((AttachmentDownloadListener) plugin).attachmentAfterDownload(evt);
			}
		}
	}

	/**
	 * 上传之前，需触发页面实现类的事件，如果任意一个实现类校验失败则不允许上传
	 */
	@Override
	public void beforeAttachmentUpload(BeforeAttachmentUploadEvent evt) {
		List<IFormPlugin> plugins = getPlugins();
		if (plugins == null) {
			return;
		}
		for (IFormPlugin plugin : plugins) {
			if (plugin instanceof BeforeAttachmentUploadListener) {
				((BeforeAttachmentUploadListener) plugin).beforeAttachmentUpload(evt);
			}
		}
	}
	
	/**
     * 删除之前，需触发页面实现类的事件，如果任意一个实现类校验失败则不允许删除
     */
    @Override
    public void beforeAttachmentRemove(BeforeAttachmentRemoveEvent evt) {
        List<IFormPlugin> plugins = getPlugins();
        if (plugins == null) {
            return;
        }
        for (IFormPlugin plugin : plugins) {
            if (plugin instanceof BeforeAttachmentRemoveListener) {
                ((BeforeAttachmentRemoveListener) plugin).beforeAttachmentRemove(evt);
            }
        }
    }

	@Override
	public void mark(AttachmentMarkEvent evt) {
		List<IFormPlugin> plugins = getPlugins();
		if (plugins == null) {
			return;
		}
		for (IFormPlugin plugin : plugins) {
			if (plugin instanceof AttachmentMarkListener) {
				((AttachmentMarkListener) plugin).mark(evt);
			}
		}
	}
	
	private List<IFormPlugin> getPlugins() {
		IFormView parentView = getView().getParentView();
		if (parentView == null) {
			return null;
		}
		// Assumes the parent view supplies a FormViewPluginProxy; if getService returned null,
		// getPlugIns would throw NullPointerException.
		FormViewPluginProxy fvp = parentView.getService(FormViewPluginProxy.class);
		return fvp.getPlugIns();
	}

}
