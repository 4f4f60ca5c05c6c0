/*
 * Small static helpers that reject null or zero-length strings and convert between a Color and a
 * six-digit hex RGB code.
 */
package beldetia.formats.documents.jchemoffice;

import java.awt.Color;

/**
 * Use this class only for small and very specific String utilities.
 * Do not use this class in public API! 
 */
final class StringUtil {
    
    StringUtil(){
        
    }
    
    static boolean IsNullOrEmpty(String toCheck){
        if(toCheck == null){
            return true;
        }
        
        return toCheck.length() == 0;
    }
    
    /**
     * Throws IllegalArgumentException for null or zero-length input; CheckNullorEmptyException
     * wraps this check and returns the value so it can be used inline.
     */
    static void IsnNullOrEmptyException(String toCheck){
        if(IsNullOrEmpty(toCheck)){
            throw new IllegalArgumentException("Argument is null or empty!"); //NOI18N
        }
    }
    
    static String CheckNullorEmptyException(String toCheck){
        StringUtil.IsnNullOrEmptyException(toCheck);
        return toCheck;
    }
    
    static String Empty = "";
    
    static String GetColorString(java.awt.Color color){
        if(color == null){
            color = java.awt.Color.BLACK;
        }
        // Forcing the alpha byte to FF keeps the hex string eight digits long, so dropping the
        // first two always leaves RRGGBB; for example, blue gives ff0000ff and then 0000ff.
        String rgb = Integer.toHexString(color.getRGB() | 0xFF000000);
        rgb = rgb.substring(2, rgb.length());
        return rgb;
    }
    
    static java.awt.Color GetColorFromCode(String code){
        int intValue = Integer.parseInt(code,16);
        return new java.awt.Color(intValue);
    }
}
