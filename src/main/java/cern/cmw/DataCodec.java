package cern.cmw;

import cern.cmw.corba.cmw.DataHelper;
import cern.cmw.rda.corba.Converter;

import org.jacorb.orb.CDRInputStream;
import org.jacorb.orb.CDROutputStream;

/**
 * A codec class for Data marshalling.
 */
public class DataCodec {

    private DataCodec() {
    }

    /**
     * Encode a data object into a byte array.
     * 
     * @param data input object
     * @return byte array
     */
    public static byte[] encode(Data data) {
        final cern.cmw.corba.cmw.DataEntry[] tmp = Converter.toCorba(data);
        return marshal(tmp);
    }

    /**
     * Decode an object from the input byte array.
     * 
     * @param bar input byte array
     * @return output object, or <code>null</code> if the input cannot be decoded
     */
    public static Data decode(byte[] bar) {
        Data result = null;
        // Any failure, including Errors from truncated or malformed bytes, returns null instead of
        // propagating, so callers must check for null.
        try {
            final cern.cmw.corba.cmw.DataEntry[] tmp = unmarshal(bar);
            result = Converter.fromCorba(tmp);
        } catch (Throwable ex) {
            // undecodable input yields null
        }
        return result;
    }

    private static byte[] marshal(cern.cmw.corba.cmw.DataEntry[] data) {
        final CDROutputStream out = new CDROutputStream();
        // Written as a CDR encapsulation so the bytes carry their own byte-order flag. unmarshal
        // must open it the same way.
        out.beginEncapsulatedArray();
        DataHelper.write(out, data);
        return out.getBufferCopy();
    }

    private static cern.cmw.corba.cmw.DataEntry[] unmarshal(byte[] data) {
        final CDRInputStream in = new CDRInputStream(data);
        in.openEncapsulatedArray();
        return DataHelper.read(in);
    }
}
