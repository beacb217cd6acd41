/*
 * Wraps a remote server's administration object, found by name, and forwards each call to it. The
 * constructor loads the configuration if needed and initialises the ORB, then resolves the name
 * through CorbaResolver and narrows the reference. Most methods convert CORBA data with Converter,
 * wrap CORBA structures, or turn CORBA exceptions into the library's own exceptions. Two pieces of
 * static state are shared by all instances: the cache flag, which is read only while a constructor
 * runs, and the timeout, which is set on the ORB's policy manager.
 */
package cern.cmw.adm;

import cern.cmw.BadParameter;
import cern.cmw.Config;
import cern.cmw.Data;
import cern.cmw.InternalException;
import cern.cmw.LogLevel;
import cern.cmw.NoConnection;
import cern.cmw.NoPermission;
import cern.cmw.corba.admin.ServerAdminHelper;
import cern.cmw.corba.admin.ServerAdminPackage.DetailedStatus;
import cern.cmw.corba.admin.ServerAdminPackage.UnknownLogger;
import cern.cmw.rda.corba.Converter;
import cern.cmw.rda.corba.Util;

import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.ORB;
import org.omg.CORBA.Policy;
import org.omg.CORBA.PolicyManager;
import org.omg.CORBA.PolicyManagerHelper;
import org.omg.CORBA.SetOverrideType;
import org.omg.CORBA.SystemException;

public class ServerAdmin
{
	/**
	 * Read only inside the constructor, so a change affects only ServerAdmin objects created
	 * afterwards; while false, every construction asks the directory again.
	 */
	private static boolean useCache = false;
	
	private final cern.cmw.corba.admin.ServerAdmin serverAdmin;

	public ServerAdmin(String name) throws BadParameter, NoConnection, InternalException
	{
		if(!Config.loaded())
		{
			Config.load();
		}
		// The ORB must be initialised before resolving, because resolution turns the directory
		// endpoint into a reference with Util.orb().
		Util.init(null);
		
		org.omg.CORBA.Object obj = null;
		// Throws BadParameter for names that are unknown, unbound, outside the RDA domain or
		// without a valid endpoint, and InternalException when the directory operation fails; with
		// the cache on, a cached failure is thrown again until the cache is flushed.
		obj = CorbaResolver.resolve(name, useCache);
		
		try
		{
			// BAD_PARAM means the object is not of the ServerAdmin type; any other CORBA system
			// exception raised while narrowing is reported as NoConnection.
			serverAdmin = ServerAdminHelper.narrow(obj);
		}
		catch(BAD_PARAM ex)
		{
			throw new BadParameter("Server '" + name + "' doesn't implement ServerAdmin interface");
		}
		catch(SystemException ex)
		{
			throw new NoConnection("Server '" + name + "' is down or unreachable");
		}
	}

	public ServerInformation getServerInformation()
	{
		return new ServerInformation(serverAdmin.getServerInformation());
	}

	public Status getStatus()
	{
		// The CORBA enum is mapped through its integer value, so Status.fromInt must accept every
		// value the server can send.
		return Status.fromInt(serverAdmin.getStatus().value());
	}

	public DetailedStatus[] getDetailedStatus()
	{
		return serverAdmin.getDetailedStatus();
	}

	public Data getState()
	{
		return Converter.fromCorba(serverAdmin.getState()); 
	}

	public Data getDetailedState()
	{
		return Converter.fromCorba(serverAdmin.getDetailedState()); 
	}

	public Data getConfiguration()
	{
		return Converter.fromCorba(serverAdmin.getServerConfig());
	}

	public LoggerInfo[] getLoggerInfos()
	{
		// create array to return
		cern.cmw.corba.admin.ServerAdminPackage.LoggerInfo[] loggerInfos;
		
		loggerInfos = serverAdmin.getLoggerInfos();
		// One wrapper is made per element, in the same order; an empty reply gives an empty array.
		LoggerInfo[] loggerInfosWrapper = new LoggerInfo[loggerInfos.length];
		
		for(int i = 0; i < loggerInfosWrapper.length; i++)
		{
			loggerInfosWrapper[i] = new LoggerInfo(loggerInfos[i]);
		}
		
		return loggerInfosWrapper;
	}

