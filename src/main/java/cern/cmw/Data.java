package cern.cmw;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Data class holds typed data (primitive types and serializable objects).
 */
public class Data implements Serializable {

    /**
     * Kept fixed so the serialized form of Data stays compatible; changing fields needs a
     * deliberate change here.
     */
    private static final long serialVersionUID = 1L;
    
    /**
     * Tag used by every overload without a tag argument, so insert(5) followed by extractInt()
     * reads the same entry.
     */
    private final static String DEFAULT_TAG = "value";
    /**
     * Only the starting capacity of the map; it still grows as entries are added.
     */
    private final static int DEFAULT_SIZE = 10;

    /**
     * Data container with string tags
     */
    private final Map<String,DataEntry> data;

    /** 
     * Construct a new <code>Data</code> object containing no element.
     */
    public Data() {
        data = new HashMap<String,DataEntry>(DEFAULT_SIZE);
    }
    
    /** 
     * Construct a new <code>Data</code> object with a specified initial capacity.
     * 
     * @param size initial capacity of the container
     */
    private Data(int size) {
        // Used by copy to presize the map to the source's entry count, which is never negative.
        data = new HashMap<String,DataEntry>(size);
    }

    /** 
     * Check if the object is empty.
     * 
     * @return <code>true</code> if empty 
     */
    public boolean isEmpty() {
        return data.isEmpty();
    }

    /** 
     * Get the size of the object.
     * 
     * @return element count in the container
     */
    public int size() {
        return data.size();
    }

    /** 
     * Get the list of tags.
     * 
     * @return all string tags in a string array, in no particular order
     */
    public String[] getTags() {
        // Returns a new array on each call. The order follows the HashMap and can change after an
        // add or remove.
        return data.keySet().toArray(new String[0]);
    }
    

    /**
     * Add an object to the object.
     * 
     * @param tag string tag
     * @param entry a data entry object
     * @throws IllegalArgumentException invalid argument
     */
    public void add(String tag, DataEntry entry) {
        // Null tags and null entries are refused here, and this is the only place entries enter
        // the map, so get returning null always means the tag is absent.
        if (tag == null) {
            throw new IllegalArgumentException("Data.add: bad tag (null)");
        }
        if (entry == null) {
            throw new IllegalArgumentException("Data.add: bad entry (null)");
        }
        // An existing entry under the same tag is replaced, not merged.
        data.put(tag, entry);
    }
    
    /**
     * Check if the object contains a data entry with a specified tag.
     * @param tag the tag to be checked
     * @return <code>true</code> if found
     */
    public boolean contains(String tag) {
        return data.containsKey(tag);
    }

    /**
     * Retrieve a data entry with a specified tag.
     * @param tag the tag your searching for
     * @return null if not found otherwise data entry object
     */
    public DataEntry get(String tag) {
        return data.get(tag);
    }

    /**
     * Remove a data entry with a specified tag.
     * @param tag the tag of the entry you want to delete
     */
    public void remove(String tag) {
        data.remove(tag);
    }
    
    /**
     * Remove all data from the object.
     */
    public void removeAll() {
        data.clear();
    }
    
    /**
     * Make a deep copy of the entire data object.
     * @return the output object
     */
    public Data copy() {
        // Each entry is duplicated through its own copy method, so the result never shares a
        // DataEntry object with this one.
        final Data newData = new Data(data.size());
        final String []tags = getTags();
        for (int i=0; i<data.size(); i++) {
            newData.add(tags[i], data.get(tags[i]).copy());
        }
        return newData;
    }

    //
    // insert-extract boolean
    //
    
    /**
     * Insert primitive boolean data to the object with default tag 'value'.
     * @param value input boolean value
     */
    public void insert(boolean value) {
        insert(DEFAULT_TAG, value);
    }

    /**
     * Insert primitive boolean data to the object.
     * @param tag data object tag
     * @param value input boolean value
     */
    public void insert(String tag, boolean value) {
        // Reuses the entry already stored under the tag, so the value goes into that same
        // DataEntry object. A null tag is never found, so it reaches add and throws
        // IllegalArgumentException.
        DataEntry de = get(tag);
        if (de == null) {
            de = new DataEntry();
            add(tag, de);

        }
        de.insert(value);
    }

    /**
     * Insert an array of primitive boolean data to the object.
     * @param value input array
     */
    public void insert(boolean[] value) {
        insert(DEFAULT_TAG, value);
    }

