// Stand-in for the platform's common error codes.
package kd.bos.exception;

public class BosErrorCode {
    public static final ErrorCode bOSNotImplemented = new ErrorCode("bos.notImplemented", "not implemented: {0}");
    public static final ErrorCode downloadFailed = new ErrorCode("bos.downloadFailed", "download failed: {0}");

    private BosErrorCode() {
    }
}
