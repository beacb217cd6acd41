package cern.cmw;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.Arrays;

/**
* The class <code> DataEntry </code> provides type safe setting and extraction of
* data of any C++ base type and their arrays. A <code> DataEntry </code> 
* is empty when created.
*/
public class DataEntry implements Serializable {

	/** The generated serialVersionUID */
    private static final long serialVersionUID = 1L;

	/**
	* Constant indicating an uninitialized <code>DataEntry</code>.
	*/
	public static final int TYPE_NULL = 0;
	
	/**
	* Constant indicating an <code>DataEntry</code> wit boolean type.
	*/
	public static final int TYPE_BOOLEAN = 1;
	
	/**
	* Constant indicating an <code>DataEntry</code> wit boolean array type.
	*/
	public static final int TYPE_BOOLEAN_ARRAY = 10;
	
	/**
	* Constant indicating an <code>DataEntry</code> with byte type.
	*/
	public static final int TYPE_BYTE = 2;
	
	/**
	* Constant indicating an <code>DataEntry</code> wit byte array type.
	*/
	public static final int TYPE_BYTE_ARRAY = 20;
	
	/**
	* Constant indicating an <code>DataEntry</code> with short type.
	*/
	public static final int TYPE_SHORT = 3;
	
	/**
	* Constant indicating an <code>DataEntry</code> wit short array type.
	*/
	public static final int TYPE_SHORT_ARRAY = 30;
		
	/**
	* Constant indicating an <code>DataEntry</code> with integer type.
	*/
	public static final int TYPE_INT = 4;
	
	/**
	* Constant indicating an <code>DataEntry</code> wit integer array type.
	*/
	public static final int TYPE_INT_ARRAY = 40;
	
	/**
	* Constant indicating an <code>DataEntry</code> with long type.
	*/
	public static final int TYPE_LONG = 5;
	
	/**
	* Constant indicating an <code>DataEntry</code> with long array type.
	*/
	public static final int TYPE_LONG_ARRAY = 50;
	
	/**
	* Constant indicating an <code>DataEntry</code> with float type.
	*/
	public static final int TYPE_FLOAT = 6;
	
	/**
	* Constant indicating an <code>DataEntry</code> with float array type.
	*/
	public static final int TYPE_FLOAT_ARRAY = 60;
	
	/**
	* Constant indicating an <code>DataEntry</code> with double type.
	*/
	public static final int TYPE_DOUBLE = 7;
	
	/**
	* Constant indicating an <code>DataEntry</code> with double array type.
	*/
	public static final int TYPE_DOUBLE_ARRAY = 70;
	
	/**
	* Constant indicating an <code>DataEntry</code> with string type.
	*/
	public static final int TYPE_STRING = 8;
	
	/**
	* Constant indicating an <code>DataEntry</code> with string array type.
	*/
	public static final int TYPE_STRING_ARRAY = 80;
	
	/**
	 * Holds a boxed primitive, a String, a primitive array, a String array or null. Its runtime
	 * class alone decides the type reported by getValueType; there is no separate type field.
	 */
	private Object value = null;
	
	/**
	* creates a deep copy of the entry. After creating here is no link anymore to the 
    * original instance.
    * @return the copied entry
    * @exception CmwInternalError on severe errors
	*/	
	public DataEntry copy() {
		
		// The copy starts empty, so a null value comes back from the round trip as null and yields
		// an empty copy.
		DataEntry result = new DataEntry();
		
		try {
			// use serialization to copy original value
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			// The serialization round trip gives arrays a fresh instance, so changing the copy's
			// array never reaches this entry.
			ObjectOutputStream out = new ObjectOutputStream(bout);
			out.writeObject(value);
			// The stream must be closed, which flushes its buffer, before toByteArray is read;
			// otherwise the written object may be incomplete.
			out.close();
			ByteArrayInputStream bin = new ByteArrayInputStream(bout.toByteArray());
			ObjectInputStream in = new ObjectInputStream(bin);
			result.value = in.readObject();
			in.close();
		} catch (Exception ex) {
			// Any I/O or class loading failure is rethrown unchecked, so callers of copy need no
			// try block.
			throw new CmwInternalError("DataEntry.copy: exception: " + ex);
		}
		
		return result;
	
	}
	
