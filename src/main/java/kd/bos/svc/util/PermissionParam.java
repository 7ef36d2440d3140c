/*
 * Keeps permission parameters for each attachment as JSON strings in a shared distributed cache
 * keyed by attachId. update serializes and puts, get reads and parses into a Map, and remove
 * deletes the entry.
 */
package kd.bos.svc.util;

import java.util.HashMap;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;

/**
 * 附件下载的权限参数：以attachId为键，JSON形式保存在分布式缓存中
 */
public class PermissionParam {

	private static DistributeSessionlessCache redisCache = CacheFactory.getCommonCacheFactory()
			.getDistributeSessionlessCache("", new DistributeCacheHAPolicy(true, true));

	/**
	 * 不存在时返回空map
	 */
	@SuppressWarnings("unchecked")
	public static Map<String, Object> getPermissionParam(String attachId) {
		// A blank attachId skips the cache, and a missing or blank entry gives a new empty
		// HashMap, so callers test isEmpty rather than null.
		String json = StringUtils.isBlank(attachId) ? null : redisCache.get(attachId);
		if (StringUtils.isBlank(json)) {
			return new HashMap<>();
		}
		return SerializationUtils.fromJsonString(json, Map.class);
	}

	public static void updatePermissionParam(String attachId, Map<String, Object> permissionParam) {
		redisCache.put(attachId, SerializationUtils.toJsonString(permissionParam));
	}

	public static void removePermissionParam(String attachId) {
		redisCache.remove(attachId);
	}
}
