/*
 * What ThirdPreviewAndEditService.saveEditFile learns about a saved edit: the caller's custom edit
 * info, the temp-file URL holding the saved content, the file name and the application identifier.
 */
package kd.bos.svc.attachment.service.args;

public class SaveEditFileArgs {
    private final String customEditInfo;
    private final String tempUrl;
    private final String fileName;
    private final String identifyType;

    public SaveEditFileArgs(String customEditInfo, String tempUrl, String fileName, String identifyType) {
        this.customEditInfo = customEditInfo;
        this.tempUrl = tempUrl;
        this.fileName = fileName;
        this.identifyType = identifyType;
    }

    public String getCustomEditInfo() {
        return customEditInfo;
    }

    public String getTempUrl() {
        return tempUrl;
    }

    public String getFileName() {
        return fileName;
    }

    public String getIdentifyType() {
        return identifyType;
    }
}