	/**
	* Compares entry with this entry for <i>value-equality</i>.
	* 
	* @return true if compared entries are given and both entries denote the same value type
	* and their values are the <i>same</i> in the appropriate sense.
	*
	*/	
	public boolean equals(DataEntry entry) {
	
		if (entry == null) {
			return false;
		}
		
		// The types are compared first so each case below can assume both values share one class;
		// the extract calls then cannot throw TypeMismatch.
		int type = getValueType();
		
		if (type != entry.getValueType()) {
			return false;
		}
		
		try {
		
			switch (type) {
				case TYPE_NULL:
					return true;
				case TYPE_BOOLEAN:
				case TYPE_BYTE:
				case TYPE_SHORT:
				case TYPE_INT:
				case TYPE_LONG:
				case TYPE_FLOAT:
				case TYPE_DOUBLE:
				case TYPE_STRING:
					// Boxed Float and Double equals compare bit patterns, so NaN equals NaN and
					// 0.0 differs from -0.0. The array cases below use != instead, where NaN never
					// matches and 0.0 equals -0.0.
					return value.equals(entry.value);
				case TYPE_BOOLEAN_ARRAY:
					boolean[] a1 = extractBooleanArray();
					boolean[] a2 = entry.extractBooleanArray();
					if (a1.length != a2.length) {
						return false;
					}
					for (int i = 0; i < a1.length; i++) {
						if (a1[i] != a2[i]) {
							return false;
						}
					}
					return true;
				case TYPE_BYTE_ARRAY:
					byte[] ba1 = extractByteArray();
					byte[] ba2 = entry.extractByteArray();
					if (ba1.length != ba2.length) {
						return false;
					}
					for (int i = 0; i < ba1.length; i++) {
						if (ba1[i] != ba2[i]) {
							return false;
						}
					}
					return true;
				case TYPE_SHORT_ARRAY:
					short[] sa1 = extractShortArray();
					short[] sa2 = entry.extractShortArray();
					if (sa1.length != sa2.length) {
						return false;
					}
					for (int i = 0; i < sa1.length; i++) {
						if (sa1[i] != sa2[i]) {
							return false;
						}
					}
					return true;
				case TYPE_INT_ARRAY:
					int[] ia1 = extractIntArray();
					int[] ia2 = entry.extractIntArray();
					if (ia1.length != ia2.length) {
						return false;
					}
					for (int i = 0; i < ia1.length; i++) {
						if (ia1[i] != ia2[i]) {
							return false;
						}
					}
					return true;
				case TYPE_LONG_ARRAY:
					long[] la1 = extractLongArray();
					long[] la2 = entry.extractLongArray();
					if (la1.length != la2.length) {
						return false;
					}
					for (int i = 0; i < la1.length; i++) {
						if (la1[i] != la2[i]) {
							return false;
						}
					}
					return true;
				case TYPE_FLOAT_ARRAY:
					float[] fa1 = extractFloatArray();
					float[] fa2 = entry.extractFloatArray();
					if (fa1.length != fa2.length) {
						return false;
					}
					for (int i = 0; i < fa1.length; i++) {
						if (fa1[i] != fa2[i]) {
							return false;
						}
					}
					return true;
				case TYPE_DOUBLE_ARRAY:
					double[] da1 = extractDoubleArray();
					double[] da2 = entry.extractDoubleArray();
					if (da1.length != da2.length) {
						return false;
					}
					for (int i = 0; i < da1.length; i++) {
						if (da1[i] != da2[i]) {
							return false;
						}
					}
					return true;
				case TYPE_STRING_ARRAY:
					String[] sta1 = extractStringArray();
					String[] sta2 = entry.extractStringArray();
					if (sta1.length != sta2.length) {
						return false;
					}
					for (int i = 0; i < sta1.length; i++) {
						// A null element in this entry's array raises NullPointerException here. A
						// null element only in the other array compares unequal.
						if (!sta1[i].equals(sta2[i])) {
							return false;
						}
					}
					return true;
				default:
					return false;
			}
		
		} catch (TypeMismatch ex) {
			return false; // won't happen
		}
	
	}

	/**
	* inserts type <code>boolean</code> into the entry.
	*/	
	public void insert(boolean value) {
	
		this.value = value;
		
	}

