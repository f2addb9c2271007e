/*
 * Draws this home-screen widget and keeps it current. onUpdate builds one RemoteViews for every
 * placed instance: HomeWidgetHelper draws the graph, month total, theme and week headers, and the
 * grid is bound to WidgetGridService with the calendar size passed as extras. That size is set in
 * onAppWidgetOptionsChanged and stored in the default SharedPreferences, so a fresh receiver
 * instance, whose fields start at 0, can restore it in onUpdate. onReceive refreshes all instances
 * when the custom BCAST action arrives. After any broadcast it then either reschedules the
 * next-midnight alarm that sends that action or, once no instance remains, cancels it.
 */
package jp.obrorex.pachibo;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * ウィジェットプロバイダー
 */
public class Widget5x5 extends AppWidgetProvider {

    /**
     * Pixel size of the calendar area, set on resize and read in onUpdate; 0 means not yet known
     * in this receiver instance.
     */
    int calendarWidth;
    int calendarHeight;

    // =========================================================================
    // ユーティリティ
    // =========================================================================

    private int dpToPx(Context context, int dp) {
        float density = context.getResources().getDisplayMetrics().density;
        // Rounds to the nearest pixel: 10 dp at density 2.75 gives 27.5 + 0.5 = 28.
        return (int) (dp * density + 0.5f);
    }

