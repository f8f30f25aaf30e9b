package com.zalveno.music;

import android.content.Context;
import android.content.SharedPreferences;

public class ConfigPreferences {

    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;

    private static ConfigPreferences instance;

    protected static synchronized void init(Context context) {
        if (instance == null) {
            instance = new ConfigPreferences(context);
        }
    }

    public static ConfigPreferences getInstance(Context context) {

        if (instance == null) {
            init(context);
        }

        return instance;
    }

    private ConfigPreferences(Context context) {
        preferences = context.getSharedPreferences("app_preferences", Context.MODE_PRIVATE);
        editor = preferences.edit();
    }

    protected boolean putLong(String key, long value) {
        editor.putLong(key, value);
        return editor.commit();
    }

    protected boolean putString(String key, String value) {
        editor.putString(key, value);
        return editor.commit();
    }

    public long getLastConfigTimestamp(){
        return preferences.getLong("last_config_timestamp", 0);
    }

    public String getBannerPriorities(String default_){
        return preferences.getString("banner_priorities", default_);
    }

    public String getFullScreenPriorities(String default_){
        return preferences.getString("full_screen_priorities", default_);
    }

    public String getExitPriorities(String default_){
        return preferences.getString("exit_priorities", default_);
    }

    public String getSearcherPriorities(String default_){
        return preferences.getString("searcher_priorities", default_);
    }

    public long getFullScreenInterval(long default_){
        return preferences.getLong("full_screen_interval", default_);
    }

    public long getLastInterstitialTimestamp(){
        return preferences.getLong("last_interstitial_timestamp", 0);
    }


    public boolean setLastConfigTimestamp(long timestamp){
        return putLong("last_config_timestamp", timestamp);
    }

    public boolean setBannerPriorities(String priorities){
        return putString("banner_priorities", priorities);
    }

    public boolean setFullScreenPriorities(String priorities){
        return putString("full_screen_priorities", priorities);
    }

    public boolean setExitPriorities(String priorities){
        return putString("exit_priorities", priorities);
    }

    public boolean setSearcherPriorities(String priorities){
        return putString("searcher_priorities", priorities);
    }

    public boolean setFullScreenInterval(long interval){
        return putLong("full_screen_interval", interval);
    }

    public boolean setLastInterstitialTimestamp(long timestamp){
        return putLong("last_interstitial_timestamp", timestamp);
    }

}
