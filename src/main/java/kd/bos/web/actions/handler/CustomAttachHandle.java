/*
 * Resolves a custom attachment's path from the customAttachId request parameter through a
 * distributed cache lookup. A blank id, or an id with no cached path, is rejected with a
 * no-permission KDException, so a path comes back only for registered ids.
 */
package kd.bos.web.actions.handler;

import javax.servlet.http.HttpServletRequest;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

/**
 * 自定义附件：路径由提供方按customAttachId登记在分布式缓存中
 */
public class CustomAttachHandle implements IAttachHandle {

	private static DistributeSessionlessCache redisCache = CacheFactory.getCommonCacheFactory()
			.getDistributeSessionlessCache("", new DistributeCacheHAPolicy(true, true));

	@Override
	public String handler(HttpServletRequest request) throws KDException {
		String customAttachId = request.getParameter("customAttachId");
		String path = StringUtils.isBlank(customAttachId) ? null : redisCache.get(customAttachId);
		if (StringUtils.isBlank(path)) {
			throw new KDException(new ErrorCode("NO Permission!", ResManager.loadKDString("无访问权限!", "AttachmentAction_11", "bos-webactions", new Object[0])));
		}
		return path;
	}
}
