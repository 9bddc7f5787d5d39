/*
 * Runs a survey screen: onCreate wires two alternating question pages, loads the questions for the
 * intent's "Id" extra and shows the first one. Each answer tap records the choice, checks its row
 * and, after a short delay, shows the next question, until the thank-you message replaces the
 * pages. The field current links the tap handler to the question on screen, and chosenAnswers is
 * the only record of the picks.
 */
package com.zenvevia.amp.lib.survey;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.zenvevia.amp.lib.AMPActivity;
import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.debug.MyLog;
import com.zenvevia.amp.lib.menu.MenuAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * One question per page; the two question pages of the flipper alternate. Tapping an answer checks
 * it and moves on; after the last question the thank-you message is shown. There is no upload
 * endpoint, so the chosen answers stay in this activity.
 */
public class SurveyActivity extends AMPActivity
{
	private static final String TAG = "SurveyActivity";
	/**
	 * Delay between checking the tapped row and moving on, so the new checkmark stays visible for
	 * 400 ms.
	 */
	private static final int NEXT_DELAY_MS = 400;

	private ArrayList<SurveyQuestion> questions;
	/** question id to chosen answer id */
	private final Map<Integer, Integer> chosenAnswers = new HashMap<Integer, Integer>();
	private ViewFlipper flipper;
	/**
	 * Slots 0 and 1 hold the views of the two question pages; question index i always uses slot i
	 * % 2.
	 */
	private final ViewGroup[] pages = new ViewGroup[2];
	private final TextView[] titles = new TextView[2];
	private final TextView[] progressLabels = new TextView[2];
	private final ListView[] lists = new ListView[2];
	private int current;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.survey);
		setTitle(getIntent().getStringExtra("Name"));
		flipper = (ViewFlipper) findViewById(R.id.flipper);
		flipper.setInAnimation(this, R.anim.fadein);
		flipper.setOutAnimation(this, R.anim.fadeout);
		int[][] ids = { { R.id.question_layout_1, R.id.title_1, R.id.progress_label_1 },
				{ R.id.question_layout_2, R.id.title_2, R.id.progress_label_2 } };
		for (int i = 0; i < 2; i++)
		{
			pages[i] = (ViewGroup) findViewById(ids[i][0]);
			titles[i] = (TextView) findViewById(ids[i][1]);
			progressLabels[i] = (TextView) findViewById(ids[i][2]);
			lists[i] = (ListView) pages[i].findViewById(android.R.id.list);
			// A page without an android.R.id.list child gets a full-size ListView added, so
			// lists[i] is set for both pages before any question is shown.
			if (lists[i] == null)
			{
				lists[i] = new ListView(this);
				pages[i].addView(lists[i], new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			}
			lists[i].setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				public void onItemClick(AdapterView<?> parent, View view, int position, long id)
				{
					answer(position, (MenuAdapter) parent.getAdapter());
				}
			});
		}
		questions = Factory.getNavigationManager().getSurveyQuestions(getIntent().getIntExtra("Id", 0));
		MyLog.d(TAG, questions.size() + " questions");
		showQuestion(0);
	}

	private void showQuestion(int index)
	{
		current = index;
		// Past the last question, which includes index 0 when the list is empty, the thank-you
		// message is shown. The flipper flips to it when it is a flipper child; otherwise the
		// flipper is hidden and the message made visible.
		if (index >= questions.size())
		{
			View thanks = findViewById(R.id.thank_you_message);
			if (thanks.getParent() == flipper)
				flipper.setDisplayedChild(flipper.indexOfChild(thanks));
			else
			{
				flipper.setVisibility(View.GONE);
				thanks.setVisibility(View.VISIBLE);
			}
			return;
		}
		SurveyQuestion question = questions.get(index);
		// Alternating pages lets the page fading out keep its old content, e.g. index 2 fills page
		// 0 while page 1 still shows the question at index 1.
		int page = index % 2;
		titles[page].setText(question.getText());
		// Index 0 of 3 questions reads "Question 1 of 3".
		progressLabels[page].setText("Question " + (index + 1) + " of " + questions.size());
		lists[page].setAdapter(new MenuAdapter(this, question.getAnswers(), true));
		flipper.setDisplayedChild(flipper.indexOfChild(pages[page]));
	}

	private void answer(int position, MenuAdapter adapter)
	{
		SurveyQuestion question = questions.get(current);
		// One answer per question; taps while moving on are ignored.
		if (chosenAnswers.containsKey(question.getId()))
			return;
		// position is taken as an index into getAnswers(), the same list that showQuestion gave to
		// the adapter.
		SurveyAnswer chosen = question.getAnswers().get(position);
		for (SurveyAnswer a : question.getAnswers())
			a.setCheckmarkDrawable(a == chosen ? R.drawable.com_butt_checkbox_on : R.drawable.com_butt_checkbox_off);
		adapter.notifyDataSetChanged();
		chosenAnswers.put(question.getId(), chosen.getId());
		MyLog.d(TAG, "question " + question.getId() + " answer " + chosen.getId());
		flipper.postDelayed(new Runnable()
		{
			public void run()
			{
				// Reads current when the delay ends; it still equals the answered index because
				// showQuestion is the only method that writes it.
				showQuestion(current + 1);
			}
		}, NEXT_DELAY_MS);
	}
}