    /**
     * Insert an array of primitive booleans to the object.
     * @param tag data object tag
     * @param value input array
     */
    public void insert(String tag, boolean[] value) {
        // Same get-or-create rule as insert(String, boolean): an existing entry under the tag
        // receives the array.
        DataEntry de = get(tag);
        if (de == null) {
            de = new DataEntry();
            add(tag, de);
        }
        de.insert(value);
    }

    /**
     * Extract a primitive boolean from the data with default tag 'value'.
     * @return the value of the extracted element
     * @throws BadParameter thrown if the tag is not found in the object
     * @throws TypeMismatch thrown when the extraction failed because of a type problem
     */
    public boolean extractBoolean() throws BadParameter, TypeMismatch {
        return extractBoolean(DEFAULT_TAG);
    }

    /**
     * Extract a primitive boolean from the data with a specified tag.
     * @param tag the tag of the entry
     * @return the value of the extracted element
     * @throws BadParameter thrown if the tag is not found in the object
     * @throws TypeMismatch thrown when the extraction failed because of a type problem
     */
    public boolean extractBoolean(String tag) throws BadParameter, TypeMismatch {
        // A missing tag throws BadParameter. An entry holding another type is left to DataEntry,
        // which reports it as TypeMismatch.
        DataEntry de = get(tag);
        if (de == null) {
            throw new BadParameter("'" + tag + "' not found in the data");
        }
        return de.extractBoolean();
    }

    /**
     * Extract an array of primitive booleans from the data.
     * @return an array of booleans
     * @throws BadParameter thrown if the tag is not found in the object
     * @throws TypeMismatch thrown when the extraction failed because of a type problem
     */
    public boolean[] extractBooleanArray() throws BadParameter, TypeMismatch {
        return extractBooleanArray(DEFAULT_TAG);
    }

    /**
     * Extract an array of primitive booleans from the data with a specified tag.
     * @param tag tag of the array you want to extract
     * @return an array of booleans
     * @throws BadParameter thrown if the tag is not found in the object
     * @throws TypeMismatch thrown when the extraction failed because of a type problem
     */
    public boolean[] extractBooleanArray(String tag) throws BadParameter, TypeMismatch {
        // Missing tag gives BadParameter; type checking is left to DataEntry.
        DataEntry de = get(tag);
        if (de == null) {
            throw new BadParameter("'" + tag + "' not found in the data");
        }
        return de.extractBooleanArray();
    }

    //
    // insert-extract byte
    //  
    
    /**
     * Insert primitive byte to the object with default tag 'value'.
     * @param value input byte value
     */
    public void insert(byte value) {
        insert(DEFAULT_TAG, value);
    }

    /**
     * Insert primitive byte to the object.
     * @param tag data tag
     * @param value input byte value
     */
    public void insert(String tag, byte value) {
        // Same get-or-create rule as insert(String, boolean).
        DataEntry de = get(tag);
        if (de == null) {
            de = new DataEntry();
            add(tag, de);
        }
        de.insert(value);
    }

    /**
     * Insert an array of primitive bytes to the object with default tag 'value'.
     * @param value input array
     */
    public void insert(byte[] value) {
        insert(DEFAULT_TAG, value);
    }

    /**
     * Insert an array of primitive byte to the object.
     * @param tag data tag
     * @param value input array
     */
    public void insert(String tag, byte[] value) {
        // Same get-or-create rule; an existing entry under the tag receives the array.
        DataEntry de = get(tag);
        if (de == null) {
            de = new DataEntry();
            add(tag, de);
        }
        de.insert(value);
    }

    /**
     * Extract a primitive byte from the object with default tag 'value'.
     * @return the byte stored
     * @throws BadParameter thrown if the tag is not found in the object
     * @throws TypeMismatch thrown when the extraction failed because of a type problem
     */
    public byte extractByte() throws BadParameter, TypeMismatch {
        return extractByte(DEFAULT_TAG);
    }

    /**
     * Extract a primitive byte from the object with a specified tag.
     * @param tag data tag
     * @return the extracted byte
     * @throws BadParameter thrown if the tag is not found in the object
     * @throws TypeMismatch thrown when the extraction failed because of a type problem
     */
    public byte extractByte(String tag) throws BadParameter, TypeMismatch {
        // Missing tag gives BadParameter; type checking is left to DataEntry.
        DataEntry de = get(tag);
        if (de == null) {
            throw new BadParameter("'" + tag + "' not found in the data");
        }
        return de.extractByte();
    }

