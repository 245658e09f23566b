package org.welnetra.services.cu.async.spi;

import org.welnetra.services.cu.async.ResultCallback;

/**
 * Supplies the ResultCallback passed to asynchronous operations, keyed by the given id.
 */
public interface ResultCallbackFactory {
	/**
	 * Create new result callback instance
	 *  
	 * @param id
	 *            The id of the callback.
	 * @return The result callback.
	 */
	ResultCallback getResultCallback(String id);
}
