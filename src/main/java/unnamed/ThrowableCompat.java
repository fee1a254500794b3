/*
 * Looks up Throwable's public addSuppressed(Throwable) method once by reflection when the class
 * loads, so callers can invoke it through addSuppressedMethod, which stays null when no such
 * method is found.
 */
package unnamed;

import java.lang.reflect.Method;

public abstract class ThrowableCompat {
	public static final Method addSuppressedMethod;

	static {
		Method[] methods = Throwable.class.getMethods();
		Method found = null;
		for (Method method : methods) {
			if (SshConfigUtils.equalsNullable(method.getName(), "addSuppressed")) {
				Class<?>[] parameterTypes = method.getParameterTypes();
				// A method with any other parameter count gives null here, which never equals
				// Throwable.class.
				Object parameterType = parameterTypes.length == 1 ? parameterTypes[0] : null;
				if (SshConfigUtils.equalsNullable(parameterType, Throwable.class)) {
					found = method;
					break;
				}
			}
		}
		addSuppressedMethod = found;
		for (Method method : methods) {
			if (SshConfigUtils.equalsNullable(method.getName(), "getSuppressed")) {
				break;
			}
		}
	}
}
