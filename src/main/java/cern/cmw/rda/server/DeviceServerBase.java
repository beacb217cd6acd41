package cern.cmw.rda.server;

import cern.cmw.BadParameter;
import cern.cmw.Config;
import cern.cmw.Data;
import cern.cmw.IOError;
import cern.cmw.InternalException;
import cern.cmw.Logger;
import cern.cmw.rda.Version;
import cern.cmw.rda.corba.Util;

/*
 * User server must extend this class and implement its abstract methods
 * get, set, monitorOn and monitorOff.
 *********************************************************************/

public abstract class DeviceServerBase {
	
	// The single instance of this class.
	// It is used to control the singleton generation.
	private static DeviceServerBase INSTANCE = null;
	
	// The Server requires reference to RDAServer
	private final RDAServerImpl rdaServer;
	// The immutable server name
	private final String serverName;
	
	/*
	 *********************************************************************
	 * Public methods to be implemented by the user
	 *********************************************************************
	 */
	
	/*
	 * Super constructor. Must be called by any child implementation.
	 */
	public DeviceServerBase(String serverName) throws InternalException {
		// INSTANCE is assigned before any module is initialised, so even a constructor that fails
		// later keeps blocking a second instance.
		if(INSTANCE != null) {
			throw new InternalException("Server already created");
		}
		INSTANCE = this;
		this.serverName = serverName;
		// Initialize all necessary modules
		if(!Config.loaded())       Config.load();
		if(!Logger.initialized())  Logger.init();
		Util.init(null);
		// The loggers are created eagerly, so later calls from ClientConnection find them already
		// set up.
		getGlobalLogger();
		getCallsLogger();
		Logger.getLogger("clients"); 
		getSubscriptionsLogger();
		// Create self
		rdaServer = new RDAServerImpl(serverName, this);
	}

	/*
	 * User servers must implement this method. The implementation must
	 * provide code to be executed upon every Client (any) 'get' call
	 * of any property of any device. The method may throw BadParameter
	 * or IOError; the corresponding error is then returned to the client. 
	 */
	public abstract Data get(IOPoint ip, Data context)
	throws BadParameter, IOError;

	/*
	 * User servers must implement this method. The implementation must
	 * provide code to be executed upon every Client (any) 'set' call
	 * of any property of any device. The method may throw BadParameter
	 * or IOError; the corresponding error is then returned to the client. 
	 */
	public abstract void set(IOPoint ip, Data value, Data context)
	throws BadParameter, IOError;

	/*
	 * User servers must implement this method. The implementation must
	 * provide code to be executed upon every Client (any) 'monitorOn' 
	 * call. The purpose of this method is to create necessary 
	 * infrastructure and obtain required resources for the future value
	 * data change listening. The method may throw BadParameter or
	 * IOError; the corresponding error is then returned to the client. 
	 */
	public abstract void monitorOn(IOPoint ip, ValueChangeListener listener)
	throws BadParameter, IOError;

	/*
	 * User servers must implement this method. The implementation must
	 * provide code to be executed upon every Client (any) 'monitorOff' 
	 * call. The purpose of this method is to destroy infrastructure 
	 * and release resources allocated in 'monitorOn' when the client is 
	 * no longer interested in monitoring the property.
	 * The method should not throw any exceptions because it may be called
	 * by the RDAServer when cleaning after dead client, such that no 
	 * client will be actually notified.
	 */
	public abstract void monitorOff(IOPoint ip, ValueChangeListener listener);
	
	/*
	 * Must return the class name of the specified device.
	 * The base implementation always returns UNKNOWN.
	 */
	public String getClassName(String deviceName) throws BadParameter {
		return "UNKNOWN";
	}
	
	/*
	 * Starts the server.
	 * May be overridden by users if necessary.
	 */
	public void runServer() throws InternalException {
		rdaServer.runServer();
	}
	
	/*
	 * Allows for the clean shutdown of the server.
	 * The base implementation is no-op.
	 */
	public void shutDown() {}
	
	public int getVersion(String component) throws BadParameter {
		// A null component throws NullPointerException here. ClientConnection rejects null before
		// calling, but direct callers must not pass null.
		if(component.equals("rda")) return Version.versionAsInt;
		// By default no other components are supported
		throw new BadParameter(component+" is unknown");
	}
	
	/*
	 * Server statuses.
	 */
	public enum Status {
		/**
		 * The numbers are given explicitly, so reordering the constants does not change the value
		 * returned by getValue.
		 */
		GREEN(0), YELLOW(1), RED(2);

		private final int value;

		Status(int value) {
			this.value = value;
		}
		
		public int getValue() {
			return value;
		}
	}
	
	public Status getStatus() {
		return Status.GREEN;
	}
	
	public Data getState() {
		return rdaServer.getServerState().getServerState();
	}
	
	/*
	 *********************************************************************
	 * Static helper methods
	 *********************************************************************
	 */
	
	/*
	 * Returns the 'global' logger shared by all device servers
	 * of this process.
	 */
	public static Logger getGlobalLogger() {
		return Logger.getLogger("global");
	}
	
	/*
	 * Returns the logger specific for "calls"
	 */
	public static Logger getCallsLogger() {
		return Logger.getLogger("calls");
	}
	
	/*
	 * Returns the logger specific for "subscriptions"
	 */
	public static Logger getSubscriptionsLogger() {
		return Logger.getLogger("subscriptions");
	}
	
	/*
	 * Returns the server name if created.
	 * Returns null otherwise.
	 */
	public static String getServerName() {
		String serverName = null;
		// Returns null until a subclass constructor has run.
		if(INSTANCE != null) {
			serverName = INSTANCE.serverName;
		}
		return serverName;
	}
}