    /**
     * Extract an array of bytes from the object with default tag 'value'.
     * @return the array of bytes
     * @throws BadParameter thrown if the tag is not found in the object
     * @throws TypeMismatch thrown when the extraction failed because of a type problem
     */
    public byte[] extractByteArray() throws BadParameter, TypeMismatch {
        return extractByteArray(DEFAULT_TAG);
    }

    /**
     * Extract an array of bytes from the object.
     * @param tag data tag
     * @return an array of primitive bytes
     * @throws BadParameter thrown if the tag is not found in the object
     * @throws TypeMismatch thrown when the extraction failed because of a type problem
     */
    public byte[] extractByteArray(String tag) throws BadParameter, TypeMismatch {
        // Missing tag gives BadParameter; type checking is left to DataEntry.
        DataEntry de = get(tag);
        if (de == null) {
            throw new BadParameter("'" + tag + "' not found in the data");
        }
        return de.extractByteArray();
    }

    //
    // insert-extract short
    //
    
    /**
     * Insert a primitive short to the object with default tag 'value'.
     * @param value the short you want to insert to the object
     */
    public void insert(short value) {
        insert(DEFAULT_TAG, value);
    }

    /**
     * Insert a primitive short to the object.
     * @param tag data tag
     * @param value value to be inserted
     */
    public void insert(String tag, short value) {
        // Same get-or-create rule as insert(String, boolean).
        DataEntry de = get(tag);
        if (de == null) {
            de = new DataEntry();
            add(tag, de);

        }
        de.insert(value);
    }

    /**
     * Insert an array of shorts to the object with default tag 'value'.
     * @param value array of shorts
     */
    public void insert(short[] value) {
        insert(DEFAULT_TAG, value);
    }

    /**
     * Insert an array of shorts to the object with a specified tag.
     * @param tag data tag 
     * @param value an array of primitive shorts
     */
    public void insert(String tag, short[] value) {
        // Same get-or-create rule; an existing entry under the tag receives the array.
        DataEntry de = get(tag);
        if (de == null) {
            de = new DataEntry();
            add(tag, de);

        }
        de.insert(value);
    }

    /**
     * Extract a primitive short from the object with default tag 'value'.
     * @return the extracted short
     * @throws BadParameter thrown if the tag is not found in the object
     * @throws TypeMismatch thrown when the extraction failed because of a type problem
     */
    public short extractShort() throws BadParameter, TypeMismatch {
        return extractShort(DEFAULT_TAG);
    }

    /**
     * Extract a primitive short from the object with a specified tag.
     * @param tag data tag
     * @return extracted short element
     * @throws BadParameter thrown if the tag is not found in the object
     * @throws TypeMismatch thrown when the extraction failed because of a type problem
     */
    public short extractShort(String tag) throws BadParameter, TypeMismatch {
        // Missing tag gives BadParameter; type checking is left to DataEntry.
        DataEntry de = get(tag);
        if (de == null) {
            throw new BadParameter("'" + tag + "' not found in the data");
        }
        return de.extractShort();
    }

    /**
     * Extract an array of shorts from the object with default tag 'value'.
     * @return an array of primitive shorts
     * @throws BadParameter thrown if the tag is not found in the object
     * @throws TypeMismatch thrown when the extraction failed because of a type problem
     */
    public short[] extractShortArray() throws BadParameter, TypeMismatch {
        return extractShortArray(DEFAULT_TAG);
    }

    /**
     * Extract an array of shorts from the object.
     * @param tag data tag
     * @return an array of primitive shorts
     * @throws BadParameter thrown if the tag is not found in the object
     * @throws TypeMismatch thrown when the extraction failed because of a type problem
     */
    public short[] extractShortArray(String tag) throws BadParameter, TypeMismatch {
        // Missing tag gives BadParameter; type checking is left to DataEntry.
        DataEntry de = get(tag);
        if (de == null) {
            throw new BadParameter("'" + tag + "' not found in the data");
        }
        return de.extractShortArray();
    }

    //
    // insert-extract integers
    //
    
    /**
     * Insert an int to the object with default tag 'value'.
     * @param value value of the primitive integer element
     */
    public void insert(int value) {
        insert(DEFAULT_TAG, value);
    }

