// Stand-in for the platform's login parameter utility: custom parameters of the parameter store.
package kd.bos.login.util;

import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

public class SystemParamsUtils {

    public static String getCustomParam(String key) {
        return SystemParamServiceHelper.loadCustomParameterFromCache(null).get(key);
    }
}
