package org.welnetra.services.cu.async;

/**
 * Receives the outcome of an asynchronous operation, through setResult or setError, and is told
 * apart by getId.
 */
public interface ResultCallback {
	
	/**
	 * Get result callback unique identifier.
	 * 
	 * @return id.
	 */
	String getId();
	
	/**
	 * Set callback result
	 * 
	 * @param result
	 *            The result of the operation.
	 */
	void setResult(Object result);

	/**
	 * Set exceptional error state result
	 * @param e
	 *            The error of the operation.
	 */
	void setError(Exception e);
}