    /**
     * Insert an int to the object.
     * @param tag data tag
     * @param value value of the primitive integer element
     */
    public void insert(String tag, int value) {
        // Same get-or-create rule as insert(String, boolean).
        DataEntry de = get(tag);
        if (de == null) {
            de = new DataEntry();
            add(tag, de);

        }
        de.insert(value);
    }

    /**
     * Insert an array of integers to the object with default tag 'value'.
     * @param value an array of primitive integers
     */
    public void insert(int[] value) {
        insert(DEFAULT_TAG, value);
    }

    /**
     * Insert an array of integers to the object.
     * @param tag data tag
     * @param value an array of primitive integers
     */
    public void insert(String tag, int[] value) {
        // Same get-or-create rule; an existing entry under the tag receives the array.
        DataEntry de = get(tag);
        if (de == null) {
            de = new DataEntry();
            add(tag, de);

        }
        de.insert(value);
    }

    /**
     * Extract a primitive integer from the object with default tag 'value'.
     * @return extracted value
     * @throws BadParameter thrown if the tag is not found in the object
     * @throws TypeMismatch thrown when the extraction failed because of a type problem
     */
    public int extractInt() throws BadParameter, TypeMismatch {
        return extractInt(DEFAULT_TAG);
    }

    /**
     * Extract a primitive integer from the object.
     * @param tag data tag
     * @return extracted value
     * @throws BadParameter thrown if the tag is not found in the object
     * @throws TypeMismatch thrown when the extraction failed because of a type problem
     */
    public int extractInt(String tag) throws BadParameter, TypeMismatch {
        // Missing tag gives BadParameter; type checking is left to DataEntry.
        DataEntry de = get(tag);
        if (de == null) {
            throw new BadParameter("'" + tag + "' not found in the data");
        }
        return de.extractInt();
    }

    /**
     * Extract an array of integers from the object with default tag 'value'.
     * @return an array of primitive integers
     * @throws BadParameter thrown if the tag is not found in the object
     * @throws TypeMismatch thrown when the extraction failed because of a type problem
     */
    public int[] extractIntArray() throws BadParameter, TypeMismatch {
        return extractIntArray(DEFAULT_TAG);
    }

    /**
     * Extract an array of primitive integers from the object.
     * @param tag data tag
     * @return an array of primitive integers
     * @throws BadParameter thrown if the tag is not found in the object
     * @throws TypeMismatch thrown when the extraction failed because of a type problem
     */
    public int[] extractIntArray(String tag) throws BadParameter, TypeMismatch {
        // Missing tag gives BadParameter; type checking is left to DataEntry.
        DataEntry de = get(tag);
        if (de == null) {
            throw new BadParameter("'" + tag + "' not found in the data");
        }
        return de.extractIntArray();
    }

    //
    // insert-extract longs
    //    
    
    /**
     * Insert a long to the object with default tag 'value'.
     * @param value the input long
     */
    public void insert(long value) {
        insert(DEFAULT_TAG, value);
    }

    /**
     * Insert a long to the object.
     * @param tag data tag
     * @param value the input long
     */
    public void insert(String tag, long value) {
        // Same get-or-create rule as insert(String, boolean).
        DataEntry de = get(tag);
        if (de == null) {
            de = new DataEntry();
            add(tag, de);
        }
        de.insert(value);
    }

    /**
     * Insert an array of longs to the object with default tag 'value'.
     * @param value an array of primitive longs to be inserted
     */
    public void insert(long[] value) {
        insert(DEFAULT_TAG, value);
    }

    /**
     * Insert an array of longs into the object.
     * @param tag data tag
     * @param value an array of primitive longs to be inserted
     */
    public void insert(String tag, long[] value) {
        // Same get-or-create rule; an existing entry under the tag receives the array.
        DataEntry de = get(tag);
        if (de == null) {
            de = new DataEntry();
            add(tag, de);

        }
        de.insert(value);
    }

    /**
     * Extract a long element from the object with default tag 'value'.
     * @return the long element
     * @throws BadParameter thrown if the tag is not found in the object
     * @throws TypeMismatch thrown when the extraction failed because of a type problem
     */
    public long extractLong() throws BadParameter, TypeMismatch {
        return extractLong(DEFAULT_TAG);
    }

