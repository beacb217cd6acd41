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

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * NoiseGeneratorServer class is a simple implementation of RDA server serving one simulated
 * NoiseGenerator object per device. NoiseGenerator code is responsible for "physics
 * simulation", this class just routes all client requests to an appropriate NoiseGenerator
 * object.<br>
 */
public final class NoiseGeneratorServer extends DeviceServerBase implements Runnable {
    /**
     * Any device name asked for gets its own generator on first use (for example TST.DEV1).
     */
    private final Map<String, NoiseGenerator> devices = new ConcurrentHashMap<String, NoiseGenerator>();

    private NoiseGeneratorServer(String name) throws InternalException {
        super(name);
        new Thread(this, "UPDATER").start();
    }

    private NoiseGenerator findDevice(String name) {
        return devices.computeIfAbsent(name, n -> new NoiseGenerator());
    }

    @Override
    public Data get(IOPoint iop, Data context) throws BadParameter, IOError {
        return findDevice(iop.getDeviceName()).get(iop, context);
    }

    @Override
    public void set(IOPoint iop, Data value, Data context) throws BadParameter, IOError {
        findDevice(iop.getDeviceName()).set(iop, value, context);
    }

    @Override
    public void monitorOn(IOPoint iop, ValueChangeListener listener) throws BadParameter {
        findDevice(iop.getDeviceName()).monitorOn(iop, listener);
    }

    @Override
    public void monitorOff(IOPoint iop, ValueChangeListener listener) {
        findDevice(iop.getDeviceName()).monitorOff(iop, listener);
    }

    /**
     * This thread updates every generator once a second.
     */
    @Override
    public void run() {
        while (true) {
            for (NoiseGenerator device : devices.values()) {
                device.update();
            }
            try {
                Thread.sleep(1000);
            } catch (InterruptedException ex) {
                System.out.println("Interrupted");
            }
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length == 0) {
            System.out.println("Missing command-line arguments");
            System.out.println("Expected: <server name> [trace level]");
            System.exit(0);
        }
        try {
            Config.load();
            Logger.init();

            if (args.length > 1) {
                Logger.setDefaultLevel(LogLevel.parse(args[1]));
            }

            NoiseGeneratorServer server = new NoiseGeneratorServer(args[0]);
            server.runServer();
        } catch (Exception ex) {
            System.out.println(ex);
        }
        System.exit(0);
    }
}
