/*
 * Loads a metatype-provider XML resource describing a lamp class and checks what
 * MetaTypeProviderInfo makes of it: localized names, icons, attributes grouped by filter, typed
 * defaults, nested classes and configuration objects. It then writes the provider in each accepted
 * write version and reads it back into a fresh provider. It also turns a class's defaults into a
 * dictionary and validates single values and arrays against bounds and options. Last, it feeds
 * small hand-built XML documents that each break one rule and expects an IllegalArgumentException
 * whose message names the rule and the line.
 */
package com.zalnoren.mprm.util.metatype;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zalnoren.util.io.ExternalizableDictionary;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Dictionary;
import java.util.Vector;

import org.junit.Test;
import org.osgi.service.metatype.AttributeDefinition;
import org.osgi.service.metatype.ObjectClassDefinition;

/**
 * Reading the metatype-provider XML, the provider's stream forms, defaults and validation.
 */
public class MetaTypeProviderInfoTest {

	private static final String PID = "demo.lamp";

	private static MetaTypeProviderInfo readLamp() throws IOException {
		// The stream is closed in finally, whether or not parsing throws.
		InputStream in = MetaTypeProviderInfoTest.class.getResourceAsStream("/metatype/lamp.xml");
		try {
			return new MetaTypeProviderInfo(in);
		}
		finally {
			in.close();
		}
	}

	private static ObjectClassInfo lamp(MetaTypeProviderInfo provider) {
		// A null locale gives the unlocalized definition.
		return (ObjectClassInfo) provider.getObjectClassDefinition(PID, null);
	}

	private static String[] ids(AttributeDefinition[] attributes) {
		String[] ids = new String[attributes.length];
		for (int i = 0; i < ids.length; i++) {
			ids[i] = attributes[i].getID();
		}
		return ids;
	}

	@Test
	public void readsProviderXml() throws IOException {
		MetaTypeProviderInfo provider = readLamp();
		assertArrayEquals(new String[] {"de"}, provider.getLocales());
		// "de_AT" is not among the locales, yet the German name comes back.
		assertEquals("Lampe", provider.getObjectClassDefinition(PID, "de_AT").getName());

		ObjectClassInfo ocd = lamp(provider);
		assertEquals("Lamp", ocd.getName());
		assertEquals("A dimmable lamp", ocd.getDescription());
		assertEquals("http://localhost/lamp16.png", ocd.getIcons().get(16));
		// Both arrays are compared in order, so the attribute order is part of the check.
		assertArrayEquals(new String[] {"super", "level"}, ids(ocd.getAttributeDefinitions(ObjectClassDefinition.REQUIRED)));
		assertArrayEquals(new String[] {"mode", "schedule"}, ids(ocd.getAttributeDefinitions(ObjectClassDefinition.OPTIONAL)));
		// Filters 3 and 4 pick attributes outside the required and optional groups: setLevel and
		// on.
		assertArrayEquals(new String[] {"setLevel"}, ids(ocd.getAttributeDefinitions(3)));
		assertArrayEquals(new String[] {"on"}, ids(ocd.getAttributeDefinitions(4)));

		AttributeInfo supers = (AttributeInfo) ocd.getAttributeDefinition("super");
		assertEquals(AttributeDefinition.STRING, supers.getType());
		// Under the OSGi metatype rules, a cardinality of -2 is a Vector of at most two values,
		// and the default holds exactly two.
		assertEquals(-2, supers.getCardinality());
		assertArrayEquals(new String[] {"demo.switch", "demo.device"}, supers.getDefaultValue());
		// Extra properties from the XML stay on the attribute as a dictionary.
		assertEquals("1.0", supers.getProperties().get("mbs.control.version"));

		AttributeInfo level = (AttributeInfo) ocd.getAttributeDefinition("level");
		assertEquals(AttributeDefinition.INTEGER, level.getType());
		assertEquals("Brightness in percent", level.getDescription());
		assertArrayEquals(new String[] {"50"}, level.getDefaultValue());

		AttributeDefinition mode = ocd.getAttributeDefinition("mode");
		assertEquals(AttributeDefinition.STRING, mode.getType());
		assertArrayEquals(new String[] {"eco", "full"}, mode.getOptionValues());
		assertArrayEquals(new String[] {"Economy", "Full"}, mode.getOptionLabels());

		AttributeInfo schedule = (AttributeInfo) ocd.getAttributeDefinition("schedule");
		assertEquals(12, schedule.getType());
		// The default is a flat list of name/value pairs, and getType("start") gives the type of
		// the entry named start.
		assertArrayEquals(new String[] {"start", "3600", "label", "night"}, schedule.getDefaultValue());
		assertEquals(AttributeDefinition.LONG, schedule.getType("start"));
		assertEquals(AttributeDefinition.BOOLEAN, ocd.getAttributeDefinition("on").getType());

		// The nested class is reached by its id from the outer class.
		ObjectClassDefinition bulb = ocd.getObjectClassDefinition("demo.lamp.bulb");
		assertEquals("Bulb", bulb.getName());
		AttributeDefinition watts = bulb.getAttributeDefinitions(ObjectClassDefinition.REQUIRED)[0];
		assertEquals(AttributeDefinition.DOUBLE, watts.getType());
		assertArrayEquals(new String[] {"7.5"}, watts.getDefaultValue());
		// the attribute-ref copies the enclosing class's attribute
		AttributeDefinition levelRef = bulb.getAttributeDefinitions(ObjectClassDefinition.OPTIONAL)[0];
		assertEquals("level", levelRef.getID());
		assertEquals(AttributeDefinition.INTEGER, levelRef.getType());

		ObjectClassDefinition[] configs = provider.getConfigurationObjects(PID);
		assertEquals(1, configs.length);
		assertEquals("night", configs[0].getID());
		// The configuration object's only required attribute defaults to "10".
		assertArrayEquals(new String[] {"10"}, configs[0].getAttributeDefinitions(ObjectClassDefinition.REQUIRED)[0].getDefaultValue());
	}

