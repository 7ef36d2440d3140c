// Stand-in for the platform's high-availability policy of a distributed cache region.
package kd.bos.cache;

public class DistributeCacheHAPolicy {
    public DistributeCacheHAPolicy(boolean highAvailable, boolean retry) {
    }
}
