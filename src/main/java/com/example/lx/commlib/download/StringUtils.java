/*
 * Null-tolerant string helpers: toSafeString turns null into an empty string, and isEmpty treats
 * null and zero length alike.
 */
package com.example.lx.commlib.download;

public class StringUtils
{

    public static String toSafeString(Object obj)
    {
        if(obj == null)
            return "";
        return obj instanceof String ? (String)obj : obj.toString();
    }


    public static boolean isEmpty(CharSequence str)
    {
        return str == null || str.length() == 0;
    }

}
