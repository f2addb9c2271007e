/*
 * Feeds the widget's month grid through a RemoteViewsFactory. onGetViewFactory loads the current
 * date, the month layout and user settings into the service's fields and takes the calendar size
 * from the intent; the inner factory reads those fields directly. For each of the 42 positions,
 * getViewAt turns the position into a day of the month. populateCell then sets the day number as a
 * drawn bitmap, a title, the day's net amount and a background colour, reading records from the
 * "user" SharedPreferences. Positions before day 1 or after the last day render as blank, darkened
 * cells.
 */
package jp.obrorex.pachibo;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import java.util.Calendar;

/**
 * Supplies the 42 cells of the widget's month grid. Month layout, theme and font are read again
 * for every cell and on every data change; the size is captured when the factory is created.
 */
public class WidgetGridService extends RemoteViewsService {

    int year;
    int month;
    int today;
    int firstWeekdayOffset;  // 月初の曜日(SUN=0)
    int daysInMonth;
    /**
     * Theme index passed to ColorPalette.resolveColor together with a palette index for each
     * colour.
     */
    int colorSet;
    boolean firstMonday;
    int widgetWidth;
    int widgetHeight;
    /**
     * Compared with the target chosen by the calendar_item setting: "machine" selects 1 and "hall"
     * selects 2.
     */
    int machineType = 1;
    int hallType = 2;
    /**
     * Asset font name; renderTextToImage loads fontName + ".ttf".
     */
    String fontName;

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        // The factory is an inner class that reads these service fields, so its cells see the
        // values set here until the next call changes them.
        readMonthValues();

        widgetWidth  = intent.getIntExtra("width",  0);
        widgetHeight = intent.getIntExtra("height", 0);

