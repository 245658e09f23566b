// Stand-in for the gateway platform's older extended attribute definition
// (com.zalnoren.mbs.services.metatype), which Agent and MTPNode test with instanceof.
package com.zalnoren.mbs.services.metatype;

import java.util.Dictionary;

import org.osgi.service.metatype.AttributeDefinition;

/**
 * The platform's older attribute definition with properties.
 */
public interface AttributeDefinitionEx extends AttributeDefinition {

	Dictionary getProperties();
}
