/*
 * Sends a request over TCP to a peer that speaks the same protocol, and waits for its reply. This
 * serves the sale, void, order-ticket and behavior calls. Each exchange opens a new socket, writes
 * the text icgAction, a pipe and xmlRequest, polls for a reply, and closes the socket again. The
 * network work runs on a new thread that the caller joins at once, so every call still blocks its
 * caller. Results come back through shared fields: completed gives the return value, xmlResponse
 * holds a good reply, and ErrorMessage from Ecr holds a failure.
 */
package com.norteto.dask.cloud2ecr.Ecr;

import android.content.Intent;

import com.norteto.dask.cloud2ecr.Ecr.provider.PaymentResponse;
import com.norteto.dask.cloud2ecr.Ecr.provider.Table;
import com.norteto.dask.cloud2ecr.ICG.entities.Document;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;

public class Client extends Ecr {

    /**
     * Action name sent as the first field of each request, before the pipe. It must be set,
     * together with xmlRequest, before calling MakeSale, VoidSale or MakeDeltioParagelias, because
     * the request is built only from these two fields.
     */
    public String xmlRequest;
    /**
     * Whole reply text of the last call whose reply did not start with ErrorMessage. A failing
     * call leaves the earlier value unchanged.
     */
    public String xmlResponse;
    public String icgAction;

    /**
     * Outcome of the last exchange. The worker thread writes it and the caller reads it after
     * join(), and join() makes the write visible to the caller.
     */
    private boolean completed = false;
    /**
     * The socket and its two streams are replaced by each OpenConnection, so overlapping calls on
     * one instance would share them; use an instance for one call at a time.
     */
    private Socket socket;
    private InputStream in;
    private OutputStream out;

    public Client(String ip,int port,boolean outOfOrder,boolean outOfOrderInCaseOfError){
        super(ip,port,outOfOrder,outOfOrderInCaseOfError);
    }

    @Override
    protected void OpenConnection() throws UnknownHostException, IOException {
        // Uses the fixed port 5589, which EcrServer listens on; the Port field is not read here.
        // The connect attempt gives up after 10 s with an IOException.
        socket = new Socket();
        socket.connect(new InetSocketAddress(Ip, 5589), 10000);
        // Buffers of 1024*1024*10 = 10,485,760 bytes are requested; the operating system may grant
        // less.
        socket.setSendBufferSize(1024*1024*10);
        socket.setReceiveBufferSize(1024*1024*10);
        // A blocking read that waits longer than 10 s throws SocketTimeoutException, which the
        // callers handle as an IOException.
        socket.setSoTimeout(10000);
        in = socket.getInputStream();
        out = socket.getOutputStream();

    }

    @Override
    protected void CloseConnection() {
        try {
            // Every caller in this class has called OpenConnection first, and it creates the
            // socket before connecting, so this close also runs after a failed connect.
            socket.close();
        } catch (IOException e) {
            e.printStackTrace();;
        }

    }

