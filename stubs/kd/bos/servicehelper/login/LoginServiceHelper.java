// Stand-in for the platform's login service: secure (signed-in) access URLs.
package kd.bos.servicehelper.login;

import kd.bos.cache.CacheFactory;
import kd.bos.login.service.dto.BuildSecureUrlParam;
import kd.bos.session.EncreptSessionUtils;

public class LoginServiceHelper {

    /** Cache region where an identification value is registered (value: the form id) until it expires. */
    public static final String IDENTIFICATION_REGION = "secure_access_identification";

    public static String buildSecureAccessUrl(BuildSecureUrlParam param) {
        CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(IDENTIFICATION_REGION)
                .put(param.getParamName() + "=" + param.getParamValue(), param.getFormId(), param.getExpireTime());
        // the token signs the phone in as the current user in the same global session
        return EncreptSessionUtils.encryptSession(param.getUrl());
    }
}
