package com.zalnoren.util;

import com.zalnoren.util.ref.Log;

/**
 * Shared utilities of the util package.
 */
public class UtilActivator {

    /** The shared logger. */
    public static Log log = new Log(UtilActivator.class);

    /**
     * Gets the boolean value of a system property.
     * 
     * @param property
     *            the property
     * 
     * @return the boolean
     * 
     * @see Boolean#getBoolean(String)
     */
    public static boolean getBoolean(String property) {
	// True only when the system property equals "true", case ignored; unset, empty or null names
	// give false.
	return Boolean.getBoolean(property);
    }

}
