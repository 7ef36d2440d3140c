/*
 * One user as the WPS user-info callbacks describe it.
 */
package kd.bos.svc.attachment.wps.dto;

/**
 * Immutable user entry that WpsEditHandle fills with the bos_user primary key as a string, the
 * user name and an avatar address that is empty rather than null.
 */
public class WpsUserInfo {
    private final String id;
    private final String name;
    private final String avatar_url;

    public WpsUserInfo(String id, String name, String avatar_url) {
        this.id = id;
        this.name = name;
        this.avatar_url = avatar_url;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getAvatar_url() {
        return avatar_url;
    }
}
