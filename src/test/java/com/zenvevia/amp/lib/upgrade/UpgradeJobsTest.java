/*
 * Robolectric test of an item that needs Pro, at row 13 of the "20_Menu" tab. Tapping it shows an
 * upgrade dialog, and with billing answering unpaid, purchase leaves the dialog up. Details closes
 * the dialog and opens UpgradeDetailsActivity, whose upgrade button finishes that screen while
 * havePro stays false. A second tap then shows a new dialog and starts no activity.
 */
package com.zenvevia.amp.lib.upgrade;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import com.zenvevia.amp.HostTest;
import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.web.PageJobsTest;

public class UpgradeJobsTest extends HostTest {

	/** A pro-only item offers the upgrade; with billing answering unpaid it stays locked. */
	@Test
	public void proItemOffersTheUpgradeAndStaysLockedUnpaid() {
		ListView explore = list(openTab(startApp(R.id.choiceBtn1), "20_Menu"));
		tapRow(explore, 13);
		AlertDialog upgrade = ShadowAlertDialog.getLatestAlertDialog();
		View prompt = shadowOf(upgrade).getView();
		prompt.findViewById(R.id.purchase_button).performClick();
		assertTrue(upgrade.isShowing());
		prompt.findViewById(R.id.details_button).performClick();
		assertFalse(upgrade.isShowing());
		Activity details = open(nextStarted());
		assertTrue(details instanceof UpgradeDetailsActivity);
		assertTrue(PageJobsTest.shownAny(details).contains("Pro"));
		details.findViewById(R.id.upgrade_button).performClick();
		assertTrue(details.isFinishing());
		assertFalse(Factory.getNavigationManager().havePro(details));
		tapRow(explore, 13);
		// assertNotSame proves a new dialog was built. The null next-started activity shows the
		// item did not open.
		assertNotSame(upgrade, ShadowAlertDialog.getLatestAlertDialog());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}
}
