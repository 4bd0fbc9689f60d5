/*
 * Converts each argument to its toString text, and a null element throws NullPointerException.
 */
package com.example.lx.commlib.download;

public class ArrayUtils
{

    public static String[] toStringArray(Object... objects)
    {
        String result[] = new String[objects.length];
        for(int i = 0; i < result.length; i++)
        {
            result[i] = objects[i].toString();
        }

        return result;
    }
}
