// Stand-in for the platform's attachment service interface (settings of the attachment server).
package kd.bos.mservice.attachment;

import java.util.Map;

public interface IAttachmentService {

    /** The attachment server settings; forbidfiletype and whitelist as lists. */
    Map<String, Object> getAttSetting();

    boolean checkFilePermission();

    Map<String, Object> getAttachmentWaterMark(String formNumber);

    boolean isEncrptyPath();

    boolean isImageEncrptyPath();
}
