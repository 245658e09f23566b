/*
 * Joins the control unit event callbacks with creating result callbacks by id.
 */
package org.welnetra.services.cu.async.spi;

import org.welnetra.services.cu.spi.CUAdminCallback;

/**
 * Declares no members of its own; every method comes from its two parents.
 */
public interface CUAdminCallbackASync extends CUAdminCallback, ResultCallbackFactory {
	
}