    /**
     * Extract a long element from the object.
     * @param tag data tag
     * @return the long element
     * @throws BadParameter thrown if the tag is not found in the object
     * @throws TypeMismatch thrown when the extraction failed because of a type problem
     */
    public long extractLong(String tag) throws BadParameter, TypeMismatch {
        // Missing tag gives BadParameter; type checking is left to DataEntry.
        DataEntry de = get(tag);
        if (de == null) {
            throw new BadParameter("'" + tag + "' not found in the data");
        }
        return de.extractLong();
    }

    /**
     * Extract an array of longs from the object with default tag 'value'.
     * @return an array of primitive longs
     * @throws BadParameter thrown if the tag is not found in the object
     * @throws TypeMismatch thrown when the extraction failed because of a type problem
     */
    public long[] extractLongArray() throws BadParameter, TypeMismatch {
        return extractLongArray(DEFAULT_TAG);
    }

    /**
     * Extract an array of primitive longs from the object.
     * @param tag data tag
     * @return an array of primitive longs
     * @throws BadParameter thrown if the tag is not found in the object
     * @throws TypeMismatch thrown when the extraction failed because of a type problem
     */
    public long[] extractLongArray(String tag) throws BadParameter, TypeMismatch {
        // Missing tag gives BadParameter; type checking is left to DataEntry.
        DataEntry de = get(tag);
        if (de == null) {
            throw new BadParameter("'" + tag + "' not found in the data");
        }
        return de.extractLongArray();
    }

    //
    // insert-extract floats
    //

    /**
     * Insert a float to the object with default tag 'value'.
     * @param value a primitive float
     */
    public void insert(float value) {
        insert(DEFAULT_TAG, value);
    }

    /**
     * Insert a float to the object.
     * @param tag data tag
     * @param value a primitive float
     */
    public void insert(String tag, float value) {
        // Same get-or-create rule as insert(String, boolean).
        DataEntry de = get(tag);
        if (de == null) {
            de = new DataEntry();
            add(tag, de);
        }
        de.insert(value);
    }

    /**
     * Insert an array of floats to the object with default tag 'value'.
     * @param value an array of floats
     */
    public void insert(float[] value) {
        insert(DEFAULT_TAG, value);
    }

    /**
     * Insert an array of floats to the object.
     * @param tag data tag
     * @param value an array of floats
     */
    public void insert(String tag, float[] value) {
        // Same get-or-create rule; an existing entry under the tag receives the array.
        DataEntry de = get(tag);
        if (de == null) {
            de = new DataEntry();
            add(tag, de);
        }
        de.insert(value);
    }

    /**
     * Extract a float from the object with default tag 'value'.
     * @return a primitive float
     * @throws BadParameter thrown if the tag is not found in the object
     * @throws TypeMismatch thrown when the extraction failed because of a type problem
     */
    public float extractFloat() throws BadParameter, TypeMismatch {
        return extractFloat(DEFAULT_TAG);
    }

    /**
     * Extract a float from the object.
     * @param tag data tag
     * @return a primitive float
     * @throws BadParameter thrown if the tag is not found in the object
     * @throws TypeMismatch thrown when the extraction failed because of a type problem
     */
    public float extractFloat(String tag) throws BadParameter, TypeMismatch {
        // Missing tag gives BadParameter; type checking is left to DataEntry.
        DataEntry de = get(tag);
        if (de == null) {
            throw new BadParameter("'" + tag + "' not found in the data");
        }
        return de.extractFloat();
    }

    /**
     * Extract an array of floats from the object with default tag 'value'.
     * @return an array of floats
     * @throws BadParameter thrown if the tag is not found in the object
     * @throws TypeMismatch thrown when the extraction failed because of a type problem
     */
    public float[] extractFloatArray() throws BadParameter, TypeMismatch {
        return extractFloatArray(DEFAULT_TAG);
    }

    /**
     * Extract an array of floats from the object.
     * @param tag data tag
     * @return an array of floats
     * @throws BadParameter thrown if the tag is not found in the object
     * @throws TypeMismatch thrown when the extraction failed because of a type problem
     */
    public float[] extractFloatArray(String tag) throws BadParameter, TypeMismatch {
        // Missing tag gives BadParameter; type checking is left to DataEntry.
        DataEntry de = get(tag);
        if (de == null) {
            throw new BadParameter("'" + tag + "' not found in the data");
        }
        return de.extractFloatArray();
    }

