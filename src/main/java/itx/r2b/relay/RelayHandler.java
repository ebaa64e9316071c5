/*
 * Keeps a loop thread connected to a relay server over SSL and answers requests the relay forwards
 * by replaying them against the local HTTP server. start checks whether relay is enabled,
 * refreshes the credentials from RtobConf and starts the loop thread if none is running; stop
 * clears the running flag, interrupts that thread and closes the current socket. Each loop pass
 * opens a RelaySocket whose run speaks a line protocol (HELLO, AUTH, AUTHOK, PING/PONG, ERROR,
 * START REQUEST). On START REQUEST it hands the open connection to a new thread and returns, so
 * the loop connects again at once. The running flag and thread field are volatile because start
 * and stop run on other threads than the loop.
 */
package itx.r2b.relay;

import itx.erp.ErpObjectContainer;
import itx.r2b.RtobObjectContainer;
import itx.r2b.conf.RtobConf;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.sql.SQLException;

import jtbcore.exception.ContainerException;
import jtbcore.socket.RawHttpRequest;
import jtbcore.socket.SSLSocketFactory;
import jtbcore.util.AppLogger;
import jtbcore.util.SleepUtil;

import org.apache.commons.io.IOUtils;

/**
 * Keeps a connection to the relay server in its own thread. Each time a
 * request is received, a thread is started that processes the request and
 * sends the result back. Then the handler connects again for the next request.
 */
public class RelayHandler implements Runnable {
    
    /**
     * Used by handleRequest to find the local server port that forwarded requests are sent to.
     */
    protected ErpObjectContainer objectContainer = ErpObjectContainer.getInstance();

    protected String hostname = "relay.example";

    protected Integer port = 8099;

    /**
     * The name and password below are refreshed on every start call and sent in the AUTH line
     * after HELLO.
     */
    protected String relayName = null;

    protected String relayPassword = null;
    
    /**
     * The loop compares this with its own thread, so only the most recently started loop keeps
     * running.
     */
    protected volatile Thread thread = null;

    protected volatile boolean running = false;
    
    /**
     * Written by the loop thread for each new connection and read by stop, so stop can close a
     * socket the loop is blocked reading.
     */
    protected RelaySocket currentRelaySocket = null;
    
    /**
     * Hosted installs never relay; desktop mode always relays whatever the config says; otherwise
     * the RtobConf active flag decides.
     */
    public static boolean relayEnabled() throws ContainerException, SQLException {        
        if (RtobObjectContainer.getInstance().isHosted()) {
            return false;
        }        
        if (RtobObjectContainer.getInstance().getAppConfig().isDesktopMode()) {
            return true;
        }
        return RtobConf.getInstance().isActive();
    }

