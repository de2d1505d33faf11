/*
 * Static helpers: random uppercase hexadecimal IDs, a sleep that keeps the thread's interrupt
 * status, and two property lookups. Both lookups load the properties file again on each call and
 * return null when the key is absent or the read fails, logging the I/O error.
 */
package com.jalrovik.peripheralagent.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;
import java.util.Random;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.core.io.DefaultResourceLoader;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PropertiesLoaderUtils;

public class Utilities {

    /**
     * One shared generator, not seeded by this code, used for every generated ID.
     */
    public static final Random RANDOM = new Random();
    private static final Logger logger = LogManager.getLogger();

    private Utilities(){ //cannot create objects of this class
    }

    /**
     * 
     * @return String of the given length made of random uppercase hexadecimal digits
     */
    public static String generateIDCode(long length) {
        StringBuilder result = new StringBuilder();

        // A zero or negative length gives an empty string; for example, length 4 could give
        // "3FA0".
        for (int i = 0; i < length; i++) {
            // nextInt(16) yields 0 to 15, and toHexString turns each value into a single digit,
            // 0-9 or a-f, uppercased here.
            result.append(Integer.toHexString(RANDOM.nextInt(16)).toUpperCase());
        }
        return result.toString();
    }

    public static void sleepAWhile(long time) {

        try {
            Thread.sleep(time);
        } catch (InterruptedException ie) {
            // Restores the interrupt flag cleared by the exception so callers can still detect it;
            // the sleep simply ends early.
            Thread.currentThread().interrupt();
        }
    }

    public static String retrievePropertyFromConfigurationFile(String fileName, String propertyName){

        String propertyValue = null;

        Properties properties = new Properties();
		// Try-with-resources closes the stream; a missing file raises an IOException, which is
		// logged, and null is returned.
		try (FileInputStream inputStream = new FileInputStream(fileName)) {
			properties.load(inputStream);
            propertyValue = properties.getProperty(propertyName);
		} catch (IOException ioe) {
			logger.error(ioe);
		}

        return propertyValue;
    }

    /*
     * From the application property file retrieves the value of a particular property and if not found, it returns null
     */
    public static String getPropertyFromFile(String propertyName) {

        String propertyValue = null;
        
        try {
            // The "file:" prefix makes the loader resolve the path on the filesystem rather than
            // the classpath.
            Resource resource = new DefaultResourceLoader().getResource("file:" + Constants.APPLICATION_PROPERTIES_FILEPATH);
            Properties props = PropertiesLoaderUtils.loadProperties(resource);
            propertyValue = props.getProperty(propertyName);
        } catch (IOException ioe) {
			logger.error(ioe);
		}

        return propertyValue;
    }
}
