// Stand-in for the platform's property-changed event: the field (by name) and its changes.
package kd.bos.entity.datamodel.events;

public class PropertyChangedArgs {
    private final Property property;
    private final ChangeData[] changeSet;

    /** The changed field; only its name is read. */
    public static class Property {
        private final String name;

        public Property(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    public PropertyChangedArgs(String fieldKey, ChangeData... changeSet) {
        this.property = new Property(fieldKey);
        this.changeSet = changeSet;
    }

    public Property getProperty() {
        return property;
    }

    public ChangeData[] getChangeSet() {
        return changeSet;
    }
}