	/**
	* inserts type <code>byte</code> into the entry.
	*/	
	public void insert(byte value) {
	
		this.value = value;
		
	}

	/**
	* inserts type <code>short</code> into the entry.
	*/	
	public void insert(short value) {
	
		this.value = value;
		
	}

	/**
	* inserts type <code>int</code> into the entry.
	*/	
	public void insert(int value) {
	
		this.value = value;
		
	}
	
	/**
	* inserts type <code>long</code> into the entry.
	*/
	public void insert(long value) {
	
		this.value = value;
		
	}
	
	/**
	* inserts type <code>float</code> into the entry.
	*/
	public void insert(float value) {
	
		this.value = new Float(value);
		
	}

	/**
	* inserts type <code>double</code> into the entry.
	*/	
	public void insert(double value) {
	
		this.value = new Double(value);
		
	}
	
	/**
	* inserts type <code>String</code> into the entry.
	*/	
	public void insert(String value) {
	
		// A null string clears the entry, and getValueType then reports TYPE_NULL; the same holds
		// for every array overload.
		this.value = value;
		
	}

	/**
	* inserts an array of type <code>boolean</code> into the entry.
	*/	
	public void insert(boolean[] value) {
	
		// The array reference is stored as given. Later changes by the caller show through, and
		// the extract methods hand back this same array.
		this.value = value;
		
	}

	/**
	* inserts an array of type <code>byte</code> into the entry.
	*/	
	public void insert(byte[] value) {
	
		this.value = value;
		
	}

	/**
	* inserts an array of type <code>short</code> into the entry.
	*/	
	public void insert(short[] value) {
	
		this.value = value;
		
	}

	/**
	* inserts an array of type <code>int</code> into the entry.
	*/	
	public void insert(int[] value) {
	
		this.value = value;
		
	}
	
	/**
	* inserts an array of type <code>long</code> into the entry.
	*/
	public void insert(long[] value) {
	
		this.value = value;
		
	}
	
	/**
	* inserts an array of type <code>float</code> into the entry.
	*/
	public void insert(float[] value) {
	
		this.value = value;
		
	}

	/**
	* inserts a list of type <code>double</code> into the entry.
	*/	
	public void insert(double[] value) {
	
		this.value = value;
		
	}
	
	/**
	* inserts a list of type <code>String</code> into the entry.
	*/	
	public void insert(String[] value) {
	
		this.value = value;
		
	}	

	/**
	* Returns the value's type. 
	* @return one of the <code>TYPE_*</code> constants
	*/
	public int getValueType() {
		
		if (value == null) {
			return TYPE_NULL;
		}
		
		if (value instanceof Boolean) {
			return TYPE_BOOLEAN;
		}
		
		if (value instanceof Byte) {
			return TYPE_BYTE;
		}
		
		if (value instanceof Short) {
			return TYPE_SHORT;
		}
		
		if (value instanceof Integer) {
			return TYPE_INT;
		}
		
		if (value instanceof Long) {
			return TYPE_LONG;
		}
		
		if (value instanceof Float) {
			return TYPE_FLOAT;
		}
		
		if (value instanceof Double) {
			return TYPE_DOUBLE;
		}
		
		if (value instanceof String) {
			return TYPE_STRING;
		}
		
		if (value instanceof boolean[]) {
			return TYPE_BOOLEAN_ARRAY;
		}
		
		if (value instanceof byte[]) {
			return TYPE_BYTE_ARRAY;
		}
		
		if (value instanceof short[]) {
			return TYPE_SHORT_ARRAY;
		}
		
		if (value instanceof int[]) {
			return TYPE_INT_ARRAY;
		}
		
		if (value instanceof long[]) {
			return TYPE_LONG_ARRAY;
		}
		
		if (value instanceof float[]) {
			return TYPE_FLOAT_ARRAY;
		}
		
		if (value instanceof double[]) {
			return TYPE_DOUBLE_ARRAY;
		}
		
		if (value instanceof String[]) {
			return TYPE_STRING_ARRAY;
		}
		
		// should never happen
		throw new CmwInternalError("DataEntry.getValueType: illegal value type");

	}

	/**
	* extracts an entry of type boolean.
	*/	
	public boolean extractBoolean() throws TypeMismatch {
	
		if (value instanceof Boolean) {
			return ((Boolean) value).booleanValue();
		}
		
		throw new TypeMismatch();
		
	}

