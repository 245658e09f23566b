package com.zalnoren.mprm.gateway.impl.cuadmin;

import org.welnetra.services.cu.async.spi.ControlUnitFactoryASync;

/**
 * Represents a unified provider of Control Units (abstracts ControlUnitFactory
 * and ControlUnitFactoryASync).
 */
public interface CUProvider extends ControlUnitFactoryASync {

    boolean hasParentOfType(String parentType);

    /**
     * FactoryCUProvider gets these from the factory's "mbs.control.parent.type" registration
     * property.
     */
    String[] getParentTypes();

    String getTypeVersion();
}
