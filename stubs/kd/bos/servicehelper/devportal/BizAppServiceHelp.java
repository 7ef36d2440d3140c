// Stand-in for the platform's business app service: the app a form belongs to.
package kd.bos.servicehelper.devportal;

public class BizAppServiceHelp {

    /** The app id set for a form (System property "app.<formNum>"), or null. */
    public static String getAppIdByFormNum(String formNum) {
        return formNum == null ? null : System.getProperty("app." + formNum);
    }
}
