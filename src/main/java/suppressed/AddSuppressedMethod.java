/*
 * Looks up, once when the class loads, the public Throwable method named addSuppressed that takes
 * exactly one Throwable, and stores it in a static field. Callers can then invoke it by reflection
 * or test the field for null.
 */
package suppressed;

import intrinsics.Intrinsics;

import java.lang.reflect.Method;

public abstract class AddSuppressedMethod {
    // Throwable.addSuppressed(Throwable), or null when the runtime lacks it.
    public static final Method addSuppressedMethod;

    static {
        Method[] methods = Throwable.class.getMethods();
        Method found = null;
        for (Method method : methods) {
            if (Intrinsics.areEqual(method.getName(), "addSuppressed")) {
                Class<?>[] parameterTypes = method.getParameterTypes();
                Object firstType = null;
                // Any other parameter count leaves firstType null, and null never equals
                // Throwable.class.
                if (parameterTypes.length == 1) {
                    firstType = parameterTypes[0];
                }
                if (Intrinsics.areEqual(firstType, Throwable.class)) {
                    found = method;
                    // The first match wins.
                    break;
                }
            }
        }
        addSuppressedMethod = found;
        // Looks up getSuppressed as well; the result is not kept.
        for (Method method : methods) {
            if (Intrinsics.areEqual(method.getName(), "getSuppressed")) {
                break;
            }
        }
    }
}
