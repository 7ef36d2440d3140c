/*
 * The user block of a WPS private-cloud file-info reply: id, name and permission (read or write).
 */
package kd.bos.svc.attachment.wps.pri.dto;

public class User {
    private String id;
    private String name;
    private String permission;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPermission() {
        return permission;
    }

    public void setPermission(String permission) {
        this.permission = permission;
    }
}
