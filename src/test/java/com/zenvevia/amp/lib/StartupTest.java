package com.zenvevia.amp.lib;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;

import com.zenvevia.amp.HostTest;

public class StartupTest extends HostTest {

	@Test
	public void launchSyncsTheContentAndOpensTheMainScreen() {
		org.robolectric.shadows.ShadowLog.stream = System.out;
		MainActivity main = startApp(R.id.choiceBtn1);
		System.out.println("tab: " + main.getTabHost().getCurrentTabTag());
	}
}
