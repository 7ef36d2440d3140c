// Stand-in for the platform's tenant properties: here they are Java system properties.
package kd.bos.session;

public class SystemPropertyUtils {
    private SystemPropertyUtils() {
    }

    public static Boolean getBoolean(String tenantId, String key, Boolean defaultValue) {
        String v = System.getProperty(key);
        return v == null || v.trim().isEmpty() ? defaultValue : Boolean.valueOf(v.trim());
    }

    public static String getProptyByTenant(String key, String tenantId) {
        return System.getProperty(key);
    }
}