    @Override
    public boolean MakeSale(Document doc, int payment1Code, int payment2Code, int routeId, String sharedFileUsername, String sharedFilePassword)
            throws InterruptedException, IOException {

        // The worker thread does the whole exchange. The join() below makes MakeSale block until
        // the worker ends, and an interrupt during that wait propagates to the caller.
        Thread executeThread = new Thread(new Runnable() {

            @Override
            public void run() {
                try {

                    OpenConnection();
                    // Wait 50ms before sending the request

                    Thread.sleep(50);

                    // The request has no length prefix and no terminator. For example, icgAction
                    // "A" and xmlRequest "<x/>" give "A|<x/>", encoded with the platform default
                    // charset.
                    String request = icgAction +"|"+xmlRequest;
                    out.write(request.getBytes());

                    // available() does not block, so the loop below polls it: up to 500 waits of
                    // 50 ms, about 25 s, for the first byte to arrive.
                    int responseSize = in.available();


                    int cnt = 0;
                    while (responseSize == 0 && cnt < 500) {
                        try {
                            Thread.sleep(50);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        cnt++;
                        responseSize = in.available();
                    }

                    if (responseSize > 0) {
                        // The reply has no length or end mark, so it is read until no more of it
                        // arrives within 50 ms.
                        ByteArrayOutputStream responseBytes = new ByteArrayOutputStream();
                        while (responseSize > 0) {
                            byte[] chunk = new byte[responseSize];
                            // read may return fewer bytes than available() reported, so only the
                            // count it returns is copied.
                            responseBytes.write(chunk, 0, in.read(chunk));
                            Thread.sleep(50);
                            responseSize = in.available();
                        }
                        // Decoded with the platform default charset, the same charset used to
                        // encode the request.
                        String response = responseBytes.toString();
                        // A reply starting with ErrorMessage is a failure. For example,
                        // "ErrorMessage|Paper out" sets ErrorMessage to "Paper out", and any text
                        // after a further pipe is dropped.
                        if (response.startsWith("ErrorMessage")) {
                            StringTokenizer IcgResponseTokens = new StringTokenizer(response, "|");
                            // skip the "ErrorMessage" title token
                            IcgResponseTokens.nextToken();
                            // When nothing follows the title token, the whole reply becomes the
                            // message.
                            ErrorMessage = IcgResponseTokens.hasMoreTokens() ? IcgResponseTokens.nextToken() : response;
                            completed = false;
                        } else {
                            xmlResponse = response;
                            completed = true;
                        }
                    } else {
                        // Reached when no byte arrived within the whole polling window.
                        ErrorMessage = "No response";
                        completed = false;
                    }
                } catch (IOException e) {
                    // Connect, write and read failures all end here, and the exception's message
                    // becomes ErrorMessage.
                    e.printStackTrace();
                    ErrorMessage = e.getMessage();
                    completed = false;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    ErrorMessage = e.getMessage();
                    completed = false;
                } finally {
                    // Runs on every path, so no socket stays open after a call.
                    CloseConnection();
                }
            }
        });

        executeThread.start();
        executeThread.join();
        // Read after join(), so it holds this call's outcome.
        return completed;
    }

    /**
     * Performs the same exchange and 25 s wait as MakeSale. Which operation the peer runs depends
     * only on icgAction and xmlRequest.
     */
    @Override
    public boolean VoidSale(Document doc, int payment1Code, int payment2Code, int routeId, String sharedFileUsername, String sharedFilePassword)
            throws InterruptedException, IOException {

        Thread executeThread = new Thread(new Runnable() {

            @Override
            public void run() {
                try {

                    OpenConnection();
                    // Wait 50ms before sending the request

                    Thread.sleep(50);

                    String request = icgAction +"|"+xmlRequest;
                    out.write(request.getBytes());

                    int responseSize = in.available();


                    int cnt = 0;
                    while (responseSize == 0 && cnt < 500) {
                        try {
                            Thread.sleep(50);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        cnt++;
                        responseSize = in.available();
                    }

                    if (responseSize > 0) {
                        // The reply has no length or end mark, so it is read until no more of it
                        // arrives within 50 ms.
                        ByteArrayOutputStream responseBytes = new ByteArrayOutputStream();
                        while (responseSize > 0) {
                            byte[] chunk = new byte[responseSize];
                            responseBytes.write(chunk, 0, in.read(chunk));
                            Thread.sleep(50);
                            responseSize = in.available();
                        }
                        String response = responseBytes.toString();
                        if (response.startsWith("ErrorMessage")) {
                            StringTokenizer IcgResponseTokens = new StringTokenizer(response, "|");
                            // skip the "ErrorMessage" title token
                            IcgResponseTokens.nextToken();
                            ErrorMessage = IcgResponseTokens.hasMoreTokens() ? IcgResponseTokens.nextToken() : response;
                            completed = false;
                        } else {
                            xmlResponse = response;
                            completed = true;
                        }
                    } else {
                        ErrorMessage = "No response";
                        completed = false;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    ErrorMessage = e.getMessage();
                    completed = false;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    ErrorMessage = e.getMessage();
                    completed = false;
                } finally {
                    CloseConnection();
                }
            }
        });

        executeThread.start();
        executeThread.join();
        return completed;
    }

    /**
     * Performs the same exchange as MakeSale, except for the length of the first-byte wait.
     */
    @Override
    public boolean MakeDeltioParagelias(Document doc, int payment1Code, int payment2Code, int routeId, String sharedFileUsername, String sharedFilePassword)
            throws InterruptedException, IOException {

        Thread executeThread = new Thread(new Runnable() {

            @Override
            public void run() {
                try {

                    OpenConnection();
                    // Wait 50ms before sending the request

                    Thread.sleep(50);

                    String request = icgAction +"|"+xmlRequest;
                    out.write(request.getBytes());

                    int responseSize = in.available();


                    int cnt = 0;
                    // Sleeps 100 ms per try here, so the wait for the first byte lasts up to 500 ×
                    // 100 ms = 50 s.
                    while (responseSize == 0 && cnt < 500) {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        cnt++;
                        responseSize = in.available();
                    }

                    if (responseSize > 0) {
                        // The reply has no length or end mark, so it is read until no more of it
                        // arrives within 50 ms.
                        ByteArrayOutputStream responseBytes = new ByteArrayOutputStream();
                        while (responseSize > 0) {
                            byte[] chunk = new byte[responseSize];
                            responseBytes.write(chunk, 0, in.read(chunk));
                            Thread.sleep(50);
                            responseSize = in.available();
                        }
                        String response = responseBytes.toString();
                        if (response.startsWith("ErrorMessage")) {
                            StringTokenizer IcgResponseTokens = new StringTokenizer(response, "|");
                            // skip the "ErrorMessage" title token
                            IcgResponseTokens.nextToken();
                            ErrorMessage = IcgResponseTokens.hasMoreTokens() ? IcgResponseTokens.nextToken() : response;
                            completed = false;
                        } else {
                            xmlResponse = response;
                            completed = true;
                        }
                    } else {
                        ErrorMessage = "No response";
                        completed = false;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    ErrorMessage = e.getMessage();
                    completed = false;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    ErrorMessage = e.getMessage();
                    completed = false;
                } finally {
                    CloseConnection();
                }
            }
        });

        executeThread.start();
        executeThread.join();
        return completed;
    }


    /**
     * Sends the bare action name, with no pipe or XML, and waits up to 200 × 50 ms = 10 s for the
     * first byte. A good reply is stored in both xmlResponse and BehaviorXmlString, and the
     * returned map is null on every path.
     */
    @Override
    public HashMap<String, Object> GetBehavior(Boolean autoX, Boolean autoZ, Boolean autoOrder) {
        Thread executeThread = new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    OpenConnection();
                    Thread.sleep(50);
                    out.write("icg.actions.fiscalPrinter.GET_BEHAVIOR".getBytes());

                    int responseSize = in.available();


                    int cnt = 0;
                    while (responseSize == 0 && cnt < 200) {
                        try {
                            Thread.sleep(50);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        cnt++;
                        responseSize = in.available();
                    }

                    if (responseSize > 0) {
                        // The reply has no length or end mark, so it is read until no more of it
                        // arrives within 50 ms.
                        ByteArrayOutputStream responseBytes = new ByteArrayOutputStream();
                        while (responseSize > 0) {
                            byte[] chunk = new byte[responseSize];
                            responseBytes.write(chunk, 0, in.read(chunk));
                            Thread.sleep(50);
                            responseSize = in.available();
                        }
                        String response = responseBytes.toString();
                        if (response.startsWith("ErrorMessage")) {
                            StringTokenizer IcgResponseTokens = new StringTokenizer(response, "|");
                            // skip the "ErrorMessage" title token
                            IcgResponseTokens.nextToken();
                            ErrorMessage = IcgResponseTokens.hasMoreTokens() ? IcgResponseTokens.nextToken() : response;
                            completed = false;
                        } else {
                            xmlResponse = response;
                            // This Ecr field is where callers read the behavior reply.
                            BehaviorXmlString = response;
                            completed = true;
                        }
                    } else {
                        ErrorMessage = "No response";
                        completed = false;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    ErrorMessage = e.getMessage();
                    completed = false;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    ErrorMessage = e.getMessage();
                    completed = false;
                } finally {
                    CloseConnection();
                }
            }
        });

        executeThread.start();
        // An interrupt while waiting is caught here instead of propagating. The method then
        // returns while the worker may still be running.
        try {
            executeThread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Returns false without contacting the peer; MakeSubtotal, GetXReport and GetZReport behave
     * the same way. ErrorMessage is left unchanged.
     */
    @Override
    public boolean OpenCashDrawer() throws InterruptedException, IOException {
        return false;
    }

    @Override
    public boolean MakeSubtotal(Document doc, int payment1Code, int payment2Code, int routeId) throws InterruptedException, IOException {
        return false;
    }

    @Override
    public boolean GetXReport() throws InterruptedException, IOException {
        return false;
    }

    @Override
    public boolean GetZReport() throws InterruptedException, IOException {
        return false;
    }

    @Override
    public void Destroy() {

    }

    @Override
    public PaymentResponse GetSignatureToken(Document doc, String token, String sharedFileUsername, String sharedFilePassword) throws InterruptedException, IOException {
        return null;
    }

    @Override
    public List<Table> GetOpenTables() throws InterruptedException, IOException {
        return null;
    }

    /**
     * Reports success without any network exchange.
     */
    @Override
    public boolean TransferWholeTable(Document doc, int payment1Code, int payment2Code, int routeId, String sharedFileUsername, String sharedFilePassword)
            throws InterruptedException, IOException {
        return true;
    }

    /**
     * The Intent overload does nothing here; only the three-flag GetBehavior contacts the peer.
     */
    @Override
    public void GetBehavior(Boolean autoX, Boolean autoZ, Boolean autoOrder, Intent intent) {

    }
}
