/*
 * Client stub for the remote ConnectionAdmin interface. Each operation runs a loop. A remote call
 * builds a request, invokes it, reads the reply with the matching Helper and releases the reply. A
 * RemarshalException repeats the loop, and an ApplicationException becomes a RuntimeException
 * carrying its repository id. A co-located call goes straight to the servant between the preinvoke
 * and postinvoke calls.
 */
package cern.cmw.corba.admin;

import cern.cmw.corba.admin.ConnectionAdminPackage.ClientInformation;
import cern.cmw.corba.admin.ConnectionAdminPackage.ClientInformationHelper;
import cern.cmw.corba.cmw.DataEntry;
import cern.cmw.corba.cmw.DataHelper;

import org.omg.CORBA.UNKNOWN;
import org.omg.CORBA.portable.ApplicationException;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.RemarshalException;
import org.omg.CORBA.portable.ServantObject;

public class _ConnectionAdminStub extends ObjectImpl implements ConnectionAdmin
{
	/**
	 * Repository id the ORB compares against when this reference is narrowed or type-checked.
	 */
	private String[] ids =
	{
		"IDL:admin/ConnectionAdmin:1.0"
	};

	public String[] _ids()
	{
		return ids;
	}

	/**
	 * Passed to _servant_preinvoke so the ORB can check that a local servant implements these
	 * operations.
	 */
	final public static java.lang.Class _opsClass = ConnectionAdminOperations.class;

	/**
	 * Call the method using a CORBA stream
	 */
	public DataEntry[] getState()
	{
		// The loop exists only for the remarshal retry; every other path returns or throws.
		while(true)
		{
			if(!this._is_local())
			{
				InputStream _input = null;
				try
				{
					OutputStream _output = this._request("getState", true);
					_input = this._invoke(_output);
					DataEntry _result[] = DataHelper.read(_input);
					return _result;
				}
				catch(RemarshalException _rx)
				{
					continue;
				}
				catch(ApplicationException _ax)
				{
					String _id = _ax.getId();
					throw new RuntimeException("Unexpected exception " + _id);
				}
				finally
				{
					// Runs on every exit, including a retry, so each reply stream is released
					// before the next attempt.
					this._releaseReply(_input);
				}
			}
			else
			{
				ServantObject _so = _servant_preinvoke("getState", _opsClass);
				// A null ServantObject means the ORB cannot serve this call locally.
				if(_so == null)
					throw new UNKNOWN("local invocations not supported!");
				ConnectionAdminOperations _self = (ConnectionAdminOperations) _so.servant;
				DataEntry _result[];
				try
				{
					_result = _self.getState();
				}
				finally
				{
					// Postinvoke runs even when the servant throws, so the pre/post calls stay
					// paired.
					_servant_postinvoke(_so);
				}
				return _result;
			}
		}
	}

	/**
	 * Call the method using a CORBA stream
	 */
	public ClientInformation getClientInformation()
	{
		while(true)
		{
			if(!this._is_local())
			{
				InputStream _input = null;
				try
				{
					OutputStream _output = this._request("getClientInformation", true);
					_input = this._invoke(_output);
					// The structure is unmarshalled by its Helper in the order the interface
					// defines its fields.
					ClientInformation _result = ClientInformationHelper.read(_input);
					return _result;
				}
				catch(RemarshalException _rx)
				{
					continue;
				}
				catch(ApplicationException _ax)
				{
					String _id = _ax.getId();
					throw new RuntimeException("Unexpected exception " + _id);
				}
				finally
				{
					this._releaseReply(_input);
				}
			}
			else
			{
				ServantObject _so = _servant_preinvoke("getClientInformation", _opsClass);
				if(_so == null)
					throw new UNKNOWN("local invocations not supported!");
				ConnectionAdminOperations _self = (ConnectionAdminOperations) _so.servant;
				ClientInformation _result;
				try
				{
					_result = _self.getClientInformation();
				}
				finally
				{
					_servant_postinvoke(_so);
				}
				return _result;
			}
		}
	}
}
