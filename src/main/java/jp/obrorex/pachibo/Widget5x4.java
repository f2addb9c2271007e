/*
 * Draws the current month as a home-screen calendar and keeps it current.
 * onAppWidgetOptionsChanged derives a pixel size from the host's maximum width and height, keeps
 * it in fields and under widget5x4 preference keys, and redraws all instances via onUpdate.
 * onUpdate fills one RemoteViews through HomeWidgetHelper and attaches WidgetGridService to the
 * grid with the same size. onReceive redraws when the BCAST alarm fires, then reschedules it for
 * the next local midnight while an instance is placed and cancels it once none remain. onEnabled
 * sets the "widget" preference once and sends a request to the server.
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
 * Month calendar widget, redrawn by an alarm at each local midnight, exact where permitted.
 */
public class Widget5x4 extends AppWidgetProvider {
	
	/**
	 * Finds the pending alarm because buildBroadcastIntent repeats the same target class, action
	 * and request code 0.
	 */
	public void cancelUpdate(Context context)
	{
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		am.cancel(buildBroadcastIntent(context));
	}

    private int toPixels(Context context, int dipValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        // Converts dp to pixels with rounding. At density 2.625, 14 dp gives 36.75 + 0.5 = 37.25,
        // which becomes 37.
        return (int) (dipValue * scale + 0.5f);
    }

    private PendingIntent buildBroadcastIntent(Context context) {
        Intent intent = new Intent(context, Widget5x4.class);
        intent.setAction("jp.obrorex.pachibo.BCAST");
        // From API 31 on, a PendingIntent must state its mutability, so earlier releases pass 0.
        int flag = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? PendingIntent.FLAG_IMMUTABLE : 0;
        return PendingIntent.getBroadcast(context, 0, intent, flag);
    }

