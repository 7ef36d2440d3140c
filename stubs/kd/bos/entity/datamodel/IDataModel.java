// Stand-in for the platform's form data model: field values of the form's data row.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;

public interface IDataModel {
    Object getValue(String key);

    void setValue(String key, Object value);

    MainEntityType getDataEntityType();

    DynamicObject getDataEntity();

    DynamicObjectCollection getEntryEntity(String entryKey);
}
