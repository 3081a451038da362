/*
 * Keeps the app's settings in two private SharedPreferences files, a generic one and one for
 * online config, and keeps a few more flags only in static fields. It also builds folder paths on
 * external storage and in the internal files dir, creating folders that are missing. setContext
 * must be called first: both preference files are opened lazily from the stored context, and until
 * it is set the lookup returns null. Most setters fill an editor and hand it to submit, which
 * commits it later on one background thread. Writes therefore keep their order, but a read right
 * after such a setter may still see the old value. A few setters commit on the calling thread
 * instead.
 */
package com.brarofen.log;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Editors built here are committed later by submit rather than in the method that calls edit(), so
 * the lint check that expects commit or apply next to edit is suppressed for the whole class.
 */
@SuppressLint("CommitPrefEdits")
public class Config {

    /**
     * Each constant picks its folder name from CONTENT_DIRS by ordinal, so the enum and the array
     * must keep the same length and order. For example, CONFIG has ordinal 8 and maps to .config,
     * and PHOTOSYNC has ordinal 13 and maps to the folder with a space in its name. A constant
     * added without a matching array entry makes both directory lookups throw
     * ArrayIndexOutOfBoundsException.
     */
    public static enum ContentDir {
        APP,
        MUSIC,
        VIDEO,
        IMAGE,
        BOOK,
        BACKUP,
        DIAGNOSIS,
        EXPORT,
        CONFIG,
        MD5,
        DATA,
        CLIENT,
        CAPTURE,
        PHOTOSYNC
    }
    
    public static boolean regionIsCN = false;
    
    public static boolean ENABLE_QUICK_BIRD = true;
    
    public static String[] internationalRegions = {"us", "US", "gb", "GB"};

    /**
     * Folder name under the external storage root; getRootDirectory puts every external content
     * folder beneath it.
     */
    public static final String ROOT_DIR = "wandoujia";

    /**
     * Zero-padded year-month-day, so the stored notify dates sort in date order even when compared
     * as plain strings.
     */
    private static final String DATE_PATTERN = "yyyy-MM-dd";

    private static final String KEY_LAST_LAUNCH_TIME = "LAST_LAUNCH";

    private static final String KEY_LAST_WIFI_IP = "LAST_WIFI_IP";

    private static final String KEY_IS_FIRST_START = "IS_FIRST_START";

    private static final String KEY_IS_ACTIVATED = "IS_ACTIVATED";

    private static final String KEY_IS_LAUNCHER_IN_WHITELIST = "IS_LAUNCHER_IN_WIHTELIST";

    private static final String KEY_IS_FIRST_START_ACTIVITY = "IS_FIRST_START_ACTIVITY";

    private static final String KEY_LAST_UPGRADABLE_APPS = "last_upgradable_apps";

    private static final String KEY_DEVICE_ID = "CLIENT_ID";

    private static final String KEY_IS_APP_FIRST_SYNCED = "IS_APP_FIRST_SYNCED";

    private static final String KEY_WDJ_SECCODE = "KEY_WDJ_SECCODE";

    private static final String KEY_WDJ_AUTH = "WDJ_AUTH";

    private static final String KEY_WDJ_ACCOUNT = "WDJ_ACCOUNT";

    private static final String KEY_WDJ_USERNAME = "WDJ_USERNAME";

    private static final String KEY_ACTIVE_SINA = "ACTIVE_SINA";
    
    private static final String KEY_ACTIVE_QQ = "ACTIVE_QQ";
    
    private static final String KEY_ACTIVE_RENREN = "ACTIVE_RENREN";

    private static final String KEY_WDJ_UID = "WDJ_UID";

    private static final String KEY_WDJ_AVATAR = "WDJ_AVATAR";

    private static final String KEY_ACCOUNT_GUIDE_FLAG = "ACCOUNT_GUIDE_FLAG";

    private static final String KEY_SHORTCUT_CREATED = "SHORTCUT_CREATED";

    private static final String KEY_CRASH_COUNT = "CRASH_COUNT";

    private static final String KEY_LAST_UPGRADE_NOTIFY = "LAST_UPGRADE_NOTIFY";

    private static final String KEY_LAST_UPDATE_VERSION_CODE = "KEY_LAST_UPDATE_VERSION_CODE";

    private static final String KEY_CHANNEL = "KEY_CHENNEL";

    private static final String KEY_LAST_SYSTEM_UPGRADE_TIME = "LAST_SYSTEM_UPGRADE_TIME";

    private static final String KEY_RECOMMEND_CACHE_DATA = "KEY_RECOMMEND_CACHE_DATA";

    private static final String KEY_SAVED_APP_NAMES = "SAVED_APP_NAMES";

    private static final String KEY_SAVE_IGNORED_APPS = "SAVE_IGNORED_APPS";

    private static final String KEY_IS_FIRST_SHOW_FOLDER_HIDE_TIPS = "IS_FIRST_SHOW_FOLDER_HIDE_TIPS";

    private static final String KEY_IS_FIRST_SHOW_UPGRADE_TIPS = "IS_FIRST_SHOW_UPGRADE_TIPS";

    private static final String KEY_IS_FIRST_SHOW_CONNECTION_TIPS = "IS_FIRST_SHOW_CONNECTION_TIPS";

    private static final String KEY_IS_FIRST_SHOW_SHARE_GUIDER_TIPS = "IS_FIRST_SHOW_SHARE_GUIDER_TIPS";

    private static final String KEY_SHOW_PUSH_ALERT = "SHOW_PUSH_ALERT";