	/**
	* extracts an entry of type boolean array.
	*/	
	public boolean[] extractBooleanArray() throws TypeMismatch {
	
		// Returns the stored array itself, not a copy, so writes through the result change this
		// entry.
		if (value instanceof boolean[]) {
			return (boolean[]) value;
		}
		
		throw new TypeMismatch();
		
	}

	/**
	* extracts an entry of type <code>byte</code>.
	*/	
	public byte extractByte() throws TypeMismatch {
	
		if (value instanceof Byte) {
			return ((Byte) value).byteValue();
		}
		
		throw new TypeMismatch();
		
	}

	/**
	* extracts an entry of type <code>byte array</code>.
	*/	
	public byte[] extractByteArray() throws TypeMismatch {
	
		if (value instanceof byte[]) {
			return (byte[]) value;
		}
		
		throw new TypeMismatch();
		
	}

	/**
	* extracts an entry of type <code>short</code>.
	*/	
	public short extractShort() throws TypeMismatch {
	
		if (value instanceof Short) {
			return ((Short) value).shortValue();
		}
		
		throw new TypeMismatch();
		
	}

	/**
	* extracts an entry of type <code>short array</code>.
	*/	
	public short[] extractShortArray() throws TypeMismatch {
	
		if (value instanceof short[]) {
			return (short[]) value;
		}
		
		throw new TypeMismatch();
		
	}

	/**
	* extracts an entry of type <code>int</code>.
	*/	
	public int extractInt() throws TypeMismatch {
	
		if (value instanceof Integer) {
			return ((Integer) value).intValue();
		}
		
		throw new TypeMismatch();
		
	}

	/**
	* extracts an entry of type <code>int array</code>.
	*/	
	public int[] extractIntArray() throws TypeMismatch {
	
		if (value instanceof int[]) {
			return (int[]) value;
		}
		
		throw new TypeMismatch();
		
	}
	
	/**
	* extracts an entry of type <code>long</code>.
	*/	
	public long extractLong() throws TypeMismatch {
	
		if (value instanceof Long) {
			return ((Long) value).longValue();
		}
		
		throw new TypeMismatch();
		
	}

	/**
	* extracts an entry of type <code>long array</code>.
	*/	
	public long[] extractLongArray() throws TypeMismatch {
	
		if (value instanceof long[]) {
			return (long[]) value;
		}
		
		throw new TypeMismatch();
		
	}
	
	/**
	* extracts an entry of type <code>float</code>.
	*/	
	public float extractFloat() throws TypeMismatch {
	
		if (value instanceof Float) {
			return ((Float) value).floatValue();
		}
		
		throw new TypeMismatch();
		
	}

	/**
	* extracts an entry of type <code>float array</code>.
	*/	
	public float[] extractFloatArray() throws TypeMismatch {
	
		if (value instanceof float[]) {
			return (float[]) value;
		}
		
		throw new TypeMismatch();
		
	}
	
	/**
	* extracts an entry of type <code>double</code>.
	*/	
	public double extractDouble() throws TypeMismatch {
	
		if (value instanceof Double) {
			return ((Double) value).doubleValue();
		}
		
		throw new TypeMismatch();
		
	}

	/**
	* extracts an entry of type <code>double array</code>.
	*/	
	public double[] extractDoubleArray() throws TypeMismatch {
	
		if (value instanceof double[]) {
			return (double[]) value;
		}
		
		throw new TypeMismatch();
		
	}
	
	/**
	* extracts an entry of type <code>String</code>.
	*/	
	public String extractString() throws TypeMismatch {
	
		if (value instanceof String) {
			return (String) value;
		}
		
		throw new TypeMismatch();
		
	}

