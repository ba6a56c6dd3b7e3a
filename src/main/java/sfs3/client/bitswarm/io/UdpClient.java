/*
 * Runs the UDP side of the connection. It opens a datagram channel, starts reader and writer
 * tasks, and sends an init request, retrying on a timer until a UdpHandshake event arrives or the
 * attempts run out. The handshake moves socketState from Connecting to Connected and builds an
 * RDPTransport from the server's config. After that, incoming datagrams go to the transport, and
 * its callbacks raise DataReceived events and feed outgoing datagrams back into the write queue. A
 * periodic check disconnects after too long without packets and can send keep-alive pings.
 */
package sfs3.client.bitswarm.io;

import com.smartfoxserver.bitswarm.rdp.RDPTransport;
import com.smartfoxserver.bitswarm.rdp.TransportConfig;
import com.smartfoxserver.bitswarm.rdp.TxpMode;
import com.smartfoxserver.bitswarm.rdp.data.EndPoint;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.DatagramChannel;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import sfs3.client.bitswarm.BitSwarmClient;
import sfs3.client.bitswarm.BitSwarmEvent;
import sfs3.client.bitswarm.SocketState;
import sfs3.client.bitswarm.TransportType;
import sfs3.client.core.ApiEvent;
import sfs3.client.core.IEventListener;
import sfs3.client.entities.User;
import sfs3.client.requests.UdpInitRequest;

public class UdpClient extends BaseUdpSocketClient
{
    /**
     * Under DatagramChannel.receive, any bytes of a larger datagram that do not fit in this buffer
     * are discarded.
     */
    private final int READ_BUFF_SIZE = 4096;
    /**
     * Milliseconds to wait for the handshake after each init request before retrying or failing.
     */
    private final int INIT_RESPONSE_TIMEOUT = 3000;
    /**
     * Period in seconds of timeoutCheckRunner, which also sets how often keep-alive pings are
     * sent.
     */
    private final int KEEP_ALIVE_SECONDS = 4;

    private final BlockingQueue<byte[]> outPacketQ;
    private DatagramChannel udpSocket;
    private volatile ScheduledFuture<?> udpConnTimeout;
    private ScheduledFuture<?> timeoutCheckTask;

    // Connection params
    private String serverHost;
    private int serverPort;
    /**
     * Counts the init requests sent; onConnectionTimeout retries only while it is below 3, and
     * both a completed and a failed handshake reset it to 0.
     */
    private int connectionAttemptCount;

    /**
     * Defaults that stay in place until the handshake replaces them with the server's values.
     */
    private int maxUdpIdleSecs = 10;
    private boolean udpKeepAlive = false;

    /**
     * Null until the handshake completes and again after teardown; readLoop and isUdpInited treat
     * null as a channel that is not inited yet.
     */
    private RDPTransport rdpTx;
    private EndPoint serverEndPoint;

    // Time of the last UDP packet received, used for keep alive logic
    private long lastUdpPacketTime;

    /**
     * Kept in a field so destroy can remove the same listener instance that the constructor
     * registered.
     */
    private IEventListener udpHandEventListener = this::onUdpHandshake;

    public UdpClient(BitSwarmClient bs)
    {
        super(bs);

        outPacketQ = new LinkedBlockingQueue<>();
        connectionAttemptCount = 0;

        // Register for UDP client Handshake
        bs.addEventListener("UdpHandshake", udpHandEventListener);
    }

    /**
     * Initiate the opening connection on the UDP socket
     */
    @Override
    public void connect(String host, int port)
    {
        if (socketState.get() != SocketState.Disconnected)
            throw new IllegalStateException("Can't connect now, current state is: " + socketState);

        this.serverHost = host;
        this.serverPort = port;
        // The EndPoint identifies the server to the RDP transport and exists before any datagram
        // or handshake arrives.
        serverEndPoint = new EndPoint(null, new InetSocketAddress(host, port));

        // Set state to connecting
        socketState.set(SocketState.Connecting);

        try
        {
            // Open the channel
            udpSocket = DatagramChannel.open();

            // Start the send and receive loops
            threadPool.execute(this::readLoop);
            threadPool.execute(this::writeLoop);

            // The init request is passed to bitSwarm.send, and the reply comes back as a
            // UdpHandshake event handled by onUdpHandshake.
            sendInitializationRequest();
        }
        catch (IOException e)
        {
            log.warn("I/O Error while initializing UDP", e);
            failHandshake();
        }
    }

    @Override
    public void connect(String host, int port, int timeout)
    {
        connect(host, port);
    }

    @Override
    public void disconnect()
    {
        disconnect("Manual", null);
    }

