package jp.obrorex.pachibo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CalendarViewTest {

	/** The cell GridView of the month page on screen. */
	static GridView currentGrid(Activity activity) {
		ViewPager pager = activity.findViewById(R.id.viewpager);
		return (GridView) pager.findViewWithTag(pager.getCurrentItem());
	}

	/** The day-number texts of the cells shown, blanks included. */
	static List<String> dayNumbers(Activity activity) {
		GridView grid = currentGrid(activity);
		List<String> days = new ArrayList<String>();
		for (int i = 0; i < grid.getChildCount(); i++) {
			days.add(((TextView) grid.getChildAt(i).findViewById(R.id.day)).getText().toString().trim());
		}
		return days;
	}

	@Test
	public void startShowsThisMonthAndItsDays() throws Exception {
		Activity activity = StartApp.launch();
		Calendar now = Calendar.getInstance();
		assertEquals(String.valueOf(now.get(Calendar.YEAR)), ((TextView) activity.findViewById(R.id.year)).getText().toString().trim());
		assertEquals(String.valueOf(now.get(Calendar.MONTH) + 1), ((TextView) activity.findViewById(R.id.month)).getText().toString().trim());
		List<String> days = dayNumbers(activity);
		int last = now.getActualMaximum(Calendar.DAY_OF_MONTH);
		for (int d = 1; d <= last; d++) assertTrue("day " + d, days.contains(String.valueOf(d)));
		assertTrue(!days.contains(String.valueOf(last + 1)));
	}
}