	/**
	 * Compares the id, name, type and default of each attribute in order; a null expected array
	 * requires a null actual one.
	 */
	private static void assertSameAttributes(AttributeDefinition[] expected, AttributeDefinition[] actual) {
		if (expected == null) {
			assertNull(actual);
			return;
		}
		assertEquals(expected.length, actual.length);
		for (int i = 0; i < expected.length; i++) {
			assertEquals(expected[i].getID(), actual[i].getID());
			assertEquals(expected[i].getName(), actual[i].getName());
			// The attribute id is the failure message, so a type mismatch names the attribute.
			assertEquals(expected[i].getID(), expected[i].getType(), actual[i].getType());
			assertArrayEquals(expected[i].getDefaultValue(), actual[i].getDefaultValue());
		}
	}

	private static void assertSameClass(ObjectClassDefinition expected, ObjectClassDefinition actual) {
		assertEquals(expected.getID(), actual.getID());
		assertEquals(expected.getName(), actual.getName());
		assertSameAttributes(expected.getAttributeDefinitions(ObjectClassDefinition.REQUIRED), actual.getAttributeDefinitions(ObjectClassDefinition.REQUIRED));
		assertSameAttributes(expected.getAttributeDefinitions(ObjectClassDefinition.OPTIONAL), actual.getAttributeDefinitions(ObjectClassDefinition.OPTIONAL));
	}

