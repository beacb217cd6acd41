package cern.cmw.rda.examples;

/**
 * Base of the command-line examples. It takes the device, the property and the optional cycle
 * selector from the command-line arguments.
 */
public class Example {

    /**
     * Name of the device, the first argument.
     */
    protected static String deviceName = null;

    /**
     * Name of the property, the second argument.
     */
    protected static String property = null;

    /**
     * Cycle selector, the third argument, or null when it is not given.
     */
    protected static String cycle = null;

    /**
     * Sets the parameters from the command-line arguments. Without a device and a property it
     * prints the usage and exits the program.
     * 
     * @param args
     *            Command-line arguments: device, property and optional cycle selector
     */
    protected static void setParameters(String[] args) {
        if (args.length < 2) {
            System.out.println("Usage: <device> <property> [<cycle>]");
            System.exit(1);
        }
        deviceName = args[0];
        property = args[1];
        if (args.length > 2) {
            cycle = args[2];
        }
    }
}
