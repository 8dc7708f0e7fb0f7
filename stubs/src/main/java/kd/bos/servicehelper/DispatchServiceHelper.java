/*
 * Stand-in for the platform's service dispatch: loads kd.<cloudId>.<appId>.mservice.ServiceFactory,
 * asks getService(serviceName) and calls the public method of that name and argument count.
 */
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import kd.bos.exception.KDBizException;

public class DispatchServiceHelper {

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... args) {
        Object service;
        try {
            Class<?> factory = Class.forName("kd." + cloudId + "." + appId + ".mservice.ServiceFactory");
            service = factory.getMethod("getService", String.class).invoke(null, serviceName);
        } catch (ReflectiveOperationException e) {
            throw new KDBizException("service not found: " + cloudId + "." + appId + "." + serviceName);
        }
        if (service == null) {
            throw new KDBizException("service not found: " + cloudId + "." + appId + "." + serviceName);
        }
        for (Method method : service.getClass().getMethods()) {
            if (method.getName().equals(methodName) && method.getParameterCount() == args.length) {
                try {
                    return method.invoke(service, args);
                } catch (InvocationTargetException e) {
                    Throwable cause = e.getCause();
                    throw cause instanceof RuntimeException ? (RuntimeException) cause : new KDBizException(cause.getMessage());
                } catch (IllegalAccessException e) {
                    throw new KDBizException(e.getMessage());
                }
            }
        }
        throw new KDBizException("method not found: " + serviceName + "." + methodName);
    }
}
