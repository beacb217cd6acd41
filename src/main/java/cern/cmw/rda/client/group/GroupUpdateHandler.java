package cern.cmw.rda.client.group;

import cern.cmw.CmwException;
import cern.cmw.Data;
import cern.cmw.IOError;

/**
 * Receives the updates of a group subscription, each tagged with the name of the device it
 * concerns.
 * @see DeviceGroup#subscribe
 */
public interface GroupUpdateHandler {

    void rejected(String deviceName, CmwException why);

    void confirmed(String deviceName);

    void disconnected(String deviceName);

    void reconnected(String deviceName);

    void handleValue(String deviceName, Data value);

    void handleError(String deviceName, IOError exception);
}
