// Stand-in for the platform's authentication method enum.
package kd.bos.session;

public enum AuthMethodEnum {
    PASSWORD("password"), GUEST_AUTH_CODE("guest auth code"), GUEST_KDEDCBA("guest kdedcba");

    private final String desc;

    AuthMethodEnum(String desc) {
        this.desc = desc;
    }

    public String getDesc() {
        return desc;
    }
}
