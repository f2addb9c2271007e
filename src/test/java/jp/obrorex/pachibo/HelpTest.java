/*
 * Checks under Robolectric that the calendar's option sheet leads to HelpList, and that each row
 * of that list opens Help with a page titled by the row's text. fromOptionSheet is shared with
 * ImageViewerTest, which reaches ImageList the same way. It clicks the option view and idles the
 * main looper. It then finds the HallPickerDialog among the activity's fragments, clicks the given
 * id inside its dialog and idles again before taking the started intent.
 */
package jp.obrorex.pachibo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** J20: the help list and its pages, reached from the calendar's option sheet. */
@RunWith(RobolectricTestRunner.class)
public class HelpTest {

	/** Taps the option button and the sheet's button with the given id; returns the started intent. */
	static Intent fromOptionSheet(Activity calendar, int buttonId) {
		calendar.findViewById(R.id.option).performClick();
		// Runs posted main-thread work so the sheet shown by the click is in the fragment manager
		// before the search below.
		shadowOf(Looper.getMainLooper()).idle();
		HallPickerDialog sheet = null;
		for (Object f : ((FragmentActivity) calendar).getSupportFragmentManager().getFragments()) {
			// If several HallPickerDialog fragments are attached, the last one in the list is
			// used.
			if (f instanceof HallPickerDialog) sheet = (HallPickerDialog) f;
		}
		assertNotNull(sheet);
		sheet.getDialog().findViewById(buttonId).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(calendar).getNextStartedActivity();
	}

	@Test
	public void eachTopicOpensItsPage() throws Exception {
		Activity calendar = StartApp.launch();
		// The number 3 is passed to findViewById as the id of the sheet button that must lead to
		// HelpList.
		Intent intent = fromOptionSheet(calendar, 3);
		assertEquals(HelpList.class.getName(), intent.getComponent().getClassName());
		Activity list = Robolectric.buildActivity(HelpList.class, intent).setup().get();
		ListView listView = list.findViewById(R.id.list);
		// The list must hold exactly 11 topics, and the loop opens each of them in turn.
		assertEquals(11, listView.getCount());
		for (int i = 0; i < 11; i++) {
			String topic = (String) listView.getItemAtPosition(i);
			// performItemClick with a null view still runs the list's item listener for position
			// i, and each click's intent is taken before the next click.
			listView.performItemClick(null, i, i);
			Intent page = shadowOf(list).getNextStartedActivity();
			assertEquals(Help.class.getName(), page.getComponent().getClassName());
			Activity help = Robolectric.buildActivity(Help.class, page).setup().get();
			// Each help layout opens with its topic as the title.
			ViewGroup content = help.findViewById(android.R.id.content);
			// Goes down the first child three times from the content frame, so every help layout
			// must nest its title TextView at that depth.
			TextView title = (TextView) ((ViewGroup) ((ViewGroup) content.getChildAt(0)).getChildAt(0)).getChildAt(0);
			assertEquals(topic, title.getText().toString());
		}
	}
}