    private static final String KEY_SHOW_PUSH_CONFIRM = "SHOW_PUSH_CONFIRM";

    private static final String KEY_WANDOU_APPS_NUM = "KEY_WANDOU_APPS_NUM";

    private static final String KEY_FIRST_START_UI = "FIRST_START_UI";

    /**
     * One worker thread runs the commits queued by submit one at a time, in the order they were
     * queued, so when two setters write the same key the later call wins.
     */
    private static final ExecutorService pool = Executors.newSingleThreadExecutor();

    private static final String KEY_LATEST_SMS_DATE = "LATEST_SMS_DATE";

    private static final String KEY_USER_GUIDE = "USER_GUIDE";
    
    /**
     * Held only in memory, unlike the preference-backed values, so it goes back to false whenever
     * the process starts.
     */
    private static boolean isWifiModeOpened = false;
    
    /**
     * File name joined to the internal DATA folder by getWifiModeFilePath.
     */
    private static final String SERVE_MODE_FILE_NAME = "serve_mode";

    private static final String KEY_GPU_INFO = "GPU_INFO";

    private static final String KEY_LAST_NOTIFY_PHOTOSYNC_DATE = "LAST_NOTIFY_PHOTOSYNC_DATE";
    
    private static final String KEY_DELAY_PHOTOSYNC_NOTIFICATION = "DELAY_PHOTOSYNC_NOTIFICATION";
    
    private static final String KEY_WIFI_ALERTED_PHOTOSYNC_NOTIFICATION = "WIFI_ALERTED_PHOTOSYNC_NOTIFICATION";
    
    private static final String KEY_PHOTOSYNC_ALERT_TODAY = "PHOTOSYNC_ALERT_TODAY";
    
    private static final String KEY_DAILY_PHOTO_COUNTER = "DAILY_PHOTO_COUNTER";

    private static final String KEY_LAST_SET_UPGRADE_ALARM = "LAST_SET_UPGRADE_ALARM";
    
    private static final String KEY_REPLACE_COPY_CAT_NOTIFY = "REPLACE_COPY_CAT_NOTIFY";

    private static final String KEY_AUTO_FOCUS = "AUTO_FOCUS";
    
    private static final String KEY_FRONT_LIGHT = "FRONT_LIGHT";
    
    private static final String KEY_DECODE_1D = "DECODE_1D";
    
    private static final String KEY_DECODE_QR = "DECODE_QR";
    
    private static final String KEY_DECODE_DATA_MATRIX = "DECODE_DATA_MATRIX";
    
    private static final String KEY_PATCH_UPGRADE_SAVE_TRAFFIC_SIZE = "PATCH_UPGRADE_SAVE_TRAFFIC_SIZE";
    
    // indexed by ContentDir ordinal
    private static final String[] CONTENT_DIRS = {
            "app",
            "music",
            "video",
            "image",
            "book",
            "backup",
            "diagnosis",
            "export",
            ".config",
            ".md5",
            "data",
            ".client",
            "capture",
            "wandoujia photos"
    };

    /**
     * Base name of the generic preference file; the online file below adds .config to it, so the
     * two are separate files that can be cleared independently.
     */
    private static final String GENERIC_CONFIG_PREFERENCE_NAME = "com.brarofen.phoenix2";
    private static final String ONLINE_CONFIG_PREFERENCE_NAME = GENERIC_CONFIG_PREFERENCE_NAME + ".config";


    /**
     * Cached on first successful lookup; stays null while no context has been set.
     */
    private static SharedPreferences genericSharedPrefs;
   
    private static SharedPreferences onlineSharedPrefs;

    /**
     * Like the receiver flag below, this lives only in memory and starts as false in each process.
     */
    private static boolean isCloudLogined = false;

    private static boolean isReceiverOnline = false;
    
    private static Context context;
    
    /**
     * Keeps the application context rather than the caller's, so the static field does not hold on
     * to a short-lived component such as an activity.
     */
    public static void setContext(Context ctx) {
        context = ctx.getApplicationContext();
    }
    
    /**
     * Opens both preference files up front so that later accessors find the cached fields set; it
     * only has an effect after setContext.
     */
    public static void preLoadPreferences() {
        getGenericSharedPrefs();
        getOnlineSharedPrefs();
    }

    /**
     * Caches the file on first use; a null result from a missing context is not kept, so a later
     * call made after setContext tries again.
     */
    private static SharedPreferences getGenericSharedPrefs() {
        if (genericSharedPrefs == null) {
            genericSharedPrefs = getSharedPreferences(GENERIC_CONFIG_PREFERENCE_NAME);
        }
        return genericSharedPrefs;
    }

    private static SharedPreferences getOnlineSharedPrefs() {
        if (onlineSharedPrefs == null) {
            onlineSharedPrefs = getSharedPreferences(ONLINE_CONFIG_PREFERENCE_NAME);
        }
        return onlineSharedPrefs;
    }
    