    /**
     * Disconnects from the server
     */
    @Override
    public void disconnect(String reason, String message)
    {
        // Teardown runs first, so the state is Disconnected before listeners see the event and the
        // loops treat errors from the closed channel as expected.
        closeSocketAndCleanUp();

        Map<String, Object> params = new HashMap<>();
        params.put("disconnectionReason", reason);
        params.put("errorMessage", message);

        evtDispatcher.dispatchEvent(new SocketEvent("Disconnected", params));
    }

    @Override
    public void destroy(Object obj)
    {
        // Valid only after disconnect or a failed handshake, because this removes listeners but
        // does not close the channel.
        if (socketState.get() != SocketState.Disconnected)
            throw new IllegalStateException("This should be called only when disconnected. Current state is: " + socketState);

        bitSwarm.removeEventListener("UdpHandshake", udpHandEventListener);
        evtDispatcher.removeAll();
    }

    @Override
    public void kill()
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public void write(byte[] binaryData)
    {
        outPacketQ.add(binaryData);
    }

    @Override
    public void write(byte[] packet, TransportType txType)
    {
        // Needs a completed handshake, because rdpTx is null before it. The transport hands the
        // datagrams it builds back through handleRdpWrite.
        rdpTx.sendData(packet, TransportType.toRdpMode(txType), serverEndPoint);
    }

    @Override
    public boolean isUdpInited() {
        return rdpTx != null;
    }

    private void sendInitializationRequest()
    {
        User me = bitSwarm.getSmartFox().getMySelf();

        // Without a logged-in user there is no id for the request, so the handshake fails at once
        // and no retry timer is started.
        if (me == null)
        {
            log.warn("UDP Handshake aborted: client is not logged in");
            failHandshake();
            return;
        }

        long udpInitCount = bitSwarm.incTotUdpInitCount();
        UdpInitRequest req = new UdpInitRequest(me.getId(), udpInitCount);

        req.setTargetController(0);
        req.setTransportType(TransportType.UDP);

        try
        {
            connectionAttemptCount++;

            if (connectionAttemptCount > 1) {
                log.info("UDP Init Attempt: " + connectionAttemptCount);
            }

            req.execute(bitSwarm.getSmartFox());
            bitSwarm.send(req.getRequest());
        }
        catch (Exception e)
        {
            log.warn(e.getMessage(), e);
        }
        finally
        {
            // The timer starts even when sending throws, so a failed send still leads to a retry
            // or to failHandshake.
            startTimer();
        }
    }

    private void onUdpHandshake(ApiEvent evt)
    {
        // A handshake is accepted only while Connecting; a late or repeated one throws instead of
        // building a new transport.
        if (!socketState.compareAndSet(SocketState.Connecting, SocketState.Connected))
            throw new IllegalStateException("UdpHandshake received in wrong state: " + socketState);

        // Stop the timeout timer
        stopTimer();
        connectionAttemptCount = 0;

        // Get params
        maxUdpIdleSecs = (Byte) evt.getParam("maxUdpIdleSecs");
        udpKeepAlive = (Boolean) evt.getParam("udpKeepAlive");
        var rdpCfg = (TransportConfig) evt.getParam("rdpCfg");

        // Logs the transport config only at the PACKET and PROTOCOL debug levels.
        switch (bitSwarm.getConfigData().netDebugLevel)
        {
            case PACKET:
            case PROTOCOL:
                log.info(rdpCfg.toString());
                break;

            default:
                break; // NOP
        }

        if (log.isDebugEnabled())
            log.debug("UDP Handhake complete, MaxUdpIdleSeconds: " + maxUdpIdleSecs);

        // Create and init RDPTransport object
        rdpTx = new RDPTransport(rdpCfg);
        rdpCfg.threadPool = threadPool;

        // Delivered data becomes DataReceived events, outgoing datagrams go to the write queue,
        // pings refresh lastUdpPacketTime and reliable-delivery errors disconnect.
        rdpTx.setIncomingDataHandler(this::handleRdpRead);
        rdpTx.setOutgoingDataHandler(this::handleRdpWrite);
        rdpTx.setIncomingPingCallback(this::handleRdpPing);
        rdpTx.setReliableErrorCallback(this::handleRdpError);
        rdpTx.init();

        // Start timeout check task
        lastUdpPacketTime = System.currentTimeMillis();
        // lastUdpPacketTime was reset just before, so the first check, which runs with no initial
        // delay, sees an idle time of 0.
        timeoutCheckTask = bitSwarm.getScheduler().scheduleAtFixedRate(this::timeoutCheckRunner, 0, KEEP_ALIVE_SECONDS, TimeUnit.SECONDS);

        // Notify BitSwarm
        bitSwarm.getDispatcher().dispatchEvent(new BitSwarmEvent("udpConnect", Map.of("success", true)));
    }

