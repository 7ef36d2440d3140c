/*
 * The reply WPS private cloud reads for a file: the file and the user opening it.
 */
package kd.bos.svc.attachment.wps.pri.dto;

public class FileInfoRsp {
    private final WpsFileInfo file;
    private final User user;

    public FileInfoRsp(WpsFileInfo file, User user) {
        this.file = file;
        this.user = user;
    }

    public WpsFileInfo getFile() {
        return file;
    }

    public User getUser() {
        return user;
    }
}
