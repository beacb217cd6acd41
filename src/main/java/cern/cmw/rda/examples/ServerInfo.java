package cern.cmw.rda.examples;

import cern.cmw.adm.ServerAdmin;
import cern.cmw.adm.ServerInformation;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.omg.CORBA.SystemException;

/**
 * Server information example. This example implements command-line utility to return
 * basic information about server by querying ServerAdmin object of the server.<br>
 */
public class ServerInfo {

    /**
     * Converts time in milliseconds (as a double value) into human-readable date/time
     * form.
     */
    private static String timeToString(double time) {
        // SimpleDateFormat is not thread-safe, so each call builds its own. It uses the default
        // time zone, and the cast drops fractions of a millisecond.
        SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss dd/MM/yy");
        return dateFormat.format(new Date((long) time));
    }

    /**
     * Main method of ServerInfo utility.
     */
    public static void main(String[] args) {
        // Getting the name of server from command line
        String serverName = null;
        if (args.length > 0) {
            serverName = args[0];
        } else {
            System.out.println("Server name is not specified");
            // exit does not return, so serverName is non-null below.
            System.exit(1);
        }

        // The CORBA SystemException is caught before Throwable and reported as the server being
        // down or unreachable. Any failure exits with status 1.
        try {
            // Retrieving server information
            ServerAdmin server = new ServerAdmin(serverName);
            ServerInformation info = server.getServerInformation();

            // Printing the information
            System.out.println("up since ... " + timeToString(info.getStartTime()));
            System.out.println("host ....... " + info.getHost());
            System.out.println("OS ......... " + info.getOs());
            System.out.println("user ....... " + info.getUser());
            System.out.println("pid ........ " + info.getPid());
        } catch (SystemException ex) {
            System.out.println("Server '" + serverName + "' is down or unreachable");
            System.exit(1);
        } catch (Throwable ex) {
            System.out.println("Error: " + ex);
            System.exit(1);
        }

        System.exit(0);
    }
}
