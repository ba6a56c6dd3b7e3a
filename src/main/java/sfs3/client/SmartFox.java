/*
 * Acts as the client facade. connect stores and validates a ConfigData, then starts the
 * BitSwarmClient on the event pool. Transport events for connect, disconnect, retry, resume, UDP
 * and crypto come back through the listeners wired in init and are re-dispatched as SFSEvents. A
 * successful TCP connect sends a handshake, and handleHandShake then records tokens and either
 * finishes or starts encryption. isConnected turns true only after those steps set their flags. A
 * dropped or failed connection runs shutdownApi, which shuts down both executors and wipes session
 * state.
 */
package sfs3.client;

import com.smartfoxserver.entities.data.ISFSObject;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sfs3.client.bitswarm.BitSwarmClient;
import sfs3.client.bitswarm.io.ClientCoreConfig;
import sfs3.client.bitswarm.io.SFSIOHandler;
import sfs3.client.core.ApiEvent;
import sfs3.client.core.EventDispatcher;
import sfs3.client.core.IDispatchable;
import sfs3.client.core.IEventListener;
import sfs3.client.core.SFSEvent;
import sfs3.client.entities.Room;
import sfs3.client.entities.User;
import sfs3.client.entities.managers.IBuddyManager;
import sfs3.client.entities.managers.IRoomManager;
import sfs3.client.entities.managers.IUserManager;
import sfs3.client.entities.managers.SFSBuddyManager;
import sfs3.client.entities.managers.SFSGlobalUserManager;
import sfs3.client.entities.managers.SFSRoomManager;
import sfs3.client.requests.HandshakeRequest;
import sfs3.client.requests.IClientRequest;
import sfs3.client.requests.JoinRoomRequest;
import sfs3.client.requests.ManualDisconnectionRequest;
import sfs3.client.requests.SFSValidationException;
import sfs3.client.util.ApiVersion;
import sfs3.client.util.LagMonitor;
import sfs3.client.util.NetDebugLevel;
import sfs3.client.util.SFSErrorCodes;

/**
 * The starting point of the <em>SFS3 Client Api</em>
 */
public class SmartFox implements ISmartFox, IDispatchable
{
    private final int MIN_PORT_VALUE = 0;
    private final int MAX_PORT_VALUE = 65535;
    /**
     * Built once from the bounds as "Valid range is 0..65535" and appended to every port error in
     * validateConfigData.
     */
    private final String PORT_VALID_RANGE = String.format("Valid range is %d..%d", MIN_PORT_VALUE, MAX_PORT_VALUE);
    private final String PROP_UDP_PROXY = "sfs.udp.proxyPort";
    
    /**
     * The <em>SmartFoxServer 3.x client API</em> version.
     */
    private final ApiVersion version = new ApiVersion(3, 2, 0, "RC");
    
    /**
     * Client type separator for config files.
     */
    private final char CLIENT_TYPE_SEPARATOR = ':';
	
    /**
     * The Logger object
     */
    protected Logger log;
	
    /**
     * The SmartFoxServer event dispatcher system
     */
    protected EventDispatcher dispatcher;

    /**
     * The thread pool used to dispatch events to registered listeners
     */
    protected ExecutorService eventThreadPool;
    
    /**
     * The thread pool for scheduled jobs like lag monitoring and reconnection
     */
    protected ScheduledExecutorService scheduler;
	
    /**
     * Interfaced component that manages the connection to the SmartFoxServer
     */
    protected BitSwarmClient bitSwarm;
    
    /**
     * Queue of postponed events thread safe mode
     */
    private final ConcurrentLinkedQueue<ApiEvent> eventsQueue;
    
    /**
     * True if the client is in the middle of the joining process
     */
    private volatile boolean isJoining = false;
    
    /**
     * The SmartFoxServer assigned session token 
     */
    private String sessionToken;
    
    /**
     * The UDP token assigned by the server
     */
    private String udpToken;
    
    /**
     * The ConfigData object storing the params entered by the user
     */
    private ConfigData cfgData;
	
    /**
     * The Room recently joined by the client
     */
    private Room lastJoinedRoom;
	
