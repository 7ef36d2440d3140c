// Stand-in for the platform's zip exception (wraps zip4j's).
package kd.bos.zip.exception;

import java.io.IOException;

public class ZipException extends IOException {
    private static final long serialVersionUID = 1L;

    public ZipException(Throwable cause) {
        super(cause.getMessage(), cause);
    }
}
