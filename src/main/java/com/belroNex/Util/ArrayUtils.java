package com.belroNex.Util;

/**
 * Array helpers that tolerate null: a null array is a no-op or yields INDEX_NOT_FOUND, never an
 * exception.
 */
public class ArrayUtils {
    /**
     * The index value when an element is not found in a list or array:
     * <code>-1</code>. This value is returned by methods in this class and can
     * also be used in comparisons with values returned by various method from
     * {@link java.util.List}.
     */
    public static final int INDEX_NOT_FOUND = -1;

	/**
	 * <p>
	 * Reverses the order of the given array.
	 * </p>
	 * 
	 * <p>
	 * There is no special handling for multi-dimensional arrays.
	 * </p>
	 * 
	 * <p>
	 * This method does nothing for a <code>null</code> input array.
	 * </p>
	 * 
	 * @param array
	 *            the array to reverse, may be <code>null</code>
	 */
	public static void reverse(byte[] array) {
		if (array == null) {
			return;
		}
		// A whole-array reverse is the range [0, length).
		reverse(array, 0, array.length);
	}

	/**
	 * <p>
	 * Reverses the order of the given array.
	 * </p>
	 * 
	 * <p>
	 * There is no special handling for multi-dimensional arrays.
	 * </p>
	 * 
	 * <p>
	 * This method does nothing for a <code>null</code> input array.
	 * </p>
	 * 
	 * @param array
	 *            the array to reverse, may be <code>null</code>
	 * @param startIndexInclusive
	 *            the starting index. Undefined if outside of the array.
	 * @param endIndexExclusive
	 *            elements up to endIndex-1 are reversed in the array.
	 *            Undefined if greater than end of array.
	 */
	public static void reverse(byte[] array, int startIndexInclusive,
			int endIndexExclusive) {
		if (array == null) {
			return;
		}
		// A negative start clamps to 0 and an end past the array clamps to length; j is the last
		// index included. Example: length 5 with range (-2, 10) swaps 0 with 4 and 1 with 3,
		// leaving index 2.
		int i = startIndexInclusive < 0 ? 0 : startIndexInclusive;
		int j = Math.min(array.length, endIndexExclusive) - 1;
		byte tmp;
		// Swaps pairs moving inward and stops when the indices meet or cross. An empty,
		// one-element or inverted range changes nothing.
		while (j > i) {
			tmp = array[j];
			array[j] = array[i];
			array[i] = tmp;
			j--;
			i++;
		}
	}

    /**
     * <p>Finds the index of the given object in the array.</p>
     *
     * <p>This method returns {@link #INDEX_NOT_FOUND} (<code>-1</code>) for
     * a <code>null</code> input array.</p>
     *
     * @param array  the array to search through for the object, may be <code>null</code>
     * @param objectToFind  the object to find, may be <code>null</code>
     * @return the index of the object within the array,
     *  {@link #INDEX_NOT_FOUND} (<code>-1</code>) if not found or <code>null</code> array input
     */
    public static int indexOf(Object[] array, Object objectToFind) {
        return indexOf(array, objectToFind, 0);
    }

    /**
     * <p>Finds the index of the given object in the array starting at the given index.</p>
     *
     * <p>This method returns {@link #INDEX_NOT_FOUND} (<code>-1</code>) for
     * a <code>null</code> input array.</p>
     *
     * <p>A negative startIndex is treated as zero. A startIndex larger than the array
     * length will return {@link #INDEX_NOT_FOUND} (<code>-1</code>).</p>
     *
     * @param array  the array to search through for the object, may be <code>null</code>
     * @param objectToFind  the object to find, may be <code>null</code>
     * @param startIndex  the index to start searching at
     * @return the index of the object within the array starting at the index,
     *  {@link #INDEX_NOT_FOUND} (<code>-1</code>) if not found or <code>null</code> array input
     */
    public static int indexOf(Object[] array, Object objectToFind, int startIndex) {
        if (array == null) {
            return INDEX_NOT_FOUND;
        }
        // A startIndex at or past the end skips both loops and returns INDEX_NOT_FOUND.
        int i = startIndex < 0 ? 0 : startIndex;
        // Null is matched by identity in its own loop, so equals is never called on a null target.
        if (objectToFind == null) {
            for (; i < array.length; i++) {
                if (array[i] == null) {
                    return i;
                }
            }
        } else {
            for (; i < array.length; i++) {
                // The target's equals decides the match. The first hit wins, so duplicates report
                // the lowest index.
                if (objectToFind.equals(array[i])) {
                    return i;
                }
            }
        }
        return INDEX_NOT_FOUND;
    }

    /**
     * <p>Checks if the object is in the given array.</p>
     *
     * <p>The method returns <code>false</code> if a <code>null</code> array is passed in.</p>
     *
     * @param array  the array to search through
     * @param objectToFind  the object to find
     * @return <code>true</code> if the array contains the object
     */
    public static boolean contains(Object[] array, Object objectToFind) {
        return indexOf(array, objectToFind) != INDEX_NOT_FOUND;
    }

}
