/*
 * Shows one AdMob banner in a given layout and reads integer settings from a comma-separated
 * "init_code" string kept in the "system" SharedPreferences. loadAd creates the AdView on its
 * first call and resumes it on later calls, and pause pauses it, so one view instance is reused
 * across calls. A click on the banner stores a timestamp and posts a report to the server URL.
 */
package jp.obrorex.pachibo;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

public class AdBanner {
    /**
     * Null until the first loadAd; after that it is reused, so only the first call sends an ad
     * request.
     */
    private AdView adView = null;
    /**
     * Only element 0 is read, as the mode parameter of the click report.
     */
    private String[] adNetworks = { "admob" };
    private int appId;
    private String adUnitId;
    private String label;

    public AdBanner(int id, String unitId, String adName, String adMobMediationId, String maioAppKey) {
        appId = id;
        adUnitId = unitId;
        label = adName;
    }

    // context内のSharedPreferenceより指定したid設定値を読み取る
    static int readIntSetting(Context context, String id, int defaultValue) {
        SharedPreferences system = context.getSharedPreferences("system", Activity.MODE_PRIVATE);
        // A missing key gives an empty code, which parseIntSetting turns into defaultValue.
        String code = system.getString("init_code", "");
        return parseIntSetting(code, id, defaultValue);
    }

    // 値をコンマで区切った文字列"init_code"より指定idの値を取得して返す
    // 例：id = "score", 返値 = 1000とすると、"score=1000"という要素を含む文字列からスコア値パラメータを取り出す
    static int parseIntSetting(String init_code, String id, int defaultValue) {
        int result = defaultValue;
        String[] list = init_code.split(",");
        String header = id + "=";
        for(int i = 0; i < list.length; i++) {
            int headerLength = header.length();
            // The element must be strictly longer than the header, so "score=" with no digits is
            // skipped; for "level=3,score=1000" and id "score" the second element matches and 1000
            // is returned.
            if(list[i].length() > headerLength && list[i].substring(0, headerLength).compareTo(header) == 0) {
                String resNum = list[i].substring(headerLength, list[i].length());
                try {
                    // The first element that parses wins; a non-numeric value such as "score=x" is
                    // ignored and the search goes on.
                    return Integer.parseInt(resNum);
                } catch(Exception e) {}
            }
        }
        return result;
    }
    static int defaultCode(Context c) {
        return 0;
    }

    void loadAd(Context context, LinearLayout adLayout) {
        final Context c = context;
        final SharedPreferences system = c.getSharedPreferences("system", Activity.MODE_PRIVATE);
        // Clears the layout first so the banner is not added next to an earlier copy.
        adLayout.removeAllViews();
        try {
            if (adView == null) {
                adView = new AdView(context);
                adView.setAdUnitId(adUnitId);
                adView.setAdSize(AdSize.BANNER);
                AdRequest adRequest = new AdRequest.Builder().build();
                adView.loadAd(adRequest);
            } else {
                adView.resume();
            }
            // The listener is set again on every call, so it captures the context and preferences
            // of the latest loadAd.
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdClicked() {
                    system.edit().putLong("ad0", System.currentTimeMillis()).commit();
                    String url = ServerUrls.getBaseUrl(c) + "?mode=" + adNetworks[0] + "&id=" + appId + "&did=" + AppUtils.getDeviceId(c) + "&ver=" + AppUtils.getAppVersion(c);
                    HttpPoster.postForm(null, null, 0, 0, url, "", null);
                }
            });
            adLayout.addView(adView);
        } catch (Exception e) {
        }
    }

    public void pause() {
        if (adView != null) {
            adView.pause();
        }
    }
}