    //
    // insert-extract doubles
    //
    
    /**
     * Insert a double to the object with default tag 'value'.
     * @param value a primitive double
     */
    public void insert(double value) {
        insert(DEFAULT_TAG, value);
    }

    /**
     * Insert a double to the object.
     * @param tag data tag
     * @param value a primitive double
     */
    public void insert(String tag, double value) {
        // Same get-or-create rule as insert(String, boolean).
        DataEntry de = get(tag);
        if (de == null) {
            de = new DataEntry();
            add(tag, de);
        }
        de.insert(value);
    }

    /**
     * Insert an array of doubles to the object with default tag 'value'.
     * @param value an array of primitive doubles
     */
    public void insert(double[] value) {
        insert(DEFAULT_TAG, value);
    }

    /**
     * Insert an array of doubles to the object.
     * @param tag data tag
     * @param value an array of primitive doubles
     */
    public void insert(String tag, double[] value) {
        // Same get-or-create rule; an existing entry under the tag receives the array.
        DataEntry de = get(tag);
        if (de == null) {
            de = new DataEntry();
            add(tag, de);
        }
        de.insert(value);
    }

    /**
     * Extract a double from the object with default tag 'value'.
     * @return a primitive double
     * @throws BadParameter thrown if the tag is not found in the object
     * @throws TypeMismatch thrown when the extraction failed because of a type problem
     */
    public double extractDouble() throws BadParameter, TypeMismatch {
        return extractDouble(DEFAULT_TAG);
    }

    /**
     * Extract a double from the object.
     * @param tag data tag
     * @return a primitive double
     * @throws BadParameter thrown if the tag is not found in the object
     * @throws TypeMismatch thrown when the extraction failed because of a type problem
     */
    public double extractDouble(String tag) throws BadParameter, TypeMismatch {
        // Missing tag gives BadParameter; type checking is left to DataEntry.
        DataEntry de = get(tag);
        if (de == null) {
            throw new BadParameter("'" + tag + "' not found in the data");
        }
        return de.extractDouble();
    }

    /**
     * Extract an array of doubles from the object with default tag 'value'.
     * @return an array of primitive doubles
     * @throws BadParameter thrown if the tag is not found in the object
     * @throws TypeMismatch thrown when the extraction failed because of a type problem
     */
    public double[] extractDoubleArray() throws BadParameter, TypeMismatch {
        return extractDoubleArray(DEFAULT_TAG);
    }

    /**
     * Extract an array of doubles from the object.
     * @param tag data tag
     * @return an array of primitive doubles
     * @throws BadParameter thrown if the tag is not found in the object
     * @throws TypeMismatch thrown when the extraction failed because of a type problem
     */
    public double[] extractDoubleArray(String tag) throws BadParameter, TypeMismatch {
        // Missing tag gives BadParameter; type checking is left to DataEntry.
        DataEntry de = get(tag);
        if (de == null) {
            throw new BadParameter("'" + tag + "' not found in the data");
        }
        return de.extractDoubleArray();
    }

    //
    // insert-extract strings
    //
    
    /**
     * Insert a string to the object with default tag 'value'.
     * @param value the string
     */
    public void insert(String value) {
        // The one-argument String overload treats its argument as the value, stored under the
        // default tag, not as a tag.
        insert(DEFAULT_TAG, value);
    }

    /**
     * Insert a string to the object.
     * @param tag data tag
     * @param value the string
     */
    public void insert(String tag, String value) {
        // Same get-or-create rule as insert(String, boolean).
        DataEntry de = get(tag);
        if (de == null) {
            de = new DataEntry();
            add(tag, de);
        }
        de.insert(value);
    }

    /**
     * Insert an array of strings to the object with default tag 'value'.
     * @param value and array of strings
     */
    public void insert(String[] value) {
        insert(DEFAULT_TAG, value);
    }

    /**
     * Insert an array of strings to the object.
     * @param tag data tag
     * @param value an array of strings
     */
    public void insert(String tag, String[] value) {
        // Same get-or-create rule; an existing entry under the tag receives the array.
        DataEntry de = get(tag);
        if (de == null) {
            de = new DataEntry();
            add(tag, de);
        }
        de.insert(value);
    }

    /**
     * Extract a string from the object with default tag 'value'.
     * @return the string
     * @throws BadParameter thrown if the tag is not found in the object
     * @throws TypeMismatch thrown when the extraction failed because of a type problem
     */
    public String extractString() throws BadParameter, TypeMismatch {
        return extractString(DEFAULT_TAG);
    }