    /**
     * Represents the User corresponding to the Client
     */
    private User mySelf;
    
	/**
     * The Room Manager that controlls the client's knowledge of the game Rooms
     */
    private IRoomManager roomManager;
	
    /**
     * The User Manager that controlls the client's knowledge of connected Users
     */
    private IUserManager userManager;
	
    /**
     * The Buddy Manager holds all client's buddies and all the BuddyList-related information
     */
    private IBuddyManager buddyManager;
    
    /**
     * The LagMonitor class used for controlling the lag mamagement system
     */
    private LagMonitor lagMonitor;
    /**
     * Sent in every handshake request. setClientDetails rebuilds it as type:version with any ':'
     * inside either part replaced by a space, so the result holds exactly one ':'.
     */
    private String clientDetails = "Java/Android Client";
    
    /**
     * handshakeComplete is set by a normal handshake reply, and encryptionComplete is set by a
     * successful crypto event. isConnected needs the first, plus the second under useSSL, and
     * shutdownApi clears both.
     */
    private boolean handshakeComplete = false;
    private boolean encryptionComplete = false;
    
    /**
     * The node ID where the client is currently connected to
     * Use getter/setter to access this property
     */
    private String nodeId = null;
    
    /**
     * SmartFoxServer API main entry point
     */
	public SmartFox()
	{
		log = LoggerFactory.getLogger(getClass());
		// The cached pool runs the connect task and is handed to the transport as its thread pool
		// in init.
		eventThreadPool = Executors.newCachedThreadPool();
		// Runs the delayed socket close in disconnect and is passed to the transport config in
		// init.
		scheduler = Executors.newScheduledThreadPool(2);
		eventsQueue = new ConcurrentLinkedQueue<ApiEvent>();
		// init must come after the executors exist, because it copies both into the
		// ClientCoreConfig.
		init();
	}
	
	protected final void init()
    {
        dispatcher = new EventDispatcher(this);
        bitSwarm = new BitSwarmClient(this);
        
        ClientCoreConfig coreCfg = new ClientCoreConfig();
        coreCfg.threadPool = eventThreadPool;
        coreCfg.scheduler = scheduler;
        coreCfg.ioHandler = new SFSIOHandler(bitSwarm);
        
        bitSwarm.init(coreCfg);
        // Each transport event goes to a private handler below, which re-dispatches it under the
        // API's own event name.
        bitSwarm.addEventListener("connect", this::onTcpConnect);
        bitSwarm.addEventListener("disconnect", this::onTcpDisconnect);
        bitSwarm.addEventListener("connectionRetry", this::onTcpConnectionRetry);
        bitSwarm.addEventListener("connectionResume", this::onTcpConnectionResume);
        bitSwarm.addEventListener("udpConnect", this::onUdpInit);
        bitSwarm.addEventListener("udpDisconnect", this::onUdpDisconnect);
        bitSwarm.addEventListener("initCrypto", this::onInitCrypto);
        
        // resetState replaces these managers in the same way, discarding everything they knew.
        userManager = new SFSGlobalUserManager(this);
        roomManager = new SFSRoomManager(this);
        buddyManager = new SFSBuddyManager(this);
        
		isJoining = false;
		lastJoinedRoom = null;
		sessionToken = null;
		mySelf = null;
    }
	
	public BitSwarmClient getBitSwarm()
    {
        return bitSwarm;
    }

    @Override
    public ScheduledExecutorService getScheduler()
    {
        return scheduler;
    }

    public User getMySelf()
    {
        return mySelf;
    }
    
    public void setMySelf(User mySelf)
    {
        this.mySelf = mySelf;
    }

    public boolean isJoining()
    {
        return isJoining;
    }
    
    public void setJoining(boolean isJoining)
    {
        this.isJoining = isJoining;
    }
 
    @Override
    public String getVersion()
    {
        return version.toString();
    }
    
    @Override
    public ConfigData getConfig()
    {
        return cfgData;
    }
    
    @Override
    public String getSessionToken()
    {
        return sessionToken;
    }
    
    @Override
    public String getUdpToken()
    {
        return udpToken;
    }
    
