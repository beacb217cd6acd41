package cern.cmw.rda.client;

/**
 * Where a device is served: the name and location of the server, for each kind of operation.
 * @see DeviceDirectory
 */
public interface DeviceInfo {

    /**
     * The class of the device, or null when it is not known.
     */
    String className();

    String serverForGet();

    String serverForSet();

    String serverForMon();

    String locationForGet();

    String locationForSet();

    String locationForMon();
}
