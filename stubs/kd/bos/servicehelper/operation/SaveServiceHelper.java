// Stand-in for the platform's save service: puts rows into the in-memory store.
package kd.bos.servicehelper.operation;

import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class SaveServiceHelper {

    // ids beyond the int range, as the platform's are
    private static final AtomicLong IDS = new AtomicLong(1_000_000_000_001L);

    public static DynamicObject[] save(DynamicObject[] rows) {
        for (DynamicObject row : rows) {
            Object id = row.getPkValue();
            if (id == null || "".equals(id) || "0".equals(String.valueOf(id))) {
                id = IDS.getAndIncrement();
                row.set("id", id);
            }
            BusinessDataServiceHelper.table(row.getDataEntityType().getName()).put(id, row);
        }
        return rows;
    }

    public static void update(DynamicObject row) {
        save(new DynamicObject[] { row });
    }

    public static void update(DynamicObject[] rows, OperateOption option) {
        save(rows);
    }
}