    public Logger getLogger()
    {
        return log;
    }

    
    public Room getLastJoinedRoom()
    {
        return lastJoinedRoom;
    }

    
    public void setLastJoinedRoom(Room lastJoinedRoom)
    {
        this.lastJoinedRoom = lastJoinedRoom;
    }

    
    public List<Room> getJoinedRooms()
    {
        return roomManager.getJoinedRooms();
    }
    
    public IUserManager getUserManager()
    {
        return userManager;
    }
    
    @Override
    public IRoomManager getRoomManager()
    {
        return roomManager;
    }
    
    @Override
    public IBuddyManager getBuddyManager()
    {
        return buddyManager;
    }
    
    @Override
    public String getConnectionMode()
    {
        // Exposes the transport's mode enum by its constant name.
        return bitSwarm.getConnectionMode().name();
    }
    
    /**
     * Returns the complete URI that can be used for an HTTP file upload request
     * @return The URI that can be used for a file upload or <code>null</code> when the client is not connected or logged in.
     */
    public String getHttpUploadURI()
    {
        String prefix = "/";
        String endPoint = "WebServices";
        String uri = "SFSFileUpload";
        
        // Needs both isConnected and a non-null mySelf; before login this returns null even on an
        // open connection.
        if (isConnected() && mySelf != null)
        {
            String protocol = encryptionComplete ? "https://" : "http://";
            int port = encryptionComplete ? cfgData.httpsPort : cfgData.httpPort;
            String path = String.format("%s%s/%s?%s=%s", prefix, endPoint, uri, "sessHashId", sessionToken);
            return String.format("%s%s:%d%s", protocol, cfgData.host, port, path);
        }
        else
            return null;
    }
    
    @Override
    public ExecutorService getExecutor()
    {
        return eventThreadPool;
    }
    
    /**
     * Sets the thread pool used to dispatch incoming events. This method must be called before the connection is started.
     * 
     * @param executor the {@link ExecutorService} implementation that will be used to dispatch events.
     * @throws IllegalStateException if the connection is currently active.
     */
    @Override
    public void setExecutor(ExecutorService executor)
    {
        if (isConnected())
        {
            throw new IllegalStateException("Can't modify threadpool with an active connecion.");
        }
        // Replaces only this field. The ClientCoreConfig built in init keeps the pool it was given
        // then.
        eventThreadPool = executor;
    }
    
    /**
     * Sets the number of seconds that the API will try to automatically reconnect the socket connection to the server in case of an unexpected disconnection.
     * 
     * This method should always be called <b>before</b> starting the connection.
     * 
     * @param reconnectionSeconds the number of seconds the client will try to reconnect to the server before giving up.
     */
    @Override
    public void setReconnectionSeconds(int reconnectionSeconds)
    {
        // Writes directly into the transport's settings. disconnect reads the same value to decide
        // whether to send a manual-disconnection request first.
        bitSwarm.getConnSettings().reconnectionSeconds = reconnectionSeconds;
    }
    
    /**
     * Sets some details about the client that will be used to generate reports in the SmartFoxServer Administration Tool
     * 
     * @param clientType any string representing the type of the client, for example {@code Java/Android}
     * @param version the version of the client (for example {@code 0.1a}
     */
    @Override
    public void setClientDetails(String clientType, String version)
    {
        if (isConnected())
        {
            log.warn("setClientDetails() must be called before the connection is started");
            return;
        }
    
        // A null part becomes empty. For example, type "Java:Android" with version "1.0" gives
        // "Java Android:1.0", and a null type with "1.0" gives ":1.0".
        clientDetails = (clientType != null) ? clientType.replace(CLIENT_TYPE_SEPARATOR, ' ') : "";
        clientDetails += ":";
        clientDetails += (version != null) ? version.replace(CLIENT_TYPE_SEPARATOR, ' ') : "";
    }
    
    /**
     * Returns the current network debug level, or <em>NetDebugLevel.OFF</em> if no {@code ConfigData} has been supplied yet.
     * The debug level can be set from the {@code ConfigData} object
     * 
     * @return the current network debug level setting.
     */
    @Override
    public NetDebugLevel getNetDebugLevel()
    {
        if (cfgData != null)
            return cfgData.netDebugLevel;
        else
            return NetDebugLevel.OFF;
    }

