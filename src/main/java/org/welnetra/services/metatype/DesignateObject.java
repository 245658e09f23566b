package org.welnetra.services.metatype;

/**
 * The object an object class definition designates.
 */
public interface DesignateObject {
}