	@Test
	public void writtenProviderReadsBackInEveryVersion() throws Exception {
		MetaTypeProviderInfo provider = readLamp();
		ObjectClassInfo ocd = lamp(provider);
		// Each version is written and read back in turn, and 1024 writes the header-less form that
		// readingAgainForgetsEarlierLocales relies on.
		int[] versions = {-3, -2, -1, 1024};
		for (int v = 0; v < versions.length; v++) {
			provider.setWriteVersion(versions[v]);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			provider.writeObject(out);
			// Read into a provider made with the no-argument constructor, so nothing carries over
			// from the original.
			MetaTypeProviderInfo copy = new MetaTypeProviderInfo();
			copy.readObject(new ByteArrayInputStream(out.toByteArray()));

			assertArrayEquals(provider.getLocales(), copy.getLocales());
			// The de localization survives every form, and this time "de" is asked for directly.
			assertEquals("Lampe", copy.getObjectClassDefinition(PID, "de").getName());
			ObjectClassInfo read = lamp(copy);
			assertSameClass(ocd, read);
			// True for versions -3 and -2 only.
			if (versions[v] <= -2) {
				// these forms also carry input/output attributes, icons, nested classes and configs
				assertSameAttributes(ocd.getAttributeDefinitions(3), read.getAttributeDefinitions(3));
				assertSameAttributes(ocd.getAttributeDefinitions(4), read.getAttributeDefinitions(4));
				assertEquals(AttributeDefinition.LONG, ((AttributeInfo) read.getAttributeDefinition("schedule")).getType("start"));
				assertEquals("http://localhost/lamp16.png", read.getIcons().get(16));
				assertSameClass(ocd.getObjectClassDefinitions()[0], read.getObjectClassDefinitions()[0]);
				assertSameClass(provider.getConfigurationObjects(PID)[0], copy.getConfigurationObjects(PID)[0]);
			}
		}
		try {
			// -4 is outside the accepted versions and is refused.
			provider.setWriteVersion(-4);
			fail("unknown version accepted");
		}
		catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void ocdToDictionaryGivesDefaults() throws IOException {
		// Defaults come back as typed values: the level default "50" becomes Integer 50, on
		// becomes Boolean.FALSE and the two-valued super default becomes a Vector.
		Dictionary defaults = Util.ocdToDictionary(lamp(readLamp()));
		assertEquals(Integer.valueOf(50), defaults.get("level"));
		assertEquals("eco", defaults.get("mode"));
		assertEquals(Boolean.FALSE, defaults.get("on"));
		Vector supers = new Vector();
		supers.addElement("demo.switch");
		supers.addElement("demo.device");
		assertEquals(supers, defaults.get("super"));
		// no default, no entry
		assertNull(defaults.get("setLevel"));
	}

	@Test
	public void validateRefusesValuesOutOfRangeOrOptions() throws IOException {
		ObjectClassInfo ocd = lamp(readLamp());
		AttributeInfo level = (AttributeInfo) ocd.getAttributeDefinition("level");
		// An empty string means valid, and per the messages 100 is the allowed maximum and 0 the
		// minimum.
		assertEquals("", level.validate("100"));
		assertEquals("Value 101 exceeds its possible maximum: 100", level.validate("101"));
		assertEquals("Value -1 is lower than its possible minimum: 0", level.validate("-1"));
		// A value that is not a number returns the NumberFormatException text.
		assertEquals("For input string: \"x\"", level.validate("x"));
		AttributeInfo mode = (AttributeInfo) ocd.getAttributeDefinition("mode");
		assertEquals("", mode.validate("full"));
		// A string outside the option values is refused by name.
		assertEquals("No such option: dim", mode.validate("dim"));
	}

	@Test
	public void validateArraysGiveOnlyTheFailures() {
		ExternalizableDictionary bounds = new ExternalizableDictionary();
		bounds.put("minValue", "0");
		bounds.put("maxValue", "100");
		// The last argument supplies the bounds, minValue 0 and maxValue 100, and a cardinality of
		// 5 allows an array of up to five values.
		AttributeInfo levels = new AttributeInfo("", "levels", "", AttributeDefinition.INTEGER, 5, null, null, null, null, null, bounds);
		assertNull(levels.validate(new String[] {"0", "100"}));
		// The result keeps positions: null where "50" passed and the message where "x" failed,
		// while an all-passing array gives null instead of an array.
		assertArrayEquals(new String[] {null, "For input string: \"x\""}, levels.validate(new String[] {"50", "x"}));
		AttributeInfo schedule = new AttributeInfo("", "schedule", "", 12, 0, null, null, new String[] {"start", "0"},
			new int[] {AttributeDefinition.LONG}, null, bounds);
		assertNull(schedule.validate(new String[] {"start", "50"}));
		// For the pair form the name stays in place and only the value slot holds the message; the
		// LONG start value is checked against the same bounds.
		assertArrayEquals(new String[] {"start", "Value 101 exceeds its possible maximum: 100"}, schedule.validate(new String[] {"start", "101"}));
	}

	/** Reading a stream without header into a used provider drops its earlier locales and configs. */
	@Test
	public void readingAgainForgetsEarlierLocales() throws IOException {
		MetaTypeProviderInfo provider = readLamp();
		assertArrayEquals(new String[] {"de"}, provider.getLocales());
		// A provider holding just the lamp class, with no locales or configuration objects.
		MetaTypeProviderInfo plain = new MetaTypeProviderInfo(lamp(provider));
		plain.setWriteVersion(1024);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		plain.writeObject(out);
		provider.readObject(new ByteArrayInputStream(out.toByteArray()));
		// After the header-less read, the earlier "de" locale and the night configuration are
		// gone.
		assertNull(provider.getLocales());
		assertNull(provider.getConfigurationObjects(PID));
	}

	/**
	 * Returns the IllegalArgumentException message, and fails the test when the XML is accepted.
	 */
	private static String refusal(String xml) throws IOException {
		try {
			new MetaTypeProviderInfo(new ByteArrayInputStream(xml.getBytes("UTF-8")));
		}
		catch (IllegalArgumentException exc) {
			return exc.getMessage();
		}
		fail("accepted: " + xml);
		return null;
	}

	private static String objectClass(String children) {
		return "<metatype-provider><objectclass><name>n</name><id>x</id><description/>\n" + children
			+ "</objectclass></metatype-provider>";
	}

	private static String attribute(String modifier, String id, String more) {
		// Each attribute ends with a newline, so the next child starts one line lower.
		return "<attribute id='" + id + "'" + modifier + "><name/><id>" + id + "</id><description/>" + more + "</attribute>\n";
	}

	@Test
	public void refusesXmlBreakingTheRules() throws IOException {
		String type = "<type>int</type>";
		assertEquals("Missing or empty valued attribute 'modifier'. Line 2",
			refusal(objectClass(attribute("", "a", type))));
		// The tests use the modifiers req and opt, and "x" is not a known value.
		assertEquals("Unknown 'modifier' attribute value 'x'. Line 2",
			refusal(objectClass(attribute(" modifier='x'", "a", type))));
		assertEquals("Duplicate attribute id 'a'. Line 3",
			refusal(objectClass(attribute(" modifier='req'", "a", type) + attribute(" modifier='opt'", "a", type))));
		assertEquals("Unresolved reference 'b'. Line 3",
			refusal(objectClass(attribute(" modifier='req'", "a", type) + "<attribute-ref refid='b' modifier='req'/>")));
		assertEquals("Illegal type 'text' at line 2",
			refusal(objectClass(attribute(" modifier='req'", "a", "<type>text</type>"))));
		// A cardinality of 1 allows one default value, and two are given.
		assertEquals("Longer than allowed default value length. Line 2",
			refusal(objectClass(attribute(" modifier='req'", "a",
				"<type>int</type><cardinality>1</cardinality><value><array><scalar>1</scalar><scalar>2</scalar></array></value>"))));
		// An icon without a size attribute is refused.
		assertEquals("Missing or empty valued attribute 'size'. Line 2",
			refusal(objectClass("<icon>i.png</icon>")));
		assertEquals("Empty 'id' element content at line 1",
			refusal("<metatype-provider><objectclass><name/><id/><description/></objectclass></metatype-provider>"));
		assertEquals("'configobject' element before any 'objectclass' element. Line 1",
			refusal("<metatype-provider><configobject><id>c</id></configobject></metatype-provider>"));
		// A root other than metatype-provider is refused without a line number.
		assertEquals("Not a metatype xml.", refusal("<provider><objectclass><name/><id>x</id></objectclass></provider>"));
		try {
			// Input that is not well-formed XML fails with an IOException rather than a rule
			// message.
			refusal("<metatype-provider><objectclass>");
			fail("not well-formed XML accepted");
		}
		catch (IOException expected) {
		}
	}
}
