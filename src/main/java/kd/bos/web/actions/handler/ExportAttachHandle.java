/*
 * Resolves the download path for an export-log attachment and enforces access before returning it.
 * It reads a permission record keyed by attachId and may consume a download count for Android
 * clients. It then finds the owning log row, either from a Base64 id of the form pkId@entity or
 * from that record. Only the row's creator passes, unless a record exists and the request comes
 * from the log menu; a record with a String permItem is also checked against entity permissions.
 * On denial the resolved path is set as the request attribute path before the exception is thrown.
 */
package kd.bos.web.actions.handler;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.attachment.IAttachmentService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.svc.util.PermissionParam;
import kd.bos.web.DispatchServiceHelper;
import kd.bos.web.actions.utils.FilePremissionUtil;

public class ExportAttachHandle implements IAttachHandle {

	/**
	 * 来自日志查询菜单的查看和下载明细上的附件
	 */
	private static final String IS_FROM_LOG_MENU = "isfromlogmenu";

	private static Log log = LogFactory.getLog(ExportAttachHandle.class);

	/**
	 * Both spellings are matched against the User-Agent, so either one marks the client as
	 * Android.
	 */
	private static final String ANDORID = "Andorid";
	private static final String ANDROID = "Android";

	@SuppressWarnings({ "unchecked" })
	@Override
	public String handler(HttpServletRequest request) throws KDException,UnsupportedEncodingException {
		String attachId = request.getParameter("attachId");
		log.debug("kd.bos.web.actions.handler.ExportAttachHandle.handler---attachId---" + attachId);
		// The service result is turned into text and parsed, so any value other than "true"
		// (case-insensitive) skips all count checks.
		boolean checkFilePermission = Boolean.parseBoolean(String
				.valueOf(DispatchServiceHelper.invokeBOSService(IAttachmentService.class.getSimpleName(), "checkFilePermission", new Object[0])));
		Map<String, Object> permissionParam = PermissionParam.getPermissionParam(attachId);
		if(checkFilePermission) {
			//获取下载附件时的header
			String userAgent = request.getHeader("User-Agent");
			//下载次数
			Object countObj = permissionParam.get("count");
			//如果是移动端且剩余次数大于1
			if (StringUtils.isNotBlank(userAgent) && (userAgent.contains(ANDORID) || userAgent.contains(ANDROID)) && countObj instanceof Integer && (Integer)countObj > 1) {
				// Example: a stored count of 3 becomes 2 and is written back. At 1 or below, the
				// else branch removes the record instead.
				int count = (Integer)countObj;
				count--;
				permissionParam.put("count", count);
				PermissionParam.updatePermissionParam(attachId, permissionParam);
			}else {
				// The stored record is removed, but the local map is still used below. For a
				// non-Android client that has a count, only a value of exactly 3 passes.
				PermissionParam.removePermissionParam(attachId);
				//不是移动端（没有下载次数时不按次数拦截）
				if (StringUtils.isNotBlank(userAgent) && !userAgent.contains(ANDORID) && !userAgent.contains(ANDROID) && countObj instanceof Integer && (Integer)countObj != 3) {
					throw new KDException(new ErrorCode("NO Permission!", ResManager.loadKDString("无访问权限!", "AttachmentAction_11", "bos-webactions", new Object[0])));
				}
			}
		}
		String appId = "";
		String entityNum = "";
		String logEntityNum = "";// 附件所属实体编码
		Object logPkId = ""; // 附件所属数据包ID
		String isfromlogmenu = request.getParameter(IS_FROM_LOG_MENU);
		List<Map<String, Object>> refEntityList = new ArrayList<>();
		// A Base64 id decodes to pkId@entity. On this path refEntityList stays empty, so only the
		// creator check below applies and the path is returned right after it.
		if (encodeAttachId(attachId)) {
			attachId = new String(Base64.getDecoder().decode(attachId), "UTF-8");
			String[] arr = attachId.split("@");
			log.debug("attachId.split(\"@\") ----------- " + arr[0] + " ----------- " + arr[1]);
			logPkId = arr[0];
			logEntityNum = arr[1];
		} else {
			// A plain id needs a non-empty record, because the entity number and pkId come from
			// it.
			if (permissionParam.size() == 0) {
				throw new KDException(new ErrorCode("NO Permission!", ResManager.loadKDString("无访问权限!", "AttachmentAction_11", "bos-webactions", new Object[0])));
			}
			logEntityNum = (String) permissionParam.get("logEntityNum");
			logPkId = permissionParam.get("logPkId");
			// From the log menu, permItem is forced to a fixed String, so the entity permission
			// check below always runs for this case.
			if (StringUtils.equals(isfromlogmenu, "true")) {
				permissionParam.put("permItem", "4715e1f1000000ac");
			}
			refEntityList.add(permissionParam);
		}
		DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(logPkId, logEntityNum);
		DynamicObject userObj = (DynamicObject) dynamicObject.get("creator");
		String createId = userObj.getString("id");
		String curUserId = RequestContext.get().getUserId();
		String downloadurl = dynamicObject.getString("downloadurl");
		// The file path is the text after the first path= in the stored downloadurl (up to any
		// second one), which is then passed to dealPath.
		String[] urlTemp = downloadurl.split("path=");
		String resultPath = dealPath(urlTemp[1]);

		// A user who is not the creator passes only when a record exists and isfromlogmenu is
		// exactly true.
		if (!StringUtils.equals(createId, curUserId) && (refEntityList.isEmpty() || !StringUtils.equals(isfromlogmenu, "true"))) {
			request.setAttribute("path", resultPath);
			throw new KDException(new ErrorCode("NO Permission!", ResManager.loadKDString("无访问权限!", "AttachmentAction_11", "bos-webactions", new Object[0])) );
		}
		// With no record, or a record whose permItem is not a String, the creator rule above was
		// the only gate.
		if(refEntityList.size()==0 || refEntityList.get(0).size()==0){
			return resultPath;
		}
		Object permItemObj = refEntityList.get(0).get("permItem");
		if(!(permItemObj instanceof String)){
			return resultPath;
		}
		if (!FilePremissionUtil.hasEntityPermission(refEntityList)) {
			request.setAttribute("path", resultPath);
			throw new KDException(new ErrorCode("NO Permission!", ResManager.loadKDString("无访问权限!", "AttachmentAction_11", "bos-webactions", new Object[0])) );
		}
		return resultPath;
	}

}