    /**
     * Synchronized with stop so the running flag and thread field change together.
     */
    public synchronized void start() {
        
        try {
            if (!relayEnabled()) {
                stop();
                return;
            }
        }
        catch (Exception ex) {
            // A failure while checking is only printed, and start then carries on as if relay were
            // enabled.
            ex.printStackTrace();
        }
        
        
        // Read latest settings
        
        try {
            RtobConf rtobConf = RtobConf.getInstance();
            this.relayName = rtobConf.getRelayName();
            this.relayPassword = rtobConf.getPassword();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        
        // Credentials are refreshed even when already running, so the next AUTH on a new
        // connection uses them, but no second loop thread is started.
        if (this.running) return;
        
        this.running = true;
        this.thread = new Thread(this);
        this.thread.start();
    }
    
    /**
     * Threads already handling a request are not touched here; only the loop thread and its
     * current connection are.
     */
    public synchronized void stop() {
        if (!this.running) return;
        
        this.running = false;
        // Interrupting ends a Thread.sleep in the loop, and closing the socket below ends a
        // blocking read, so the loop sees running as false either way.
        this.thread.interrupt();
        
        try {
            if (this.currentRelaySocket != null)
                this.currentRelaySocket.stop();
        }
        catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void run() {

        // A loop thread that a stop and a new start have replaced ends here.
        while (this.running && this.thread == Thread.currentThread()) {
            
            try {
                this.currentRelaySocket = new RelaySocket();
                // True when a request thread took over the connection, false when the server
                // closed the stream or sent ERROR.
                boolean connected = this.currentRelaySocket.run();
                if (!connected) { // Wait a short while before reconnecting
                    Thread.sleep(500L);
                }
            }
            catch (Exception ex) {
                // The interrupt from stop arrives here through Thread.sleep.
                if (ex instanceof InterruptedException) { // Stopped
                    break;
                }
                else if (ex instanceof ConnectException
                        || ex instanceof SocketException
                        || ex instanceof UnknownHostException
                        || ex instanceof SocketTimeoutException) {
                    
                    AppLogger.error("Error: " + ex.getClass().getSimpleName() + ": " + ex.getMessage());
                    // This happens if the relay server is unreachable
                    SleepUtil.sleep(2000L, false);
                }
                else {
                    SleepUtil.sleep(500L, false);
                    ex.printStackTrace();
                }
            }
        }
    }
    
    /**
     * Wraps one relay connection; its streams are shared with the request thread started on START
     * REQUEST.
     */
    public class RelaySocket {
        
        protected boolean authenticated = false;

        protected InputStream is = null;

        protected OutputStream os = null;
        
        protected Thread thread = null;
        
        public Socket currentSocket = null;
        
        /**
         * Closes the socket; nothing to close before run has opened one.
         */
        public void stop() throws IOException {
            if (this.currentSocket != null)
                this.currentSocket.close();
        }
        
        public boolean run() throws Exception {

            // If connecting throws, there is no socket to close yet, so this call sits outside the
            // try.
            this.currentSocket = SSLSocketFactory.createConnection(RelayHandler.this.hostname, RelayHandler.this.port);
            try {
                // A relay silent for 60 seconds raises SocketTimeoutException, which the catch
                // below rethrows so the loop logs it and waits.
                this.currentSocket.setSoTimeout(1*60*1000);
                this.is = this.currentSocket.getInputStream();
                this.os = this.currentSocket.getOutputStream();

                String line = null;
            
                // Every prefix is tested on each line rather than as else-if; lines keep their
                // trailing newline, which startsWith ignores.
                while ((line = this.readLine()) != null) {
                    if (line.startsWith("HELLO")) {
                        this.writeLine("AUTH " + RelayHandler.this.relayName + ":" + RelayHandler.this.relayPassword);
                    }
                    if (line.startsWith("AUTHOK")) {
                        this.authenticated = true;
                        AppLogger.log("AUTHOK");
                    }
                    if (line.startsWith("ERROR")) {
                        AppLogger.log("Error, RelayHandler: " + line);
                        break;
                    }
                    if (line.startsWith("PING")) {
                        AppLogger.log("PONG");
                        this.writeLine("PONG");
                    }
                    if (line.startsWith("START REQUEST")) {
                        this.writeLine("READY4RESPONSE");
                    
                        AppLogger.log("START REQUEST - R4R!");
                    
                        // From here the request thread owns this connection and closes it; run
                        // returns without closing it.
                        Socket mysocket = this.currentSocket;
                    
                        thread = new Thread(() -> {
                            try {
                                handleRequest();
                            }
                            catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        
                            try {
                                // Input and output are shut down before close, once the response
                                // has been written or handling has failed.
                                mysocket.shutdownInput();
                                mysocket.shutdownOutput();
                                mysocket.close();
                            }
                            catch (IOException ex) {
                                ex.printStackTrace();
                            }
                        });
                        this.thread.start();
                    
                        return true; // Reconnect right away for the next request
                    
                    }
                }

                // Reached when the stream ends or an ERROR line broke the loop.
                AppLogger.log("Relay Disconnected");
                this.os.close();
                this.is.close();
                this.currentSocket.close();
            
                return false;
            }
            catch (Exception ex) {
                // A failed read or write closes the socket before the outer loop connects again.
                this.currentSocket.close();
                throw ex;
            }
        }
        
        public void handleRequest() throws Exception {
            
            /**
             * Reads the request until the end of the stream. This is blocking!
             */
            byte[] request = IOUtils.toByteArray(this.is);

            RawHttpRequest rawHttpRequest = new RawHttpRequest("127.0.0.1", RelayHandler.this.objectContainer.getAppConfig().getServerPort());
            byte[] buf = rawHttpRequest.request2bytes(request);

            /**
             * Write the response back to the relay socket
             */
            this.os.write(buf);
            this.os.flush();
        }

        /**
         * Read a line from the socket. Lines end at '\n' or after 2000 bytes.
         * 
         * @return One line from the input, or null at the end of the stream
         * @throws IOException
         *             If error reading input
         */
        public String readLine() throws IOException, InterruptedException {
            // The buffer is 2048 bytes but a line stops at 2000, so writing into it can never
            // overflow.
            byte[] buf = new byte[2048];

            int pos = 0;
            int b;

            while (true) {
                b = this.is.read();
                // End of stream returns null even after some bytes were read, so a last line with
                // no newline is dropped.
                if (b < 0)
                    return null;
                buf[pos] = (byte) b;
                pos++;
                if (b == '\n')
                    break;
                if (pos >= 2000)
                    break;
            }

            // Decoded with the platform default charset; the newline, if read, stays in the
            // string.
            return new String(buf, 0, pos);
        }
        
        /**
         * Appends the newline the relay protocol needs, then flushes so the server sees the line
         * at once; bytes use the platform default charset.
         */
        public void writeLine(String line) throws IOException {
            if (!line.endsWith("\n")) {
                line += "\n";
            }
            this.os.write(line.getBytes());
            this.os.flush();
        }
    }
    
}
