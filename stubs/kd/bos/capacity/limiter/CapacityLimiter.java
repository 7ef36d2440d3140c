// Stand-in for the platform's capacity limiter: refuses a value beyond the scene's limit.
package kd.bos.capacity.limiter;

import kd.bos.exception.KDException;

public class CapacityLimiter {
    private CapacityLimiter() {
    }

    public static void limit(CapacityScene scene, long value, String message) {
        long max = scene.getMaxLimit();
        if (value > max) {
            String unit = scene.getShowUnit() == null ? "" : scene.getShowUnit();
            throw new KDException(CapacityErrorCode.overCapacity, scene.getName(), String.valueOf(value), String.valueOf(max), unit, message);
        }
    }
}
