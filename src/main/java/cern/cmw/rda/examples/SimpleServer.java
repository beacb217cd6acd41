package cern.cmw.rda.examples;

import cern.cmw.BadParameter;
import cern.cmw.Config;
import cern.cmw.Data;
import cern.cmw.IOError;
import cern.cmw.InternalException;
import cern.cmw.LogLevel;
import cern.cmw.Logger;
import cern.cmw.rda.server.DeviceServerBase;
import cern.cmw.rda.server.IOPoint;
import cern.cmw.rda.server.ValueChangeListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * SimpleServer class is a simple implementation of RDA server serving simulated
 * SimpleDevice objects named TSTGM.DEV2 ... TSTGM.DEV100. SimpleDevice code is
 * responsible for "physics simulation", this class just routes all client requests to
 * an appropriate SimpleDevice object.<br>
 */
public final class SimpleServer extends DeviceServerBase implements Runnable {
    /**
     * Filled in the constructor before the updater thread starts, and not modified afterwards.
     */
    private final Map<String, SimpleDevice> devices = new HashMap<String, SimpleDevice>();
    private final Thread updater;

    private SimpleServer(String name) throws InternalException {
        super(name);
        // Creates devices TSTGM.DEV2 through TSTGM.DEV100, which is 99 in all.
        for (int i = 2; i <= 100; i++) {
            SimpleDevice device = new SimpleDevice();
            String deviceName = "TSTGM.DEV" + i;
            devices.put(deviceName, device);
        }
        updater = new Thread(this, "UPDATER");
        updater.start();
    }

    /**
     * Finds a device by name. Normally it would be done by looking up in server's local
     * database.
     */
    private SimpleDevice findDevice(String name) throws BadParameter {
        SimpleDevice device = devices.get(name);
        if (device == null) {
            throw new BadParameter("Device '" + name + "' not found");
        }
        return device;
    }

    /**
     * Implementation of the device's get method.
     */
    @Override
    public Data get(IOPoint iop, Data context) throws BadParameter, IOError {
        SimpleDevice device = findDevice(iop.getDeviceName());
        return device.get(iop, context);
    }

    /**
     * Implementation of the device's set method.
     */
    @Override
    public void set(IOPoint iop, Data value, Data context) throws BadParameter, IOError {
        SimpleDevice device = findDevice(iop.getDeviceName());
        device.set(iop, value, context);
    }

    /**
     * Installation of the property listener.
     */
    @Override
    public void monitorOn(IOPoint iop, ValueChangeListener listener)
            throws BadParameter {
        SimpleDevice device = findDevice(iop.getDeviceName());
        device.monitorOn(iop, listener);
    }

    /**
     * Removal of property listener.
     */
    @Override
    public void monitorOff(IOPoint iop, ValueChangeListener listener) {
        // monitorOff declares no exceptions, so an unknown device is only reported as a stack
        // trace.
        try {
            SimpleDevice device = findDevice(iop.getDeviceName());
            device.monitorOff(iop, listener);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * This thread regularly notifies device listeners about value changes.
     */
    @Override
    public void run() {
        // Infinite update loop
        while (true) {
            // Devices are updated one after another, each under its own lock, so a cycle takes 1 s
            // plus the time spent here.
            for (SimpleDevice device : devices.values()) {
                device.update();
            }
            // An interrupt only prints a message and the loop keeps running.
            try {
                // Next update in 1 sec
                Thread.sleep(1000);
            } catch (InterruptedException ex) {
                System.out.println("Interrupted");
            }
        }
    }

    public static void main(String[] args) throws Exception {
        // Missing arguments exit with status 0.
        if (args.length == 0) {
            System.out.println("Missing command-line arguments");
            System.out.println("Expected: <server name> [trace level]");
            System.exit(0);
        }
        try {
            // Configuration and logger are initialised before the server is built; the optional
            // second argument sets the default log level.
            Config.load();
            Logger.init();

            if (args.length > 1) {
                Logger.setDefaultLevel(LogLevel.parse(args[1]));
            }

            SimpleServer server = new SimpleServer(args[0]);
            server.runServer();
        } catch (Exception ex) {
            System.out.println(ex);
        }
        System.exit(0);
    }

    /**
     * Device object containing device's "physics".
     */
    private static class SimpleDevice {
        /**
         * One generator is shared by all 99 devices, and every value it gives lies in [0, 1).
         */
        private static final Random RND = new Random();
        private final List<ValueChangeListener> listeners;
        private long lastUpdate = 0L;

        SimpleDevice() {
            listeners = new ArrayList<ValueChangeListener>();
        }

        /**
         * Updating the device, which changes it state and notifies clients about new
         * state.
         */
        public synchronized void update() {
            lastUpdate = System.currentTimeMillis();
            double newValue = RND.nextDouble();
            // Every update is flagged as changed; no deadband applies here.
            for (ValueChangeListener l : listeners) {
                l.valueUpdated(null, pack(newValue, lastUpdate), true);
            }
        }

        /**
         * Returning device state as a Data object. This method is used to serve incoming
         * client get calls.
         */
        public synchronized Data get(IOPoint iop, Data context) throws BadParameter,
                IOError {
            // The property is ignored and a fresh random value is returned rather than the last
            // one published. Before the first update lastUpdate is 0, so no timestamp is sent.
            return pack(RND.nextDouble(), lastUpdate);
        }

        /**
         * The set method does nothing.
         */
        public synchronized void set(IOPoint iop, Data value, Data context)
                throws BadParameter, IOError {
        }

        /**
         * Addition of new property listener.
         */
        public synchronized void monitorOn(IOPoint iop, ValueChangeListener listener)
                throws BadParameter {
            listeners.add(listener);
            // The initial value carries no timestamp because 0.0 is passed.
            listener.valueUpdated(null, pack(RND.nextDouble(), 0.0), true);
        }

        /**
         * Removal of a property listener.
         */
        public synchronized void monitorOff(IOPoint iop, ValueChangeListener listener) {
            listeners.remove(listener);
        }

        /**
         * Takes the timestamp as a double; a value of 0.0 or less leaves the field out.
         */
        private static Data pack(double value, double timestamp) {
            Data data = new Data();
            data.insert(value);
            if (timestamp > 0.0) {
                data.insert("timestamp", timestamp);
            }
            return data;
        }
    }
}
