/*
 * Looks up devices and servers through the Directory client singleton and turns each found server
 * into a CmwDeviceInfo. Directory failures become InternalException. An entry with no server name,
 * or one CmwDeviceInfo rejects, becomes BadParameter. The bulk lookup records an outcome per
 * device in a map instead of failing as a whole.
 */
package cern.cmw.rda.client;

import cern.cmw.BadParameter;
import cern.cmw.InternalException;
import cern.cmw.directory.client.Directory;
import cern.cmw.directory.client.ServerInfo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CmwDirectoryServer implements DeviceDirectory {

    @Override
    public DeviceInfo getDeviceInfo(String deviceName) throws InternalException,
            BadParameter {

        cern.cmw.directory.client.DeviceInfo deviceInfo;
        try {
            deviceInfo = Directory.getInstance().getDeviceInfo(deviceName);
        } catch (Exception ex) {
            // The directory's exception is kept as the cause.
            throw new InternalException(ex.getMessage(), ex);
        }

        return createDevice(deviceInfo);
    }

    @Override
    public Map<String, Object> getDeviceInfo(List<String> deviceNames) throws InternalException {

        // Each value is either a DeviceInfo or the BadParameter explaining the failure, so callers
        // must test its type. Keys are the names returned by the directory, and a repeated name
        // keeps its last outcome.
        Map<String, Object> result = new HashMap<String, Object>();

        List<cern.cmw.directory.client.DeviceInfo> deviceInfos;
        try {
            deviceInfos = Directory.getInstance().getDeviceInfo(deviceNames);
        } catch (Exception ex) {
            throw new InternalException(ex.getMessage(), ex);
        }

        for (cern.cmw.directory.client.DeviceInfo deviceInfo : deviceInfos) {
            try {
                result.put(deviceInfo.getDeviceName(), createDevice(deviceInfo));
            } catch (BadParameter ex) {
                // Only BadParameter is stored per device; any other exception from createDevice
                // ends the whole call.
                result.put(deviceInfo.getDeviceName(), ex);
            }
        }

        return result;
    }

    @Override
    public DeviceInfo getDeviceInfo(String deviceName, String serverName)
            throws InternalException, BadParameter {

        // deviceName is not used: the result depends only on serverName, so every device named
        // with the same server gets equal information.
        ServerInfo serverInfo;
        try {
            serverInfo = Directory.getInstance().getServerInfo(serverName);
        } catch (Exception ex) {
            // Unlike the other lookups, the original exception is not attached as the cause.
            throw new InternalException(ex.getMessage());
        }

        // A null server name in the reply is how an unknown server is recognised.
        if (serverInfo.getServerName() == null)
            throw new BadParameter("Server '" + serverName + "' is not known by naming server");

        return new CmwDeviceInfo(serverInfo);
    }

    private DeviceInfo createDevice(cern.cmw.directory.client.DeviceInfo deviceInfo)
            throws BadParameter {

        // Same rule for devices: a device whose server entry has no name is reported as unknown.
        if (deviceInfo.getServerInfo().getServerName() == null)
            throw new BadParameter("Device '" + deviceInfo.getDeviceName() + "' is not known by naming server");

        return new CmwDeviceInfo(deviceInfo.getServerInfo());
    }

}
