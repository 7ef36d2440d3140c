// Stand-in for the platform's file service error helper: the error entry of a preview result.
package kd.bos.fileservice.utils;

import java.util.HashMap;
import java.util.Map;

public class ExceptionUtil {
    private ExceptionUtil() {
    }

    public static Map<String, Object> setErrorInfo(String message) {
        Map<String, Object> info = new HashMap<>(2);
        info.put("errorInfo", message);
        return info;
    }
}
