/*
 * WPS open-platform editing: saves an edited file under the next version of its attachment and
 * describes users (from bos_user) for the WPS user-info callbacks.
 */
package kd.bos.svc.attachment.wps.edit;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.svc.attachment.preview.WpsPreviewHandle;
import kd.bos.svc.attachment.wps.dto.WpsUserInfo;
import kd.bos.url.UrlService;

import org.apache.commons.lang3.StringUtils;

public class WpsEditHandle extends WpsPreviewHandle {
	private static Log log = LogFactory.getLog(WpsEditHandle.class);

	/** WPS开放平台的编辑类型（记录在 bos_attachment_version） */
	private static final String EDIT_TYPE_WPS_PUBLIC = "21";

	/**
	 * The version is raised first, so the content is stored under the number just allocated, with
	 * the WPS public edit type recorded; the returned string is whatever saveFileAndSendMessage
	 * gives back.
	 */
	public static String saveFile(String identifyType, String fileName, InputStream in, String fileId, String customEditInfo) throws IOException {
		int version = updateFileVersion(fileId, EDIT_TYPE_WPS_PUBLIC);
		log.debug("wps save file " + fileName + " of " + fileId + " as version " + version);
		return saveFileAndSendMessage(identifyType, fileName, in, fileId, version, customEditInfo);
	}

	/**
	 * Wraps the list under the key users before serializing, e.g. {"users":[...]}; null or all
	 * non-numeric ids give {"users":[]}.
	 */
	public static String getUserInfoForWps(String[] ids) {
		Map<String, Object> result = new HashMap<>(2);
		result.put("users", getUserInfoList(ids));
		return SerializationUtils.toJsonString(result);
	}

	public static List<WpsUserInfo> getUserInfoList(String[] ids) {
		List<WpsUserInfo> users = new ArrayList<>();
		List<Long> userIds = new ArrayList<>();
		if (ids != null) {
			for (String id : ids) {
				// ids WPS hands back that are not user ids cannot match a bos_user row
				if (StringUtils.isNumeric(id)) {
					// A digit string beyond the long range makes parseLong throw
					// NumberFormatException.
					userIds.add(Long.parseLong(id));
				}
			}
		}
		// Returning early avoids querying bos_user with an empty in-filter.
		if (userIds.isEmpty()) {
			return users;
		}
		// Ids without a matching row are absent from the map, so the result can be shorter than
		// ids and follows the map's iteration order, not the order of ids.
		Map<Object, DynamicObject> userMap = BusinessDataServiceHelper.loadFromCache("bos_user",
				new QFilter[] { new QFilter("id", "in", userIds) });
		for (DynamicObject user : userMap.values()) {
			String avatar = user.getString("picturefield");
			// A relative picture path is expanded to a full attachment URL, values starting with
			// http pass through, and a null picture ends as an empty string.
			if (StringUtils.isNotBlank(avatar) && !avatar.startsWith("http")) {
				avatar = UrlService.getAttachmentFullUrl(avatar);
			}
			users.add(new WpsUserInfo(String.valueOf(user.getPkValue()), user.getString("name"), StringUtils.defaultString(avatar)));
		}
		return users;
	}
}