    @Override
    public void addEventListener(String type, IEventListener listener)
    {
        dispatcher.addEventListener(type, listener);
    }

    @Override
    public void removeEventListener(String type, IEventListener listener)
    {
        dispatcher.removeEventListener(type, listener);
    }

    @Override
    public void removeAllEventListeners()
    {
        dispatcher.removeAll();
        
    }

    @Override
    public EventDispatcher getDispatcher()
    {
        // The dispatcher is not exposed here; listeners are managed only through the add and
        // remove methods above.
        throw new UnsupportedOperationException();
    }

    @Override
    public void dispatchEvent(ApiEvent event)
    {
        // Requires connect to have stored cfgData first. With threadSafeMode, the event waits in
        // eventsQueue until processEvents runs.
        if (cfgData.threadSafeMode)
            eventsQueue.add(event);
        else
            dispatcher.dispatchEvent(event);
    }
    
    @Override
    public void processEvents()
    {
        // Outside threadSafeMode nothing is ever queued, so there is nothing to drain.
        if (!cfgData.threadSafeMode)
        {
            return;
        }
        
        // Quick check
        if (eventsQueue.size() < 1)
            return;

        int i = 0;
        
        ApiEvent event;
        // poll empties the queue, including events that other threads add while this loop runs,
        // and i counts every event dispatched in this call.
        while ((event = eventsQueue.poll()) != null)
        {
            dispatcher.dispatchEvent(event);
            i++;
        }
        
        // The count is written only when debug logging is enabled.
        if (log.isDebugEnabled())
        {
            log.info("Processed " + i + " events");
        }
    }

    @Override
    public boolean isConnected()
    {
        // TCP socket connected and handshake completed
        if (bitSwarm.isConnected() && handshakeComplete)
        {
            // if secure mode is ON, encryption must have been initialized
            return cfgData.useSSL ? encryptionComplete : true;
        }
        return false;
    }

    @Override
    public boolean isUdpConnected()
    {
        return bitSwarm.isUdpConnected();
    }

    @Override
    public void connect(final ConfigData cfgData)
    {
        // The config is stored before validation, so an invalid one still becomes cfgData.
        // Validation throws IllegalArgumentException on the caller's thread before the connect
        // task is queued.
        this.cfgData = cfgData;
        
        validateConfigData(this.cfgData);
        
        // The connection is started on the event thread pool
        eventThreadPool.execute(() -> bitSwarm.connect(SmartFox.this.cfgData));
    }
    
    /**
     * Disconnects the client from the server if a connection was established previously. You can listen for the {@code SFSEvent.CONNECTION_LOST} event
     * to be notified about the termination of the connection. Some processing is done on
     * the client following the disconnection: the connection is closed and references to all
     * data objects such as Room, User, Invitation... are deleted. If a new connection needs
     * to be established, a new instance of SmartFox should be used.
     */
    @Override
    public void disconnect()
    {
        // Does nothing unless fully connected, which includes the period while the handshake or
        // crypto is still pending.
        if (isConnected())
        {
            int slowStopMillis = 0;
            
            // With reconnection enabled, the server first gets a manual-disconnection request and
            // the socket close is delayed 250 ms. Otherwise the close is scheduled with no delay.
            if (bitSwarm.getConnSettings().reconnectionSeconds > 0)
            {
                send(new ManualDisconnectionRequest());
                slowStopMillis = 250;
            }
            
            // The close runs on the scheduler, so disconnect returns before the socket is closed.
            scheduler.schedule(() -> bitSwarm.disconnect(), slowStopMillis, TimeUnit.MILLISECONDS);
        }
    }
    
    /**
     * Immediately shuts down the connection if a connection was established previously without attempting a graceful logout
     * from the SmartFoxServer.
     * 
     * @throws IllegalStateException if the client is not connected.
     */
    @Override
    public void killConnection()
    {
        if (!isConnected())
            throw new IllegalStateException("The client is not connected");

        
        // Unlike disconnect, this sends no request and closes at once on the calling thread.
        bitSwarm.killConnection();
    }
    
