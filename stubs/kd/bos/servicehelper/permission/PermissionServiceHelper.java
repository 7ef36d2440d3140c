// Stand-in for the platform's permission service: grants per user, entity and permission item.
package kd.bos.servicehelper.permission;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class PermissionServiceHelper {

    private static final Set<String> GRANTS = ConcurrentHashMap.newKeySet();

    /** Host and tests: gives a user a permission item on an entity. */
    public static void grant(long userId, String entityNum, String permItemId) {
        GRANTS.add(userId + "/" + entityNum + "/" + permItemId);
    }

    public static Map<String, Boolean> checkMultiPermItemInfos(long userId, String entityNum, Set<String> permItemIds) {
        Map<String, Boolean> result = new HashMap<>();
        for (String item : permItemIds) {
            result.put(item, GRANTS.contains(userId + "/" + entityNum + "/" + item));
        }
        return result;
    }
}
