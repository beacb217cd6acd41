package cern.cmw.rda.client;

import cern.cmw.BadParameter;
import cern.cmw.InternalException;

import java.util.List;
import java.util.Map;

/**
 * Looks up where a device is served, per operation. Single lookups throw BadParameter for an
 * unknown or unusable device. The batch lookup puts such errors in the result map instead and
 * fails as a whole only with InternalException.
 */
public interface DeviceDirectory {
	/**
	 * Returns the information associated with the specified device name. The
	 * returned <B>DeviceInfo</B> can give different information for GET, SET
	 * and Monitor operations.
	 *
	 * @param deviceName
	 *            Name of the device.
	 * @return A DeviceInfo object containing the information associated with
	 *         the specified device.
	 */
	DeviceInfo getDeviceInfo(String deviceName) throws BadParameter,
			InternalException;

	/**
	 * Gets the device information for a group of devices at the same time.
	 *
	 * @param deviceNames
	 *            List of device names whose information is to be obtained.
	 * @return Map from device names to DeviceInfo objects, or to exceptions
	 *         indicating why the information for a given device was not
	 *         obtained.
	 * @see #getDeviceInfo(java.lang.String)
	 */
	Map<String, Object> getDeviceInfo(List<String> deviceNames)
			throws InternalException;

	/**
	 * Returns the information associated with the specified device name, as
	 * served by the given server.
	 *
	 * @param deviceName
	 *            Name of the device.
	 * @param serverName
	 *            Name of the server in the directory server.
	 * @return A DeviceInfo object containing the information associated with
	 *         the specified device.
	 * @see #getDeviceInfo(java.lang.String)
	 */
	DeviceInfo getDeviceInfo(String deviceName, String serverName)
			throws BadParameter, InternalException;
}
