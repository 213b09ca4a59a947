/*
 * Listens on TCP port 5589 and passes each accepted connection to EcrClient. The constructor
 * starts the listening thread itself. Because EcrClient does its work inside its constructor,
 * connections are served one after another on this thread.
 */
package com.norteto.dask.cloud2ecr.Ecr;

import com.norteto.dask.cloud2ecr.MainActivity;

import java.io.IOException;
import java.net.ServerSocket;

public class EcrServer implements Runnable {

    private ServerSocket serverSocket;
    private MainActivity _mainActivity;
    private Thread thread;

    public EcrServer(MainActivity mainActivity) {
        _mainActivity = mainActivity;

        this.thread = new Thread(this);
        this.thread.setPriority(Thread.NORM_PRIORITY);
        thread.start();
    }

    @Override
    public void run() {
        try {
            // Throws IOException, which ends run(), if the port is already bound.
            serverSocket = new ServerSocket(5589);
            serverSocket.setReceiveBufferSize(1024*1024*10);

            while (true) {


                // EcrClient handles the connection in its constructor; this thread is never started
                new Thread(new EcrClient(serverSocket.accept(),_mainActivity));
                // Pauses 50 ms between connections. The loop ends only on an exception.
                Thread.sleep(50);

            } //end of infinite while

        } catch (IOException e) {
            e.printStackTrace();
        } catch (InterruptedException e1) {
            e1.printStackTrace();
        }
    }

    @Override
    public void finalize() throws Throwable {
        if (serverSocket != null) {
            // Closing the socket makes a blocked accept() throw, which leaves the loop through the
            // IOException catch.
            serverSocket.close();
        }
        serverSocket = null;
        this.thread.interrupt();
        super.finalize();
    }

}// end of class
