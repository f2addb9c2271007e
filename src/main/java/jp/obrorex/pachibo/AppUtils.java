/*
 * Static helpers for user feedback (vibration, toasts, alert dialogs) and for the premium,
 * developer, trial and ad checks. These checks read two stores: the private "user" preferences
 * file and the default shared preferences. Developer status comes from getDeviceId and overrides
 * the premium and ad logic. isRestricted, getDeviceId and isAppUpdated also write to preferences,
 * so calling them records state.
 */
package jp.obrorex.pachibo;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.widget.Toast;

public class AppUtils {

	    static void vibrate2(Context context) {
	    	// Vibration is opt-in: the "vibration" flag in the "user" file defaults to false, so
	    	// nothing happens until it is set.
	    	if (!context.getSharedPreferences("user", context.MODE_PRIVATE).getBoolean("vibration", false)) return;
	    	Vibrator vib = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
	    	vib.vibrate(50); 	
	    }

	    static void showMessageDialog(Context context, String msg) {
			AlertDialog.Builder b = new AlertDialog.Builder(context);
			b.setTitle("");
			b.setMessage(msg);
			b.setPositiveButton("OK", null);
			b.create().show();	
		}
	    
	    static void showLongToast(Context context, String text) {
	    	Toast toast = Toast.makeText(context, text, Toast.LENGTH_LONG);
			// Both toast helpers place the toast at the top centre, 100 px below the edge, instead
			// of the default position.
			toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 100);
			toast.show();
	    }

	    static void showShortToast(Context context, String text) {
	    	Toast toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 100);
			toast.show();
	    }
	    
	    static boolean isPremium(Context context) {
	    	if (AppUtils.isDeveloper(context)) return true;
	    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
	        return prefs.getBoolean("premium_version", false);	    	
	    }
	    
	    static boolean isRestricted(Context context, int mode) {
	    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
	    	// The order of checks matters: admin builds are never restricted, developer ids follow
	    	// the ad toggle, premium users are never restricted, and only then does the trial run.
	    	if (context.getPackageName().endsWith("admin")) return false;
	    	if (AppUtils.isDeveloper(context)) return AppUtils.shouldShowAds(context);
	        if (prefs.getBoolean("premium_version", false)) return false;
	        // The first call stores the current time as the trial start, and later calls reuse it.
	        if (!prefs.contains("first")) prefs.edit().putLong("first", System.currentTimeMillis()).commit();
	        long past = prefs.getLong("first", 0);
	        long uses = System.currentTimeMillis() - past;
	        // free period: 14 days from first launch
	        if (uses < 0 || uses > 1000*60*60*24*14) {
        		// Expired when more than 14 days (1,209,600,000 ms, still within int range) have
        		// passed, or when the clock reads earlier than the stored start.
        		return true;
        	}
	        // Within the trial, mode 1 and mode 2 are capped at ten entries each, read from
	        // "machine_database" and "hall_database"; any other mode depends only on the checks
	        // above.
	        if (mode == 1 && prefs.getInt("machine_database", 0) >= 10) return true;
	        if (mode == 2 && prefs.getInt("hall_database", 0) >= 10) return true;
	        return false;
	    }
	    
	    static boolean isDeveloper(Context c) {
	    	// True only when the stored "device_id" is exactly "Developer"; generated ids begin
	    	// with "id", so they never match.
	    	return getDeviceId(c).equals("Developer");
	    }
	    
	    static boolean isAdminBuild(Context c) {
	    	return (c.getPackageName().endsWith("admin"));
	    }
	    
	    static boolean shouldShowAds(Context c) {
	    	if (AppUtils.isDeveloper(c)) {
	    		// Developers switch ads with the "ad" flag in the "user" file, which defaults to
	    		// off; everyone else sees ads unless premium.
	    		return c.getSharedPreferences("user", c.MODE_PRIVATE).getBoolean("ad", false);
	    	}
	    	return !PreferenceManager.getDefaultSharedPreferences(c).getBoolean("premium_version", false);
	    }
	    
	    static String getAppVersion(Context context) {
	    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		    try {
		    	PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
		    	boolean isPremium = prefs.getBoolean("premium_version", false);
		    	// Premium installs get a "p" prefix, so versionName "1.2" becomes "p1.2"; a failed
		    	// lookup falls through to an empty string.
		    	return isPremium ? "p" + pi.versionName : pi.versionName;
		    } catch (PackageManager.NameNotFoundException e) {
		    	e.printStackTrace(); 
		    }
		    return "";    	
	    }
	    
	    
	    static String getDeviceId(Context c) {
	    	String s = "error";
	    	try {
	    		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
	    		if (!prefs.contains("device_id")) {
	    			// The id is "id" followed by the current epoch milliseconds, created once and
	    			// then reused; any exception leaves "error".
	    			s = String.format("id%d", System.currentTimeMillis());
	    			prefs.edit().putString("device_id", s).commit();
	    		} else {
	    			s = prefs.getString("device_id", "");
	    		}
	    	} catch (Exception e) { }
	    	return s;
	    }
	    
	    static void showErrorDialog(Context context, String msg) {
			AlertDialog.Builder b = new AlertDialog.Builder(context);
			b.setTitle("エラー");
			b.setMessage(msg);
			b.setPositiveButton("OK", null);
			b.create().show();	
		}

	    

	    static boolean isFreeVersion(Context context) {
	    	return !isPremium(context);
	    }

	    static boolean isAdRemoved(Context context) {
	    	return !shouldShowAds(context);
	    }

	    /** True once, on the first call after the installed version changed. */
	    static boolean isAppUpdated(Context context) {
	    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
	    	String version = getAppVersion(context);
	    	// The stored version defaults to the current one, so the very first call returns
	    	// false. Because getAppVersion adds "p" for premium, switching to premium also counts
	    	// as an update.
	    	boolean updated = !version.equals(prefs.getString("last_version", version));
	    	prefs.edit().putString("last_version", version).commit();
	    	return updated;
	    }

	    /** No exit ad exists (AdBanner.defaultCode is always 0). */
	    static boolean canShowExitAd(Context context, int code) {
	    	return AdBanner.defaultCode(context) != 0;
	    }

}
