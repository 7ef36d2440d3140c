// Stand-in for the platform's business exception (a message meant for the user).
package kd.bos.exception;

public class KDBizException extends KDException {
    private static final long serialVersionUID = 1L;

    public KDBizException(String message) {
        super(message);
    }

    public KDBizException(ErrorCode errorCode, Object... args) {
        super(errorCode, args);
    }
}
