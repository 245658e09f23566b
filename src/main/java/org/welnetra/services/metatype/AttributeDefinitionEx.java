package org.welnetra.services.metatype;

import java.util.Dictionary;

import org.osgi.service.metatype.AttributeDefinition;

/**
 * An attribute definition with typed keys, properties and modifiers.
 */
public interface AttributeDefinitionEx extends AttributeDefinition {

	int getType(String key);

	Dictionary getProperties();

	String[] validate(String[] values);

	String[] getModifierKeys();

	String getModifier(String key);
}
