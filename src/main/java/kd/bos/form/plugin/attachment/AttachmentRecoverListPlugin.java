/*
 * Lets users pick backup data records from a list and start attachment recovery as a background
 * job. The two toolbar items trigger operations, and afterDoOperation checks the selection: it
 * must not be empty, must hold at most 1000 rows, and must contain no record whose status is other
 * than "0". Only then does dispatch start a realtime job that runs AttachmentRecoverTaskPlugin
 * with the selected ids and a files-only flag. When the job form closes, its close callback is
 * matched by action id in closedCallBack, which reports completion and resets the list.
 */
package kd.bos.form.plugin.attachment;

import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;

public class AttachmentRecoverListPlugin extends AbstractListPlugin {
	private static final String RECOVER_DATA_FILE = "recover_data_file";
	private static final String RECOVER_FILE = "recover_file";
	private static final String BILLLISTAP = "billlistap";
	private static final String BOS_ATTACHMENT = "bos-attachment";
	private static final String BOS_BACKUP_DATA_RECORD = "bos_backup_data_record";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Both recovery buttons share one flow; they differ only in whether isOnlyFile is set.
		addItemClickListeners(new String[] { RECOVER_DATA_FILE, RECOVER_FILE });
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
		String operateKey = afterDoOperationEventArgs.getOperateKey();
		BillList billList = this.getView().getControl(BILLLISTAP);
		// Any other operation passes through untouched after the superclass handling.
		if (StringUtils.equals(RECOVER_DATA_FILE, operateKey) || StringUtils.equals(RECOVER_FILE, operateKey)) {
			ListSelectedRowCollection selectedRows = billList.getSelectedRows();
			if (CollectionUtils.isEmpty(selectedRows)) {
				this.getView().showTipNotification(
						ResManager.loadKDString("请选择要执行的数据。", "AttachmentRecoverListPlugin_0", BOS_ATTACHMENT));
				return;
			}
			if (selectedRows.size() > 1000) {
				this.getView().showTipNotification(ResManager.loadKDString("恢复操作最多支持1000条数据，请重新选择数据。",
						"AttachmentRecoverListPlugin_2", BOS_ATTACHMENT));
				return;
			}
			Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
			// Primary key values are passed to the "in" filter unchanged; combined with status !=
			// "0", the query finds any selected row that is already recovered.
			QFilter idQFilter = new QFilter("id", "in", primaryKeyValues);
			QFilter statusQFilter = new QFilter("status", "!=", "0");
			boolean isExists = QueryServiceHelper.exists(BOS_BACKUP_DATA_RECORD, new QFilter[] { idQFilter, statusQFilter });
			if (isExists) {
				// The selection is cleared so the user has to pick again rather than resubmit the
				// same rows.
				billList.clearSelection();
				this.getView().showErrorNotification(ResManager.loadKDString("选择的数据中存在已恢复的备份数据，请重新选择要执行的数据。",
						"AttachmentRecoverListPlugin_5", BOS_ATTACHMENT));
				return;
			}
			boolean isOnlyFile = StringUtils.equals(RECOVER_FILE, operateKey);
			Set<Long> recoverIds = new HashSet<>(primaryKeyValues.length);
            // Each key is cast to Long, so the list's primary key must be a Long; the Set also
            // drops duplicate ids.
            for (Object primaryKeyValue : primaryKeyValues) {
                recoverIds.add((Long) primaryKeyValue);
            }
			dispatch(recoverIds, isOnlyFile);
		}
	}


	/**
	 * Builds the job and dispatches it through JobForm, which shows a job progress form over this
	 * view; the close callback registered here is what later triggers closedCallBack.
	 */
	private void dispatch(Set<Long> recoverIds, boolean isOnlyFile) {
		JobInfo jobInfo = new JobInfo();
		jobInfo.setAppId("bos");
		jobInfo.setJobType(JobType.REALTIME);
		jobInfo.setRunByUserId(RequestContext.get().getCurrUserId());
		jobInfo.setName(
				ResManager.loadKDString("附件恢复任务", "AttachmentRecoverListPlugin_3", BOS_ATTACHMENT));
		jobInfo.setNumber("AttachmentRecover");
		// A fresh random id per dispatch keeps each recovery run a separate job even though the
		// number is always "AttachmentRecover".
		jobInfo.setId(UUID.randomUUID().toString());
		// The task class is named by string, so renaming or moving AttachmentRecoverTaskPlugin
		// requires updating this value.
		jobInfo.setTaskClassname("kd.bos.form.plugin.attachment.AttachmentRecoverTaskPlugin");
		jobInfo.setRunByLang(RequestContext.get().getLang());
		// The keys "recoverIds" and "isOnlyFile" must match the keys the task reads in execute.
		Map<String, Object> params = new HashMap<>();
		params.put("recoverIds", recoverIds);
		params.put("isOnlyFile", isOnlyFile);
		jobInfo.setParams(params);
		CloseCallBack closeCallBack = new CloseCallBack(this, "AttachmentRecoverCloseCallBack");
		JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
		jobFormInfo
				.setCaption(ResManager.loadKDString("附件恢复任务", "AttachmentRecoverListPlugin_3", BOS_ATTACHMENT));
		jobFormInfo.setCloseCallBack(closeCallBack);
		jobFormInfo.setCanStop(true);
		JobForm.dispatch(jobFormInfo, this.getView());
	}


	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		String actionId = closedCallBackEvent.getActionId();
		// Only the recovery job's action id is handled; a notification is shown, then the
		// selection is cleared and the list refreshed to show updated statuses.
		if (StringUtils.equals(actionId, "AttachmentRecoverCloseCallBack")) {
			this.getView().showSuccessNotification(ResManager.loadKDString("附件恢复任务已结束。",
					"AttachmentRecoverListPlugin_4", BOS_ATTACHMENT));
			IListView listView = (IListView) this.getView();
			listView.clearSelection();
			listView.refresh();
		}
	}
}
