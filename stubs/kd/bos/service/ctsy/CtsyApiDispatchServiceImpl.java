// Stand-in for the platform's cross-tenant dispatch service: access tokens for another tenant.
package kd.bos.service.ctsy;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;

public class CtsyApiDispatchServiceImpl {

    /** Cache region of issued tokens: token -> JSON {tenantId, accountId, userId}, valid 30 minutes. */
    public static final String TOKEN_REGION = "ctsy_access_token";

    public String getAccessToken(String tenantCode, String accountId) {
        String token = UUID.randomUUID().toString().replace("-", "");
        Map<String, Object> grant = new HashMap<>();
        grant.put("tenantId", tenantCode);
        grant.put("accountId", accountId);
        grant.put("userId", RequestContext.getOrCreate().getUserId());
        CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(TOKEN_REGION)
                .put(token, SerializationUtils.toJsonString(grant), 1800);
        return token;
    }
}