    /**
     * Logs an error and returns null when setContext has not run yet. MODE_PRIVATE limits the file
     * to this app.
     */
    private static SharedPreferences getSharedPreferences(String name) {
        if (context == null) {
            Log.e("Config", "context is nulll");
            return null;
        }
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /**
     * Queues removal of every key in the online file only; the generic file is untouched, and
     * reads made before the pool runs the commit still see the old values.
     */
    public static void clearOnlineConfigPreferences() {
        SharedPreferences.Editor editor = getOnlineSharedPrefs().edit();
        editor.clear();
        submit(editor);
    }

    /**
     * Every queued setter ends here. The editor's changes reach the shared in-memory map only when
     * commit runs on the pool thread, so a getter called straight after a setter can still return
     * the earlier value.
     */
    public static void submit(final SharedPreferences.Editor editor) {
        pool.execute(new Runnable() {

            @Override
            public void run() {
                // commit writes to disk and blocks until it finishes; running it on the pool
                // thread keeps that wait off the caller.
                editor.commit();
            }
        });
    }

    public static boolean isCloudLogined() {
        return Config.isCloudLogined;
    }

    public static void setCloudLogined(boolean isCloudLogined) {
        Config.isCloudLogined = isCloudLogined;
    }

    public static boolean isReceiverOnline() {
        return Config.isReceiverOnline;
    }

    public static void setReceiverOnline(boolean isReceiverOnline) {
        Config.isReceiverOnline = isReceiverOnline;
    }

    /**
     * whether the user set wandoujia launcher in preferredLauncher list in
     * settings
     */
    public static boolean getLauncherInWhiteList(Context context) {
        return Config.getGenericSharedPrefs().getBoolean(KEY_IS_LAUNCHER_IN_WHITELIST, false);
    }

    public static void setLauncherInWhiteList(boolean isIn) {
        SharedPreferences.Editor editor = Config.getGenericSharedPrefs().edit();
        editor.putBoolean(KEY_IS_LAUNCHER_IN_WHITELIST, isIn);
        submit(editor);
    }

    /**
     * Memory-only timestamp; it reads 0 until a caller sets it.
     */
    private static long lastSendUDPTime = 0;

    public static long getLastSendUDPTime() {
        return lastSendUDPTime;
    }

    public static void setLastSendUDPTime(long lastSendUDPTime) {
        Config.lastSendUDPTime = lastSendUDPTime;
    }

    
    public static boolean isWifiModeOpened() {
        return isWifiModeOpened;
    }

    public static void setWifiModeOpened(boolean isWifiModeOpened) {
        Config.isWifiModeOpened = isWifiModeOpened;
    }

    /**
     * The DATA folder path already ends in a slash, so the result is <filesDir>/data/serve_mode.
     */
    public static String getWifiModeFilePath(Context context) {
        return new StringBuilder()
        .append(getInternalContentDirectory(context, ContentDir.DATA))
        .append(SERVE_MODE_FILE_NAME)
        .toString();
    }

    /**
     * Only String is handled: for String.class it returns the stored string, or "" when the key is
     * missing, and for any other type it returns null without reading the file.
     */
    @SuppressWarnings("unchecked")
    public static <T> T getSetting(String key, Class<T> type) {
        if (String.class.equals(type)) {
            return (T) Config.getGenericSharedPrefs().getString(key, "");
        }
        return null;
    }

    /**
     * Generic string writer reused by the recommend, app-name, ignored-app and GPU setters; the
     * value is queued through submit.
     */
    public static void setSetting(String key, String value) {
        SharedPreferences.Editor editor = Config.getGenericSharedPrefs().edit();
        editor.putString(key, value);
        Config.submit(editor);
    }

    /**
     * A new formatter is built on each call, and it formats in the default time zone, so only the
     * calendar day is stored, not the time.
     */
    public static void setLastNotifyPhotoSyncDate(Date date) {
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_PATTERN);
        SharedPreferences.Editor editor = getGenericSharedPrefs().edit();
        editor.putString(KEY_LAST_NOTIFY_PHOTOSYNC_DATE, sdf.format(date));
        submit(editor);
    }

    /**
     * Returns "" until a date has been stored, otherwise a yyyy-MM-dd string made by the setter
     * above.
     */
    public static String getLastNotifyPhotoSyncDate() {
        return getGenericSharedPrefs().getString(KEY_LAST_NOTIFY_PHOTOSYNC_DATE, "");
    }

    /**
     * Writes to the online file, so clearOnlineConfigPreferences removes the value again.
     */
    public static void setOnlineSetting(String key, String value) {
        SharedPreferences.Editor editor = Config.getOnlineSharedPrefs().edit();
        editor.putString(key, value);
        Config.submit(editor);
    }

    /**
     * Reads the online file and returns "" for a key that was never written or has been cleared.
     */
    public static String getOnlineSetting(String key) {
        return Config.getOnlineSharedPrefs().getString(key, "");
    }

    /**
     * Reads the same per-type key as isUserGuideShowed: for type 3 the key is USER_GUIDE3.
     */
    public static boolean getUserGuide(int key) {
        return getGenericSharedPrefs().getBoolean(KEY_USER_GUIDE + key, false);
    }

    /**
     * the number of upgradable apps last time
     */
    public static void setLastUpgradableAppNum(int num) {
        SharedPreferences.Editor editor = Config.getGenericSharedPrefs().edit();
        editor.putInt(KEY_LAST_UPGRADABLE_APPS, num);
        submit(editor);
    }

    public static int getLastUpgradableAppNum() {
        // The default of -1 tells a count that was never stored apart from a real count of 0.
        return Config.getGenericSharedPrefs().getInt(KEY_LAST_UPGRADABLE_APPS, -1);
    }
    
    public static void setPatchUpgradeSaveTrafficSize(long traffic) {
        SharedPreferences.Editor editor = Config.getGenericSharedPrefs().edit();
        editor.putLong(KEY_PATCH_UPGRADE_SAVE_TRAFFIC_SIZE, traffic);
        submit(editor);
    }
    
