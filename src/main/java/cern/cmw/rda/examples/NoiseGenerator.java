package cern.cmw.rda.examples;

import cern.cmw.BadParameter;
import cern.cmw.Data;
import cern.cmw.DataEntry;
import cern.cmw.IOError;
import cern.cmw.TypeMismatch;
import cern.cmw.rda.server.IOPoint;
import cern.cmw.rda.server.ValueChangeListener;

import java.util.Vector;

/**
 * NoiseGenerator class is a simple mathematical simulation of device with some
 * "physics" behind it.<br>
 * It has 2 public properties:
 * <ul>
 * <li><b>AQN</b> - acquisition value. This property returns current value of the
 * device. The value randomly changes (walk) around CCV value (see below).
 * Updates are flagged as changed for any change of the value bigger than DEADBAND.<br>
 * The property has no write access.
 * <li><b>CCV</b> - central value. AQN value is symmetrically generated around
 * this value.<br>
 * The property can be written and read.
 * </ul>
 */
public class NoiseGenerator {
    /**
     * Changes of at most 1.0 are still sent to AQN listeners but flagged as unchanged.
     */
    private final static double DEADBAND = 1.0;

    private final Vector<ValueChangeListener> aqnListeners;
    private final Vector<ValueChangeListener> ccvListeners;

    private double aqn = 50.0;
    private long timestamp = 0L;
    private IOError error = null;
    private double ccv = 50.0;

    NoiseGenerator() {
        aqnListeners = new Vector<ValueChangeListener>(10);
        ccvListeners = new Vector<ValueChangeListener>(10);
    }

    public synchronized void update() {
        // Noise lies in [-5, 5). Since set keeps ccv within 0..100, the new value lies in [-5,
        // 105), and only a ccv below 5 or above 95 can give an out-of-range error.
        double noise = Math.random() * 10 - 5;
        double newValue = ccv + noise;
        boolean hasChanged = false;
        if (Math.abs(aqn - newValue) > DEADBAND) {
            hasChanged = true;
        }

        // Each cycle clears the previous error. A new error stays until the next update, and
        // get(AQN) throws it until then.
        error = null;
        if (newValue < 0.0) {
            error = new IOError("TEST", 555, "Underrange", null);
        } else if (newValue > 100.0) {
            error = new IOError("TEST", 777, "Overrange", null);
        }
        // On error, aqn and timestamp keep their last good values and listeners get ioFailed
        // instead of a value.
        if (error == null) {
            aqn = newValue;
            // store the internal date
            timestamp = System.currentTimeMillis();
        }

        for (ValueChangeListener l : aqnListeners) {
            if (error == null) {
                l.valueUpdated(null, //context
                        pack(newValue, timestamp), hasChanged);
            } else {
                l.ioFailed(error);
            }
        }
    }

    /**
     * A timestamp of 0 means none, and the field is left out. CCV and TIME always pass 0, and AQN
     * has no timestamp before its first good update.
     */
    private static Data pack(double value, long timestamp) {
        Data data = new Data();
        data.insert(value);
        if (timestamp > 0L) {
            data.insert("timestamp", (double) timestamp);
        }
        return data;
    }

    /**
     * Synchronously returns value of the specified property.
     */
    public synchronized Data get(IOPoint iop, Data context)
            throws BadParameter, IOError {
        String prop = iop.getPropertyName();
        Data result = null;
        if (prop.equals("AQN")) {
            if (error != null) {
                throw error;
            } else {
                result = pack(aqn, timestamp);
            }
        } else if (prop.equals("CCV")) {
            result = pack(ccv, 0L);
        } else if (prop.equals("TIME")) {
            // TIME can only be read: set and monitorOn reject it as an unknown property, and
            // monitorOff ignores it.
            double t = System.currentTimeMillis();
            result = pack(t, 0L);
        } else {
            throw new BadParameter("No such property");
        }
        return result;
    }

    /**
     * Synchronously sets value of the specified property.
     */
    public synchronized void set(IOPoint iop, Data value, Data context)
            throws BadParameter, IOError {
        String prop = iop.getPropertyName();
        if (prop.equals("AQN")) {
            throw new IOError("TEST", 111, "No write access", null);
        } else if (prop.equals("CCV")) {
            DataEntry val = value.get("value");
            if (val == null) {
                throw new BadParameter("No 'value' in data");
            }
            double newValue = -1.0;
            try {
                newValue = val.extractDouble();
            } catch (TypeMismatch ex) {
                throw new BadParameter("Bad value type (DOUBLE expected)");
            }
            if ((newValue < 0.0) || (newValue > 100.0)) {
                throw new BadParameter("Value out of range (0 ... 100)");
            }
            // propagate change immediately
            for (ValueChangeListener l : ccvListeners) {
                l.valueUpdated(null, pack(newValue, 0L), true);
            }
            // Listeners get the new value before ccv changes. Both steps happen under this
            // object's lock, so update() cannot run in between.
            ccv = newValue;
        } else {
            throw new BadParameter("No such property");
        }
    }

    /**
     * Starts property monitoring.
     */
    public synchronized void monitorOn(IOPoint iop, ValueChangeListener listener)
            throws BadParameter {
        String prop = iop.getPropertyName();
        if (prop.equals("AQN")) {
            aqnListeners.add(listener);
        } else if (prop.equals("CCV")) {
            ccvListeners.add(listener);
            // Only CCV sends its current value on subscribe; AQN listeners wait for the next
            // update().
            listener.valueUpdated(null, pack(ccv, 0L), true);
        } else {
            throw new BadParameter("No such property");
        }
    }

    /**
     * Stops property monitoring.
     */
    public synchronized void monitorOff(IOPoint iop, ValueChangeListener listener) {
        // Unknown properties, and listeners that were never added, are ignored without error.
        String prop = iop.getPropertyName();
        if (prop.equals("AQN")) {
            aqnListeners.remove(listener);
        } else if (prop.equals("CCV")) {
            ccvListeners.remove(listener);
        }
    }
}
