/*
 * Serves one connection accepted by EcrServer. It reads a request of the form action|xml, answers
 * a behavior query at once, and queues every other request for later handling. The constructor
 * runs the whole exchange on its caller's thread. For a queued request the socket stays open and
 * the EcrTransaction keeps a reference back to this object. The answer is therefore written later
 * through ResponseToClient.
 */
package com.norteto.dask.cloud2ecr.Ecr;

import android.util.Log;

import com.norteto.dask.cloud2ecr.EcrService;
import com.norteto.dask.cloud2ecr.EcrTransaction;
import com.norteto.dask.cloud2ecr.ICG.utils.XMLBuilder;
import com.norteto.dask.cloud2ecr.MainActivity;
import com.norteto.dask.cloud2ecr.Settings;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.HashMap;
import java.util.StringTokenizer;

public class EcrClient implements Runnable {

    private Socket _socket;
    private InputStream dataInputStream;
    private OutputStream dataOutputStream;
    private MainActivity mainActivity;

    public EcrClient(Socket socket, MainActivity _mainActivity) {
        _socket = socket;
        try {
            // Asks for 10 MiB send and receive buffers. If this fails, the error is printed and
            // the request is still read.
            socket.setSendBufferSize(1024*1024*10);
            _socket.setReceiveBufferSize(1024*1024*10);
        } catch (IOException e) {
            e.printStackTrace();
        }

        mainActivity = _mainActivity;
        // the request is handled synchronously on the calling thread
        run();
    }

    @Override
    public void run() {

        try {
            dataInputStream = _socket.getInputStream();
            dataOutputStream = _socket.getOutputStream();

            // Gives the sender 200 ms to start. The loop below then polls available() up to 200
            // times at 100 ms intervals, about 20 s in all; if nothing arrives, the method returns
            // without a reply.
            Thread.sleep(200);

            int responseSize = dataInputStream.available();

            int cnt = 0;
            while (responseSize == 0 && cnt < 200) {
                Thread.sleep(100);
                cnt++;
                responseSize = dataInputStream.available();
            }

            if (responseSize > 0) {

                try {
                    byte[] bytes = new byte[responseSize];
                    dataInputStream.read(bytes);

                    Thread.sleep(100);

                    // keep appending while more data keeps arriving
                    while (dataInputStream.available() > 0) {
                        // Each round reads whatever has arrived and grows the array by copying;
                        // for example, 1000 bytes followed by 500 more give a 1500-byte array. The
                        // loop ends after a 100 ms gap with no new data.
                        int tmp = dataInputStream.available();
                        byte[] extraBytes = new byte[tmp];
                        dataInputStream.read(extraBytes);

                        byte[] combined = new byte[bytes.length + extraBytes.length];

                        System.arraycopy(bytes, 0, combined, 0, bytes.length);
                        System.arraycopy(extraBytes, 0, combined, bytes.length, extraBytes.length);

                        bytes = combined;

                        Thread.sleep(100);
                    }

                    // Decoded with the platform default charset.
                    String request = new String(bytes);

                    StringTokenizer IcgActionTokens = new StringTokenizer(request, "|");

                    // The text before the first pipe is the action name; a request with no pipe is
                    // all action.
                    String xmlAction = IcgActionTokens.nextToken();
                    if(xmlAction.equals("icg.actions.fiscalPrinter.GET_BEHAVIOR"))
                    {
                            // For each behavior query, the configured device is built fresh from
                            // Settings, and its map is turned into XML and written straight back
                            // on this socket.
                            Ecr ecr = EcrFactory.CreateEcr(Settings.getEcrIP(), Settings.getEcrPort(), Settings.getEcrType() ,Settings.getSignboxOutOfOrder(),Settings.getOutOfOrderInCaseOfError(), mainActivity);
                            HashMap<String,Object> behavior = ecr.GetBehavior(Settings.getPrintX(),Settings.getPrintZ(),Settings.getPrintOrderTicket());

                            String payload = XMLBuilder.getXMLFromObjectMap("Behavior","Values","Value",behavior);
                            dataOutputStream.write(payload.getBytes());
                    }else{
                        // Only the text up to the next pipe is taken, so the XML must not contain
                        // "|". A request with no second field throws NoSuchElementException, which
                        // the catch below logs.
                        String xmlResponse = IcgActionTokens.nextToken();
                        EcrTransaction ecrTransaction = new EcrTransaction(xmlAction, xmlResponse,mainActivity);
                        ecrTransaction.ecrClient = this;
                        // Queued in EcrService's shared list, and the method returns without
                        // answering.
                        EcrService.ecrTransactions.add(ecrTransaction);
                    }
                }catch (Exception ex){
                    Log.d("Error", ex.getMessage());
                }
            }

        } catch (IOException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes on the open socket's stream. It must run after run(), which sets dataOutputStream.
     */
    public void ResponseToClient(String payload) throws IOException {
        dataOutputStream.write(payload.getBytes());
    }
}
