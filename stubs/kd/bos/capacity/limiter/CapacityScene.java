// Stand-in for the platform's capacity scene: a named limit; a system property
// "capacity.<key>.maxLimit" (the platform's configured value) overrides the given one.
package kd.bos.capacity.limiter;

public class CapacityScene {
    private final String key;
    private final String name;
    private final long limit;
    private String showUnit;

    public CapacityScene(String key, String name, long limit, boolean enable, boolean tenantLevel, boolean showInConsole) {
        this.key = key;
        this.name = name;
        this.limit = limit;
    }

    public long getMaxLimit() {
        String v = System.getProperty("capacity." + key + ".maxLimit");
        return v == null || v.trim().isEmpty() ? limit : Long.parseLong(v.trim());
    }

    public void setShowUnit(String showUnit) {
        this.showUnit = showUnit;
    }

    String getName() {
        return name;
    }

    String getShowUnit() {
        return showUnit;
    }
}
