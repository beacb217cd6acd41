/*
 * Declares the client service operations: setting an RBAC token, obtaining device handles by name
 * with or without an expected server name, and listing outgoing connection names. It also declares
 * list operations that subscribe, unsubscribe, get and set many devices in one call. Subscribe and
 * get results come back as lists of the holder types declared here, which carry an errorCause
 * field beside the result.
 */
package cern.cmw.rda.client;

import cern.cmw.BadParameter;
import cern.cmw.BadToken;
import cern.cmw.Data;
import cern.cmw.InternalException;
import cern.cmw.TokenExpired;

import java.util.List;
import java.util.Set;

public interface IRDAService {
    /**
     * Public mutable holder; every field starts null until an implementation fills it.
     */
    class SubscriptionResult {

        public ISubscriptionRequest request = null;

        public String errorCause = null;

        public String serverName = null;
    }

    /**
     * Same style of holder for list gets; both fields default to null.
     */
    class GetElement {
        public Data value;
        public String errorCause;
    }

    /**
     * The token is passed as raw bytes; the declared exceptions cover a rejected or expired token.
     */
    void setRBACToken(byte[] token) throws BadToken, TokenExpired;

    IDeviceHandle getDeviceHandle(String deviceName) throws BadParameter, InternalException;

    /**
     * The second name lets a caller state which server it expects the device to be served by.
     */
    IDeviceHandle getDeviceHandle(String deviceName, String expectedServerName) throws BadParameter, InternalException;

    Set<String> getOutgoingConnectionNames();

    /**
     * The three listSubscribe overloads differ only in whether a context and an onChange flag are
     * supplied.
     */
    List<SubscriptionResult> listSubscribe(
            List<String> deviceNames,
            String cycleSelector,
            ReplyHandler replyHandler)
            throws BadParameter, InternalException;

    List<SubscriptionResult> listSubscribe(
            final List<String> deviceNames,
            final String cycleSelector,
            final Data context,
            final ReplyHandler replyHandler)
            throws BadParameter, InternalException;

    List<SubscriptionResult> listSubscribe(
            final List<String> deviceNames,
            final String cycleSelector,
            final Data context,
            final boolean onChange,
            final ReplyHandler replyHandler)
            throws BadParameter, InternalException;

    void listUnsubscribe(List<ISubscriptionRequest> requests) throws BadParameter;

    /**
     * The listGet forms take a single cycle selector, and optionally a context, for all the named
     * devices.
     */
    List<GetElement> listGet(List<String> deviceNames, String cycleSelector) throws BadParameter;

    List<GetElement> listGet(List<String> deviceNames, String cycleSelector, Data context) throws BadParameter;

    /**
     * listSet takes the device names and their data as two separate lists, plus one cycle selector
     * for all of them.
     */
    List<String> listSet(List<String> deviceNames, List<Data> data, String cycleSelector) throws BadParameter;

    List<String> listSet(List<String> deviceNames, List<Data> data, String cycleSelector, Data context)
            throws BadParameter;

}
