package org.welnetra.services.cu.spi;

import org.welnetra.services.cu.ControlUnit;

/**
 * A single control unit registered as a service.
 */
public interface ManagedControlUnit extends ControlUnit {

	void setControlUnitCallback(CUAdminCallback callback);
}
