package cern.cmw.rda.corba;

import cern.cmw.CmwInternalError;
import cern.cmw.Config;
import cern.cmw.InternalException;

import java.util.Set;
import java.util.Vector;

import org.omg.CORBA.Any;
import org.omg.CORBA.InvalidPolicies;
import org.omg.CORBA.ORBPackage.InvalidName;
import org.omg.CORBA.Policy;
import org.omg.CORBA.PolicyError;
import org.omg.CORBA.PolicyManager;
import org.omg.CORBA.PolicyManagerHelper;
import org.omg.CORBA.SetOverrideType;
import org.omg.CORBA.SystemException;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.POAHelper;
import org.omg.PortableServer.POAManagerPackage.AdapterInactive;

/**
 * Utility methods common for services.
 */
public final class Util
{
    /**
     * Shared ORB object.
     */
    static private org.omg.CORBA.ORB orb = null;
    
    private Util()
    {
    }
    
    /**
     * Returns shared ORB object.
     * @return Shared ORB object.
     */    
    static public org.omg.CORBA.ORB orb()
    {
        // init must run first; until then every caller fails here.
        if(orb == null)
        {
            throw new IllegalArgumentException("RDA is not initialized.");
        }

        return orb;
    }

    /**
     * Initialisation of CMW.
     */    
    static public synchronized void init(String[] args) throws InternalException
    {
        // Repeat calls, even with different args, keep the first ORB.
        if(orb != null)
        {
            return;
        }
        
        // Each JacORB setting below is defaulted only when absent, so configured values win. The
        // ORB class settings and the pending reply timeout are always overwritten.
        if(Config.getProperty("jacorb.dns.enable") == null)
        {
            Config.setProperty("jacorb.dns.enable", "false");
        }

        if(Config.getProperty("org.omg.PortableInterceptor.ORBInitializerClass.standard_init") == null)
        {
            Config.setProperty( "org.omg.PortableInterceptor.ORBInitializerClass.standard_init",
                           "org.jacorb.orb.standardInterceptors.IORInterceptorInitializer");
        }

        if(Config.getProperty("jacorb.poa.queue_wait") == null)
        {
            Config.setProperty("jacorb.poa.queue_wait", "On");
        }
        
        if(Config.getProperty("jacorb.orb.print_version") == null)
        {
            Config.setProperty("jacorb.orb.print_version", "off");
        }
        
        // In seconds; negative values become 0.
        int timeout = Config.getInteger("cmw.rda.timeout", 10);
        
        if(timeout < 0)
        {
            timeout = 0;
        }

        // Applied only if jacorb.connection.client.connect_timeout is not already configured.
        int connectionTimeout = Config.getInteger("cmw.rda.connection_timeout", 3000);

        if(Config.getProperty("jacorb.connection.client.connect_timeout") == null)
        {
            Config.setProperty("jacorb.connection.client.connect_timeout", Integer.toString(connectionTimeout));
        }
        
        if(Config.getProperty("jacorb.retries") == null)
        {
            Config.setProperty("jacorb.retries", "0");
        }

        // Always use JacORB.
        Config.setProperty("org.omg.CORBA.ORBClass", "org.jacorb.orb.ORB");
        Config.setProperty("org.omg.CORBA.ORBSingletonClass", "org.jacorb.orb.ORBSingleton");
         
        // Fix pending reply timeout
        Config.setProperty("jacorb.connection.client.pending_reply_timeout", "10000");

        try
        {
           // ORB.init is given an empty array rather than null.
           if(args == null)
           {
              args = new String[0];
           }

           orb = org.omg.CORBA.ORB.init(args, Config.getProperties());

           POA poa = POAHelper.narrow(orb.resolve_initial_references("RootPOA"));

           // Activating the root POA manager lets servants created later receive requests.
           poa.the_POAManager().activate();

           // default round-trip timeout, in units of 100 ns
           Any any = orb.create_any();
           // Seconds to 100 ns units.
           any.insert_ulonglong(timeout*1000*10000L);

           Policy[] policies = new Policy[1];
           policies[0] = orb.create_policy(org.omg.Messaging.RELATIVE_RT_TIMEOUT_POLICY_TYPE.value, any);
           PolicyManager pm = PolicyManagerHelper.narrow(orb.resolve_initial_references("ORBPolicyManager"));
           // An ORB-level ADD_OVERRIDE makes this the default for every object reference without
           // its own override.
           pm.set_policy_overrides(policies, SetOverrideType.ADD_OVERRIDE);
        }
        
        catch(SystemException ex)
        {
            throw new CmwInternalError("Can't initialize CORBA: " + ex);
        }

        catch(AdapterInactive ex)
        {
            throw new CmwInternalError("Can't activate POA: " + ex);
        }

        catch(PolicyError ex)
        {
            throw new CmwInternalError("Can't set Timeout policy: " + ex);
        }

        catch(InvalidName ex)
        {
            throw new CmwInternalError("Can't set Timeout policy: " + ex);
        }

        catch(InvalidPolicies ex)
        {
            throw new CmwInternalError("Can't set Timeout policy: " + ex);
        }
    }

