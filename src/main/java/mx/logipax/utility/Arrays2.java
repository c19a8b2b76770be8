package mx.logipax.utility;

public class Arrays2 {

    /**
     * Returns a new array with value after the elements of array.
     */
    public static String[] append(String[] array, String value) {
        // Throws on a null array; a null value is stored as is.
        String[] array2 = new String[array.length + 1];
        System.arraycopy(array, 0, array2, 0, array.length);
        array2[array.length] = value;
        return array2;
    }
}
