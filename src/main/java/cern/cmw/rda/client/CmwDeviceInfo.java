/*
 * Describes where a device is served when only its server is known. The constructor requires the
 * ServerInfo to have an endpoint and the RDA domain, then reports the same server name and
 * endpoint for get, set and monitor operations.
 */
package cern.cmw.rda.client;

import cern.cmw.BadParameter;
import cern.cmw.directory.client.ServerInfo;

class CmwDeviceInfo implements DeviceInfo {

    private final String serverName;
    private final String serverLocation;

    CmwDeviceInfo(ServerInfo server) throws BadParameter {
        // Checked first, so serverLocation is never null in a constructed instance.
        if (server.getEndpoint() == null)
            throw new BadParameter("Server '" + server.getServerName() + "' is not bound to naming server");
        if (server.getDomain() != ServerInfo.Domain.RDA)
            throw new BadParameter("Server '" + server.getServerName() + " doesn't belong to the RDA domain");
        serverName = server.getServerName();
        serverLocation = server.getEndpoint();
    }

    @Override
    public String className() {
        // No class name is provided here; callers always get null.
        return null;
    }

    @Override
    public String serverForGet() {
        return serverName;
    }

    @Override
    public String serverForSet() {
        return serverName;
    }

    @Override
    public String serverForMon() {
        return serverName;
    }

    @Override
    public String locationForGet() {
        return serverLocation;
    }

    @Override
    public String locationForSet() {
        return serverLocation;
    }

    @Override
    public String locationForMon() {
        return serverLocation;
    }

}
