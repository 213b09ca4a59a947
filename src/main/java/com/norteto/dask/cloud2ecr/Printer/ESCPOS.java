/*
 * Keeps printer command texts as public string constants that PosPrinter writes to the printer
 * socket. It also has two methods that turn a line count into text, but only when the count fits
 * in 0 to 255. Nothing here holds state, and callers encode the returned strings themselves.
 */
package com.norteto.dask.cloud2ecr.Printer;

public class ESCPOS
{
  //Printer commands
  public static final String LINE_FEED = "\n";
  public static final String FONT_A = "";
  public static final String FONT_B = "";
  
  public static final String BOLD = "";
  public static final String CLEAR = "";
  public static final String DOUBLE_HEIGHT = "";
  public static final String DOUBLE_HEIGHT_BOLD = "";
  public static final String DOUBLE_WIDTH = "";
  public static final String DOUBLE_WIDTH_DOUBLE_HEIGHT = "";
  
  public static final String UNDERLINE_CLEAR = "";
  public static final String UNDERLINE_LIGHT = "";
  public static final String UNDERLINE_STRONG = "";

  public static final String NORMAL = "";
  public static final String DOUBLE_STRIKE_ON = "";
  public static final String DOUBLE_STRIKE_OFF = "";

  public static final String EMPHASIZED_ON = "";
  public static final String EMPHASIZED_OFF = "";

  public static final String LEFT_JUSTIFICATION = "";
  public static final String CENTER_JUSTIFICATION = "";
  public static final String RIGHT_JUSTIFICATION = "";
  
  public static final String GS = "";
  public static final String ESQ = "";
  
  public static final String CUT = "";
  public static final String DEFAULT_LINE_SPACING = "";
  
  /**
   * Counts below 0 or above 255, the range of one unsigned byte, skip the first return and get the
   * second one, which carries no count.
   */
  public static String FEED_LINES(int linesToFeed) 
  {
    if ((linesToFeed >= 0) && (linesToFeed <= 255))
    {
      return "" + linesToFeed;
    }
    return ""; 
  }
  
  /**
   * Applies the same 0 to 255 guard as FEED_LINES, with the same fallback for values outside it.
   */
  public static String FEED_LINES_REVERSE(int linesToFeedReverse) 
  {
    if ((linesToFeedReverse >= 0) && (linesToFeedReverse <= 255))
    {
      return "" + linesToFeedReverse;
    }
    return "";
  }
}
