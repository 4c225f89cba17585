/*
 * Checks that strings are non-null and non-empty, and replaces every literal occurrence of one
 * substring.
 */
package kr.co.d2.d2jwork.util;

public class StringUtil {
    
    public static boolean isNotEmpty(String str) {
        return str != null && str.length() > 0;
    }
    
    public static String replaceStr(String source, String from, String to) {
        return source.replace(from, to);
    }
    
}
