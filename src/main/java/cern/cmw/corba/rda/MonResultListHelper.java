/*
 * Marshals MonResult arrays as a CORBA sequence: write sends the length and then each element
 * through MonResultHelper, and read reverses this. insert and extract wrap the same encoding in an
 * Any tagged with the alias TypeCode from type().
 */
package cern.cmw.corba.rda;

import org.omg.CORBA.Any;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.portable.InputStream;

/**
* Declaration of data-type: MonResultList
*
**/

public final class MonResultListHelper 
{
	private static TypeCode _type=null;

	public static void insert(Any any, MonResult[] s)
	{
		any.type(type());
		write(any.create_output_stream(),s);
	}
	public static MonResult[] extract(Any any)
	{
		return read(any.create_input_stream());
	}
	public static TypeCode type()
	{
	    if (_type == null)
		{
			// Built on first call as an unbounded sequence (bound 0) of MonResult, aliased under
			// the name MonResultList, and reused afterwards.
			_type = org.omg.CORBA.ORB.init().create_alias_tc(id(), "MonResultList", org.omg.CORBA.ORB.init().create_sequence_tc(0, cern.cmw.corba.rda.MonResultHelper.type()));
	    }
    	return _type;
	}
	public static String id()
	{
		return "IDL:rda/MonResultList:1.0";
	}
	public static MonResult[] read(InputStream in)
	{
		// The length prefix sizes the array, so a negative value makes the allocation throw
		// NegativeArraySizeException.
		int length=in.read_long();
		MonResult[] result=new MonResult[length];
		for(int i=0;i<result.length;i++)
			result[i]=cern.cmw.corba.rda.MonResultHelper.read(in);
		return result;
	}

	public static void write(org.omg.CORBA.portable.OutputStream out, MonResult[] s)
	{
		// A null array throws NullPointerException here, and an empty array writes just a zero
		// length.
		out.write_long(s.length);
		for(int i=0;i<s.length;i++)
			cern.cmw.corba.rda.MonResultHelper.write(out,s[i]);
	}

}
