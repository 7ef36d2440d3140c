/*
 * Hooks before-upload events on an attachment field, an attachment panel and an image list, all
 * found by key. Every attachment upload has its first file cancelled, with a message. Image
 * uploads only show a notification and are not cancelled.
 */
package kd.bos.form.plugin.attachment.testPlugin;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.ImageList;
import kd.bos.form.control.events.BeforeAttachmentUploadEvent;
import kd.bos.form.control.events.BeforeAttachmentUploadListener;
import kd.bos.form.control.events.BeforeImageUploadEvent;
import kd.bos.form.control.events.BeforeImageUploadListener;
import kd.bos.form.field.AttachmentEdit;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 附件以及图片的上传监听
 * 
 */
public class AttachmentDemand_BeforeUpload extends AbstractFormPlugin implements BeforeAttachmentUploadListener, BeforeImageUploadListener {

	private static final String BOS_ATTACHMENT = "bos-attachment";
	private static final String KEY_ATTACHMENTFILED = "attachmentfield";
	private static final String KEY_ATTACHMENTPANEL = "attachmentpanel";
	private static final String KEY_IMAGE_LIST = "imagelistap";

	@Override
	public void registerListener(EventObject e) {

		/**
		 * 在页面注册附件组件以及图片组件
		 */
		AttachmentEdit attachmentEdit = this.getView().getControl(KEY_ATTACHMENTFILED);
		// Each control is cast by key, so the form must contain controls with these keys and
		// types.
		AttachmentPanel attachmentPanel = this.getView().getControl(KEY_ATTACHMENTPANEL);
		ImageList imageList = this.getView().getControl(KEY_IMAGE_LIST);

		/**
		 * 分别在附件以及图片组件添加监听
		 */
		attachmentEdit.addBeforeUploadListener(this);
		attachmentPanel.addBeforeUploadListener(this);
		imageList.addBeforeUploadListener(this);

	}

	@Override
	public void beforeAttachmentUpload(BeforeAttachmentUploadEvent evt) {
		List<Map<String, Object>> sourceAttachments = evt.getSourceAttachments();
		// Only the first source file is cancelled; setCancel(true) makes the cancel list take
		// effect, and the remaining files still upload.
		evt.getCancelAttachments().add(sourceAttachments.get(0)); // 添加取消上传文件列表
		evt.setCancel(true); // true 代表执行取消上传的文件
		evt.setMsg(ResManager.loadKDString("取消上传第一个文件成功。",
				"AttachmentDemand_BeforeUpload_1",
				BOS_ATTACHMENT));
	}

	/**
	 * No cancel flag is set here, so images go ahead after the notification.
	 */
	public void beforeImageUpload(BeforeImageUploadEvent evt) {
		this.getView().showErrorNotification("ImageList BeforeUpload Success");
	}

}
