/*
 * Resolves the path of a standard attachment request. With an attachId for which encodeAttachId
 * returns false, cached permission parameters must exist and pass
 * FilePremissionUtil.hasEntityPermission. The path parameter must then be non-blank and is
 * returned through dealPath.
 */
package kd.bos.web.actions.handler;

import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.svc.util.PermissionParam;
import kd.bos.web.actions.utils.FilePremissionUtil;

public class DafaultAttachHandle implements IAttachHandle {

	@Override
	public String handler(HttpServletRequest request) throws KDException, UnsupportedEncodingException {
		String attachId = request.getParameter("attachId");
		// A blank attachId skips the permission check entirely, leaving only the path parameter
		// required.
		if (StringUtils.isNotBlank(attachId) && !encodeAttachId(attachId)) {
			Map<String, Object> permissionParam = PermissionParam.getPermissionParam(attachId);
			// The empty-map test runs first, so an attachId with no cached parameters is refused
			// without asking for entity permission.
			if (permissionParam.isEmpty() || !FilePremissionUtil.hasEntityPermission(Collections.singletonList(permissionParam))) {
				throw new KDException(new ErrorCode("NO Permission!", ResManager.loadKDString("无访问权限!", "AttachmentAction_11", "bos-webactions", new Object[0])));
			}
		}
		String path = request.getParameter("path");
		if (StringUtils.isBlank(path)) {
			throw new KDException(new ErrorCode("parameter is illegal", ResManager.loadKDString("参数不合法！", "AttachmentAction_12", "bos-webactions", new Object[0])));
		}
		return dealPath(path);
	}
}
