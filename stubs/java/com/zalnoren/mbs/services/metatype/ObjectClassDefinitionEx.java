// Stand-in for the gateway platform's older extended object class definition
// (com.zalnoren.mbs.services.metatype), which Agent, MTPNode and Synchronizer test with instanceof.
package com.zalnoren.mbs.services.metatype;

import org.osgi.service.metatype.AttributeDefinition;
import org.osgi.service.metatype.ObjectClassDefinition;

/**
 * The platform's older object class definition with nested definitions.
 */
public interface ObjectClassDefinitionEx extends ObjectClassDefinition {

	ObjectClassDefinition[] getObjectClassDefinitions();

	AttributeDefinition getAttributeDefinition(String id);
}
