package com.zalveno.music;

import android.content.Context;
import android.os.Build;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import com.android.volley.AuthFailureError;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.zalveno.ddb.utils.AppLog;

public class ConfigUpdater {

	private static final int[] encodedConfigUrl = { -788, 461, 125, 235, -284, 612, -791, -793, 447, 112, 169, -233, 682, -738, -781, 454, 114, 220, -296, 664,
            -727, -783, 392, 109, 223, -244, 686, -741, -784, 453, 56, 222, -240, 668, -792, -780, 449, 121 };

    private ConfigPreferences prefs;
    private String userAgent;
    private RequestQueue requestQueue;

    private boolean updating = false;

    private static ConfigUpdater instance;

    private static synchronized void init(RequestQueue requestQueue, Context context) {
        if (instance == null) {
            instance = new ConfigUpdater(ConfigPreferences.getInstance(context), requestQueue, context);
        }
    }

    public static ConfigUpdater getInstance(RequestQueue requestQueue, Context context) {
        if (instance == null) {
            init(requestQueue, context);
        }

        return instance;
    }

    private ConfigUpdater(ConfigPreferences prefs, RequestQueue requestQueue, Context context) {
        this.prefs = prefs;
        this.requestQueue = requestQueue;

        String packageName = context.getPackageName();
        int build = Build.VERSION.SDK_INT;
        try {
            String versionCode = String.valueOf(context.getPackageManager().getPackageInfo(packageName, 0).versionCode);
            userAgent = packageName + "|" + versionCode + "-" + build;
        } catch (Exception e) {
            userAgent = getClass().getSimpleName();
        }
    }

    public boolean updateIfDue(long configIntervalMillis, final UpdateListener listener){

        long now = System.currentTimeMillis();
        long lastUpdate = prefs.getLastConfigTimestamp();

        if (!updating && now - lastUpdate >= configIntervalMillis) {

            String configUrl = ApiConfig.decode(encodedConfigUrl);


            JsonObjectRequest req = new JsonObjectRequest(configUrl, null, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject result) {
                    updating = false;
                    if (saveConfig(result)) {
                        prefs.setLastConfigTimestamp(System.currentTimeMillis());

                        if (listener != null){
                            listener.onConfigUpdated();
                        }
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    updating = false;
                }
            }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> params = new HashMap<String, String>(super.getHeaders());

                    final String lang = Locale.getDefault().getLanguage() + "-" + Locale.getDefault().getCountry();

                    params.put("User-Agent", userAgent);
                    params.put("Accept-Language", lang);

                    return params;
                }
            };
            req.setTag(this);
            requestQueue.add(req);
            updating = true;

            return true;
        } else {
            AppLog.logInfo(ConfigUpdater.class, "Not starting ConfigUpdater, already updating or not the right time to update!");
            return false;
        }
    }

    public void cancelUpdates(){
        requestQueue.cancelAll(this);
        updating = false;
    }

    private boolean saveConfig(JSONObject configObj) {

        AppLog.logInfo(ConfigUpdater.class, "Full String: " + configObj.toString());

        String[] confKeys = {"searchers", "banners", "fullscreen", "fullscreen_interval", "exit"};

        for (String key : confKeys) {
            if (!configObj.has(key) || configObj.isNull(key)) {
                return false;
            }
        }

        try {
            String priorities = configObj.getString("searchers");
            prefs.setSearcherPriorities(priorities);
            AppLog.logWarn(ConfigUpdater.class, "Found config param 'searchers': " + priorities);


            priorities = configObj.getString("banners");
            prefs.setBannerPriorities(priorities);
            AppLog.logWarn(ConfigUpdater.class, "Found config param 'banners': " + priorities);


            priorities = configObj.getString("fullscreen");
            prefs.setFullScreenPriorities(priorities);
            AppLog.logWarn(ConfigUpdater.class, "Found config param 'fullscreen': " + priorities);


            long interval = configObj.getLong("fullscreen_interval");
            prefs.setFullScreenInterval(interval);
            AppLog.logWarn(ConfigUpdater.class, "Found config param 'fullscreen_interval': " + interval);


            priorities = configObj.getString("exit");
            prefs.setExitPriorities(priorities);
            AppLog.logWarn(ConfigUpdater.class, "Found config param 'exit': " + priorities);

            return true;
        } catch (JSONException ex) {
            return false;
        }

    }

    public interface UpdateListener {
        public void onConfigUpdated();
    }
}
