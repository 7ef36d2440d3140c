// Stand-in for the platform's base runtime exception carrying an ErrorCode.
package kd.bos.exception;

import java.text.MessageFormat;

public class KDException extends RuntimeException {
    private static final long serialVersionUID = 1L;
    private final ErrorCode errorCode;

    public KDException(String message) {
        super(message);
        this.errorCode = new ErrorCode("", message);
    }

    public KDException(ErrorCode errorCode, Object... args) {
        this((Throwable) null, errorCode, args);
    }

    public KDException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(format(errorCode, args), cause);
        this.errorCode = errorCode;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    private static String format(ErrorCode code, Object[] args) {
        String msg = code == null ? null : code.getMessage();
        if (msg == null || args == null || args.length == 0) {
            return msg;
        }
        return MessageFormat.format(msg, args);
    }
}
