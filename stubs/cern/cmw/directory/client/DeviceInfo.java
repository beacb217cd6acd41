package cern.cmw.directory.client;

/**
 * Stands in for the directory server client.
 * A device and the server that serves it; the server's name is null for an unknown device.
 */
public class DeviceInfo {

	private final String deviceName;
	private final ServerInfo serverInfo;

	DeviceInfo(String deviceName, ServerInfo serverInfo) {
		this.deviceName = deviceName;
		this.serverInfo = serverInfo;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public ServerInfo getServerInfo() {
		return serverInfo;
	}

}
