/*
 * Renders a document to text and sends it to a chosen printer, and provides helpers that draw text
 * and QR codes into bitmaps. Print selects the printer by matching each printer's keyword against
 * the rendered text, falling back to a default printer. For a network printer it then sends the
 * text and the document's provider QR code to port 9100. textToBitmap lays out lines from top to
 * bottom and calls generateQRCode for each line written as {QR:...}.
 */
package com.norteto.dask.cloud2ecr;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.norteto.dask.cloud2ecr.Ecr.Printer;
import com.norteto.dask.cloud2ecr.Ecr.Signbox.DocumentDesigner;
import com.norteto.dask.cloud2ecr.ICG.entities.Document;
import com.norteto.dask.cloud2ecr.Printer.PosPrinter;

import java.io.IOException;
import java.util.List;

public class PrinterHandler {


    public void Print(Document document) throws IOException {
        List<Printer> printerList = Settings.getPrinters();

        // Rendering comes before printer selection because the keyword match searches the rendered
        // body.
        String body = new DocumentDesigner().DesignDocument(document);
        Printer printer = null;
        Printer defaultPrinter = null;

        // The first printer whose keyword appears in the body wins and ends the loop. For example,
        // with [A marked default, B with keyword "BAR"] and a body containing BAR, B is used. If
        // nothing matches, defaultPrinter holds the last printer flagged as default.
        for (Printer p : printerList) {
            if(p.isDefault())
                defaultPrinter = p;

            if(body.contains(p.getKeyword())){
                printer = p;
                break;
            }
        }

        if(printer == null)
            printer = defaultPrinter;

        // With no keyword match and no default printer, nothing is printed and no error is raised.
        if(printer == null)
            return;


        // Bluetooth printers are not handled here
        if(printer.getType() == Printer.PrinterType.BLUETOOTH){
            return;
        }

        // Only network printers print here. The text and the QR code are sent in two separate
        // calls to the same address and port. Types other than BLUETOOTH and NETWORK fall through
        // and do nothing.
        if(printer.getType() == Printer.PrinterType.NETWORK){
            PosPrinter ppp = new PosPrinter();
            ppp.PrintString(body, printer.getAddress(), 9100);

            ppp.PrintQrCode(document.providerQrCode, printer.getAddress(), 9100);
            return;
        }
    }




    public Bitmap textToBitmap(String text, int textSize, int width) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(textSize);
        paint.setColor(Color.BLACK);
        paint.setTextAlign(Paint.Align.LEFT);

        String[] lines = text.split("\n");
        int lineHeight = textSize + 10; // Adjust line height
        int qrCodeHeight = 200; // Adjust QR code height
        String qrCodeData = null; // Store QR code data

        // Every line, QR lines included, is counted at lineHeight, and each QR line then adds 220
        // more. For example, textSize 20 with lines "A", "{QR:x}", "B" gives 3*30 = 90, plus 220,
        // for a height of 310.
        int height = lines.length * lineHeight;

        // Determine the total height by checking for QR code placeholders
        for (String line : lines) {
            if (line.startsWith("{QR:") && line.endsWith("}")) {
                // Extract QR code data and add its height
                qrCodeData = line.substring(4, line.length() - 1);
                height += qrCodeHeight + 20; // Add height for QR code
            }
        }

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);

        // y is a text baseline, so the first line sits textSize pixels down and its glyphs are not
        // cut off at the top.
        int y = textSize;
        for (String line : lines) {
            if (line.startsWith("{QR:") && line.endsWith("}")) {
                // The first pass sets qrCodeData whenever a QR line exists, so this check holds
                // for every QR line. Each QR line encodes its own content, not qrCodeData.
                if (qrCodeData != null) {
                    // Draw QR code
                    Bitmap qrCode = generateQRCode(line.substring(4, line.length() - 1), qrCodeHeight);
                    if (qrCode != null)
                        canvas.drawBitmap(qrCode, (width - qrCodeHeight) / 2, y, null);
                    // y advances even when generation returned null, which leaves a blank band of
                    // the same height.
                    y += qrCodeHeight + 20; // Adjust Y position
                }
            } else {
                // Draw text line
                canvas.drawText(line, 10, y, paint);
                y += lineHeight;
            }
        }

        return bitmap;
    }

    /**
     * Builds a size-by-size bitmap pixel by pixel from the encoded matrix. Returns null when
     * encoding fails, and textToBitmap then draws nothing in that space.
     */
    public Bitmap generateQRCode(String data, int size) {
        QRCodeWriter writer = new QRCodeWriter();
        try {
            BitMatrix bitMatrix = writer.encode(data, BarcodeFormat.QR_CODE, size, size);
            Bitmap qrBitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);

            for (int x = 0; x < size; x++) {
                for (int y = 0; y < size; y++) {
                    qrBitmap.setPixel(x, y, bitMatrix.get(x, y) ? Color.BLACK : Color.WHITE);
                }
            }
            return qrBitmap;
        } catch (WriterException e) {
            e.printStackTrace();
        }
        return null;
    }
}
