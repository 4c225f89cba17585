/*
 * Extracts a file name's extension, dot included: "a.tar.gz" gives ".gz"; null or dotless gives
 * empty.
 */
package kr.co.d2.d2jwork.util;

public class FileUtil {
    
    public static String getExtension(String fileName) {
        
        if(fileName == null)
            return "";
        
        int dot = fileName.lastIndexOf(".");
        
        return (dot != -1) ? fileName.substring(dot) : "";
        
    }
    
}
