// Stand-in for the platform's attachment manager service interface (records attachment operations).
package kd.bos.mservice.attachment;

import java.util.List;

public interface IAttachmentManagerService {

    void afterDoOperation(List<AttachmentInfo> attachments, AttachmentOpType opType);
}