    public static long getPatchUpgradeSaveTrafficSize() {
        // Returns -1 until a size has been stored, so a stored 0 is a real value.
        return Config.getGenericSharedPrefs().getLong(KEY_PATCH_UPGRADE_SAVE_TRAFFIC_SIZE, -1);
    }

    /**
     * last time you open wandoujia
     */
    public static void setLastLaunchTime(long value) {
        SharedPreferences.Editor editor = Config.getGenericSharedPrefs().edit();
        editor.putLong(KEY_LAST_LAUNCH_TIME, value);
        submit(editor);
    }

    public static long getLastLaunchTime() {
        // Returns 0 until a launch time has been stored.
        return Config.getGenericSharedPrefs().getLong(KEY_LAST_LAUNCH_TIME, 0);
    }

    public static void setLastWifiIp(String ip) {
        SharedPreferences.Editor editor = Config.getGenericSharedPrefs().edit();
        editor.putString(KEY_LAST_WIFI_IP, ip);
        submit(editor);
    }

    public static String getLastWifiIp() {
        // Returns "" when no address has been stored.
        return Config.getGenericSharedPrefs().getString(KEY_LAST_WIFI_IP, "");
    }

    public static void setLastUpgradeNotifyTime(long value) {
        SharedPreferences.Editor editor = Config.getGenericSharedPrefs().edit();
        editor.putLong(KEY_LAST_UPGRADE_NOTIFY, value);
        submit(editor);
    }

    public static long getLastUpgradeNotifyTime() {
        return Config.getGenericSharedPrefs().getLong(KEY_LAST_UPGRADE_NOTIFY, 0);
    }

    public static void setLastCheckUpgradeTime(long value) {
        SharedPreferences.Editor editor = Config.getGenericSharedPrefs().edit();
        editor.putLong(KEY_LAST_SYSTEM_UPGRADE_TIME, value);
        submit(editor);
    }

    public static long getLastCheckUpgradeTime() {
        return Config.getGenericSharedPrefs().getLong(KEY_LAST_SYSTEM_UPGRADE_TIME, 0);
    }

    /**
     * whether open wandoujia for first time
     */
    public static void setFirstStart(boolean b) {
        SharedPreferences.Editor editor = Config.getGenericSharedPrefs().edit();
        editor.putBoolean(KEY_IS_FIRST_START, b);
        Config.submit(editor);
    }

    /**
     * whether open wandoujia for first time
     */
    public static boolean getFirstStart() {
        // Reads true until setFirstStart(false) has been committed, so a new install counts as a
        // first start.
        return Config.getGenericSharedPrefs().getBoolean(KEY_IS_FIRST_START, true);
    }

    /**
     * whether open wandoujia activity for first time in life circle
     */
    public static void setFirstStartActivity(boolean b) {
        SharedPreferences.Editor editor = Config.getGenericSharedPrefs().edit();
        editor.putBoolean(KEY_IS_FIRST_START_ACTIVITY, b);
        Config.submit(editor);
    }

    public static boolean getFirstStartActivity() {
        // Same pattern as getFirstStart: true until a false value has been committed.
        return Config.getGenericSharedPrefs().getBoolean(KEY_IS_FIRST_START_ACTIVITY, true);
    }

    public static void setActivated(boolean b) {
        SharedPreferences.Editor editor = Config.getGenericSharedPrefs().edit();
        editor.putBoolean(KEY_IS_ACTIVATED, b);
        Config.submit(editor);
    }

    public static boolean isActivated() {
        // Reads false until setActivated(true) has been committed.
        return Config.getGenericSharedPrefs().getBoolean(KEY_IS_ACTIVATED, false);
    }

    public static void setFirstShowFolderHideTips(boolean b) {
        SharedPreferences.Editor editor = Config.getGenericSharedPrefs().edit();
        editor.putBoolean(KEY_IS_FIRST_SHOW_FOLDER_HIDE_TIPS, b);
        Config.submit(editor);
    }

    public static boolean getFirstShowFolderHideTips() {
        // The tip counts as not yet shown (true) until the setter stores false.
        return Config.getGenericSharedPrefs().getBoolean(KEY_IS_FIRST_SHOW_FOLDER_HIDE_TIPS, true);
    }

    public static void setAutoFocus(boolean isAutoFocus){
        SharedPreferences.Editor editor = Config.getGenericSharedPrefs().edit();
        editor.putBoolean(KEY_AUTO_FOCUS, isAutoFocus);
        Config.submit(editor);
    }

    
    /**
     * Reads false until a value is stored; the same default holds for the three decode flags
     * below.
     */
    public static boolean getFrontLight(){
        return Config.getGenericSharedPrefs().getBoolean(KEY_FRONT_LIGHT, false);
    }
    
    public static void setFrontLight(boolean isFrontLight){
        SharedPreferences.Editor editor = Config.getGenericSharedPrefs().edit();
        editor.putBoolean(KEY_FRONT_LIGHT, isFrontLight);
        Config.submit(editor);
    }

    
    public static boolean getDecode1D(){
        return Config.getGenericSharedPrefs().getBoolean(KEY_DECODE_1D, false);
    }
   
    public static void setDecode1D(boolean decode1D){
        SharedPreferences.Editor editor = Config.getGenericSharedPrefs().edit();
        editor.putBoolean(KEY_DECODE_1D,decode1D);
        Config.submit(editor);
    }

    
    public static boolean getDecodeQr(){
        return Config.getGenericSharedPrefs().getBoolean(KEY_DECODE_QR, false);
    }
    
