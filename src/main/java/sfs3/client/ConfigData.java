/*
 * Holds the settings that SmartFox.connect stores and checks before it starts the transport. The
 * host and zone must be non-empty, and each of the four ports must lie in 0..65535. Every field is
 * public and mutable and starts from the default shown.
 */
package sfs3.client;

import sfs3.client.util.NetDebugLevel;

/**
 * Configuration class required to start up the API and connect to the server.
 */
public final class ConfigData
{
    /**
     * The IP address or the Host Name of the SFS2X instance
     */
    public String host = "127.0.0.1";
    
    /**
     * The TCP port of the SFS2X instance
     */
    public int port = 9977;
    
    /**
     * The UDP port of the SFS2X instance
     */
    public int udpPort = 9977;
    
    /**
     * The HTTP port of the embedded Web Server
     */
    public int httpPort = 8088;
    
    /**
     * The HTTPs port of the embedded Web Server
     */
    public int httpsPort = 8843;
    
    /**
     * The SFS2X Zone to join
     */
    public String zone;
    
    /**
     * TCP connection timeout in milliseconds
     */
    public int tcpConnectionTimeout = 2000;
    
    /**
     * The settings for the BlueBoxProxy
     */
    public BlueBoxCfg blueBox = new BlueBoxCfg();
    
    /**
     * SmartFox.getNetDebugLevel returns this value once a config has been supplied.
     */
    public NetDebugLevel netDebugLevel = NetDebugLevel.OFF;
    
    /**
     * Enable the SSL encryption active
     */
    public boolean useSSL = false;
    
    
    /**
     * This is accepted only together with useSSL when the host resolves to a loopback or
     * site-local address. Any other host makes connect throw IllegalArgumentException.
     */
    public boolean allowUnsafeSSL = false;
    
    public boolean useTcpFallback = true;
    
    /**
     * When true, SmartFox queues every event, and listeners run only when the application calls
     * processEvents.
     */
    public boolean threadSafeMode = false;
    
    /**
     * Enable or disables the use of the TCP_NO_DELAY socket option
     */
    public boolean useTcpNoDelay = true;
    
    public static final class BlueBoxCfg
    {
        /**
         * Enable or disables BlueBox
         */
        public boolean isActive = true;
        public boolean debug = false;
        public int pollingRateMs = 700;
    }
}