    /**
     * Starts the timeout of the initialization request, in case the server doesn't reply back the request is retried or the handshake fails
     */
    private void startTimer()
    {
        // Setup the timeout
        udpConnTimeout = bitSwarm.getScheduler().schedule(() -> {
            // Exceptions are logged here because an exception thrown by a scheduled task is
            // otherwise held in its future and not reported.
            try {
                onConnectionTimeout();
            } catch (Exception err) {
                log.error(err.getMessage(), err);
            }
        }, INIT_RESPONSE_TIMEOUT, TimeUnit.MILLISECONDS);
    }

    /**
     * Stops the timeout of the UDP handshake
     */
    private void stopTimer()
    {
        if (udpConnTimeout != null)
        {
            // cancel(false) lets a timeout that has already started finish; onConnectionTimeout
            // then finds the state is no longer Connecting and returns.
            udpConnTimeout.cancel(false);
        }
    }

    /**
     * Called when the UDP handshake is not received in time: retries the initialization or fails the handshake after 3 attempts
     */
    private void onConnectionTimeout()
    {
        // Ignore if we're out of the initialization state
        if (socketState.get() != SocketState.Connecting)
            return;

        // With 3000 ms per attempt, attempts 1, 2 and 3 go out about 3 seconds apart, and the
        // timeout after the third, about 9 seconds after the first, fails the handshake.
        if (connectionAttemptCount < 3)
            sendInitializationRequest();
        else
            failHandshake();
    }

    /**
     * Read loop, must run in its own thread.
     *
     * It blocks on the socket and waits for incoming data.
     * If something is received it is passed to the RDP transport or dispatched as a DataReceived event.
     */
    private void readLoop()
    {
        Thread.currentThread().setName("UdpSocketReader");

        ByteBuffer inBuf = ByteBuffer.allocate(READ_BUFF_SIZE);

        // Also runs while Connecting, because raw packets must be read before the handshake
        // completes.
        while (socketState.get() != SocketState.Disconnected)
        {
            byte[] data;

            try
            {
                // Clear buffer and await the next packet
                inBuf.clear();

                // May throw exceptions such as ClosedChannelException, AsynchronousCloseException or ClosedByInterruptException
                udpSocket.receive(inBuf);

                // Flip the buffer and read the data
                inBuf.flip();

                // flip limits the buffer to the received bytes, so data has exactly the datagram's
                // length, for example 120 bytes for a 120-byte datagram.
                data = new byte[inBuf.remaining()];
                inBuf.get(data);
            }
            catch (ClosedChannelException x)
            {
                // Closing the channel in closeSocketAndCleanUp unblocks receive with a
                // ClosedChannelException or a subclass of it, which ends the loop quietly. This
                // catch comes before IOException because ClosedChannelException is a subclass of
                // it.
                break;
            }
            catch (IOException e)
            {
                // Close the connection if state is not yet Disconnected
                if (socketState.get() != SocketState.Disconnected)
                {
                    log.warn("UDP socket error: {}", e.getMessage());
                    disconnect("Unknown", e.getMessage());
                }

                // Exit loop
                break;
            }

            // Handle packet and trigger event
            try
            {
                // Empty datagrams are skipped because the checks below read data[0].
                if (data.length == 0)
                    continue;

                // Process packet according to socket state
                if (rdpTx == null) // UDP channel is not inited
                {
                    // Before the handshake, only packets whose first byte is -1 and that carry at
                    // least one more byte are passed on, with that first byte removed; all others
                    // are dropped.
                    if (data.length >= 2 && data[0] == SFSIOHandler.MAGIC_BYTE) // Raw packet prefixed by the magic byte
                        triggerOnDataEvent(stripMagicByte(data), TxpMode.RAW_UDP);
                }

                // The channel is inited
                else if (data[0] == SFSIOHandler.MAGIC_BYTE) // Packets with the magic byte are skipped
                {
                }
                else
                {
                    // Only datagrams handed to the transport count as activity for the idle check.
                    lastUdpPacketTime = System.currentTimeMillis();
                    rdpTx.dataReceived(data, serverEndPoint);
                }
            }
            catch (Exception e)
            {
                log.warn("Error processing UDP datagram, dropped", e);
            }
        }

        log.info("Exiting UDP Read Loop");
    }

