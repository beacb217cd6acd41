/*
 * Converts between the CMW Data container, which maps tags to typed DataEntry values, and the
 * CORBA form, an array of tag/value pairs whose value is a _ValueHolder union. toCorba walks the
 * tags of a Data object and turns each entry into a union branch chosen by its type code.
 * fromCorba goes the other way, picking the DataEntry insert from the union discriminator.
 * Conversion problems come out as CmwInternalError, an unchecked error, rather than checked
 * exceptions.
 */
package cern.cmw.rda.corba;

import cern.cmw.CmwInternalError;
import cern.cmw.Data;
import cern.cmw.DataEntry;
import cern.cmw.TypeMismatch;
import cern.cmw.corba.cmw._ValueHolder;

/**
 * Converter utility class.
 */
public final class Converter
{
    /**
     * Private so the class cannot be instantiated; every member is static.
     */
    private Converter()
    {
    }
    
    /**
     * Converts DataEntry into CMW server side representation.
     * @param entry DataEntry to convert.
     * @return _ValueHolder object.
     */
    private static _ValueHolder toAny(DataEntry entry)
    {
        // The union is filled by exactly one setter below, which picks its branch.
        _ValueHolder result = new _ValueHolder();
        
        try
        {
            // IDL long carries a Java int and longlong a Java long.
            switch(entry.getValueType())
            {
            case DataEntry.TYPE_NULL: result.__default(); break;
            case DataEntry.TYPE_BOOLEAN: result.boolValue(entry.extractBoolean()); break;
            case DataEntry.TYPE_BYTE: result.octetValue(entry.extractByte()); break;
            case DataEntry.TYPE_SHORT: result.shortValue(entry.extractShort()); break;
            case DataEntry.TYPE_INT: result.longValue(entry.extractInt()); break;
            case DataEntry.TYPE_LONG: result.longlongValue(entry.extractLong()); break;
            case DataEntry.TYPE_FLOAT: result.floatValue(entry.extractFloat()); break;
            case DataEntry.TYPE_DOUBLE: result.doubleValue(entry.extractDouble()); break;
            case DataEntry.TYPE_STRING: result.stringValue(entry.extractString()); break;
            case DataEntry.TYPE_BOOLEAN_ARRAY: result.boolArrayValue(entry.extractBooleanArray()); break;
            case DataEntry.TYPE_BYTE_ARRAY: result.octetArrayValue(entry.extractByteArray()); break;
            case DataEntry.TYPE_SHORT_ARRAY: result.shortArrayValue(entry.extractShortArray()); break;
            case DataEntry.TYPE_INT_ARRAY: result.longArrayValue(entry.extractIntArray()); break;
            case DataEntry.TYPE_LONG_ARRAY: result.longlongArrayValue(entry.extractLongArray()); break;
            case DataEntry.TYPE_FLOAT_ARRAY: result.floatArrayValue(entry.extractFloatArray()); break;
            case DataEntry.TYPE_DOUBLE_ARRAY: result.doubleArrayValue(entry.extractDoubleArray()); break;
            case DataEntry.TYPE_STRING_ARRAY: result.stringArrayValue(entry.extractStringArray()); break;
            // A type code with no matching case is treated as an internal error, not skipped.
            default: throw new CmwInternalError("Converter.toAny: Illegal type code");
            }
        }
        catch (TypeMismatch ex)
        {
            // Raised if an extract call does not match the type code just read from the same
            // entry.
            throw new CmwInternalError("Converter.toAny: Type mismatch");
        }
        
        return result ;
    }
    
    /**
     * Converts _ValueHolder into DataEntry.
     * @param any _ValueHolder object.
     * @return DataEntry object.
     */
    private static DataEntry fromAny(_ValueHolder any)
    {
        DataEntry result = new DataEntry();
        
        try
        {
            // Each discriminator character selects the union accessor holding the value; a
            // discriminator matched by no case leaves result as the freshly constructed DataEntry.
            switch(any.discriminator())
            {
            case '1': result.insert(any.boolValue()); break;
            case '2': result.insert(any.octetValue()); break;
            case '3': result.insert(any.shortValue()); break;
            case '4': result.insert(any.longValue()); break;
            case '5': result.insert(any.longlongValue()); break;
            case '6': result.insert(any.floatValue()); break;
            case '7': result.insert(any.doubleValue()); break;
            case '8': result.insert(any.stringValue()); break;
            case 'a': result.insert(any.boolArrayValue()); break;
            case 'b': result.insert(any.octetArrayValue()); break;
            case 'c': result.insert(any.shortArrayValue()); break;
            case 'd': result.insert(any.longArrayValue()); break;
            case 'e': result.insert(any.longlongArrayValue()); break;
            case 'f': result.insert(any.floatArrayValue()); break;
            case 'g': result.insert(any.doubleArrayValue()); break;
            case 'h': result.insert(any.stringArrayValue()); break;
            }
        }
        catch (Exception ex)
        {
            // Any failure while reading the union is wrapped, with the original exception's text
            // in the message.
            throw new CmwInternalError("Converter.fromAny: exception " + ex);
        }
        
        return result;
    }
    
    /**
     * Returns Data object constructed from corba representation.
     * @param data Corba data.
     * @return Data object.
     */
    public static Data fromCorba(cern.cmw.corba.cmw.DataEntry[] data)
    {
        Data result = new Data();
        fromCorba(result, data);
        return result;
    }

    /**
     * Converts CORBA data into an existing Data object. The method clears the destination object first.
     * @param data Data object.
     * @param idlData CORBA data.
     */
    public static void fromCorba(Data data, cern.cmw.corba.cmw.DataEntry[] idlData)
    {
        // Clearing first means entries already held by the destination do not survive the
        // conversion.
        data.removeAll();
        for(int i = 0; i < idlData.length; ++i)
        {
            // Entries are added in array order, each under the tag carried next to its value.
            DataEntry entry = fromAny(idlData[i].value);
            data.add(idlData[i].tag, entry);
        }
    }
    
    /**
     * Converts Data to corba data.
     * @param data Data object.
     * @return CORBA data.
     */
    public static cern.cmw.corba.cmw.DataEntry[] toCorba(Data data)
    {
        // The result has one slot per entry in data.
        cern.cmw.corba.cmw.DataEntry[] result = new cern.cmw.corba.cmw.DataEntry[data.size()];
        
        // Tags are read once and indexed in step with the loop; for a Data holding tags "a" and
        // "b", result[0] carries "a" and result[1] carries "b", in the order getTags returns.
        String[] tags = data.getTags();

        for(int i = 0; i < data.size(); ++i)
        {
            result[i] = new cern.cmw.corba.cmw.DataEntry();
            result[i].tag = tags[i];
            result[i].value = toAny(data.get(tags[i]));
        }
        
        return result;
    }
}
