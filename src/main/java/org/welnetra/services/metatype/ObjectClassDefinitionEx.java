package org.welnetra.services.metatype;

import org.osgi.service.metatype.AttributeDefinition;
import org.osgi.service.metatype.ObjectClassDefinition;

/**
 * An object class definition with nested definitions, modifiers and a designate object.
 */
public interface ObjectClassDefinitionEx extends ObjectClassDefinition {

	String getPID();

	ObjectClassDefinition getObjectClassDefinition(String id);

	ObjectClassDefinition[] getObjectClassDefinitions();

	AttributeDefinition getAttributeDefinition(String id);

	String[] getModifierKeys();

	String getModifier(String key);

	DesignateObject getObject();
}