    public static void setDecodeQr(boolean decodeQr){
        SharedPreferences.Editor editor = Config.getGenericSharedPrefs().edit();
        editor.putBoolean(KEY_DECODE_QR,decodeQr);
        Config.submit(editor);
    }

    public static boolean getDecodeDataMatrix(){
        return Config.getGenericSharedPrefs().getBoolean(KEY_DECODE_DATA_MATRIX, false);
    }

    public static void setDecodeDataMatrix(boolean decodeDataMatrix){
        SharedPreferences.Editor editor = Config.getGenericSharedPrefs().edit();
        editor.putBoolean(KEY_DECODE_DATA_MATRIX,decodeDataMatrix);
        Config.submit(editor);
    }
    /**
     * Unlike the light and decode flags, auto focus reads true until a value is stored.
     */
    public static boolean getAutoFocus(){
        return Config.getGenericSharedPrefs().getBoolean(KEY_AUTO_FOCUS, true);
    }

    public static void setFirstShowShareGuiderTips(boolean b) {
        SharedPreferences.Editor editor = Config.getGenericSharedPrefs().edit();
        editor.putBoolean(KEY_IS_FIRST_SHOW_SHARE_GUIDER_TIPS, b);
        Config.submit(editor);
    }

    public static boolean getFirstShowShareGuiderTips() {
        return Config.getGenericSharedPrefs().getBoolean(KEY_IS_FIRST_SHOW_SHARE_GUIDER_TIPS, true);
    }

    /**
     * The key is the fixed prefix followed by the host string, so each host has its own flag: host
     * abc uses KEY_WANDOU_APPS_NUMabc.
     */
    public static void setFirstShowWandouAppsNum(String serverHost, boolean b) {
        SharedPreferences.Editor editor = Config.getGenericSharedPrefs().edit();
        editor.putBoolean(KEY_WANDOU_APPS_NUM + serverHost, b);
        Config.submit(editor);
    }

    /**
     * Reads true for a host that has never been stored.
     */
    public static boolean getFirstShowWandouAppsNum(String serverHost) {
        return Config.getGenericSharedPrefs().getBoolean(KEY_WANDOU_APPS_NUM + serverHost, true);
    }

    public static void setFirstShowUpgradeTips(boolean b) {
        SharedPreferences.Editor editor = Config.getGenericSharedPrefs().edit();
        editor.putBoolean(KEY_IS_FIRST_SHOW_UPGRADE_TIPS, b);
        Config.submit(editor);
    }

    public static boolean getFirstShowUpgradeTips() {
        return Config.getGenericSharedPrefs().getBoolean(KEY_IS_FIRST_SHOW_UPGRADE_TIPS, true);
    }

    public static void setFirstShowConnectionTips(boolean b) {
        SharedPreferences.Editor editor = Config.getGenericSharedPrefs().edit();
        editor.putBoolean(KEY_IS_FIRST_SHOW_CONNECTION_TIPS, b);
        Config.submit(editor);
    }

    /**
     * Reads true until setFirstShowConnectionTips stores false.
     */
    public static boolean getFirstShowConnectionTips(Context context) {
        return Config.getGenericSharedPrefs().getBoolean(KEY_IS_FIRST_SHOW_CONNECTION_TIPS, true);
    }

    /**
     * Commits on the calling thread instead of going through submit, so the value is written
     * before this returns and the caller waits for the disk write.
     */
    public static void setLatestSmsDate(long l) {
        SharedPreferences.Editor editor = Config.getGenericSharedPrefs().edit();
        editor.putLong(KEY_LATEST_SMS_DATE, l);
        editor.commit();
    }

    public static long getLatestSmsDate(Context context) {
        return Config.getGenericSharedPrefs().getLong(KEY_LATEST_SMS_DATE, 0);
    }

    /**
     * Unlike most string getters here, this returns null rather than "" when no id has been
     * stored.
     */
    public static String getDeviceId(Context context) {
        String deviceId = Config.getGenericSharedPrefs().getString(KEY_DEVICE_ID, null);
        return deviceId;
    }
    
    public static void setDeviceId(String id) {
        SharedPreferences.Editor editor = Config.getGenericSharedPrefs().edit();
        editor.putString(KEY_DEVICE_ID, id);
        submit(editor);
    }
    
    public static void setShortcutCreated(boolean b) {
        SharedPreferences.Editor editor = Config.getGenericSharedPrefs().edit();
        editor.putBoolean(KEY_SHORTCUT_CREATED, b);
        submit(editor);
    }

    /**
     * Reads false until setShortcutCreated(true) has been committed.
     */
    public static boolean isShortcutCreated(Context context) {
        return Config.getGenericSharedPrefs().getBoolean(KEY_SHORTCUT_CREATED, false);
    }

    public static void setCrashCount(int count) {
        SharedPreferences.Editor editor = Config.getGenericSharedPrefs().edit();
        editor.putInt(KEY_CRASH_COUNT, count);
        submit(editor);
    }

    /**
     * Returns 0 until a count has been stored.
     */
    public static int getCrashCount(Context context) {
        return Config.getGenericSharedPrefs().getInt(KEY_CRASH_COUNT, 0);
    }

