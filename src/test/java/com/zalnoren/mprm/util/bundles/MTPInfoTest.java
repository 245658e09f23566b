/*
 * Checks that MTPInfo instances compare equal when their xmlLocation strings match, as
 * Vector.contains and HashSet see it. It also checks that a null location compares unequal without
 * throwing.
 */
package com.zalnoren.mprm.util.bundles;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Vector;

import org.junit.Test;

public class MTPInfoTest {

	private static MTPInfo info(String xmlLocation) {
		MTPInfo info = new MTPInfo();
		info.pid = "demo.lamp";
		info.xmlLocation = xmlLocation;
		return info;
	}

	@Test
	public void equalByXmlLocation() {
		Vector infos = new Vector();
		infos.addElement(info("OSGI-INF/metatype/lamp.xml"));
		assertTrue(infos.contains(info("OSGI-INF/metatype/lamp.xml")));
		assertFalse(infos.contains(info("OSGI-INF/metatype/room.xml")));
		// The HashSet lookup succeeding means that equal infos also give equal hash codes.
		assertTrue(new HashSet(infos).contains(info("OSGI-INF/metatype/lamp.xml")));
		assertFalse(info(null).equals(infos.elementAt(0)));
	}
}
