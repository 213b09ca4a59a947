package com.norteto.dask.cloud2ecr;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

public class EscPosToImage {
    private static final float MM_TO_INCH = 25.4f;
    private static final int DPI = 203; // Common DPI for thermal printers
    private int printerWidthMm;
    private Paint paint;
    private int x;
    private int y;
    private int lineSpacing;
    private boolean isBold;
    private boolean isDoubleHeight;
    private boolean isDoubleWidth;
    private int textJustification; // 0 = left, 1 = center, 2 = right
    private int printerWidthPx;

    /**
     * Constructor for EscPosToImage.
     * @param printerWidthMm The width of the printer in millimeters.
     */
    public EscPosToImage(int printerWidthMm) {
        this.lineSpacing = 30;
        this.isBold = false;
        this.isDoubleHeight = false;
        this.isDoubleWidth = false;
        this.textJustification = 0;

        this.printerWidthMm = printerWidthMm;
        this.printerWidthPx = mmToPixels(printerWidthMm);

        paint = new Paint();
        paint.setColor(Color.BLACK);
        paint.setTextSize(24);
        paint.setTypeface(Typeface.MONOSPACE);
        paint.setAntiAlias(false);
    }

    /**
     * Converts the given ESC/POS text to a Bitmap image.
     * @param escPosText The ESC/POS text to convert.
     * @return A Bitmap representing the ESC/POS text.
     */
    public Bitmap convertToImage(String escPosText) {
        String[] lines = escPosText.split("\n");
        Bitmap bitmap = Bitmap.createBitmap(printerWidthPx, 30 + lines.length * (24 * 4 + 5), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        this.x = 0;
        this.y = 30;

        for (String line : lines) {
            processLine(canvas, line);
        }

        Bitmap croppedBitmap = Bitmap.createBitmap(bitmap, 0, 0, printerWidthPx, y);
        return croppedBitmap;
    }

    /**
     * Processes a single line of ESC/POS text.
     * @param canvas The canvas to draw on.
     * @param line The line to process.
     */
    private void processLine(Canvas canvas, String line) {
        int i = 0;
        int length = line.length();
        x = 0;

        while (i < length) {
            if (line.charAt(i) == 0x1B || line.charAt(i) == 0x1D) {
                String command = extractCommand(line, i);
                i += command.length();
                applyCommand(command);
            } else {
                String text = extractText(line, i);
                i += text.length();
                drawText(canvas, text);
            }
        }
        y += paint.getTextSize() + 5;
    }

    /**
     * Extracts the command characters from the line.
     * @param line The current line.
     * @param start The starting index of the command.
     * @return The command string.
     */
    private String extractCommand(String line, int start) {
        int end = Math.min(start + 2, line.length());
        if (end < line.length() && line.charAt(start + 1) != '2') {
            end++;
        }
        return line.substring(start, end);
    }

    /**
     * Extracts the regular text characters from the line.
     * @param line The current line.
     * @param start The starting index of the text.
     * @return The text string.
     */
    private String extractText(String line, int start) {
        int end = start;
        while (end < line.length() && line.charAt(end) != 0x1B && line.charAt(end) != 0x1D) {
            end++;
        }
        return line.substring(start, end);
    }

    /**
     * Applies the ESC/POS command to modify the printer settings.
     * @param command The command to apply.
     */
    private void applyCommand(String command) {
        switch (command) {
            case "\u001B2": // ESC 2 (Reset line spacing)
                lineSpacing = 30;
                break;
            case "\u001B!\u0000": // ESC ! 0x00 (Normal mode)
                isBold = false;
                isDoubleHeight = false;
                isDoubleWidth = false;
                updateTextStyle();
                break;
            case "\u001B!\u0010": // ESC ! 0x10 (Double height)
                isDoubleHeight = true;
                updateTextStyle();
                break;
            case "\u001B! ": // ESC ! 0x20 (Double width)
                isDoubleWidth = true;
                updateTextStyle();
                break;
            case "\u001B!0": // ESC ! 0x30 (Double height and width)
                isDoubleHeight = true;
                isDoubleWidth = true;
                updateTextStyle();
                break;
            case "\u001B-0": // ESC - 0 (Turn off underline mode)
                paint.setUnderlineText(false);
                break;
            case "\u001B-1": // ESC - 1 (Turn on underline mode)
            case "\u001B-2": // ESC - 2 (Double underline mode)
                paint.setUnderlineText(true);
                break;
            case "\u001BE0": // ESC E 0 (Cancel bold mode)
                isBold = false;
                updateTextStyle();
                break;
            case "\u001BE1": // ESC E 1 (Bold mode)
                isBold = true;
                updateTextStyle();
                break;
            case "\u001BM0": // ESC M 0 (Select font - MONOSPACE)
                paint.setTypeface(Typeface.MONOSPACE);
                break;
            case "\u001BM1": // ESC M 1 (Select font - SANS_SERIF)
                paint.setTypeface(Typeface.SANS_SERIF);
                break;
            case "\u001Ba0": // ESC a 0 (Left justify text)
                textJustification = 0;
                break;
            case "\u001Ba1": // ESC a 1 (Center justify text)
                textJustification = 1;
                break;
            case "\u001Ba2": // ESC a 2 (Right justify text)
                textJustification = 2;
                break;
        }
    }

    /**
     * Updates the text style based on current settings.
     */
    private void updateTextStyle() {
        int textSize = 24;
        if (isDoubleHeight) {
            textSize *= 2;
        }
        if (isDoubleWidth) {
            textSize *= 2;
        }
        paint.setTextSize(textSize);
        paint.setFakeBoldText(isBold);
    }

    /**
     * Draws the text on the canvas at the current position.
     * @param canvas The canvas to draw on.
     * @param text The text to draw.
     */
    private void drawText(Canvas canvas, String text) {
        float textWidth = paint.measureText(text);
        switch (textJustification) {
            case 0: // Left justify, continuing from the previous segment
                break;
            case 1: // Center justify
                x = (printerWidthPx - (int) textWidth) / 2;
                break;
            case 2: // Right justify
                x = printerWidthPx - (int) textWidth;
                break;
        }
        canvas.drawText(text, x, y, paint);
        x += textWidth;
    }

    /**
     * Converts millimeters to pixels based on printer DPI.
     * @param mm The measurement in millimeters.
     * @return The measurement in pixels.
     */
    private int mmToPixels(int mm) {
        return (int) (mm * DPI / MM_TO_INCH);
    }
}
