// Stand-in for the platform's service factory of the svc layer: the same registry as ServiceFactory.
package kd.bos.service;

public class ServiceSvcFactory {

    public static <T> T getService(Class<T> type) {
        return ServiceFactory.getService(type);
    }
}
