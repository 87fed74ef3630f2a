package com.belroNex.Util;

public final class Defaults {
	private Defaults(){}

    /**
     * Shared boxed zero values for float and double.
     */
    private static final Float FLOAT_DEFAULT = 0.0f;
    private static final Double DOUBLE_DEFAULT = 0.0;

    /**
     * Returns the default value of {@code type} as defined by JLS --- {@code 0} for numbers, {@code
     * false} for {@code boolean} and {@code '\0'} for {@code char} and {@code null} for other types.
     */
    @SuppressWarnings("unchecked")
  public static <T> T defaultValue(Class<T> type) {
      // Primitive and wrapper classes map to the same default. Both int.class and Integer.class
      // give 0.
      if(type == boolean.class || type == Boolean.class)
        return (T) Boolean.FALSE;
    if (type == char.class || type == Character.class) {
        return (T) Character.valueOf('\0');
    }
    if (type == byte.class || type == Byte.class) {
        return (T) Byte.valueOf((byte) 0);
    }
    if (type == short.class || type == Short.class) {
        return (T) Short.valueOf((short) 0);
    }
    if (type == int.class || type == Integer.class) {
        return (T) Integer.valueOf(0);
    }
    if (type == long.class || type == Long.class) {
        return (T) Long.valueOf(0);
    } 
    if (type == float.class || type == Float.class) {
        return (T) FLOAT_DEFAULT;
    }
    if (type == double.class || type == Double.class) {
        return (T) DOUBLE_DEFAULT;
    }
    // Any other class, including String and arrays, gives null.
    return null;
  }
}
