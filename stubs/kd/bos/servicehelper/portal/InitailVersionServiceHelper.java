// Stand-in for the platform's initial version service: the version the account was created with.
package kd.bos.servicehelper.portal;

public class InitailVersionServiceHelper {

    /** True when the account's initial version (System property "account.initialversion") is the given one. */
    public static boolean isInitailVersion(int version) {
        return String.valueOf(version).equals(System.getProperty("account.initialversion"));
    }
}