	/**
	 * Only this method turns CORBA system exceptions into NoConnection; the other calls let them
	 * propagate unchecked.
	 */
	public String getLogType() throws NoConnection
	{
		try
		{
			return serverAdmin.getLogType();
		}
		catch(SystemException ex)
		{
			throw new NoConnection(ex.getMessage());
		}
	}

	public void setLogLevel(String logger, LogLevel level) throws BadParameter
	{
		try
		{
			// UnknownLogger means the server has no logger with this name.
			serverAdmin.setLogLevel(logger, level.toCorba());
		}
		catch(UnknownLogger ex)
		{
			throw new BadParameter("Logger '" + logger + "' is unknown");
		}
	}

	public void setLogLevels(LogLevel level)
	{
		serverAdmin.setLogLevels(level.toCorba());
	}

	public void shutdown(String password) throws NoPermission
	{
		try
		{
			// The password is checked by the server; a refusal keeps its message when rethrown as
			// the library NoPermission.
			serverAdmin.shutdown_server(password);
		}
		catch(cern.cmw.corba.cmw.NoPermission ex)
		{
			throw new NoPermission(ex.getMessage());
		}
	}

	public int restart(String password) throws NoPermission
	{
		try
		{
			return serverAdmin.restart_server(password);
		}
		catch(cern.cmw.corba.cmw.NoPermission ex)
		{
			throw new NoPermission(ex.getMessage());
		}
	}
	
	public void kill(String password) throws NoPermission
	{
		try
		{
			serverAdmin.kill_server(password);
		}
		catch(cern.cmw.corba.cmw.NoPermission ex)
		{
			throw new NoPermission(ex.getMessage());
		}
	}

	public String command(String operation, Data params)
	{
		return serverAdmin.Command(operation, Converter.toCorba(params));
	}
	
	/**
	 * Sets connection timeout on all operations.
	 * 
	 * @param timeout is in milliseconds
	 */
	public static void setTimeout(int timeout) throws InternalException
	{
		try
		{
			// For example, a timeout of 1500 ms is inserted as 15,000,000 units of 100 ns.
			ORB orb = Util.orb();
			
			
	        // Converted to long before multiplying, so the int does not overflow.
	        Any any = orb.create_any();
	        // times are stated in 100 nanoseconds unit
	        any.insert_ulonglong(timeout*10000L);
	        
	        Policy[] policies = new Policy[1];
	        policies[0] = orb.create_policy(org.omg.Messaging.RELATIVE_RT_TIMEOUT_POLICY_TYPE.value,
	                                         any);
	        
	        PolicyManager pm = PolicyManagerHelper.narrow(orb.resolve_initial_references("ORBPolicyManager"));
	        // ADD_OVERRIDE keeps any overrides already set on the ORB policy manager; every
	        // failure here, checked or not, becomes an InternalException.
	        pm.set_policy_overrides (policies,  SetOverrideType.ADD_OVERRIDE);
	        
		}
		catch(Exception ex)
		{
			throw new InternalException("Can't set timeout: " + ex);
		}
	}
	
	/**
	 * Enable or disable Server name resolution cache.
	 * If enabled, the server is resolved only once time and the value is kept during some time.
	 * To be used only if you know issues that brings this feature. Default value: false (disabled)
	 * @param useCache enable cache if true
	 */
	public static void setCacheEnabled(boolean useCache)
	{
		ServerAdmin.useCache = useCache;
	}

	/**
	 * Is Server name resolution cache enabled.
	 * @return true is cache is enabled
	 */
	public static boolean isCacheEnabled()
	{
		return useCache;
	}
}
