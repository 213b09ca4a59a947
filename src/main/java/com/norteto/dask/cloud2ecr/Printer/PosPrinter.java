/*
 * Sends text, line feeds, cut commands and a QR code byte block to a network printer over a raw
 * TCP socket. Each public method opens its own connection to the given ip and port, writes, and
 * closes it, so calls share no connection. PrintQrCode builds its payload with qrCode and frames
 * it with ESCPOS constants. Failures are caught and logged, so callers get no error back.
 */
package com.norteto.dask.cloud2ecr.Printer;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.HashMap;

public class PosPrinter
{
  private Socket socket;

  private String ip;
  private int port;
  public PosPrinter()
  {
    socket = new Socket();
  }
  /**
   * Encodes with the charset named ISO_8859-7, while the other methods use the platform default;
   * an unknown charset or a connect that passes 5 seconds ends in the catch.
   */
  public void PrintString(String data, String ip, Integer port)
  {
    try
    {
      socket = new Socket();
      socket.connect(new InetSocketAddress(ip,port), 5000);
      socket.getOutputStream().write(data.getBytes("ISO_8859-7"));
      socket.close();
    }
    catch (Exception e)
    {
      Log.e("PrintString", e.getMessage());
    }
  }
  public void PrintLinesAndCut(int Lines, String ip, Integer port)
  {
    try
    {
      socket = new Socket();
      socket.connect(new InetSocketAddress(ip, port), 5000);
      int count=0;
      // The loop runs while count is at most Lines, so Lines + 1 line feeds are sent: Lines = 3
      // gives 4, and a negative Lines gives none.
      while(count <= Lines)
      {
        socket.getOutputStream().write((NewLine()).getBytes());
        ++count;
      }

      String cut = ESCPOS.CUT;

      socket.getOutputStream().write(cut.getBytes());

      socket.close();
    }
    catch (Exception e)
    {
      Log.e("PrintString", e.getMessage());
    }
  }

  public void PrintQrCode(String qrCode, String ip, Integer port)
  {
  try {
    Socket sck = new Socket(ip, port);
    //Configure Output
    DataOutputStream dos = new DataOutputStream(sck.getOutputStream());

    //Get QrCode Byte[]
    byte[] qrCodeBytes = qrCode(qrCode);

    //Configure Buffer Input
    DataInputStream dis = new DataInputStream(new ByteArrayInputStream(qrCodeBytes));
    dos.write(NewLine().getBytes());

    String cut = ESCPOS.CUT;

//get left justification
    String leftJustification = ESCPOS.LEFT_JUSTIFICATION;
    dos.write(leftJustification.getBytes());

//  Transfer Buffer to Printer Stream
    while (dis.available() != 0) {
      // Moves the payload one byte at a time; available() on the in-memory stream counts the bytes
      // left, so the loop stops after the last one.
      dos.write(dis.readByte());

    }
//  Print Buffer
    dos.writeByte(0);

    dos.write(cut.getBytes());


    dos.write(NewLine().getBytes());
    dos.write(NewLine().getBytes());
    dos.write(NewLine().getBytes());
    dos.write(NewLine().getBytes());
    dos.write(NewLine().getBytes());
    dos.write(NewLine().getBytes());

    dos.write(cut.getBytes());
    dos.write(leftJustification.getBytes());

    dos.flush();
    dos.close();
    dis.close();
    sck.close();

  }
  catch(Exception e){
    Log.e("PrintQrCode", e.getMessage());
  }
  }



  private byte[] qrCode(String message)
  {
    HashMap<String, byte[]> bufferImg = new HashMap<String, byte[]>();
    String[] keys = { "model", "size", "error", "store", "content", "print" };

    int messageSize = message.length();
    byte[] b;
    b = new byte[0];
    bufferImg.put( keys[0],b );

    b = new byte[0];
    bufferImg.put( keys[1], b );

    b = new byte[0];
    bufferImg.put( keys[2], b );

    // The two length bytes hold messageSize + 3, low byte first: a 300-character message gives
    // 303, written as 47 then 1.
    b = new byte[] { 29, 40, 107, (byte) ((messageSize + 3) % 256), (byte) ((messageSize + 3) / 256), 49, 80, 48 };
    bufferImg.put( keys[3], b );

    b = message.getBytes();
    bufferImg.put( keys[4], b );

    // Fixed buffer size around the content; unused trailing bytes stay zero
    int fullSize = 33 + b.length;

    b = new byte[] {};
    bufferImg.put( keys[5], b );

    fullSize += 8;

    // With 3 content bytes, qr is 33 + 3 + 8 = 44 bytes, and only the first 11 are copied in.
    byte[] qr = new byte[fullSize];

    int k = 0;
    // The copy order comes from the keys array, not the HashMap, so segments land as model, size,
    // error, store, content, print; k marks where the next one starts.
    for( int i = 0; i < keys.length; i++ )
    {
      b = (byte[]) bufferImg.get( keys[i] );
      int tam = b.length;

      System.arraycopy(b, 0, qr, k, tam);

      k += tam;
    }
    return qr;
  }

  public String NewLine() {
    return "\n";
  }
}
