// Stand-in for the platform's cross-tenant dispatch service: the server URL of a tenant.
package kd.bos.servicehelper.ctsy;

public class CtsyApiDispatchServiceHelper {

    /** The tenant's server URL from the setting "ctsy.url.<tenant>" (a System property), or null. */
    public static String getUrl(String tenantCode, String accountId) {
        return System.getProperty("ctsy.url." + tenantCode);
    }
}
