/*
 * Reverses an array in place by swapping elements from both ends toward the middle.
 */
package app.util;

/**
 * Утилиты для массивов.
 */
public class ArrayUtils
{
    public static void reverse(Object[] array)
    {
        // A null array, or one with zero or one element, is left untouched.
        if ((array == null) || (array.length < 2))
        {
            return;
        }

        for (int i = 0, j = array.length - 1; i < j; i++, j--)
        {
            Object temp = array[i];
            array[i] = array[j];
            array[j] = temp;
        }
    }
}
