/*
 * Fills a home-screen widget's RemoteViews from the "user" preferences: a line graph of the
 * month's running balance, theme colors, weekday headers and the month total. Entries are stored
 * per day under "item" + year + two-digit month + two-digit day + "_". Each day has a "count" key
 * and, for each index i, "_type", "_invest", "_invest2", "_recovery" and "_recovery2". Only type 1
 * entries change the balance, by recovery minus invest. drawGraph and updateMonthTotal both walk
 * days 1 to 31, so days a month lacks just read a count of 0.
 */
package jp.obrorex.pachibo;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.widget.RemoteViews;

public class HomeWidgetHelper {
		static void drawGraph(Context context, RemoteViews views, int width, int height, int year, int month) {
	    	SharedPreferences settings = context.getSharedPreferences("user", context.MODE_PRIVATE);
	    	// Bitmap.createBitmap rejects a zero size, so an unmeasured widget is skipped.
	    	if (width == 0 || height == 0) 
	    		return;
			String unit = settings.getString("graph_type", "");
			if (unit.equals("none")) return;
			// max is the balance that reaches the top edge. "3" and "5" give 30000 and 50000, "10"
			// to "50" give 100000 to 500000, and any other value keeps 100000.
			int max = 100000;
			if (unit.equals("3")) max = 30000;
			if (unit.equals("5")) max = 50000;
			if (unit.equals("10")) max = 100000;
			if (unit.equals("20")) max = 200000;
			if (unit.equals("30")) max = 300000;
			if (unit.equals("40")) max = 400000;
			if (unit.equals("50")) max = 500000;
			// Drawing needs both a graph_type other than "none" and the "graph" flag; otherwise
			// nothing is drawn or set.
			if (!settings.getBoolean("graph", false)) return;
			int d, f;
			String s;
			// Finds the first day with a nonzero count. f reaches 32 only when the whole month is
			// empty, and then no bitmap is set.
			for (f = 1; f <= 31; f++) {
				s = String.format("item%d%02d%02d_", year, month, f);
				int count = settings.getInt(s + "count", 0);
				if (count != 0) break;
			}
			if (f == 32) return;
			Paint paint = new Paint();
			paint.setStrokeWidth(2f);
			paint.setColor(ColorPalette.resolveColor(context, settings.getInt("color_set", 0), 8));
			Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			
			// running balance of the month, one line segment per day
			int prevDiff = 0;
			// Each day draws from the previous day's closing balance to its own, so the line
			// starts from the zero midline on day 1.
			for (d = 1; d <= 31; d++) {
				int diff = prevDiff;
				s = String.format("item%d%02d%02d_", year, month, d);
				int count = settings.getInt(s + "count", 0);
				for (int i = 0; i < count; i++) {
					int type = settings.getInt(s + i + "_type", 0);
					if (type == 0) ;
					else if (type == 1) {
						int invest = settings.getInt(s + i + "_invest", 0) + settings.getInt(s + i + "_invest2", 0);
						int recovery = settings.getInt(s + i + "_recovery", 0) + settings.getInt(s + i + "_recovery2", 0);
						diff += recovery - invest;
					}
				}
				// x steps width / 31 per day. y puts 0 at mid-height, +max at the top and -max at
				// the bottom. Example: height 200, max 100000 and a balance of 50000 give y = 100
				// - 50 = 50; balances beyond ±max fall outside the bitmap.
				int x1 =  (int)((d-1) * (width/31f));
	        	int y1 = (int)(height/2-(prevDiff/(float)max*(height/2)));
	        	int x2 = (int)(d * (width/31f));
	        	int y2 = (int)(height/2-(diff/(float)max*(height/2)));
	        	canvas.drawLine(x1, y1, x2, y2, paint);
				prevDiff = diff;
			}
			views.setImageViewBitmap(R.id.graph, bitmap);
		}
		
	    static void applyColorTheme(Context context, RemoteViews views) {
			int color_set = context.getSharedPreferences("user", context.MODE_PRIVATE).getInt("color_set", 0);
			views.setInt(R.id.title, "setBackgroundColor", ColorPalette.resolveColor(context, color_set, 0));
			views.setInt(R.id.grid_view, "setBackgroundColor", ColorPalette.resolveColor(context, color_set, 6));
			views.setTextColor(R.id.year, ColorPalette.resolveColor(context, color_set, 2));
			views.setTextColor(R.id.month, ColorPalette.resolveColor(context, color_set, 2));
			views.setTextColor(R.id.year_text, ColorPalette.resolveColor(context, color_set, 2));
			views.setTextColor(R.id.month_text, ColorPalette.resolveColor(context, color_set, 2));			
	    }
	    
	    static void setWeekHeaders(Context context, RemoteViews views) {
	    	SharedPreferences settings = context.getSharedPreferences("user", context.MODE_PRIVATE);
	    	boolean firstMonday = settings.getBoolean("first_monday", false);
	    	int color_set = settings.getInt("color_set", 0);
	    	for (int i = 0; i < 7; i++) {
	    		int id = context.getResources().getIdentifier("week"+i, "id", context.getPackageName());
	    		// With first_monday set the names shift by one: i = 0 shows index 1, and i = 6
	    		// wraps to index 0.
	    		int j = !firstMonday ? i%7 : (i+1)%7;
	    		views.setTextViewText(id, Analysis.WEEKDAY_NAMES[j]);
	    		// Indices 0 and 6 get fixed red and dark-blue colors whatever the theme; the
	    		// others follow the color set.
	    		views.setTextColor(id, j == 0 ? 0xffffdaef : j == 6 ? 0xffd8e6ef : ColorPalette.resolveColor(context, color_set, 2));
	    		views.setInt(id, "setBackgroundColor", j == 0 ? 0xffbd1919 : j == 6 ? 0xff0e355d : ColorPalette.resolveColor(context, color_set, 3));
	    	}
	    }
	    

	    
	    static void updateMonthTotal(Context context, RemoteViews views, int year, int month) {
	    	SharedPreferences settings = context.getSharedPreferences("user", context.MODE_PRIVATE);
	    	views.setTextViewText(R.id.year, Integer.toString(year));
	    	// Pads a one-digit month with a space, so 3 becomes " 3".
	    	views.setTextViewText(R.id.month, String.format("%2d", month));
        	int sum = 0;
        	// Set only by a type 1 entry, so a month holding only other types leaves the total
        	// blank.
        	boolean anyData = false;
        	for (int day = 1; day <= 31; day++) {
				String s = String.format("item%d%02d%02d_", year, month, day);
				int count = settings.getInt(s + "count", 0);
				for (int i = 0; i < count; i++) {
					int type = settings.getInt(s + i + "_type", 0);
					if (type == 0) ;
					else if (type == 1) {
						int invest = settings.getInt(s + i + "_invest", 0) + settings.getInt(s + i + "_invest2", 0);
						int recovery = settings.getInt(s + i + "_recovery", 0) + settings.getInt(s + i + "_recovery2", 0);
						sum += recovery - invest;
						anyData = true;
					}
				}
        	}
        	if (anyData) {
        		int color_set = settings.getInt("color_set", 0);
	        	views.setTextViewText(R.id.total, GameResult.formatAmount(sum, true));
	        	// Non-negative totals are light blue in color sets 0 and 5 and darker blue in the
	        	// others; negative totals are always red.
	        	views.setTextColor(R.id.total, sum >= 0 && (color_set == 0 || color_set == 5) ? 0xff2d96ff : sum < 0 ? 0xffff1919 : 0xff0050dc);            		
        	}
        	else {
	        	views.setTextViewText(R.id.total, "");	
        	}

	    }
	    


}