    @Override
    public String getNodeId()
    {
        // The stored node id is hidden while not connected, but shutdownApi does not clear the
        // field.
        return isConnected() ? nodeId : null;
    }

    @Override
	public void setNodeId(String nodeId)
	{
		this.nodeId = nodeId;
	}
    
    /**
     * validates all the config object parameters supplied in the {@code ConfigData} object, are valid.
     * @param cfgData The {@link ConfigData} object that will be posted when {@code connect} is called on this object
     */
    private void validateConfigData(ConfigData cfgData)
    {
        // Checks run in order and the first failure wins, so an empty host is reported even if the
        // ports are also out of range.
        if (cfgData.host == null || cfgData.host.isEmpty())
            throw new IllegalArgumentException("Invalid Host/IpAddress");

        
        if (cfgData.zone == null || cfgData.zone.isEmpty())
            throw new IllegalArgumentException("Invalid Zone name");

        
        // The bounds are inclusive: 0 and 65535 pass, while -1 and 65536 fail.
        if (cfgData.port < MIN_PORT_VALUE || cfgData.port > MAX_PORT_VALUE)
            throw new IllegalArgumentException("Invalid TCP port. " + PORT_VALID_RANGE);

        
        if (cfgData.udpPort < MIN_PORT_VALUE || cfgData.udpPort > MAX_PORT_VALUE)
            throw new IllegalArgumentException("Invalid UDP port. " + PORT_VALID_RANGE);

        
        if (cfgData.httpPort < MIN_PORT_VALUE || cfgData.httpPort > MAX_PORT_VALUE)
            throw new IllegalArgumentException("Invalid HTTP port. " + PORT_VALID_RANGE);

        
        if (cfgData.httpsPort < MIN_PORT_VALUE || cfgData.httpsPort > MAX_PORT_VALUE)
            throw new IllegalArgumentException("Invalid HTTPS port. " + PORT_VALID_RANGE);

        
        // Local testing for Unsafe SSL only
        if (cfgData.useSSL && cfgData.allowUnsafeSSL)
        {
            try
            {
                InetAddress addr = InetAddress.getByName(cfgData.host);
                
                if (!addr.isLoopbackAddress() && !addr.isSiteLocalAddress())
                    throw new IllegalArgumentException("Unsafe SSL can only be used for local testing.");
            }
            catch (UnknownHostException e)
            {
                throw new IllegalArgumentException("Unexpected issue verifying the current host: " + e);
            }
        }
    }
    
    /**
     * Initializes the UDP communication channel. This method should only be called after the client is connected and logged in.
     * 
     * <p>System property <code>sfs.udp.proxyPort</code> can be used to override the data supplied in {@code ConfigData}:
     * when set, the UDP connection goes to 127.0.0.1 on the given port.</p>
     * 
     * <p>Use case:</p>
     * <pre><code> // Override the default udp port provided in ConfigData object with 9900
     * System.setProperty("sfs.udp.proxyPort", "9900") </code></pre>
     * 
     * @throws IllegalStateException if the client is not connected and logged in.
     */
    @Override
    public void connectUdp()
    {
        // mySelf being null means not logged in, so a plain TCP connection is not enough here.
        if (!isConnected() || mySelf == null)
            throw new IllegalStateException("Cannot initialize UDP protocol until the client is connected and logged in");

        // quick way (for dev purposes) to use a different server proxy by using the system property. Use case:  
        // System.setProperty("sfs.udp.proxyPort", "9900") to override the default udp port provided in ConfigData object with 9900 
        String proxyPort = System.getProperty(PROP_UDP_PROXY);
        
        // These params will chose the system property override or the config values by default
        String targetHost;
        int targetPort;
        
        if (proxyPort != null)
        {
            targetHost = "127.0.0.1";
            // The property replaces both host and port. A non-numeric value makes parseInt throw
            // NumberFormatException.
            targetPort = Integer.parseInt(proxyPort);
        }
        else
        {
            targetHost = cfgData.host;
            targetPort = cfgData.udpPort;
        }
        
        bitSwarm.connectUdp(targetHost, targetPort);
    }
    
