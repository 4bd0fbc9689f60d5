/*
 * Builds random strings by drawing each character uniformly with java.util.Random from a given
 * alphabet. The default alphabet is the 62 ASCII letters and digits, and characters may repeat.
 */
package com.example.lx.commlib.download;

import java.util.Random;

public class RandomUtils
{

    protected static final String LETTERS_AND_DIGITS = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";

    public static String randomString(int length)
    {
        return randomString(LETTERS_AND_DIGITS, length);
    }
    public static String randomString(String chars, int length)
    {
        return StringUtils.isEmpty(chars) ? null : randomString(chars.toCharArray(), length);
    }
    public static String randomString(char chars[], int length)
    {
        // An empty alphabet or a negative length gives null, and a length of 0 gives an empty
        // string.
        if(chars == null || chars.length == 0 || length < 0)
        {
            return null;
        } else
        {
            StringBuilder sb = new StringBuilder(length);
            Random rnd = new Random();
            for(int i = 0; i < length; i++)
            {
                sb.append(chars[rnd.nextInt(chars.length)]);
            }

            return sb.toString();
        }
    }
}
