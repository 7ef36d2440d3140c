// Stand-in for the platform's cross-tenant list show parameter: its ctsynonce values live in the distributed cache.
package kd.bos.list;

import java.util.UUID;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;

public class CtsyListShowParameter {
    private static final int TIMEOUT_SECONDS = 3600;

    private static DistributeSessionlessCache cache() {
        return CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("ctsynonce");
    }

    /** Host: issues a nonce that stands for "tenantCode,accountId". */
    public static String newCtsynonce(String tenantCode, String accountId) {
        String ctsynonce = UUID.randomUUID().toString().replace("-", "");
        cache().put(ctsynonce, tenantCode + "," + accountId, TIMEOUT_SECONDS);
        return ctsynonce;
    }

    public static String getCtsynonceVal(String ctsynonce) {
        return cache().get(ctsynonce);
    }
}
