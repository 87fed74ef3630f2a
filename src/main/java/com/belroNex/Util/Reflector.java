package com.belroNex.Util;

import java.lang.reflect.Method;

/**
 * Calls methods that are not part of the public API by reflection.
 */
public class Reflector {

	/**
	 * An argument together with the parameter type it is passed as, so a null value still picks
	 * the right method.
	 */
	public static class TypedObject {
		private final Object mObject;
		private final Class<?> mType;

		public TypedObject(Object object, Class<?> type) {
			mObject = object;
			mType = type;
		}

		public Object getObject() {
			return mObject;
		}

		public Class<?> getType() {
			return mType;
		}
	}

	/**
	 * Invokes the named method on target, looking it up through the class hierarchy, including
	 * non-public methods. Any failure, a missing method included, is logged and null is returned.
	 */
	public static Object invokeMethodExceptionSafe(Object target, String methodName, TypedObject... args) {
		try {
			Class<?>[] types = new Class<?>[args.length];
			Object[] values = new Object[args.length];
			for (int i = 0; i < args.length; i++) {
				types[i] = args[i].getType();
				values[i] = args[i].getObject();
			}

			Class<?> clazz = target.getClass();
			while (clazz != null) {
				try {
					Method method = clazz.getDeclaredMethod(methodName, types);
					method.setAccessible(true);
					return method.invoke(target, values);
				} catch (NoSuchMethodException e) {
					clazz = clazz.getSuperclass();
				}
			}
			throw new NoSuchMethodException(methodName);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
