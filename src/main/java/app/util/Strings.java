/*
 * Returns a new StringBuilder already holding str, ready for chained appends.
 */
package app.util;

public class Strings {
    public static StringBuilder startBuilder(String str){
        return new StringBuilder().append(str);
    }
}