    /**
     * Shuts down the UDP transport channel. The TCP connection is not affected by this call.
     */
    @Override
    public void disconnectUdp()
    {
        // Unlike connectUdp, this does no connection or login check.
        bitSwarm.disconnectUdp();
    }
    
    /**
     * Sends a request to the server.
     * 
     * <p>If the client is not connected, or the request fails validation or execution, a warning is logged and nothing is sent.</p>
     * 
     * @param request the {@link IClientRequest} to send to the server 
     */
    @Override
    public void send(IClientRequest request)
    {
        // This covers the period before the handshake completes, so normal requests cannot go out
        // until then.
        if (!isConnected())
        {
            log.warn("Client is not connected. Request cannot be sent: " + request);
            return;
        }

        try
        {
            // Join transaction check
            if (request instanceof JoinRoomRequest)
            {
                // Only one JoinRoomRequest may be in flight. The flag is cleared through
                // setJoining(false), handleLogout, shutdown or a failure before the send.
                if (isJoining)
                {
                    log.warn("Cannot send a 'JoinRoomRequest' while another JoinRoom transaction is ongoing");
                    return;
                }
                else
                    isJoining = true;

            }
            
            // Validate and run any specific internal client logic tied to the request 
            request.validate(this);
            // execute runs the request's client-side logic before the send. Only after validate
            // and execute both return is the built message given to the transport.
            request.execute(this);
            
            // Send to the server
            bitSwarm.send(request.getRequest());
        }
        catch (SFSValidationException valEx)
        {
            // Validation failed --> show details
            String errorMessage = valEx.getMessage();
            
            // Each validation error is appended after the exception message on its own line,
            // starting with a tab.
            for (String err : valEx.getErrors())
            {
                errorMessage += "\t" + err + '\n';
            }

            log.warn(errorMessage);

            if (request instanceof JoinRoomRequest)
                isJoining = false;
        }

        catch (Exception ex)
        {
            // Any other failure is logged with its stack trace and swallowed, so the caller gets
            // no exception from this path.
            log.warn(ex.getMessage(), ex);

            if (request instanceof JoinRoomRequest)
                isJoining = false;
        }

    }
    
    /*................................ LAG MONITORING ........................................*/
    
    /**
     * Enables or disables the Lag Monitor.
     * 
     * <p>This method requires that the client is logged in a Zone.</p>
     * 
     * @param isActive pass {@code true} to enable lag monitor, {@code false} to disable it.
     * @param interval the interval at which lag requests are sent, in seconds.
     * @param queueSize the size of the internal request queue
     * 
     * @see #connect(ConfigData)
     */
    public void enableLagMonitor(boolean isActive, int interval, int queueSize)
    {
        // Logs and returns without any change when no user is logged in.
        if (mySelf == null)
        {
            log.warn("Lag Monitoring requires that you are connected and logged in a Zone first");
            return;
        }
        
        if (isActive)
        {
            // Already active
            if (lagMonitor != null)
                return;

            
            lagMonitor = new LagMonitor(this, interval, queueSize);
            lagMonitor.start();
        }
        else
        {
            if (lagMonitor != null)
            {
                // The monitor is stopped and dropped, so a later enable builds a new one with the
                // new arguments.
                lagMonitor.stop();
                lagMonitor = null;
            }
        }
    }
    
    /**
     * Enables/disables lag monitoring with an interval of 4 seconds and a queue size of 10.
     * 
     * @param isActive <code>true</code> to enable lag monitoring, <code>false</code> to disable it.
     */
    public void enableLagMonitor(boolean isActive)
    {
        // The defaults are a 4-second interval and a queue of 10.
        enableLagMonitor(isActive, 4, 10);
    }
    
    /**
     * Enables/disables lag monitoring with a queue size of 10.
     * 
     * @param isActive <code>true</code> to enable lag monitoring, <code>false</code> to disable it.
     * @param interval the interval at which lag requests are sent, in seconds
     */
    public void enableLagMonitor(boolean isActive, int interval)
    {
        // Default queue size value
        enableLagMonitor(isActive, interval, 10);
    }
    
