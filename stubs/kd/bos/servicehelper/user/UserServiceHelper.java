// Stand-in for the platform's user service: bos_user rows of the in-memory store.
package kd.bos.servicehelper.user;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class UserServiceHelper {

    private static final String[] FIELDS = { "id", "name", "number", "phone", "email", "username" };

    public static List<Map<String, Object>> get(List<Long> userIds) {
        List<Map<String, Object>> users = new ArrayList<>();
        for (Long id : userIds) {
            DynamicObject row = BusinessDataServiceHelper.loadSingle(id, "bos_user");
            if (row == null) {
                continue;
            }
            Map<String, Object> user = new HashMap<>();
            for (String field : FIELDS) {
                user.put(field, row.get(field));
            }
            users.add(user);
        }
        return users;
    }
}