    public void scheduleNextUpdate(Context context)
    {
        // Any earlier alarm is removed first, so only one stays pending.
        cancelUpdate(context);

        Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        // The zeroed time plus one day is the next midnight. At 12:00 that is twelve hours ahead,
        // and the add rolls over month ends.
        calendar.add(Calendar.DAY_OF_MONTH, 1);

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendIntent = buildBroadcastIntent(context);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Without exact-alarm permission on API 31+, an inexact alarm is scheduled instead.
            if (am.canScheduleExactAlarms()) {
                am.setExact(AlarmManager.RTC_WAKEUP,
                        calendar.getTimeInMillis(), pendIntent);
            } else {
                am.set(AlarmManager.RTC_WAKEUP,
                        calendar.getTimeInMillis(), pendIntent);
            }
        } else {
            // Below API 31, exact alarms need no permission check.
            am.setExact(AlarmManager.RTC_WAKEUP,
                    calendar.getTimeInMillis(), pendIntent);
        }
    }
    
    /**
     * Size in pixels, zero in a receiver instance that has not received options. onUpdate then
     * reads the saved values.
     */
    int calendarWidth;
    int calendarHeight;

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
        int maxWidth = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH);
        int maxHeight = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);
        // Without a reported height, the size cannot be computed, so the previous one is kept.
        if (maxHeight ==0) {
        	return;
        }
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

        // Takes 27 dp plus 14 dp off the height. At density 2, a 250 dp maximum height gives 500 -
        // (54 + 28) = 418 pixels. Option sizes are in dp, so they are converted.
        int paddingY = toPixels(context, 27) + toPixels(context, 14);
        calendarWidth = toPixels(context, maxWidth);
        calendarHeight = toPixels(context, maxHeight) - paddingY;
        // Stored because later broadcasts may reach a new instance whose fields start at zero.
        pref.edit().putInt("widget5x4_calendar_width", calendarWidth).commit();
        pref.edit().putInt("widget5x4_calendar_height", calendarHeight).commit();
        // Redraws all instances of this provider, not only appWidgetId, so every one uses the
        // latest size.
        final int[] ids = appWidgetManager.getAppWidgetIds(
                new ComponentName(context, Widget5x4.class));
        try {
            onUpdate(context, appWidgetManager, ids);
            appWidgetManager.notifyAppWidgetViewDataChanged(ids, R.id.grid_view);
        } catch (Exception e) {
        } catch (NoSuchMethodError e) {
        }
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        if (!pref.contains("widget")) {
            pref.edit().putBoolean("widget", true).commit();
        }
        {
        	// Sends a mode=widget request with the device id and the app version.
        	String url = ServerUrls.getBaseUrl(context) + "?mode=widget&did=" + AppUtils.getDeviceId(context) + "&ver=" + AppUtils.getAppVersion(context);
            HttpPoster.postForm(null, null, 0, 0, url, "", null);
        }	        
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The base class still dispatches the standard widget broadcasts, including updates and
        // deletions.
        super.onReceive(context, intent);
        // Only the midnight alarm redraws, but every broadcast reschedules the alarm while an
        // instance is placed, and cancels it once the last one is removed.
        if ("jp.obrorex.pachibo.BCAST".equals(intent.getAction())) {
            final AppWidgetManager appmgr = AppWidgetManager.getInstance(context);
            final int[] ids = appmgr.getAppWidgetIds(
                    new ComponentName(context, Widget5x4.class));
            try {
                onUpdate(context, appmgr, ids);
                appmgr.notifyAppWidgetViewDataChanged(ids, R.id.grid_view);
            } catch (Exception e) {
            } catch (NoSuchMethodError e) {
            }
        }
        if (AppWidgetManager.getInstance(context).getAppWidgetIds(
                new ComponentName(context, Widget5x4.class)).length > 0) {
            scheduleNextUpdate(context);
        } else {
            cancelUpdate(context);
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
    	super.onUpdate(context, appWidgetManager, appWidgetIds);
        try {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget);

            // ボタンのイベントを設定
            Intent buttonIntent = new Intent( context, CalendarView.class );
            int piFlag = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE : 0;
            // Request code 0 gives every instance the same PendingIntent for opening CalendarView.
            PendingIntent pIntent = PendingIntent.getActivity( context, 0, buttonIntent, piFlag );
            views.setOnClickPendingIntent( R.id.Button, pIntent );

            // 現在の年月
            Calendar calendar = Calendar.getInstance();
            int iYear = calendar.get(Calendar.YEAR);
            // Calendar.MONTH is zero-based, so adding 1 gives 1 to 12.
            int iMonth = calendar.get(Calendar.MONTH) + 1;
            
            // ウィジットに描画
            if (calendarWidth == 0) {
                // Falls back to the saved width when this instance has not seen options. It stays
                // 0 if none was saved.
                calendarWidth = sp.getInt("widget5x4_calendar_width", 0);
            }
            if (calendarHeight == 0) {
                calendarHeight = sp.getInt("widget5x4_calendar_height", 0);
            }
            HomeWidgetHelper.drawGraph(context, views, calendarWidth, calendarHeight, iYear, iMonth);
            HomeWidgetHelper.updateMonthTotal(context, views, iYear, iMonth);
            HomeWidgetHelper.applyColorTheme(context, views);
            HomeWidgetHelper.setWeekHeaders(context, views);

            Intent intent = new Intent(context, WidgetGridService.class);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
            intent.putExtra("width", calendarWidth);
            intent.putExtra("height", calendarHeight);
            // The intent's own URI, extras included, becomes its data, so intents with different
            // sizes are not treated as equal and the grid picks up the new size.
            intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
            views.setRemoteAdapter(R.id.grid_view, intent);
            // The empty view is visible while the grid holds no items.
            views.setEmptyView(R.id.grid_view, R.id.empty_view);

            appWidgetManager.updateAppWidget(appWidgetIds, views);
        } catch (NoClassDefFoundError e) {
        } catch (NoSuchMethodError e) {
        } catch (Exception e) {
            // The linkage errors above are dropped silently, and other exceptions are only
            // printed.
            e.printStackTrace();
        }
    }
}
