/*
 * Unchecked exception that wraps the cause of a failed attachment file operation.
 */
package kd.bos.service.attachment;

/**
 * 附件文件服务处理失败
 */
public class AttachFileException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public AttachFileException(Throwable cause) {
        super(cause);
    }
}
