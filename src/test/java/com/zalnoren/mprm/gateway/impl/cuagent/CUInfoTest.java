/*
 * Checks that closing a pooled CUInfo hands it back to its pool and, once a state variable has
 * been added, also returns that variable table to the dictionary pool and clears the info's
 * reference to it.
 */
package com.zalnoren.mprm.gateway.impl.cuagent;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.zalnoren.util.pool.ObjectPool;

import java.util.Hashtable;

import org.junit.Test;

public class CUInfoTest {

	@Test
	public void closeAfterReuseReturnsTheStateAndTheInfoToTheirPools() {
		ObjectPool infos = new ObjectPool(CUInfo.class, 10, 0);
		ObjectPool dicts = new ObjectPool(Hashtable.class, 10, 0);
		CUInfo info = (CUInfo) infos.getObject();
		info.init(infos, dicts, "demo.lamp", "lamp1");
		info.close();
		// The pools come from ObjectPool with a size of 10, so the next getObject hands back the
		// instance that was just closed.
		assertSame(info, infos.getObject());
		info.init(infos, dicts, "demo.lamp", "lamp2");
		info.addStateVariableValue("level", new Integer(42));
		Object state = info.getStateVaraibles();
		info.close();
		assertNull(info.getStateVaraibles());
		assertSame(info, infos.getObject());
		assertSame(state, dicts.getObject());
	}
}