    /**
     * Extract a string from the object.
     * @param tag data tag
     * @return the string
     * @throws BadParameter thrown if the tag is not found in the object
     * @throws TypeMismatch thrown when the extraction failed because of a type problem
     */
    public String extractString(String tag) throws BadParameter, TypeMismatch {
        // Missing tag gives BadParameter; type checking is left to DataEntry.
        DataEntry de = get(tag);
        if (de == null) {
            throw new BadParameter("'" + tag + "' not found in the data");
        }
        return de.extractString();
    }

    /**
     * Extract an array of strings from the object with default tag 'value'.
     * @return an array of strings
     * @throws BadParameter thrown if the tag is not found in the object
     * @throws TypeMismatch thrown when the extraction failed because of a type problem
     */
    public String[] extractStringArray() throws BadParameter, TypeMismatch {
        return extractStringArray(DEFAULT_TAG);
    }

    /**
     * Extract an array of strings from the object.
     * @param tag data tag
     * @return an array of strings
     * @throws BadParameter thrown if the tag is not found in the object
     * @throws TypeMismatch thrown when the extraction failed because of a type problem
     */
    public String[] extractStringArray(String tag) throws BadParameter, TypeMismatch {
        // Missing tag gives BadParameter; type checking is left to DataEntry.
        DataEntry de = get(tag);
        if (de == null) {
            throw new BadParameter("'" + tag + "' not found in the data");
        }
        return de.extractStringArray();
    }

    //
    // insert-extract generic
    //
    
    /**
     * Return a string representation of the object.
     */
    @Override
    public String toString() {
        // Shows at most 100 elements of each array entry.
        return toString(100);
    }

    /**
     * Return a string representation for a specified maximum element count.
     * 
     * @param maxElements maximum number of array elements shown per entry
     * @return Stringified object
     */
    public String toString(int maxElements) {
        if (isEmpty()) {
            // Empty data gives a fixed marker with no tag lines.
            return "\nEmpty Data\n";
        }
        String result = "\n";
        final String [] tags = getTags();
        // Entries come in HashMap order. Each starts with a "tag   : " line, and a blank line
        // separates entries, with none after the last. With tags a and b, the layout is "\ntag   :
        // a\n" + entry a + "\n\n" + "tag   : b\n" + entry b.
        for (int i = 0; i < data.size(); i++) {
            final DataEntry de = get(tags[i]);
            result += "tag   : " + tags[i] + "\n";
            result += de.toString(maxElements);
            if (i < data.size() - 1) {
                result += "\n\n";
            }
        }
        return result;
    }
    
    /**
     * Insert a serializable object into the data.
     * 
     * @param tag data tag
     * @param value serializable object
     */
    public void insertObject(String tag, Object value) {
        // The value's static type is Object, so the DataEntry insert overload taking Object is
        // always chosen. A String or array passed here does not go through its typed insert.
        DataEntry de = get(tag);
        if (de == null) {
            de = new DataEntry();
            add(tag, de);
        }
        de.insert(value);
    }

    /**
     * Insert a serializable object into the data with default tag 'value'.
     * 
     * @param value serializable object
     */
    public void insertObject(Object value) {
        // Same get-or-create rule as the typed inserts, under the default tag.
        insertObject(DEFAULT_TAG, value);
    }

    /**
     * Extract a serializable object from the data.
     * 
     * @param tag data tag
     * @return serializable object
     * @throws BadParameter thrown if the tag is not found in the object
     * @throws TypeMismatch thrown when the extraction failed because of a type problem
     */
    public Object extractObject(String tag) throws BadParameter, TypeMismatch {
        // Missing tag gives BadParameter; type checking is left to DataEntry.
        DataEntry de = get(tag);
        if (de == null) {
            throw new BadParameter("'" + tag + "' not found in the data");
        }
        return de.extractObject();
    }

    /**
     * Extract a serializable object from the data with default tag 'value'.
     * 
     * @return serializable object
     * @throws TypeMismatch thrown when the extraction failed because of a type problem
     * @throws BadParameter thrown if the tag is not found in the object
     */
    public Object extractObject() throws TypeMismatch, BadParameter {
        return extractObject(DEFAULT_TAG);
    }
}
