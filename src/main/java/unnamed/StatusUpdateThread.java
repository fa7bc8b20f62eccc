package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import almedor.almeDor;

public class StatusUpdateThread extends Thread {
    private static final String sendLabel = ResourceStrings.getString("SEND_REQ");
    private static final String readLabel = ResourceStrings.getString("READ_RESP");
    /**
     * Static, so it is shared by every instance; true from go() until the send ends or is
     * cancelled.
     */
    public static boolean active;
    private almeDor twitter;
    private StatusListener statusListener;
    private HttpConnection connection;
    private DataInputStream inputStream;
    private OutputStream outputStream;
    private boolean running;
    private boolean cancelled;
    private String url;
    private String postData;

    public StatusUpdateThread(almeDor twitter, StatusListener statusListener) {
        this.twitter = twitter;
        this.statusListener = statusListener;
        this.running = true;
        active = false;
        this.cancelled = false;
    }

    private String buildAuthHeader() {
        StringBuffer sb = new StringBuffer();
        sb.append("Basic ");
        sb.append(almeDor.authToken);
        return sb.toString();
    }

    private String buildPostBody(String newStatus) {
        StringBuffer sb = new StringBuffer();
        sb.append("status=");
        sb.append(StringUtil.urlEncode(newStatus));
        return sb.toString();
    }

    /**
     * Not synchronized, so it can run while run() holds the monitor inside sendUpdate().
     */
    public void cancel() {
        System.out.println("cancel() called");
        try {
            active = false;
            this.cancelled = true;
            if (outputStream != null) {
                outputStream.close();
                outputStream = null;
            }
            if (inputStream != null) {
                inputStream.close();
                inputStream = null;
            }
            if (connection != null) {
                connection.close();
                connection = null;
            }
        } catch (IOException e) {
        }
    }

    /**
     * notify() requires holding this monitor; calling it unsynchronized would throw
     * IllegalMonitorStateException.
     */
    public synchronized void go() {
        System.out.println("go() called");
        active = true;
        notify();
    }

    private boolean sendUpdate() {
        System.out.println("update() called");
        // Reached when go() runs before configure().
        if (url == null) {
            return false;
        }
        boolean result = false;
        int length = 0; // Length of data.
        int code = 0; // Response code
        try {
            statusListener.setText(sendLabel);
            connection = (HttpConnection) Connector.open(url);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type",
                    "application/x-www-form-urlencoded");
            connection.setRequestProperty("Content-Length", Integer
                    .toString(postData.length()));
            connection.setRequestProperty("Authorization", buildAuthHeader());
            System.out.println("open out stream and write " + postData);
            outputStream = connection.openOutputStream();
            outputStream.write(postData.getBytes());
            code = connection.getResponseCode();
            System.out.println("Response Code: " + code);
            if (code == HttpConnection.HTTP_OK) {
                length = (int) connection.getLength();
                System.out.println("Length = " + length);
                inputStream = connection.openDataInputStream();
                statusListener.setText(readLabel);
                if (length == -1) {
                    // Unknown length: drain the response body
                    while (inputStream.read() != -1) {

                    }
                } else {
                    // Known length: read exactly that many bytes, or fail with EOFException if the
                    // stream ends early.
                    byte[] data = new byte[length];
                    inputStream.readFully(data);
                    System.out.println(new String(data));
                }
                result = true;
            }
        } catch (IOException e) {
            System.out.println(e.getMessage());
            result = false;
        } catch (Throwable t) {
        } finally {
            // After cancel() the streams are already closed and nulled by the other thread, so
            // closing them again is skipped.
            if (!cancelled) {
                try {
                    if (outputStream != null) {
                        outputStream.close();
                        outputStream = null;
                    }
                    if (inputStream != null) {
                        inputStream.close();
                        inputStream = null;
                    }
                    if (connection != null) {
                        connection.close();
                        connection = null;
                    }
                } catch (IOException e) {
                }
            }
            // Cleared here so that the next send closes its own streams.
            this.cancelled = false;
        }
        return result;
    }

    /**
     * Holds this monitor for its whole life except while inside wait(), so go() blocks until a
     * send in progress has finished. A go() made before the first wait has set active, and is
     * sent without waiting.
     */
    public synchronized void run() {
        while (running) {
            try {
                System.out.println("Update Waiting.");
                if (!active)
                    this.wait();
            } catch (InterruptedException ie) {
            }
            // A notify from shutdown() lands here with running false, so the loop ends without
            // sending.
            if (running) {
                System.out.println("call update()");
                boolean result = sendUpdate();
                twitter.onUpdateResult(result);
                active = false;
                System.gc();
            }
        }
    }

    /**
     * Must be called before go(); with no url set, sendUpdate() returns false without connecting.
     */
    public void configure(String url, String newStatus) {
        this.url = url;
        this.postData = buildPostBody(newStatus);
        System.out.println("url = " + this.url);
        System.out.println("postData = " + this.postData);
    }

    /**
     * Not synchronized until the notify, so a send in progress is cancelled at once rather than
     * after it has finished.
     */
    public void shutdown() {
        // Only a send in progress has open streams to cancel.
        if (active) {
            cancel();
        }
        running = false;
        active = false;
        synchronized (this) {
            notify();
        }
    }

}
