/*
 * Chooses the attachment handler for a download request. A customAttachId parameter wins first,
 * then wfAttachId, whose workflow handler is loaded by reflection on first use and cached in the
 * same map. Otherwise attachId decides the key: a Base64 id supplies its second @-part, and a
 * plain id supplies logEntityNum from permission JSON in the distributed cache. Requests without
 * any of these ids, and keys not in the map, get the default handler.
 */
package kd.bos.web.actions.handler;

import java.io.UnsupportedEncodingException;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

public class HandleFactory {
	
	private static final String DEFAULT = "DEFAULT";

	/**
	 * Handler instances are shared by all requests. The map is synchronized because getWfHandler
	 * can add to it at runtime.
	 */
	private static Map<String, IAttachHandle> SERVICE_MAP = Collections.synchronizedMap(new HashMap<String, IAttachHandle>());
	
	/**
	 * Distributed cache created with an empty region name. It holds the permission JSON, looked up
	 * by the raw attachId.
	 */
	private static DistributeSessionlessCache redisCache = CacheFactory.getCommonCacheFactory()
			.getDistributeSessionlessCache("", new DistributeCacheHAPolicy(true, true));

	static {
		SERVICE_MAP.put("bos_exportlog", new ExportAttachHandle());
		SERVICE_MAP.put("bos_importlog", new ImportAttachHandle());
		SERVICE_MAP.put("report_export", new ReportExportHandle());
		SERVICE_MAP.put("customAttachService", new CustomAttachHandle());
		SERVICE_MAP.put(HandleFactory.DEFAULT, new DafaultAttachHandle());
	}

	@SuppressWarnings({ "unchecked", "unused" })
	public static IAttachHandle getHandle(HttpServletRequest request) throws KDException,UnsupportedEncodingException {

		String customAttachId = request.getParameter("customAttachId");
		if (StringUtils.isNotBlank(customAttachId)) {
			return SERVICE_MAP.get("customAttachService");
		}

		// 工作流附件ID
		String wfAttachId = request.getParameter("wfAttachId");
		if (StringUtils.isNotBlank(wfAttachId)) {
			return getWfHandler();
		}

		String key = HandleFactory.DEFAULT;
		String attachId = request.getParameter("attachId");
		if (StringUtils.isNotBlank(attachId)) {

			// The cache is read with the undecoded id even when it is Base64, but the value is
			// only used in the plain-id branch.
			String permissionParamJson = redisCache.get(attachId);

			if (encodeAttachId(attachId) == true) {
				attachId = new String(Base64.getDecoder().decode(attachId), "UTF-8");
				String[] arr = attachId.split("@");
				// Two or three @-parts are accepted. For example, pkId@bos_exportlog gives the key
				// bos_exportlog, while one part, or four or more, is rejected as illegal.
				if (arr.length == 2 || arr.length == 3) {
					key = arr[1];
				} else {
					throw new KDException(
							new ErrorCode("parameter is illegal", ResManager.loadKDString("参数不合法！", "AttachmentAction_12", "bos-webactions", new Object[0])));
				}
			} else {
				if (StringUtils.isBlank(permissionParamJson)) {
					throw new KDException(new ErrorCode("NO Permission!", ResManager.loadKDString("无访问权限!", "AttachmentAction_11", "bos-webactions", new Object[0])));
				}
				Map<String, Object> permissionParam = (Map<String, Object>)SerializationUtils.fromJsonString(permissionParamJson, Map.class);
				// If the JSON has no logEntityNum, the key becomes null, containsKey fails and the
				// default handler is returned.
				key = (String) permissionParam.get("logEntityNum");
			}
		}

		if (!SERVICE_MAP.containsKey(key)) {
			key = HandleFactory.DEFAULT;
		}

		return SERVICE_MAP.get(key);
	}

	/**
	 * A fresh default handler is created only to reach its encodeAttachId test, which decides
	 * whether the id is treated as Base64.
	 */
	private static Boolean encodeAttachId(String attachId) {
		IAttachHandle handle = new DafaultAttachHandle();
		return handle.encodeAttachId(attachId);
	}

	private static IAttachHandle getWfHandler() {
		String wfattachHandlerKey = "wfattach_handler";
		IAttachHandle wfattachHandler = SERVICE_MAP.get(wfattachHandlerKey);
		if (wfattachHandler == null) {
			// The class is loaded by name, so a missing class or a failing constructor surfaces as
			// a RuntimeException wrapping the cause. On success the instance is cached under
			// wfattach_handler.
			String className = "kd.bos.workflow.attachment.WfAttachHandle";
			try {
				@SuppressWarnings("rawtypes")
				Class handlerClass = Class.forName(className);
				wfattachHandler = (IAttachHandle) handlerClass.newInstance();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			SERVICE_MAP.put(wfattachHandlerKey, wfattachHandler);

		}
		return wfattachHandler;
	}

}