    /**
     * Returns <external storage>/wandoujia/ with a trailing slash. It returns null when external
     * storage is not mounted or when the folder is missing and cannot be created.
     */
    public static String getRootDirectory() {
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            return null;
        }
        String storage = new StringBuilder()
                .append(Environment.getExternalStorageDirectory().getAbsolutePath())
                .append("/")
                .append(ROOT_DIR)
                .append("/")
                .toString();
        File f = new File(storage);
        // mkdirs also creates missing parent folders, and the path is returned only once the
        // folder exists.
        if (!f.exists()) {
            if (!f.mkdirs()) {
                return null;
            }
        }
        return storage;
    }

    /**
     * Depends on getRootDirectory, so it returns null in the same cases, and also when the
     * subfolder cannot be created. CAPTURE, for example, gives <root>wandoujia/capture/.
     */
    public static String getExternalContentDirectory(ContentDir c) {
        String root = getRootDirectory();
        if (TextUtils.isEmpty(root)) {
            return null;
        }

        // The root already ends in a slash, so only the folder name and a closing slash are added.
        String dir = new StringBuilder(root)
                .append(CONTENT_DIRS[c.ordinal()])
                .append("/")
                .toString();
        File f = new File(dir);
        if (!f.exists()) {
            if (!f.mkdirs()) {
                return null;
            }
        }
        return dir;
    }

    /**
     * Builds <filesDir>/<folder>/ without any mount check and creates the folder when it is
     * missing, returning null if that fails. DATA, for example, gives <filesDir>/data/.
     */
    public static String getInternalContentDirectory(Context context, ContentDir c) {
        String root = context.getFilesDir().getAbsolutePath();
        if (TextUtils.isEmpty(root)) {
            return null;
        }

        String dir = new StringBuilder().append(root).append("/")
                .append(CONTENT_DIRS[c.ordinal()]).append("/").toString();
        File f = new File(dir);
        if (!f.exists()) {
            if (!f.mkdirs()) {
                return null;
            }
        }
        return dir;
    }

    /**
     * Reads false both when false was never written and after the setter has removed the key.
     */
    public static boolean isAppFirstSynced(Context context) {
        return getGenericSharedPrefs().getBoolean(KEY_IS_APP_FIRST_SYNCED, false);
    }

    /**
     * Stores true, or removes the key instead of storing false; either way the getter then reads
     * false.
     */
    public static void setAppFirstSynced(boolean sync) {
        SharedPreferences.Editor editor = getGenericSharedPrefs().edit();
        if (sync) {
            editor.putBoolean(KEY_IS_APP_FIRST_SYNCED, true);
        } else {
            editor.remove(KEY_IS_APP_FIRST_SYNCED);
        }
        submit(editor);
    }

    /**
     * Both push prompts read true until the matching setter stores false.
     */
    public static boolean getShowPushAlert(Context context) {
        return getGenericSharedPrefs().getBoolean(KEY_SHOW_PUSH_ALERT, true);
    }

    public static void setShowPushAlert(boolean show) {
        SharedPreferences.Editor editor = getGenericSharedPrefs().edit();
        editor.putBoolean(KEY_SHOW_PUSH_ALERT, show);
        submit(editor);
    }

    public static boolean getShowPushConfirm(Context context) {
        return getGenericSharedPrefs().getBoolean(KEY_SHOW_PUSH_CONFIRM, true);
    }

    public static void setShowPushConfirm(boolean show) {
        SharedPreferences.Editor editor = getGenericSharedPrefs().edit();
        editor.putBoolean(KEY_SHOW_PUSH_CONFIRM, show);
        submit(editor);
    }

    public static void setWDJAuth(String auth) {
        SharedPreferences.Editor editor = Config.getGenericSharedPrefs().edit();
        editor.putString(KEY_WDJ_AUTH, auth);
        Config.submit(editor);
    }
    
    public static void setWDJSeccode(String seccode){
        SharedPreferences.Editor editor = Config.getGenericSharedPrefs().edit();
        editor.putString(KEY_WDJ_SECCODE, seccode);
        Config.submit(editor);
    }
    
    public static String getWDJSeccode(Context context) {
        return Config.getGenericSharedPrefs().getString(KEY_WDJ_SECCODE, "");
    }

    public static String getWDJAuth(Context context) {
        return Config.getGenericSharedPrefs().getString(KEY_WDJ_AUTH, "");
    }
    
    public static void setWDJAccount(String account) {
        SharedPreferences.Editor editor = Config.getGenericSharedPrefs().edit();
        editor.putString(KEY_WDJ_ACCOUNT, account);
        Config.submit(editor);
    }

    public static String getWDJAccount(Context context) {
        return Config.getGenericSharedPrefs().getString(KEY_WDJ_ACCOUNT, "");
    }

    /**
     * Returns the stored WDJ_AUTH string, the same value getWDJAuth returns, or "" when none is
     * stored.
     */
    public static String isShareOnline(Context context) {
        return Config.getGenericSharedPrefs().getString(KEY_WDJ_AUTH, "");
    }

    public static void setLastUpdateVersion(String versionNumber) {
        SharedPreferences.Editor editor = Config.getGenericSharedPrefs().edit();
        editor.putString(KEY_LAST_UPDATE_VERSION_CODE, versionNumber);
        Config.submit(editor);
    }

    public static String getLastUpadateVersion(Context context) {
        return Config.getGenericSharedPrefs().getString(KEY_LAST_UPDATE_VERSION_CODE, "");
    }

    public static void setWDJUserName(String userName) {
        SharedPreferences.Editor editor = Config.getGenericSharedPrefs().edit();
        editor.putString(KEY_WDJ_USERNAME, userName);
        Config.submit(editor);
    }

    /**
     * Falls back to the account when no user name is stored: the text before the first @ if there
     * is one, otherwise the whole account. An account of name@host gives name, and with neither
     * value stored the result is "".
     */
    public static String getWDJUserName(Context context) {
        String wdj = Config.getGenericSharedPrefs().getString(KEY_WDJ_USERNAME, "");
        if (TextUtils.isEmpty(wdj)) {
            String wdjAccount = getWDJAccount(context);
            int index = wdjAccount.indexOf("@");
            if (index != -1) {
                wdj = wdjAccount.substring(0, index);
            } else {
                wdj = wdjAccount;
            }
        }
        return wdj;
    }

    public static void setActiveSina(int active) {
        SharedPreferences.Editor editor = Config.getGenericSharedPrefs().edit();
        editor.putInt(KEY_ACTIVE_SINA, active);
        Config.submit(editor);
    }

    /**
     * Each of the three active values reads 0 until a value has been stored.
     */
    public static int getActiveSina(Context context) {
        int activeSina = Config.getGenericSharedPrefs().getInt(KEY_ACTIVE_SINA, 0);
        return activeSina;
    }
    
    public static void setActiveQQ(int active) {
        SharedPreferences.Editor editor = Config.getGenericSharedPrefs().edit();
        editor.putInt(KEY_ACTIVE_QQ, active);
        Config.submit(editor);
    }

    public static int getActiveQQ(Context context) {
        int activeSina = Config.getGenericSharedPrefs().getInt(KEY_ACTIVE_QQ, 0);
        return activeSina;
    }
    
    public static void setActiveRenren(int active) {
        SharedPreferences.Editor editor = Config.getGenericSharedPrefs().edit();
        editor.putInt(KEY_ACTIVE_RENREN, active);
        Config.submit(editor);
    }

    public static int getActiveRenren(Context context) {
        int activeSina = Config.getGenericSharedPrefs().getInt(KEY_ACTIVE_RENREN, 0);
        return activeSina;
    }

    /**
     * Stores "on" or an empty string instead of a boolean, and commits on the calling thread, so
     * the flag is on disk before this returns.
     */
    public static void setAccountGuideFlag(boolean on) {
        SharedPreferences.Editor editor = Config.getGenericSharedPrefs().edit();
        editor.putString(KEY_ACCOUNT_GUIDE_FLAG, on ? "on" : "");
        editor.commit();
    }

    /**
     * Reports true only for a stored non-empty string, so both setAccountGuideFlag(false) and a
     * value never set read as absent.
     */
    public static boolean accountGuideFlagExists(Context context) {
        String value = Config.getGenericSharedPrefs().getString(KEY_ACCOUNT_GUIDE_FLAG, "");
        return !TextUtils.isEmpty(value);
    }

    /**
     * Skips the write when no context has been set, instead of calling edit() on a null file.
     */
    public static void setWDJUid(String id) {
        if (getGenericSharedPrefs() != null) {
            SharedPreferences.Editor editor = Config.getGenericSharedPrefs().edit();
            editor.putString(KEY_WDJ_UID, id);
            Config.submit(editor);
        }
    }

    public static String getWDJUid(Context context) {
        return Config.getGenericSharedPrefs().getString(KEY_WDJ_UID, "");
    }

    public static void setChannel(String channel) {
        SharedPreferences.Editor editor = Config.getGenericSharedPrefs().edit();
        editor.putString(KEY_CHANNEL, channel);
        Config.submit(editor);
    }

    /**
     * Returns "" when no context has been set, without touching the preference files.
     */
    public static String getChannel(Context context) {
        if (Config.getGenericSharedPrefs() == null) {
            return "";
        }
        return Config.getGenericSharedPrefs().getString(KEY_CHANNEL, "");
    }

    public static void setWDJAvatar(String url) {
        SharedPreferences.Editor editor = Config.getGenericSharedPrefs().edit();
        editor.putString(KEY_WDJ_AVATAR, url);
        Config.submit(editor);
    }

    public static String getWDJAvatar(Context context) {
        return Config.getGenericSharedPrefs().getString(KEY_WDJ_AVATAR, "");
    }

    /**
     * Diagnosis mode is memory-only and starts off in each process.
     */
    private static boolean supportDisgnosis = false;

    public static void turnOnDiagnosis() {
        supportDisgnosis = true;
    }

    public static void turnOffDiagnosis() {
        supportDisgnosis = false;
    }

    public static boolean isDisgnosis() {
        return supportDisgnosis;
    }

    /**
     * Verbose logging is a memory-only switch that starts on in each process; the info switch
     * below works the same way.
     */
    private static boolean logv = true;

    public static void turnOnLogv() {
        logv = true;
    }

    public static void turnOffLogv() {
        logv = false;
    }

    public static boolean isLogv() {
        return logv;
    }

    private static boolean logi = true;

    public static void turnOnLogi() {
        logi = true;
    }

    public static void turnOffLogi() {
        logi = false;
    }

    public static boolean isLogi() {
        return logi;
    }

    public static String getSavedRecommendData(Context context) {
        return getGenericSharedPrefs().getString(KEY_RECOMMEND_CACHE_DATA, "");
    }

    /**
     * Queued through setSetting, so an immediate getSavedRecommendData may still return the
     * earlier string.
     */
    public static void setSavedRecommendData(String data) {
        setSetting(KEY_RECOMMEND_CACHE_DATA, data);
    }

    public static String getSavedAppNames(Context context) {
        return getGenericSharedPrefs().getString(KEY_SAVED_APP_NAMES, "");
    }
    
    public static String getGpuInfo(Context context) {
        return getGenericSharedPrefs().getString(KEY_GPU_INFO, "");
    }

    /**
     * The class lock orders callers of this method only, while the write itself is still queued
     * through submit and lands in the pool's order.
     */
    public static synchronized void setSavedAppNames(Context context, String names) {
        setSetting(KEY_SAVED_APP_NAMES, names);
    }
    
    public static void saveIgnoredApps(String ignoredApps) {
        setSetting(KEY_SAVE_IGNORED_APPS, ignoredApps);
    }

    public static String loadIgnoredApps(Context context) {
        return getGenericSharedPrefs().getString(KEY_SAVE_IGNORED_APPS, "");
    }

    /**
     * Reads false until setFirstStartUI has committed; no method here sets it back to false.
     */
    public static boolean isFirstStartUI(Context context) {
        return getGenericSharedPrefs().getBoolean(KEY_FIRST_START_UI, false);
    }

    public static void setFirstStartUI(Context context) {
        SharedPreferences.Editor editor = getGenericSharedPrefs().edit();
        editor.putBoolean(KEY_FIRST_START_UI, true);
        submit(editor);
    }

    public static boolean isUserGuideShowed(int type) {
        return getGenericSharedPrefs().getBoolean(KEY_USER_GUIDE + type, false);
    }

    /**
     * Only ever stores true for the per-type key, so a guide, once marked, stays marked.
     */
    public static void setUserGuideShowed(int type) {
        SharedPreferences.Editor editor = getGenericSharedPrefs().edit();
        editor.putBoolean(KEY_USER_GUIDE + type, true);
        submit(editor);
    }
    
    public static void setGpuInfo(String gpuInfo) {
        setSetting(KEY_GPU_INFO, gpuInfo);
    }

    /**
     * Reads false until setDelayPhotoSyncNotification stores true; the wifi-alerted flag below
     * follows the same one-way pattern.
     */
    public static boolean isDelayPhotoSyncNotification(Context context) {
        return getGenericSharedPrefs().getBoolean(KEY_DELAY_PHOTOSYNC_NOTIFICATION, false);
    }

    public static void setWifiAlertedPhotoSyncNotification() {
        SharedPreferences.Editor editor = getGenericSharedPrefs().edit();
        editor.putBoolean(KEY_WIFI_ALERTED_PHOTOSYNC_NOTIFICATION, true);
        submit(editor);
    }

    public static boolean isWifiAlertedPhotoSyncNotification() {
        return getGenericSharedPrefs().getBoolean(KEY_WIFI_ALERTED_PHOTOSYNC_NOTIFICATION, false);
    }
    
    public static void setDelayPhotoSyncNotification(Context context) {
        SharedPreferences.Editor editor = getGenericSharedPrefs().edit();
        editor.putBoolean(KEY_DELAY_PHOTOSYNC_NOTIFICATION, true);
        submit(editor);
    }
    
    /**
     * Stores 1, not 0, so the next increasePhotoCounter returns 2. It is queued through submit,
     * whereas increasePhotoCounter commits directly.
     */
    public static void resetPhotoCounter() {
        SharedPreferences.Editor editor = getGenericSharedPrefs().edit();
        editor.putInt(KEY_DAILY_PHOTO_COUNTER, 1);
        submit(editor);
    }

    /**
     * Returns the stored count plus one and commits that value at once, so the next call reads it.
     * A stored 4 returns 5, and an empty store returns 1.
     */
    public static synchronized int increasePhotoCounter() {
        // The method lock keeps two callers from reading the same count, and the direct commit
        // writes the new value before the lock is released.
        int counter = getGenericSharedPrefs().getInt(KEY_DAILY_PHOTO_COUNTER, 0);
        SharedPreferences.Editor editor = getGenericSharedPrefs().edit();
        editor.putInt(KEY_DAILY_PHOTO_COUNTER, ++counter);
        editor.commit();
        return counter;
    }
    
    /**
     * Reads false until setPhotosyncAlertToday stores a value.
     */
    public static boolean isPhotosyncAlertToday() {
        return getGenericSharedPrefs().getBoolean(KEY_PHOTOSYNC_ALERT_TODAY, false);
    }

    public static void setPhotosyncAlertToday(boolean alert) {
        SharedPreferences.Editor editor = getGenericSharedPrefs().edit();
        editor.putBoolean(KEY_PHOTOSYNC_ALERT_TODAY, alert);
        submit(editor);
    }

    public static void setLastSetAlarmTime(long value) {
        SharedPreferences.Editor editor = getGenericSharedPrefs().edit();
        editor.putLong(KEY_LAST_SET_UPGRADE_ALARM, value);
        submit(editor);
    }

    public static long getLastSetAlarmTime(Context context) {
        // Returns 0 until an alarm time has been stored.
        return getGenericSharedPrefs().getLong(KEY_LAST_SET_UPGRADE_ALARM, 0);
    }
    
    public static void setReplaceCopyCatNotify(boolean notify) {
        SharedPreferences.Editor editor = getGenericSharedPrefs().edit();
        editor.putBoolean(KEY_REPLACE_COPY_CAT_NOTIFY, notify);
        submit(editor);
    }

    public static boolean isReplaceCopyCatNotify(Context context) {
        // Reads true until setReplaceCopyCatNotify(false) has been committed.
        return getGenericSharedPrefs().getBoolean(KEY_REPLACE_COPY_CAT_NOTIFY, true);
    }
}
