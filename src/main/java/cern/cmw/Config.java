package cern.cmw;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Properties;

/**
 * A set of global properties used by CMW.
 */
public final class Config {
    /**
     * Created lazily on first access. Null means not yet initialized, not an empty store.
     */
    private static Properties m_properties = null;
    /**
     * Set only after a file has been read in full, so loaded() stays false if reading fails.
     */
    private static String m_configFile = null;
    
    private Config() {
    }

    /**
     * Initialize the property store:
     * 
     * first try to pick up system properties in order to override the default ones
     * if no permission for reading system properties (e.g. applet) then create an 
     * empty property store
     * 
     */
     private static void initProperties() {
        try {
            final Properties sysp = System.getProperties();
            // System properties become the defaults layer, not copied entries. getProperty falls
            // back to them, while setProperty and load write only to this object and leave the
            // system properties untouched.
            m_properties = new Properties(sysp);
        } catch (final SecurityException ex) {
            // Without permission to read system properties, the store starts empty, so only set or
            // loaded values are visible.
            m_properties = new Properties();
        }
    }

    /**
     * Get access to the properties object.
     * 
     * @return a property object
     */
    public static Properties getProperties() {
        if (m_properties == null) {
            initProperties();
        }
        return m_properties;
    }

    /**
     * Get the value of a property.
     * 
     * @param key the name of the property
     * @return value of the property or <code>null</code> if not defined
     */
    public static String getProperty(String key) {
        if (m_properties == null) {
            initProperties();
        }
        return m_properties.getProperty(key);
    }

    /**
     * Find the value of a property with default.
     * 
     * @param key the name of the property
     * @param defaultValue a default string value
     * @return value of the property (or default if not defined)
     */
    public static String getProperty(String key, String defaultValue) {
        String result = getProperty(key);
        if (result == null) {
            result = defaultValue;
        }
        return result;
    }

    /**
     * Find the value of a property with default and return it as an integer.
     * 
     * @param key the name of the property
     * @param defaultValue a default integer value
     * @return value of the property (or default if not defined)
     */
    public static int getInteger(String key, int defaultValue) {
        int result = defaultValue;
        String value = getProperty(key);
        if (value != null) {
            try {
                // Text that does not parse, such as "12a" or "3.5", silently yields defaultValue.
                // "-7" parses to -7.
                result = Integer.parseInt(value);
            } catch (Exception ex) {
                // ignore, invalid value
            }
        }
        return result;
    }

    /**
     * Set the value of a property.
     * 
     * @param key the name of the property
     * @param value the value of the property
     */
    public static void setProperty(String key, String value) {
        if (m_properties == null) {
            initProperties();
        }
        m_properties.setProperty(key, value);
    }

    /**
     * Returns <code>true</code> if a configuration is loaded
     * 
     * @return <code>true</code> if a configuration is loaded
     */
    public static boolean loaded() {
        return (m_configFile != null);
    }

    /**
     * Get the name of the configuration file.
     * 
     * @return the name of the configuration file
     */
    public static String configFile() {
        return m_configFile;
    }

    /**
     * Load the configuration from the default location (values for cmw.config
     * and cmw.defaultConfig properties.<br>
     * 
     * @throws InternalException -
     *             Internal exception, CMW file cannot be loaded
     */
    public static void load() throws InternalException {
        // cmw.config wins over cmw.defaultConfig. With neither set, nothing is read and loaded()
        // keeps its previous value.
        String configFile = getProperty("cmw.config");
        if (configFile == null) {
            configFile = getProperty("cmw.defaultConfig");
        }
        if (configFile == null) {
            return;
        }
        load(configFile);
    }

    /**
     * Load a configuration from a specified location.
     * 
     * @param configFile a file name or URL
     * @throws InternalException -
     *             Internal exception, CMW file cannot be loaded
     */
    public static void load(String configFile) throws InternalException {
        if (m_properties == null) {
            initProperties();
        }
        BufferedInputStream bin = null;
        try {
            InputStream in;
            try {
                // A string without a valid URL form, such as a plain path, falls back to opening a
                // local file.
                final URL url = new URL(configFile);
                in = url.openStream();
            } catch (final MalformedURLException e) {
                in = new FileInputStream(configFile);
            }
            bin = new BufferedInputStream(in);
            // Loaded keys go on top of the existing ones. The same key from an earlier load or
            // setProperty is overwritten, and other keys stay.
            m_properties.load(bin);
            m_configFile = configFile;
        } catch (final IOException ex) {
            // Only the text of the IOException goes into the message. It is not attached as the
            // cause.
            throw new InternalException("Cannot load configuration file: " + ex);
        } finally {
            if (bin != null) {
                try {
                    // Closing the buffered stream also closes the URL or file stream beneath it.
                    bin.close();
                } catch (final IOException e) {
                    // just ignore
                }
            }
        }
    }
}