    /** アラームの登録・キャンセルで共用する PendingIntent */
    private PendingIntent createBroadcastIntent(Context context) {
        Intent intent = new Intent(context, Widget5x5.class);
        intent.setAction("jp.obrorex.pachibo.BCAST");
        // Request code 0 and the same component and action on every call give an equal
        // PendingIntent, which lets cancelAlarm find the alarm that scheduleMidnightAlarm set.
        return PendingIntent.getBroadcast(context, 0, intent,
                (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                        ? PendingIntent.FLAG_IMMUTABLE : 0);
    }

    // =========================================================================
    // アラーム管理
    // =========================================================================

    public void scheduleMidnightAlarm(Context context) {
        // Removes any alarm pending on this PendingIntent before the new time is set.
        cancelAlarm(context);

        Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        // Truncating to today's midnight and adding one day gives the next midnight: at 23:10 on
        // the 5th the target is 00:00 on the 6th, and even at exactly 00:00 it is the following
        // day.
        calendar.add(Calendar.DATE, 1);

        AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent alarmIntent = createBroadcastIntent(context);

        // From Android 12, exact alarms need permission. When canScheduleExactAlarms() is false,
        // an inexact alarm wakes the widget soon after midnight instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S
                || alarm.canScheduleExactAlarms()) {
            alarm.setExact(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), alarmIntent);
        } else {
            alarm.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), alarmIntent);
        }
    }

    public void cancelAlarm(Context context) {
        AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarm.cancel(createBroadcastIntent(context));
    }

    // =========================================================================
    // ウィジェットライフサイクル
    // =========================================================================

    /** ウィジェットがサイズ変更されたとき */
    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager,
            int appWidgetId, Bundle newOptions) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);

        int wDp = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH);
        int hDp = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);

        // A bundle without a max height yields 0, and going on would subtract 41 dp and store a
        // negative height.
        if (hDp == 0) return;

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

        // Width is the full max width, and height loses a fixed 27 dp and 14 dp. At density 2 with
        // a 200 dp max height: 400 − 54 − 28 = 318 px.
        calendarWidth  = dpToPx(context, wDp);
        calendarHeight = dpToPx(context, hDp)
                       - dpToPx(context, 27)
                       - dpToPx(context, 14);

        // Saved so that onUpdate in a later receiver instance, which starts with both fields at 0,
        // can reuse the size.
        pref.edit().putInt("widget5x5_calendar_width",  calendarWidth).commit();
        pref.edit().putInt("widget5x5_calendar_height", calendarHeight).commit();

        // Every instance is refreshed, not only appWidgetId, so all placed widgets take the size
        // of the one just resized.
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(
                new ComponentName(context, Widget5x5.class));
        try {
            onUpdate(context, appWidgetManager, appWidgetIds);
            // Errors here, including NoSuchMethodError, are dropped, so a failed refresh leaves
            // the previous views.
            appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetIds, R.id.grid_view);
        } catch (Exception | NoSuchMethodError e) { }
    }

    /** ウィジェットが最初に設置されたとき */
    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // The flag is written only when absent, so later enable events leave it unchanged.
        if (!pref.contains("widget")) {
            pref.edit().putBoolean("widget", true).commit();
        }

        // Passes HttpPoster.postForm a URL made from the base URL plus mode, device id and app
        // version query parameters.
        HttpPoster.postForm(null, null, 0, 0,
                ServerUrls.getBaseUrl(context)
                        + "?mode=widget"
                        + "&did=" + AppUtils.getDeviceId(context)
                        + "&ver=" + AppUtils.getAppVersion(context),
                "", null);
    }

    /** ブロードキャスト受信（アラーム発火など） */
    @Override
    public void onReceive(Context context, Intent intent) {
        // super dispatches the standard widget broadcasts to onUpdate and the other callbacks
        // before the custom action is checked.
        super.onReceive(context, intent);

        // The midnight alarm's action: refresh every instance so the grid, graph and total move to
        // the new day.
        if ("jp.obrorex.pachibo.BCAST".equals(intent.getAction())) {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(
                    new ComponentName(context, Widget5x5.class));
            try {
                onUpdate(context, appWidgetManager, appWidgetIds);
                appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetIds, R.id.grid_view);
            } catch (Exception | NoSuchMethodError e) { }
        }

        // The next alarm is set while an instance is placed; removing the last one cancels it.
        if (AppWidgetManager.getInstance(context).getAppWidgetIds(
                new ComponentName(context, Widget5x5.class)).length > 0) {
            scheduleMidnightAlarm(context);
        } else {
            cancelAlarm(context);
        }
    }

    /** ウィジェット更新 */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
            int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);

        try {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

            RemoteViews view = new RemoteViews(context.getPackageName(), R.layout.widget);

            // From Android 12 a mutability flag is required; the click intent is never modified,
            // so immutable is used.
            int pendingFlag = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                    ? PendingIntent.FLAG_IMMUTABLE : 0;

            // ボタン → カレンダーを開く
            Intent appIntent = new Intent(context, CalendarView.class);
            view.setOnClickPendingIntent(R.id.Button,
                    PendingIntent.getActivity(context, 0, appIntent, pendingFlag));

            Calendar cld = Calendar.getInstance();
            int cy = cld.get(Calendar.YEAR);
            // Calendar.MONTH counts from 0, so March gives 2 and cm becomes 3.
            int cm = cld.get(Calendar.MONTH) + 1;

            // サイズが未確定のときはプリファレンスから補完
            if (calendarWidth == 0) {
                // Restores the size saved on the last resize; it stays 0 if none was saved.
                calendarWidth = pref.getInt("widget5x5_calendar_width", 0);
            }
            if (calendarHeight == 0) {
                calendarHeight = pref.getInt("widget5x5_calendar_height", 0);
            }

            // --- 共通ヘルパーへ委譲 ---
            HomeWidgetHelper.drawGraph(context, view, calendarWidth, calendarHeight, cy, cm);
            HomeWidgetHelper.updateMonthTotal(context, view, cy, cm);
            HomeWidgetHelper.applyColorTheme(context, view);
            HomeWidgetHelper.setWeekHeaders(context, view);

            // --- GridViewサービスを設定 ---
            Intent intent = new Intent(context, WidgetGridService.class);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
            intent.putExtra("width",  calendarWidth);
            intent.putExtra("height", calendarHeight);
            // Intent equality ignores extras, so the intent's own URI form is set as its data.
            // Intents with different ids or sizes then compare unequal.
            intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));

            view.setRemoteAdapter(R.id.grid_view, intent);
            view.setEmptyView(R.id.grid_view, R.id.empty_view);

            // One RemoteViews is applied to every id in the array.
            appWidgetManager.updateAppWidget(appWidgetIds, view);

        } catch (NoClassDefFoundError | NoSuchMethodError | Exception e) {
            // Any failure, including missing classes or methods, is only logged, and
            // updateAppWidget is skipped.
            e.printStackTrace();
        }
    }
}
