/*
 * Unit tests for the agent's Config, each built through a helper that wraps the client-CU data
 * Config's seven strings with a proxy bundle context. They cover how period strings split into
 * filters and numbers, which event policy wins when several filters match, which types count as
 * managed, and which fields policy equality compares. Only filter creation is needed from the
 * bundle context, so no framework runs.
 */
package com.zalnoren.mprm.gateway.impl.cuagent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.junit.Test;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Filter;
import org.osgi.framework.FrameworkUtil;

/**
 * The agent's Config: period strings, the order in which event policies apply, policy equality.
 */
public class ConfigTest {
	/** A bundle context that only creates filters, all Config asks of it. */
	private static final BundleContext BC = (BundleContext) Proxy.newProxyInstance(ConfigTest.class.getClassLoader(),
			new Class[] { BundleContext.class }, new InvocationHandler() {
				// Treats every call as createFilter and parses its first argument with
				// FrameworkUtil.
				public Object invoke(Object proxy, Method method, Object[] args) throws Exception {
					return FrameworkUtil.createFilter((String) args[0]);
				}
			});

	/**
	 * The arguments are, in order: the managed-type filter, the CU offline and CU skip filters,
	 * the variable offline and variable skip filters, then the frequency and poll period strings.
	 */
	private static Config config(String managed, String cuOffline, String cuSkip, String varOffline, String varSkip,
			String[] frequencyPeriods, String[] pollPeriods) throws Exception {
		return new Config(new com.zalnoren.mprm.data.clientcu.Config(managed, cuOffline, cuSkip, varOffline, varSkip,
				frequencyPeriods, pollPeriods), BC);
	}

	@Test
	public void periodStrings() throws Exception {
		// A frequency entry is "filter:period", where an empty filter (":60") or a bare number
		// ("45") stands for no filter. A poll entry is "typeFilter:varFilter:period".
		Config config = config(null, null, null, null, null,
				new String[] { "(stateVar:on=true):15", "(type=a):30", ":60", "45" },
				new String[] { "(type=a):(var=x):10", "(type=b)::20", "::5", "7", "(type=a):(|(var=x)(stateVar:on=true)):3" });
		// the split is at the last colon, so a filter may hold colons
		assertTrue(config.getEventsVarSkipFrequentSVSupport());
		// No state is passed, so the stateVar entry does not match, and type a gets 30 from the
		// second entry ahead of ":60". Type b skips both filtered entries and gets 60.
		assertEquals(30, config.getSkipFrequentPeriod("a", "1", "x", null));
		assertEquals(60, config.getSkipFrequentPeriod("b", "1", "x", null));

		// Each row is {type filter, variable filter, period}, and an empty or missing filter part
		// becomes null.
		Object[][] poll = config.getPollPeriods();
		assertEquals("(type=a)", poll[0][0].toString());
		assertEquals("(var=x)", poll[0][1].toString());
		assertEquals(Integer.valueOf(10), poll[0][2]);
		assertNull(poll[1][1]);
		assertEquals(Integer.valueOf(20), poll[1][2]);
		assertNull(poll[2][0]);
		assertNull(poll[2][1]);
		assertNull(poll[3][0]);
		assertEquals(Integer.valueOf(7), poll[3][2]);
		// the second filter may hold colons too
		assertEquals("(type=a)", poll[4][0].toString());
		assertEquals("(|(var=x)(stateVar:on=true))", poll[4][1].toString());

		// With no frequency periods at all, the result is -1.
		assertEquals(-1, config(null, null, null, null, null, null, null).getSkipFrequentPeriod("a", "1", "x", null));
		try {
			// A poll entry with one colon is rejected, even though the same shape is valid as a
			// frequency entry.
			config(null, null, null, null, null, null, new String[] { "(type=a):30" });
			fail("a poll period needs two filter parts");
		} catch (IllegalArgumentException e) {
			assertTrue(e.getMessage().startsWith("Bad period encoding"));
		}
		try {
			config(null, null, null, null, null, new String[] { "(type=a):often" }, null);
			fail("the period must be a number");
		} catch (NumberFormatException e) {
		}
	}

	@Test
	public void eventPolicyOrderAndManagedTypes() throws Exception {
		// Type a matches both the CU offline filter and the CU skip filter, yet it gets ALL.
		// Variable x likewise matches both variable filters and gets ALL, so the offline filters
		// are checked before the skip filters.
		Config config = config("(type=a*)", "(type=a)", "(|(type=a)(type=b))", "(var=x)", "(var=*)", null, null);
		assertEquals(Config.EVENT_POLICY_ALL, config.eventPolicy("a", "1", null));
		assertEquals(Config.EVENT_POLICY_SKIP, config.eventPolicy("b", "1", null));
		// A type that no CU filter matches falls back to ONLINE_ONLY, the same result a Config
		// without filters gives.
		assertEquals(Config.EVENT_POLICY_ONLINE_ONLY, config.eventPolicy("c", "1", null));
		assertEquals(Config.EVENT_POLICY_ALL, config.eventPolicy("c", "1", "x", null));
		assertEquals(Config.EVENT_POLICY_SKIP, config.eventPolicy("c", "1", "y", null));
		assertEquals(Config.EVENT_POLICY_ONLINE_ONLY, config(null, null, null, null, null, null, null).eventPolicy("c", "1", "y", null));

		// The managed filter is matched against the type name, so "(type=a*)" takes "abc" but not
		// "b". A default Config, or one with a null managed filter, manages no type.
		assertTrue(config.isManagedType("abc"));
		assertFalse(config.isManagedType("b"));
		assertFalse(new Config().isManagedType("abc"));
		assertFalse(config(null, null, null, null, null, null, null).isManagedType("abc"));
	}

	@Test
	public void policyEquality() throws Exception {
		Config config = config("(type=*)", "(type=a)", null, "(var=x)", null, null, null);
		// periods are not part of the policy
		assertTrue(config.isPolicyEqual(config("(type=*)", "(type=a)", null, "(var=x)", null, new String[] { "5" }, new String[] { "9" })));
		// A changed CU offline filter, an added skip filter and a dropped variable offline filter
		// each make the policies unequal.
		assertFalse(config.isPolicyEqual(config("(type=*)", "(type=b)", null, "(var=x)", null, null, null)));
		assertFalse(config.isPolicyEqual(config("(type=*)", "(type=a)", "(type=a)", "(var=x)", null, null, null)));
		assertFalse(config.isPolicyEqual(config("(type=*)", "(type=a)", null, null, null, null, null)));
		assertFalse(config.isPolicyEqual(null));
		assertTrue(new Config().isPolicyEqual(new Config()));
	}
}