	/**
	* extracts an entry of type <code>String array</code>.
	*/	
	public String[] extractStringArray() throws TypeMismatch {
	
		if (value instanceof String[]) {
			return (String[]) value;
		}
		
		throw new TypeMismatch();
		
	}
	
	
	/**
	 * inserts an entry of any of the supported types. 
	 * The type of the inserted object has then to be extracted using the 
	 * corresponding {@linkplain #extractObject()}. Supported types are: 
	 * <br><tt>Boolean, Boolean[], Byte, Byte[], Short, Short[], Integer, Integer[], 
	 * Long, Long[], Float, Float[], Double, Double[] and String</tt>.
	 * @param value the value as an object of the above types  
	 * @throws IllegalArgumentException if the class of the given object is none of the 
	 * supported types
	 * @see #extractObject()
	 */
	public void insert(Object value) throws IllegalArgumentException {
		// A null argument throws NullPointerException here.
		Class<?> cls = value.getClass();
		// Boxed arrays are unboxed element by element. For an Integer[] input, extractObject later
		// returns an int[], not the original array. A null element throws NullPointerException.
		if (cls.isArray()) {
			// Primitive arrays passed as Object have primitive component types, such as int.class
			// rather than Integer.class. They match no branch and end in IllegalArgumentException,
			// as does a String[] passed with static type Object.
			cls = cls.getComponentType();
			if (cls.equals(Boolean.class)) {
				Boolean[] b = (Boolean[]) value;
				boolean[] a = new boolean[b.length];
				for (int i = 0; i < b.length; i++) {
					a[i] = b[i].booleanValue();
				}
				insert(a);
				return;
			} else if (cls.equals(Byte.class)) {
				Byte[] b = (Byte[]) value;
				byte[] a = new byte[b.length];
				for (int i = 0; i < b.length; i++) {
					a[i] = b[i].byteValue();
				}
				insert(a);
				return;
			} else if (cls.equals(Short.class)) {
				Short[] b = (Short[]) value;
				short[] a = new short[b.length];
				for (int i = 0; i < b.length; i++) {
					a[i] = b[i].shortValue();
				}
				insert(a);
				return;
			} else if (cls.equals(Integer.class)) {
				Integer[] b = (Integer[]) value;
				int[] a = new int[b.length];
				for (int i = 0; i < b.length; i++) {
					a[i] = b[i].intValue();
				}
				insert(a);
				return;
			} else if (cls.equals(Long.class)) {
				Long[] b = (Long[]) value;
				long[] a = new long[b.length];
				for (int i = 0; i < b.length; i++) {
					a[i] = b[i].longValue();
				}
				insert(a);
				return;
			} else if (cls.equals(Float.class)) {
				Float[] b = (Float[]) value;
				float[] a = new float[b.length];
				for (int i = 0; i < b.length; i++) {
					a[i] = b[i].floatValue();
				}
				insert(a);
				return;
			} else if (cls.equals(Double.class)) {
				Double[] b = (Double[]) value;
				double[] a = new double[b.length];
				for (int i = 0; i < b.length; i++) {
					a[i] = b[i].doubleValue();
				}
				insert(a);
				return;
			}
		} else {
			if (cls.equals(Boolean.class) || cls.equals(Byte.class) || cls.equals(Short.class) || cls.equals(Integer.class)
					|| cls.equals(Long.class) || cls.equals(Float.class) || cls.equals(Double.class)|| cls.equals(String.class)) {
				// Wrappers and String are immutable, so storing the reference needs no copy.
				this.value = value;
				return;
			} 
		}
		throw new IllegalArgumentException("DataEntry does not support type " + cls);
	}
	
	/** extract the data entry as an object of the form specified by {@linkplain #insert(Object)}
	 * @return the value of this data entry including all arrays
	 * @see #insert(Object)
	 */
	public Object extractObject() {
		return value;
	}
	
	/**
	* provides getting a string summary of the entry. This is a convenience method which returns 
	* the output of the method <code>toString(int maxElements)</code> with the parameter set to
	* 100, so that the printing arrays longer than 100 will be cut off.
    * @return string summary of the entry
	*/
	public String toString() {
		return toString(100);
	}
	