    /**
     * Returns the current LagMonitor object or null if the lag monitoring system is deactivated.
     * 
     * @return the LagMonitor object.
     */
    @Override
    public LagMonitor getLagMonitor()
    {
        return lagMonitor;
    }
    
    /**
     * Runs some internal logic to clean up the current API state
     */
    @Override
    public void handleLogout()
    {
        // Clears the user-facing state only. Tokens, handshake flags and listeners remain until a
        // shutdown.
        resetState();
    }
    
    private void resetState()
    {
        // The monitor is stopped and dropped, so enabling it after a new login starts a new one.
        if (lagMonitor != null && lagMonitor.isRunning())
            lagMonitor.stop();

        lagMonitor = null;

        
        // New managers discard every known Room, User and buddy. Session tokens and connection
        // flags are not touched here, which is why shutdownApi clears them separately.
        userManager = new SFSGlobalUserManager(this);
        roomManager = new SFSRoomManager(this);
        buddyManager = new SFSBuddyManager(this);
        
        lastJoinedRoom = null;
        isJoining = false;
        
        mySelf = null;
    }
    
    /*................................ SHUTDOWN ......................................*/
    
    /**
     * Stops any executor spawned by the API
     */
    protected void stopExecutors()
    {
        // shutdownNow interrupts running tasks and drops queued ones, such as a pending delayed
        // disconnect.
        scheduler.shutdownNow();
        eventThreadPool.shutdownNow();
    }
    
    /** 
     * Removes all listeners, resets all internal data and stops all threads 
     */

    private void shutdownApi()
    {
        // We need to delay this a bit because of the threaded nature of the process.
        // Some components could regenerate some events after the socket has closed.
        // If we call removeAllListeners here those events will actually be dispatched, which is unexpected
        
        Runnable run = () -> 
        {
            // The work runs on its own thread, so transport handlers that may run on these pools
            // can call shutdownApi directly while the pools are stopped.
            stopExecutors();

            try
            {
                // Give it a bit of slack.. to make sure all threads did their cleanup and hence avoid concurrency issues
                Thread.sleep(500);
            }
            catch (InterruptedException e)
            {
                log.warn("Bad timing!", e);
            }

            // Reset all
            handshakeComplete = false;
            encryptionComplete = false;
            
            sessionToken = null;
            udpToken = null;
            
            resetState();
            
            // Listeners are removed only after the delay and the reset, which is the last step of
            // the shutdown.
            dispatcher.removeAll();
        };

        // Starts the cleanup and returns at once, so callers do not wait the 500 ms.
        new Thread(run, "ShutdownThread").start();
    }
    

	/*.................................. HANDSHAKE ....................................*/

    @Override
	public void handleHandShake(ISFSObject responseParams)
	{
		// The reply takes one of three shapes: "rt" carries a reconnection result, "ec" an error,
		// and anything else a fresh handshake.
		if (responseParams.containsKey("rt"))
		{
			Boolean success = responseParams.getBool("rt");
			// A reconnection refreshes only the session token and passes the success flag on to
			// the transport; handshakeComplete is left unchanged.
			this.sessionToken = responseParams.getShortString("tk");
			
			bitSwarm.completeReconnection(success);
		}
		else if (responseParams.containsKey("ec"))
		{
		    short errorCode = responseParams.getShort("ec");
		    // The message is built from error code ec with the strings in "ep" as its parameters.
		    String errMessage = SFSErrorCodes.getErrorMessage(errorCode, responseParams.getStringArray("ep").toArray());
            
            HashMap<String, Object> evtParams = new HashMap<String, Object>();
            evtParams.put("success", false);
            evtParams.put("errorMessage", errMessage);
            evtParams.put("errorCode", errorCode);
            
            // An error reply raises a connection event with success false but does not shut the
            // API down here.
            dispatchEvent(new SFSEvent("connection", evtParams));
		}
		else
		{
		    // Set before the remaining steps, so without useSSL isConnected becomes true as soon
		    // as the socket is up and this branch has run.
		    handshakeComplete = true;
		    
			sessionToken = responseParams.getShortString("tk");
			udpToken = responseParams.getShortString("ut");
			// The server's compression threshold "ct" and maximum message size "ms" are pushed
			// into the transport before any request is sent.
			bitSwarm.setCompressionThreshold(responseParams.getInt("ct"));
			bitSwarm.setMaxMessageSize(responseParams.getInt("ms"));
			
			if (this.log.isDebugEnabled())
			{
			    String message = String.format("Handshake response: ct => %d", bitSwarm.getConnSettings().compressionThreshold);
			    this.log.debug(message);
			}
			
			// Under useSSL the connection event is deferred to onInitCrypto, which also replaces
			// both tokens.
			if (cfgData.useSSL)
			{
			    bitSwarm.initCrypto();
			}
			else
			{
			    // No SSLHandshake needed, we're all done!
                HashMap<String,Object> evtParams = new HashMap<String,Object>();
                evtParams.put("success", true);
                dispatchEvent(new SFSEvent("connection", evtParams));
			}
		}
	}
	
