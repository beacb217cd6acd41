package cern.cmw.rda.server;

/**
 * The device, property and cycle selector that a client call names, as the
 * <code>DeviceServerBase</code> methods receive it.
 */
public class IOPoint {
	
	private final String deviceName;
	private final String propertyName;
	private final String cycleSelector;
	
	// Package-visible: only ClientConnection builds it from the point received
	// over CORBA, whose fields are copied as they are.
	IOPoint(cern.cmw.corba.rda.IOPoint iop) {
		deviceName = iop.deviceName;
		propertyName = iop.propertyName;
		cycleSelector = iop.cycleSelector;
	}
	
	public String getDeviceName() {
		return deviceName;
	}
	
	public String getPropertyName() {
		return propertyName;
	}
	
	/**
	 * An empty string when the client gave no cycle selector.
	 */
	public String getCycleSelector() {
		return cycleSelector;
	}
}
