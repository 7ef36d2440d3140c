// Stand-in for the platform's listener of data model value changes.
package kd.bos.entity.datamodel.events;

public interface IDataModelChangeListener {
    default void propertyChanged(PropertyChangedArgs e) {
    }
}
