package cern.cmw.adm;

import cern.cmw.BadParameter;
import cern.cmw.InternalException;
import cern.cmw.directory.client.Directory;
import cern.cmw.directory.client.DirectoryException;
import cern.cmw.directory.client.OperationFailedException;
import cern.cmw.directory.client.ServerInfo;
import cern.cmw.rda.corba.Util;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.omg.CORBA.BAD_PARAM;

public class CorbaResolver
{
	// cache variable: time to wait before be obliged to resolve again server name
	private final static long CACHE_TIME_MS = 10000L;

	// cache storage
	private final static Map<String,Object> CACHE;
	static
	{
		// Values are either a resolved object or the BadParameter/InternalException from a failed
		// resolution, so failures are cached and rethrown too.
		CACHE  = new HashMap<String,Object>();
	}

	// time of the last time we flushed the cache
	private static Date lastFlush = new Date();
	
	/**
	 * Synchronized because CACHE is a plain HashMap and lastFlush is shared static state. Expiry
	 * clears the whole cache rather than single entries, so an entry lives anywhere from 0 to just
	 * over CACHE_TIME_MS.
	 */
	public static synchronized org.omg.CORBA.Object resolve(String serverName, boolean useCache) throws InternalException, BadParameter
	{	
		org.omg.CORBA.Object obj = null;
		
		if(useCache)
		{
			// we flush the cache if CACHE_TIME_MS milliseconds elapsed since last flush
			Date currentTime = new Date();
			if(currentTime.getTime() - lastFlush.getTime() > CACHE_TIME_MS)
			{
				CACHE.clear();
				lastFlush = currentTime;
			}

			if(CACHE.containsKey(serverName))
			{
				Object o = CACHE.get(serverName);
				
				// We don't create any warning for ClassCastException as it's not possible to happen.				
				if(o instanceof org.omg.CORBA.Object)
				{
					obj = (org.omg.CORBA.Object)o;
				}
				else if(o instanceof BadParameter)
				{
					// The same exception instance is rethrown on every hit, so its stack trace
					// shows the first failed resolution.
					throw (BadParameter)o;
				}
				else if(o instanceof InternalException)
				{
					throw (InternalException)o;
				}
			}
			else
			{
				// not cached yet: resolve and cache the result or the failure
				try
				{
					obj = resolve(serverName);
					CACHE.put(serverName, obj);
				}
				catch(BadParameter bpe)
				{
					CACHE.put(serverName, bpe);
					throw bpe;
				}
				catch(InternalException ie)
				{
					CACHE.put(serverName, ie);
					throw ie;
				}
			}
		}
		else
		{
			// Without the cache, the result is neither read from nor stored into CACHE.
			obj = resolve(serverName);
		}
		
		return obj;
	}
	
	private static org.omg.CORBA.Object resolve(String serverName) throws InternalException, BadParameter
	{
		org.omg.CORBA.Object obj;

		try
		{
			ServerInfo serverInfo = Directory.getInstance().getServerInfo(serverName);

			// The checks run in this order so each failure gets its own message.
			if(serverInfo.getServerName() == null)
			{
				throw new BadParameter("'" + serverName + "' is unknown by naming server");
			}
			
			if(serverInfo.getEndpoint() == null)
			{
				throw new BadParameter("'" + serverName + "' is not bound to naming server");
			}

			if(serverInfo.getDomain() != ServerInfo.Domain.RDA)
			{
				throw new BadParameter("'" + serverName + "' doesn't belong to RDA domain");				
			}
			
			// Resolution is ok: turn the registered endpoint into an object reference
			try
			{
				obj = Util.orb().string_to_object(serverInfo.getEndpoint());
			}
			catch(BAD_PARAM e)
			{
				// BAD_PARAM from string_to_object means the stored endpoint string cannot be
				// parsed as an object reference.
				throw new BadParameter("'" + serverName + "' doesn't have a valid endpoint");
			}

			if(obj == null)
			{
				throw new BadParameter("'" + serverName + "' doesn't have a valid endpoint");
			}

			return obj;
		}
		catch(DirectoryException de)
		{
			// Directory errors are reported as a bad name; operation failures as an internal
			// error.
			throw new BadParameter("Can't resolve '" + serverName + "' : " + de.getMessage());
		}
		catch(OperationFailedException ofe)
		{
			throw new InternalException("Can't resolve '" + serverName + "' : " + ofe.getMessage());
		}
	}
}
