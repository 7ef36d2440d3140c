/*
 * What the current user may do with a file in WPS v3 (1 allowed, 0 not); cached inside WpsCacheVo.
 */
package kd.bos.svc.attachment.wps.v3.dto;

/**
 * Flags are ints, and nothing here restricts them to 0 and 1, so any other value is stored as
 * given.
 */
public class PermissionVo {
    private String user_id;
    private int read;
    private int update;
    private int download;
    private int rename;
    private int history;
    private int print;
    private int comment;

    /**
     * Leaves user_id null and every flag 0, meaning not allowed, so the object can be built
     * through setters.
     */
    public PermissionVo() {
    }

    /**
     * Sets six of the eight fields; print and comment stay 0 (not allowed) unless set afterwards.
     * For example new PermissionVo("7", 1, 0, 1, 0, 0) allows only read and download.
     */
    public PermissionVo(String user_id, int read, int update, int download, int rename, int history) {
        this.user_id = user_id;
        this.read = read;
        this.update = update;
        this.download = download;
        this.rename = rename;
        this.history = history;
    }

    public String getUser_id() {
        return user_id;
    }

    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }

    public int getRead() {
        return read;
    }

    public void setRead(int read) {
        this.read = read;
    }

    public int getUpdate() {
        return update;
    }

    public void setUpdate(int update) {
        this.update = update;
    }

    public int getDownload() {
        return download;
    }

    public void setDownload(int download) {
        this.download = download;
    }

    public int getRename() {
        return rename;
    }

    public void setRename(int rename) {
        this.rename = rename;
    }

    public int getHistory() {
        return history;
    }

    public void setHistory(int history) {
        this.history = history;
    }

    public int getPrint() {
        return print;
    }

    public void setPrint(int print) {
        this.print = print;
    }

    public int getComment() {
        return comment;
    }

    public void setComment(int comment) {
        this.comment = comment;
    }
}
