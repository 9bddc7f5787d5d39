package com.zenvevia.amp;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Robolectric makes a new Application for every test in one process; a device never does.
 * ACRA 4.4 refuses a second init, so the host forgets the last one after each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTest {

	@After
	public void forgetAcra() throws Exception {
		Field application = org.acra.ACRA.class.getDeclaredField("mApplication");
		application.setAccessible(true);
		application.set(null, null);
	}
}
