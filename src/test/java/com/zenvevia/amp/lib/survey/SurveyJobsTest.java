/*
 * Robolectric test walking the Traveler Survey through its ViewFlipper, which holds one page per
 * question and then a thank-you view. Tapping an answer marks that row's checkbox icon, and after
 * 500 ms of main-looper time the flipper shows the next page. check() reads which drawable
 * resource a row's icon was built from.
 */
package com.zenvevia.amp.lib.survey;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.zenvevia.amp.HostTest;
import com.zenvevia.amp.lib.R;

public class SurveyJobsTest extends HostTest {

	@Test
	public void eachAnswerIsCheckedAndTheLastOneBringsTheThankYou() {
		Activity survey = open(clickRow(openTab(startApp(R.id.choiceBtn1), "50_Menu"), "Traveler Survey"));
		ViewFlipper flipper = (ViewFlipper) survey.findViewById(R.id.flipper);

		// Each page carries its own list under the shared android.R.id.list id, so lookups go
		// through the current page. A lookup on the whole activity could return another page's
		// views.
		ViewGroup page = (ViewGroup) flipper.getCurrentView();
		assertEquals("How did you hear about the route?", ((TextView) page.findViewById(R.id.title_1)).getText().toString());
		assertEquals("Question 1 of 2", ((TextView) page.findViewById(R.id.progress_label_1)).getText().toString());
		ListView answers = (ListView) page.findViewById(android.R.id.list);
		assertEquals(Arrays.asList("Friends", "Web", "Road sign"), names(answers));
		// Row 1 is "Web". Its icon must go from off to on, while row 0 stays off, so only the
		// tapped row becomes checked.
		assertEquals(R.drawable.com_butt_checkbox_off, check(answers, 1));
		tapRow(answers, "Web");
		assertEquals(R.drawable.com_butt_checkbox_on, check(answers, 1));
		assertEquals(R.drawable.com_butt_checkbox_off, check(answers, 0));

		// The flipper advances only after the delay, so the current view has to be read again
		// after idling.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		page = (ViewGroup) flipper.getCurrentView();
		assertEquals("Which stop did you like best?", ((TextView) page.findViewById(R.id.title_2)).getText().toString());
		tapRow((ListView) page.findViewById(android.R.id.list), "Gemini Giant");

		// Answering the last question moves the flipper to the thank-you view, not to a further
		// question page.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		View thanks = survey.findViewById(R.id.thank_you_message);
		assertEquals(thanks, flipper.getCurrentView());
	}

	/**
	 * getView gets a null convertView, so the row is built fresh from the adapter's current state.
	 * getCreatedFromResId then returns the resource id the icon was inflated from.
	 */
	private static int check(ListView answers, int row) {
		ImageView icon = (ImageView) answers.getAdapter().getView(row, null, answers).findViewById(R.id.image);
		return shadowOf(icon.getDrawable()).getCreatedFromResId();
	}
}
