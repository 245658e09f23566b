/*
 * Checks the read-only dictionary a CU is matched through. For a type, an id, a variable and a CU,
 * it lists one prefixed key per interface variable of the CU, then type, id, var and devtype, and
 * OSGi filters match against it. Without a CU only the four fixed keys exist.
 */
package com.zalnoren.mprm.gateway.impl.cuagent.match;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.osgi.framework.FrameworkUtil;

/**
 * MatchDict's keys: state variables first (prefixed), then the fixed keys, as filters see them.
 */
public class MatchDictTest {
	/**
	 * Declares two variables, and only "on" has a value, so "label" shows how a null state reads.
	 */
	private static final CU LAMP = new CU() {
		public String[] getInterface() {
			return new String[] { "on", "label" };
		}

		public Object queryStateVar(String varId) {
			return "on".equals(varId) ? Boolean.TRUE : null;
		}
	};

	@Test
	public void keysAndValues() throws Exception {
		MatchDict dict = new MatchDict("demo.lamp", "lamp1", "on", LAMP);
		// 2 state-variable keys plus 4 fixed keys give 6.
		assertEquals(6, dict.size());
		assertEquals(Arrays.asList(new String[] { "stateVar:on", "stateVar:label", "type", "id", "var", "devtype" }),
				Collections.list(dict.keys()));
		assertEquals("demo.lamp", dict.get("type"));
		assertEquals("lamp1", dict.get("id"));
		assertEquals("on", dict.get("var"));
		// The key is listed as "devtype", yet "DevType" finds it, so this lookup ignores case.
		assertEquals("mprm.osgi.device", dict.get("DevType"));
		assertEquals(Boolean.TRUE, dict.get("stateVar:on"));
		// a null value and a null argument both read as ""
		assertEquals("", dict.get("stateVar:label"));
		assertEquals(Arrays.asList(new Object[] { Boolean.TRUE, "", "demo.lamp", "lamp1", "on", "mprm.osgi.device" }),
				Collections.list(dict.elements()));
		MatchDict plain = new MatchDict("demo.lamp", null, null, null);
		// A null id, var and CU leave only the four fixed keys, with type still first and devtype
		// last.
		assertEquals(4, plain.size());
		assertEquals("", plain.get("id"));
		// a key the dictionary does not hold is absent, with or without a CU
		assertNull(plain.get("stateVar:on"));
		assertNull(dict.get("label"));
		List keys = Collections.list(plain.keys());
		assertEquals("type", keys.get(0));
		assertEquals("devtype", keys.get(3));

		// The wildcard on type and the Boolean state value both match.
		assertTrue(FrameworkUtil.createFilter("(&(type=demo.*)(stateVar:on=true))").match(dict));
		// With no CU there is no state key, so the filter fails.
		assertFalse(FrameworkUtil.createFilter("(stateVar:on=true)").match(plain));
		try {
			// Any put throws UnsupportedOperationException.
			dict.put("type", "x");
			fail("read only");
		} catch (UnsupportedOperationException e) {
		}
	}
}
