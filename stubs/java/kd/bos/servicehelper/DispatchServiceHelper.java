package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * Stand-in for the platform's service dispatch: calls the method in process on the service class
 * {@code kd.<cloud>.<app>.service.<service>} and gives back its result as is.
 */
public class DispatchServiceHelper {

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName,
                                          Object... paras) {
        String className = "kd." + cloudId + "." + appId + ".service." + serviceName;
        try {
            Class<?> serviceClass = Class.forName(className);
            for (Method method : serviceClass.getMethods()) {
                if (method.getName().equals(methodName) && method.getParameterCount() == paras.length) {
                    Object service = Modifier.isStatic(method.getModifiers()) ? null
                            : serviceClass.getDeclaredConstructor().newInstance();
                    return method.invoke(service, paras);
                }
            }
            throw new IllegalArgumentException("no method " + methodName + " in service " + className);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof RuntimeException) {
                throw (RuntimeException) e.getCause();
            }
            throw new IllegalStateException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("no service " + className, e);
        }
    }
}