	/**
	* provides getting a string summary of the entry. The string summary begins with the entry type,
	* followed by the entry value on a second line.
	* The method supports the usage of long data arrays.
    * @param maxElements the number of the array elements to be returned in the summary string
    * @return string summary of the entry
	*/
	public synchronized String toString(int maxElements) {
	
		// Zero or negative limits are rejected up front because the summary always prints at least
		// one value slot.
		if (maxElements <= 0) {
			throw new IllegalArgumentException("maxElements must be > 0");
		}
	
		String type = "";
		String[] valueString = null;
		boolean isArray = false;
		// An empty entry counts as a non-array, so it gets a single slot that is set to "none"
		// below.
		if (value != null) isArray = value.getClass().isArray();
		int size = 0;
		
		try {
			if (isArray) {
				size = Array.getLength(value);
				// Only the first maxElements elements are rendered. For a 250 element array and
				// maxElements 100, there are 100 slots and a trailing "...".
				valueString = new String[Math.min(size, maxElements)];
				for (int i = 0; i < valueString.length; i++) valueString[i] = "";
			}	
			else {
				valueString = new String[1];
				valueString[0] = "";
			}
			
			switch (getValueType()) {
				case TYPE_NULL:
					type += "null";
					valueString[0] = "none";
					break;
				case TYPE_BOOLEAN:
					type += "boolean";
					valueString[0] += extractBoolean();
					break;
				case TYPE_BYTE:
					type += "byte";
					valueString[0] += extractByte();
					break;
				case TYPE_SHORT:
					type += "short";
					valueString[0] += extractShort();
					break;
				case TYPE_INT:
					type += "int";
					valueString[0] += extractInt();
					break;
				case TYPE_LONG:
					type += "long";
					valueString[0] += extractLong();
					break;
				case TYPE_FLOAT: 
					type += "float";
					valueString[0] += extractFloat();
					break;
				case TYPE_DOUBLE:
					type += "double";
					valueString[0] += extractDouble();
					break;
				case TYPE_STRING:
					type += "string";
					valueString[0] += extractString();
					break;
				case TYPE_BOOLEAN_ARRAY:
					type += "boolean";
					boolean[] ar = extractBooleanArray();
					for (int i = 0; i < valueString.length; i++) valueString[i] += ar[i];
					break;
				case TYPE_BYTE_ARRAY:
					type += "byte";
					byte[] bar = extractByteArray();
					for (int i = 0; i < valueString.length; i++) valueString[i] += bar[i];
					break;
				case TYPE_SHORT_ARRAY:
					type += "short";
					short[] sar = extractShortArray();
					for (int i = 0; i < valueString.length; i++) valueString[i] += sar[i];
					break;
				case TYPE_INT_ARRAY:
					type += "int";
					int[] iar = extractIntArray();
					for (int i = 0; i < valueString.length; i++) valueString[i] += iar[i];
					break;
				case TYPE_LONG_ARRAY:
					type += "long";
					long[] lar = extractLongArray();
					for (int i = 0; i < valueString.length; i++) valueString[i] += lar[i];
					break;
				case TYPE_FLOAT_ARRAY: 
					type += "float";
					float[] far = extractFloatArray();
					for (int i = 0; i < valueString.length; i++) valueString[i] += far[i];
					break;
				case TYPE_DOUBLE_ARRAY:
					type += "double";
					double[] dar = extractDoubleArray();
					for (int i = 0; i < valueString.length; i++) valueString[i] += dar[i];
					break;
				case TYPE_STRING_ARRAY:
					type += "string";
					String[] sta = extractStringArray();
					for (int i = 0; i < valueString.length; i++) valueString[i] += sta[i];
					break;
				default:
					type += "unknown";
					valueString[0] = "???";
					break;
			}
		}
		catch (Throwable t) {
		}
		
		String result = "type  : ";
		// For int[]{1, 2, 3} the result is "type  : int [3]", then "value : 1" and two more lines
		// indented to the value column.
		if (isArray) result += type + " [" + size + "]\n";
		else result += type + "\n";
		
		// A zero-length array gets no slot, so valueString[0] must not be read here.
		if (isArray && size == 0) result += "value : none";
		else {
			result += "value : " + valueString[0];
			for (int i = 1; i < valueString.length; i++) { result += "\n        " + valueString[i]; }
			if (size > maxElements) result += "\n        ...";
		}
		
		return result;
		
	}
	
	/**
	 * Delegating lets collections and Object-typed callers use the value-equality above.
	 */
	public boolean equals(Object o) {
		
		if (o instanceof DataEntry) {
			return equals((DataEntry) o);
		}
		
		return false;
		
	}
	
	public int hashCode() {
		
		if (value != null) {
			// By content, as equals compares arrays, so equal entries hash alike.
			return Arrays.deepHashCode(new Object[] {value});
		} 
		else {
			return 0;
		}
		
	}
	
}