    /**
     * Sets the Timeout Policy for a corba object.
     *
     * @param obj Corba object
     * @param timeout Timeout in seconds
     * @return the new corba object with the policy set.
     */
    static public org.omg.CORBA.Object setTimeout(org.omg.CORBA.Object obj, int timeout)
    {
        Any any = orb.create_any();
        // Seconds to 100 ns units.
        any.insert_ulonglong(10000000L*timeout);

        Policy[] policies = new Policy[2];
        // If the ORB rejects either policy, obj is returned without any override.
        org.omg.CORBA.Object timeoutObj = null;
        
        try
        {
            policies[0] = orb.create_policy(org.omg.Messaging.RELATIVE_RT_TIMEOUT_POLICY_TYPE.value, any);

            any.insert_short(org.omg.Messaging.SYNC_WITH_TRANSPORT.value);
            // The same Any is reused. The timeout policy was created from it before it was
            // overwritten, so the order of these two creations must stay.
            policies[1] = orb.create_policy(org.omg.Messaging.SYNC_SCOPE_POLICY_TYPE.value, any);

            // Returns a new reference carrying both policies; obj itself keeps its old policies.
            timeoutObj = obj._set_policy_override(policies, SetOverrideType.ADD_OVERRIDE);
        }
        catch(PolicyError ex)
        {
            // ignore
            return obj;
        }
        catch(org.omg.CORBA.BAD_OPERATION ex)
        {
            // ignore
            return obj;
        }

        return timeoutObj;
    }

    /**
     * Returns configuration file name.
     * @return Configuration file name.
     * @see cern.cmw.Config
     */
    @Deprecated
    static public String configFile()
    {
        return Config.configFile();
    }

    /**
     * Returns the value of configuration property.
     * @param key Property name.
     * @return Property value, null if property is absent.
     * @see cern.cmw.Config
     */
    @Deprecated
    static public String getProperty(String key)
    {
        return Config.getProperty(key);
    }
    
    /**
     * Returns list of configuration parameters keys
     * @return array of keys
     * @see cern.cmw.Config
     */
    @Deprecated
    static public String[] getKeys()
    {
        Set<Object> keySet = Config.getProperties().keySet();
        String[] result = new String[keySet.size()];
        int i = 0;
        for(Object key: keySet)
        {
            // Property keys are Objects, so toString gives the name.
            result[i++] = key.toString();
        }
        
        return result;
    }
    
    /**
     * Returns the list of configuration parameters keys that match specified prefix
     * @param prefix a prefix
     * @return array of keys
     * @see cern.cmw.Config
     */
    @Deprecated
    static public String[] getKeys(String prefix)
    {
        Vector<String> vec = new Vector<String>();
        
        for(Object key: Config.getProperties().keySet())
        {
            if(key.toString().startsWith(prefix))
            {
                vec.add(key.toString());
            }
        }
        
        String[] result = new String[vec.size()];
        vec.copyInto(result);
        
        return result;
    }
}