	/*.................................. CONNECTION EVENT LISTENERS ....................................*/

    private void onTcpConnect(ApiEvent event)
    {
        // The event must carry "success", and when it is true also "isReconnection"; unboxing a
        // missing value throws NullPointerException.
        Boolean success = (Boolean) event.getParam("success");
        
        if (success)
        {
            // Prepare Handshake Request
            boolean isReconnection = (Boolean) event.getParam("isReconnection");
            // A reconnection sends back the previous sessionToken, while a first connect sends
            // null. The API version and clientDetails go with it.
            HandshakeRequest handshakeRequest = new HandshakeRequest(
                    version.canonical(),
                    isReconnection ? sessionToken : null,
                    this.clientDetails);
            
            // Send it to the server
            try
            {
                // Sent straight through the transport, bypassing send(), because isConnected is
                // still false until the handshake reply arrives.
                bitSwarm.send(handshakeRequest.getRequest());
            }
            catch (Exception e)
            {
                log.error("Failed to send Handshake request", e);
            }
        }
        else
        {
            // Connection failed at first attempt
            dispatchEvent(new SFSEvent("connection", event.getParams()));
            
            // The shutdownApi() creates a new thread so it's safe to call it directly from here.
            shutdownApi();
        }
    }
    
    /**
     * Any TCP drop becomes connectionLost, and the whole API state is then torn down.
     */
    private void onTcpDisconnect(ApiEvent event)
    {
        dispatchEvent(new SFSEvent("connectionLost", event.getParams()));
            
        shutdownApi();
    }
    
    /**
     * Retry and resume events are only relayed under the API's names; no client state changes.
     */
    private void onTcpConnectionRetry(ApiEvent event)
    {
        dispatchEvent(new SFSEvent("connectionRetry", event.getParams()));
    }
    
    private void onTcpConnectionResume(ApiEvent event)
    {
        dispatchEvent(new SFSEvent("connectionResume", event.getParams()));
    }
    
    /**
     * UDP connect and drop events are relayed unchanged; the TCP state stays as it is.
     */
    private void onUdpInit(ApiEvent event)
    {
        dispatchEvent(new SFSEvent("udpConnection", event.getParams()));
    }
    
    private void onUdpDisconnect(ApiEvent event)
    {
        dispatchEvent(new SFSEvent("udpConnectionLost", event.getParams()));
    }
    
    private void onInitCrypto(ApiEvent event)
    {
        // Success sets encryptionComplete, which makes isConnected true under useSSL, and swaps in
        // the tokens from the crypto step.
        boolean success = (Boolean) event.getParam("success");
        
        if (success)
        {
            encryptionComplete = true;
            sessionToken = (String)event.getParam("sessionToken");
            udpToken = (String) event.getParam("udpToken");
        }

        
        // Both outcomes raise the connection event with the transport's params, so listeners see a
        // failure before teardown starts.
        dispatchEvent(new SFSEvent("connection", event.getParams()));
        
        // A failed crypto setup ends the session the same way a failed first connect does.
        if (!success)
            shutdownApi();
    }

}
