// Stand-in for the platform's service dispatcher: calls a registered service by name reflectively.
package kd.bos.web;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import kd.bos.service.ServiceFactory;

public class DispatchServiceHelper {

    public static Object invokeBOSService(String serviceName, String methodName, Object... args) {
        Object service = ServiceFactory.getService(serviceName);
        if (service == null) {
            throw new IllegalStateException("service not registered: " + serviceName);
        }
        int count = args == null ? 0 : args.length;
        for (Method m : service.getClass().getMethods()) {
            if (m.getName().equals(methodName) && m.getParameterCount() == count) {
                try {
                    return m.invoke(service, args);
                } catch (InvocationTargetException e) {
                    Throwable cause = e.getCause();
                    throw cause instanceof RuntimeException ? (RuntimeException) cause : new RuntimeException(cause);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new IllegalStateException("no method " + methodName + "/" + count + " on " + serviceName);
    }
}
