// Stand-in for the platform's capacity-limiter error codes.
package kd.bos.capacity.limiter;

import kd.bos.exception.ErrorCode;

public class CapacityErrorCode {
    public static final ErrorCode overCapacity = new ErrorCode("capacity.overCapacity", "{0}: {1} over the limit {2} {3}: {4}");

    private CapacityErrorCode() {
    }
}
