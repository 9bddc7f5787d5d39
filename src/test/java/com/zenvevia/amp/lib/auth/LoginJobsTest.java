/*
 * Drives the member login from the More tab's rows and from the test login screen, against the
 * host's login service. logIn fills the LoginDialog's member id and last-four fields, presses Log
 * in and waits until the dialog closes, so each test's checks run after the service has answered.
 * The pair 661926 and 1926 is accepted and opens the member card; other digits leave Credentials
 * logged out.
 */
package com.zenvevia.amp.lib.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import com.zenvevia.amp.HostTest;
import com.zenvevia.amp.lib.R;

public class LoginJobsTest extends HostTest {

	/** Types the member id and digits into the login dialog and presses Log in; waits for the answer. */
	static void logIn(Dialog dialog, String memberId, String last4) {
		// Fails at once if the latest dialog is some other dialog, such as an alert.
		assertTrue(dialog instanceof LoginDialog);
		((EditText) dialog.findViewById(R.id.member_id)).setText(memberId);
		((EditText) dialog.findViewById(R.id.last4_ssn)).setText(last4);
		dialog.findViewById(R.id.login_button).performClick();
		// The dialog closing is taken as the sign that the answer has arrived.
		idleUntil(() -> !dialog.isShowing());
	}

	@Test
	public void memberCardAsksForALoginAndShowsTheMembersCard() {
		// Rows are picked by position in the 50_Menu tab's list, so row 13 opening the member card
		// depends on the row order.
		tapRow(list(openTab(startApp(R.id.choiceBtn1), "50_Menu")), 13);
		logIn(ShadowDialog.getLatestDialog(), "661926", "1926");
		Activity card = open(nextStarted());
		assertTrue(card instanceof MemberCardActivity);
		assertEquals("Cyrus Avery", ((TextView) card.findViewById(R.id.member_name)).getText().toString());
		assertEquals("661926", ((TextView) card.findViewById(R.id.member_id)).getText().toString());
		assertEquals("2012", ((TextView) card.findViewById(R.id.member_card_year)).getText().toString());
	}

	/** Digits the server does not hold store no role: the card stays locked behind the no-access alert. */
	@Test
	public void aRefusedLoginStoresNothingAndTheCardStaysLocked() {
		ListView more = list(openTab(startApp(R.id.choiceBtn1), "50_Menu"));
		tapRow(more, 12);
		// A refused login from row 12 must leave the app logged out.
		logIn(ShadowDialog.getLatestDialog(), "661926", "0000");
		assertFalse(Credentials.isLoggedIn(RuntimeEnvironment.getApplication()));
		tapRow(more, 13);
		logIn(ShadowDialog.getLatestDialog(), "661926", "0000");
		// From the card's row, a refused login starts no screen and shows the unauthorized alert
		// instead.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.error_unauthorized),
				shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	/** The test login screen signs in through the same service and keeps the role it answers. */
	@Test
	public void testLoginScreenStoresOnlyWhatTheServerAnswers() {
		Activity main = startApp(R.id.choiceBtn1);
		Activity screen = open(new Intent(main, LoginExampleActivity.class));
		// Wrong digits first: nothing is stored and the screen finishes, so it is opened again for
		// the second try.
		logIn(ShadowDialog.getLatestDialog(), "100066", "9999");
		assertFalse(Credentials.isLoggedIn(screen));
		assertTrue(screen.isFinishing());
		screen = open(new Intent(main, LoginExampleActivity.class));
		logIn(ShadowDialog.getLatestDialog(), "100066", "0066");
		// The role and name come from the service's answer for 100066 with 0066.
		assertEquals(1, Credentials.getLoggedInRole(screen));
		assertEquals("Bobby Troup", Credentials.getLoggedInUserName(screen));
	}
}