    private void writeLoop()
    {
        Thread.currentThread().setName("UdpSocketWriter");
        // The destination is fixed from the host and port that connect stored before starting this
        // loop.
        var addr = new InetSocketAddress(serverHost, serverPort);

        try
        {
            while (true)
            {
                byte[] pk = outPacketQ.take(); // Block queue!

                // closeSocketAndCleanUp queues an empty array to end the loop; an empty packet
                // from write ends it too.
                if (pk.length == 0) // Stop condition
                    break;

                udpSocket.send(ByteBuffer.wrap(pk), addr);
            }
        }
        catch (InterruptedException e)
        {
            // Pass, exit the loop
        }
        catch (Exception e)
        {
            // Errors after a local close are ignored; any other error disconnects. Unlike
            // readLoop, a single write error stops the writer.
            if (socketState.get() != SocketState.Disconnected)
            {
                log.warn("UDP Write Error: {}, State: {}", e.getMessage(), socketState.toString());
                disconnect("Unknown", e.getMessage());
            }
        }

        log.info("Exiting UDP Write Loop");
    }

    private void triggerOnDataEvent(byte[] packet, TxpMode rdpDataMode)
    {
        SocketEvent evt = new SocketEvent("DataReceived");
        evt.getParams().put("data", packet);
        // txType tells listeners which delivery mode the packet arrived in, mapped from the
        // transport's mode.
        evt.getParams().put("txType", TransportType.fromRdpMode(rdpDataMode));
        evtDispatcher.dispatchEvent(evt);
    }

    private void timeoutCheckRunner()
    {
        try
        {
            // Check the last activity timeout
            long deadInterval = (System.currentTimeMillis() - lastUdpPacketTime) / 1000;

            // Idle time is counted in whole seconds and truncated. With maxUdpIdleSecs at 10,
            // 10,999 ms gives 10 and keeps the connection, while 12,500 ms gives 12 and
            // disconnects.
            if (deadInterval > maxUdpIdleSecs)
            {
                disconnect("UDP Connection timed out", null);
                return;
            }

            // Pings are sent only when the handshake enabled keep-alive.
            if (udpKeepAlive)
                rdpTx.sendPing(serverEndPoint);
        }
        catch (Exception e)
        {
            log.warn(e.getMessage(), e);
        }
    }

    /** **********************************************************************************************
     * RDPTransport Callbacks
     *************************************************************************************************/

    private void handleRdpRead(byte[] data, EndPoint endPoint, TxpMode mode)
    {
        triggerOnDataEvent(data, mode);
    }

    private void handleRdpWrite(byte[] data, EndPoint endPoint, TxpMode mode)
    {
        // Datagrams built by the transport go through the same queue as raw writes, so writeLoop
        // sends both in order.
        write(data);
    }

    private void handleRdpPing(EndPoint endPoint)
    {
        // A received ping counts as activity for the idle check.
        lastUdpPacketTime = System.currentTimeMillis();
    }

    private void handleRdpError(String message)
    {
        // A failed reliable delivery ends the whole UDP connection.
        disconnect("Unstable UDP Connection", message);
    }

    /**
     * Closes the UDP socket so no more connection can be established til next connect call. It stops the read/write loops.
     */
    private void closeSocketAndCleanUp()
    {
        // Set disconnected state
        socketState.set(SocketState.Disconnected);

        // Cancels the idle check and any pending handshake timeout, so neither fires after
        // teardown.
        if (timeoutCheckTask != null)
            timeoutCheckTask.cancel(false);

        if (udpConnTimeout != null)
            udpConnTimeout.cancel(false);

        if (rdpTx != null)
        {
            rdpTx.destroy();
            rdpTx = null;
        }

        // Stop workers
        try
        {
            // Closing the channel unblocks readLoop, and the empty array queued next unblocks
            // writeLoop.
            udpSocket.close();
            log.info("UDP Socket closed");

            // Signal write loop
            outPacketQ.add(new byte[]{});
        }
        catch (Exception e)
        {
            log.warn("Error closing UDP socket", e);
        }
    }

    private void failHandshake()
    {
        // Only the caller that moves the state out of Connecting continues, so the failure is
        // reported once.
        if (!socketState.compareAndSet(SocketState.Connecting, SocketState.Disconnected))
            return;

        connectionAttemptCount = 0;

        // Cleanup still runs although the state is already Disconnected, to close the channel and
        // end both loops.
        closeSocketAndCleanUp(); // Just in case

        bitSwarm.getDispatcher().dispatchEvent(new BitSwarmEvent("udpConnect", Map.of("success", false)));
    }

    // Removes the leading magic byte from the packet
    private byte[] stripMagicByte(byte[] data)
    {
        // Returns a copy that is one byte shorter; the caller passes at least 2 bytes, so the
        // result is never empty.
        byte[] stripped = new byte[data.length - 1];
        System.arraycopy(data, 1, stripped, 0, stripped.length);
        return stripped;
    }

}
