/*
 * Fixed-width text helpers for laying out printed lines. trim cuts a string to a maximum length,
 * center pads on both sides and right pads on the left. Text that already fills the width comes
 * back unchanged.
 */
package com.norteto.dask.cloud2ecr.Ecr.Signbox;

public class StringUtils {

    public static String trim( String sequence, int size)
    {
        // A null sequence throws here, unlike center and right; for example trim("ABCDE", 3) gives
        // "ABC".
        if (sequence.length() <= size)
            return sequence;

        return sequence.substring(0,size);
    }


    /**
     * Center text in given width, padding with space on left and right.
     */
    public static String center(String text, int width)
    {
        return center(text, width, ' ');
    }

    /**
     * Center text in given width, padding with given char on left and right.
     */
    public static String center(String text, int width, char padChar)
    {
        if (text == null)
            return text;

        if (width <= text.length())
            return text;

        StringBuilder padding = new StringBuilder(width);
        // Left padding is the floor of half the slack and the loop below adds the remainder on the
        // right: center("ab", 5) gives one space, "ab", then two spaces.
        for (int i=0; i < (width-text.length())/2; i++)
            padding.append(padChar);

        padding.append(text);

        while (padding.length() < width)
            padding.append(padChar);

        return padding.toString();
    }

    public static String right( String text, int width)
    {
         if (text == null){
            return text;
        }

        if (width <= text.length())
            return text;

        StringBuilder padding = new StringBuilder();
        // right("7", 3) gives two spaces followed by "7".
        for (int i=0; i < width-text.length(); i++)
            padding.append(" ");

        return padding.append(text).toString();
    }

}
