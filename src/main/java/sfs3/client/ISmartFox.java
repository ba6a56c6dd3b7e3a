/*
 * Declares the client API that SmartFox implements. It covers connection control over TCP and UDP,
 * listener registration and event dispatch, session data such as tokens, the current user, joined
 * rooms and node id, and access to the managers, the transport and the executors. handleHandShake,
 * handleLogout and the setters change session state directly, so SmartFox applies no connection
 * check to them.
 */
package sfs3.client;

import com.smartfoxserver.entities.data.ISFSObject;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;

import sfs3.client.bitswarm.BitSwarmClient;
import sfs3.client.core.ApiEvent;
import sfs3.client.core.IEventListener;
import sfs3.client.entities.Room;
import sfs3.client.entities.User;
import sfs3.client.entities.managers.IBuddyManager;
import sfs3.client.entities.managers.IRoomManager;
import sfs3.client.entities.managers.IUserManager;
import sfs3.client.requests.IClientRequest;
import sfs3.client.util.LagMonitor;
import sfs3.client.util.NetDebugLevel;

public interface ISmartFox
{
	
	// Gets the API string version
	String getVersion();
    ExecutorService getExecutor();
    void setExecutor(ExecutorService executor);
    void addEventListener(String eventType, IEventListener listener);
    void removeEventListener(String eventType, IEventListener listener);
    void removeAllEventListeners();
    Room getLastJoinedRoom();
    NetDebugLevel getNetDebugLevel();
    IRoomManager getRoomManager();
    IUserManager getUserManager();
    IBuddyManager getBuddyManager();
    /**
     * SmartFox queues the event when threadSafeMode is on and otherwise hands it straight to the
     * dispatcher. It needs a config stored by connect first.
     */
    void dispatchEvent(ApiEvent apiEvent);
    void handleHandShake(ISFSObject responseParams);
    void handleLogout();
    void setJoining(boolean isJoining);
    void setLastJoinedRoom(Room lastJoinedRoom);
    void connect(ConfigData cfgData);
    void disconnect();
    void killConnection();
    void connectUdp();
    void disconnectUdp();
    void setMySelf(User user);
    User getMySelf();
    /**
     * A value above 0 also makes disconnect send a manual-disconnection request before closing.
     */
    void setReconnectionSeconds(int reconnectionSeconds);
    void setClientDetails(String clientType, String version);
    LagMonitor getLagMonitor();
    List<Room> getJoinedRooms();
    ConfigData getConfig();
    String getSessionToken();
    String getUdpToken();
    String getConnectionMode();
    boolean isConnected();
    boolean isUdpConnected();
    void send(IClientRequest request);
    BitSwarmClient getBitSwarm();
    ScheduledExecutorService getScheduler();
    /**
     * Drains queued events on the caller's thread. It does nothing unless threadSafeMode is on.
     */
    void processEvents();
    String getNodeId();
	void setNodeId(String nodeId);
}
