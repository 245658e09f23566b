/*
 * Checks two hash tables from this package. Each test fills a table from a small constructor
 * argument so that, as its name expects, the table must grow, then overwrites one key and checks
 * size and lookups. It then walks the public keys and values arrays to confirm that the occupied
 * slots hold exactly the stored entries.
 */
package com.zalnoren.util.hash;

import static org.junit.Assert.*;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/** Storage and icons read the hashes through get and through their public slot arrays. */
public class HashesTest {

	@Test
	public void hashObjIntNSGrowsAndItsSlotsHoldExactlyTheEntries() {
		HashObjIntNS hash = new HashObjIntNS(2);
		for (int i = 0; i < 50; i++) {
			hash.put("var" + i, i);
		}
		// Putting an existing key replaces its value, so size stays 50 and var7 reads -7.
		hash.put("var7", -7);
		assertEquals(50, hash.size());
		assertEquals(-7, hash.get("var7"));
		assertEquals(49, hash.get("var49"));
		assertFalse(hash.containsKey("var50"));

		Map slots = new HashMap();
		// An empty slot here has a null key, so only non-null keys count, and the map must end
		// with exactly the 50 pairs.
		for (int i = hash.keys.length; i-- > 0;) {
			if (hash.keys[i] != null) {
				slots.put(hash.keys[i], Integer.valueOf(hash.values[i]));
			}
		}
		assertEquals(50, slots.size());
		assertEquals(Integer.valueOf(-7), slots.get("var7"));
		assertEquals(Integer.valueOf(0), slots.get("var0"));
	}

	@Test
	public void hashIntObjNSGrowsAndItsSlotsHoldExactlyTheEntries() {
		HashIntObjNS hash = new HashIntObjNS(1, 1.0);
		int[] keys = {16, 32, -1, 0, 48, 17};
		for (int i = 0; i < keys.length; i++) {
			hash.put(keys[i], "icon" + keys[i]);
		}
		hash.put(32, "big");
		assertEquals(6, hash.size());
		assertEquals("big", hash.get(32));
		assertEquals("icon0", hash.get(0));
		assertEquals("icon-1", hash.get(-1));
		assertNull(hash.get(64));

		Map slots = new HashMap();
		for (int i = hash.keys.length; i-- > 0;) {
			// The null test is on values because int keys cannot be null and 0 is itself a stored
			// key; every put stores a non-null string.
			if (hash.values[i] != null) {
				slots.put(Integer.valueOf(hash.keys[i]), hash.values[i]);
			}
		}
		assertEquals(6, slots.size());
		assertEquals("icon48", slots.get(Integer.valueOf(48)));
	}
}