        return new GridViewFactory(this.getApplicationContext(), intent);
    }

    void readMonthValues() {
        Calendar cal = Calendar.getInstance();
        year = cal.get(Calendar.YEAR);
        month = cal.get(Calendar.MONTH) + 1;
        today = cal.get(Calendar.DAY_OF_MONTH);

        Calendar first = Calendar.getInstance();
        // clear() removes the current time fields, so only the year, month and day set below
        // define the date.
        first.clear();
        first.set(Calendar.YEAR, year);
        first.set(Calendar.MONTH, month - 1);
        first.set(Calendar.DAY_OF_MONTH, 1);
        // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday); a month starting on a Wednesday gives
        // 4 − 1 = 3.
        firstWeekdayOffset = first.get(Calendar.DAY_OF_WEEK) - 1;  // SUN=0
        // Actual length of this month, for example 29 for a leap-year February.
        daysInMonth = first.getActualMaximum(Calendar.DAY_OF_MONTH);

        SharedPreferences pref = getSharedPreferences("user", MODE_PRIVATE);
        colorSet = pref.getInt("color_set", 0);
        // When true, column 0 of the grid is Monday instead of Sunday.
        firstMonday = pref.getBoolean("first_monday", false);

        //　フォントの種類
        fontName = pref.getString("font","arial");
    }

    class GridViewFactory implements RemoteViewsFactory {

        private Context context = null;

        public GridViewFactory(Context context, Intent intent) {
            this.context = context;
        }

        //　指定サイズのフォントで文字を画像化して表示
        public void renderTextToImage(Context context, RemoteViews remoteViews, int viewId, String text, int textSize, int color) {
            // dp を px に変換
            int px = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    textSize,
                    context.getResources().getDisplayMetrics());
            // Padding is a ninth of the size: 12 dp at density 3 is 36 px, giving padding 4, so
            // the bitmap is the text width plus 8 wide and 36 / 0.75 = 48 tall.
            int padding = px/9;
            Paint p = new Paint();
            Typeface tf = Typeface.createFromAsset(context.getAssets(), fontName + ".ttf");
            p.setAntiAlias(true);
            p.setTypeface(tf);
            p.setColor(color);
            p.setTextSize(px);

            float w = p.measureText(text)+(padding*2);
            double h = px / 0.75;
            Bitmap.Config conf = Bitmap.Config.ARGB_4444;
            Bitmap dst = Bitmap.createBitmap((int)w, (int)h, conf);

            Canvas canvas = new Canvas(dst);
            // Baseline y is the text size in px, so the digits fit the bitmap at any density.
            canvas.drawText(text, 0, px, p);
            remoteViews.setImageViewBitmap(viewId, dst);
        }

        /**
         * カレンダーグリッドの1セル分の表示を設定します
         */
        void populateCell(RemoteViews remoteViews, int year, int month, int day, int cellPos, int daysInMonth) {
            SharedPreferences pref = getSharedPreferences("user", MODE_PRIVATE);

            // セルの曜日（0=日 1=月 ... 6=土）を計算
            int week = cellPos % 7;
            // With a Monday start, column 0 maps to 1 and column 6 wraps to 0, so week holds the
            // real weekday from Sunday 0 to Saturday 6.
            if (firstMonday) {
                // 月曜始まりの場合は列を1つずらす
                week = (week + 1) % 7;
            }

            // --- day number ---
            String sHolidayName;
            // Only days inside the month get a number; other cells clear the image and both texts.
            if (day >= 1 && day <= daysInMonth) {
                if (day == WidgetGridService.this.today) {
                    remoteViews.setInt(R.id.today, "setBackgroundResource", R.xml.today);
                } else {
                    remoteViews.setInt(R.id.today, "setBackgroundResource", 0);
                }
                sHolidayName = HolidayCalendar.getHolidayName(year, month, day);
                // Sundays and holidays take palette index 12, Saturdays 14 and other days 10.
                int dayColor = (week == 0 || (sHolidayName != null && sHolidayName.length() != 0))
                    ? ColorPalette.resolveColor(this.context, colorSet, 12)
                    : ColorPalette.resolveColor(this.context, colorSet, week == 6 ? 14 : 10);
                renderTextToImage(this.context, remoteViews, R.id.day, "" + day, 12, dayColor);
	        } else {
                sHolidayName = "";
                remoteViews.setImageViewResource(R.id.day, 0);
                remoteViews.setTextViewText(R.id.text, "");
                remoteViews.setTextViewText(R.id.payment, "");
            }

            // --- 記録データ ---
            int color = 0;
            int profit = 0;
            boolean hasData = false;

            if (day >= 1 && day <= daysInMonth) {
                // The prefix is item + year + zero-padded month and day + underscore, so month 3,
                // day 7 gives itemYYYY0307_. It is followed by count or by per-record keys such as
                // 0_type.
                String prefKey = String.format("item%d%02d%02d_", year, month, day);
                int count = pref.getInt(prefKey + "count", 0);

                String title = "";
                int mode = 0;

                for (int i = 0; i < count; i++) {
                    int type = pref.getInt(prefKey + i + "_type", 0);
                    // Each type-1 record adds recovery minus investment to the day's amount, each
                    // side summed from two fields: invest 10000 + 0 and recovery 15000 + 2000 give
                    // 7000.
                    if (type == 1) {
                        // 戦績モード1
                        hasData = true;
                        int invest = pref.getInt(prefKey + i + "_invest", 0)
                                   + pref.getInt(prefKey + i + "_invest2", 0);
                        int recovery = pref.getInt(prefKey + i + "_recovery", 0)
                                     + pref.getInt(prefKey + i + "_recovery2", 0);
                        int p = recovery - invest;

                        int target = 0;
                        if (pref.getString("calendar_item", "").equals("machine")) {
                            target = machineType;
                        }
                        if (pref.getString("calendar_item", "").equals("hall")) {
                            target = hallType;
                        }
                        // A type-1 record supplies the title only while none is set and
                        // calendar_item names machine or hall. The first such record wins, and a
                        // title already set by an earlier type-2 or type-3 record stays.
                        if (title.length() == 0 && target != 0) {
                            if (target == machineType) {
                                title = pref.getString("machine"
                                        + pref.getInt(prefKey + i + "_machine_id", 0)
                                        + "_name", "");
                                // Strips a leading CRF or CRA, else a leading CR, when the name
                                // has at least three characters: CRXyz becomes Xyz.
                                if (title.length() >= 3 && (title.substring(0, 3).equals("CRF") || title.substring(0, 3).equals("CRA"))) {
                                    title = title.substring(3);
                                } else if (title.length() >= 3 && title.substring(0, 2).equals("CR")) {
                                    title = title.substring(2);
                                }
                            }
                            if (target == hallType) {
                                title = pref.getString("hall"
                                        + pref.getInt(prefKey + i + "_hall_id", 0)
                                        + "_name", "");
                            }
                            color = ColorPalette.resolveColor(this.context, colorSet, 7);
                            mode = type;
                        }
                        profit += p;
		            } else if (type == 2) {
                        // 種別2
                        if (mode == 0 || mode > type) {
                            // Replaces the title when none is held yet or a type-3 title is held,
                            // so type 2 outranks type 3 and the first type-2 record wins among
                            // several.
                            title = pref.getString(prefKey + i + "_title", "");
                            if (title.length() == 0) {
                                title = "(予定)";
                            }
                            color = ColorPalette.resolveColor(this.context, colorSet, 7);
                            mode = type;
                        }
		            } else if (type == 3) {
                        // 種別3
                        if (mode == 0 || mode > type) {
                            // mode is never above 3, so a type-3 title is used only while no other
                            // record has set the mode.
                            title = pref.getString(prefKey + i + "_title", "");
                            if (title.length() == 0) {
                                title = "(イベント)";
                            }
                            color = ColorPalette.resolveColor(this.context, colorSet, 7);
                            mode = type;
			            }
		            }
                }

                // 記録がない場合イベントを拾い出す
                if (mode == 0) {
                    // With no title from the records, an event for this day and weekday is used.
                    // Failing that, the holiday name is shown in red.
                    title = EventActivity.findEventNameFor(this.context, day, week);
                    color = ColorPalette.resolveColor(this.context, colorSet, 7);
                    if (title.length() == 0) {
                        title = sHolidayName;
                        color = 0xffff1919;
                    }
		        }

                remoteViews.setTextViewText(R.id.text, title);
                remoteViews.setTextColor(R.id.text, color);
                // The amount shows only when a type-1 record exists: blue for zero or a gain, red
                // for a loss.
                if (hasData) {
                    remoteViews.setTextViewText(R.id.payment, GameResult.formatAmount(profit, true));
                    remoteViews.setTextColor(R.id.payment, (profit >= 0) ? 0xff0050dc : 0xffff1919);
                } else {
                    remoteViews.setTextViewText(R.id.payment, "");
                }
            }

            // --- セル背景色 ---
            int bgColor;
            if (day >= 1 && day <= daysInMonth) {
                // Weekdays use palette index 9 and Saturdays 13; Sundays and holidays use 11.
                boolean isWeekday = (week != 0 && (sHolidayName == null || sHolidayName.length() == 0));
                if (isWeekday) {
                    if (week == 6) {
                        bgColor = ColorPalette.resolveColor(this.context, colorSet, 13);
                    } else {
                        bgColor = ColorPalette.resolveColor(this.context, colorSet, 9);
                    }
                } else {
                    bgColor = ColorPalette.resolveColor(this.context, colorSet, 11);
                }
            } else {
                // 月外のセルは少し暗くする
                int c = ColorPalette.resolveColor(this.context, colorSet, 9);
                // Out-of-month cells take index 9 with each channel lowered by 16 and floored at
                // 0: 0xF0F0F0 becomes 0xE0E0E0 and 0x0A0A0A becomes 0x000000.
                int r = (c >> 16) & 0xff, g = (c >> 8) & 0xff, b = c & 0xff;
                r = Math.max(r - 16, 0);
                g = Math.max(g - 16, 0);
                b = Math.max(b - 16, 0);
                bgColor = 0xff000000 | (r << 16) | (g << 8) | b;
            }
            // Alpha is forced to 0xff, so the background is opaque whatever alpha the palette
            // returns.
            remoteViews.setInt(R.id.layout, "setBackgroundColor", 0xff000000 | (bgColor & 0x00ffffff));
        }

        /**
         * Six rows of seven cover any month: the latest possible start, offset 6, plus 31 days
         * ends at cell 37.
         */
        @Override
        public int getCount() {
            // 6週×7日の42セル固定
            return 42;
        }

        @Override
        public RemoteViews getViewAt(int position) {
            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.cell_widget);
            // The current date and its month layout are read together for every cell, so a kept
            // factory never mixes a new month with the old month's offset and length.
            readMonthValues();

            // The dummy view gets a sixth of the height, so six rows fill the grid; 318 px gives
            // 53 px per row.
            remoteViews.setInt(R.id.dummy, "setHeight", widgetHeight/6);
            // A Sunday start subtracts the offset directly, and a Monday start uses (offset − 1 +
            // 7) % 7. A month beginning on a Wednesday (offset 3) puts day 1 at position 3 or 2,
            // and one beginning on a Sunday at 0 or 6. Results below 1 or above daysInMonth become
            // blank cells.
            int dayInMonth = position + 1 - (firstMonday ? ((firstWeekdayOffset - 1 + 7) % 7) : firstWeekdayOffset);

            populateCell(remoteViews, year, month, dayInMonth, position, daysInMonth);

            return remoteViews;
        }

        @Override
        public RemoteViews getLoadingView() {
            // Returning null makes the host show its default loading view.
            return null;
        }

        @Override
        public int getViewTypeCount() {
            // Every cell uses the single cell_widget layout.
            return 1;
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, matching hasStableIds returning true.
            return position;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public void onCreate() {
        }

        /**
         * Rereads the month layout, theme and font, so a new month or a changed setting reaches the
         * cells. The size stays as set in onGetViewFactory.
         */
        @Override
        public void onDataSetChanged() {
            readMonthValues();
        }

        @Override
        public void onDestroy() {
        }
    }
}
