// Stand-in for the platform's query service, over the in-memory store of BusinessDataServiceHelper.
package kd.bos.servicehelper;

import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    public static boolean exists(String entityName, QFilter[] filters) {
        return !BusinessDataServiceHelper.loadFromCache(entityName, filters).isEmpty();
    }
}
