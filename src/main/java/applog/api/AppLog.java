/*
 * Static front for one shared AppLogApi. The class creates a single AppLogImpl when it loads, and
 * most static methods pass their arguments and result straight through to it. init and
 * initWithActivity are the only methods that do more than forward a call: they hold the class
 * lock, use the static initialized flag so the shared instance is set up at most once, and fill in
 * a default app name first. A few methods forward under other names: startSession calls start,
 * trackEvent(String) calls onEvent and appendDefaultContext calls attachContext. setLogPrinting
 * goes to LogConfig instead of the instance.
 */
package applog.api;

import android.accounts.Account;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import com.bytedance.applog.oneid.IDBindCallback;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import j9.Identity;
import m9.DataListener;
import m9.SessionInfo;
import o9.Profiler;
import org.json.JSONException;
import org.json.JSONObject;
import r9.LogConfig;
import t9.EventStore;
import v9.ProfileCallback;
import y9.AppLogImpl;
import y9.CommonUtils;
import y9.ConfigStore;

public final class AppLog {

    /**
     * Only init and initWithActivity write this field in this class, and they only set it to true,
     * so once set it stays set here. It is volatile so reads outside the class lock see the latest
     * write. It is separate from instance.isInitialized(), which the isInitialized method reports.
     */
    public static volatile boolean initialized = false;

    /**
     * Built once during class initialization and final, so every static method and getInstance
     * work on this one object.
     */
    public static final AppLogApi instance = createDefaultInstance();

    /**
     * Returns a new AppLogImpl on each call. Only the object made for the instance field is
     * shared, so a later call gives a separate object that none of the static methods here use.
     */
    public static AppLogApi createDefaultInstance() {
        return new AppLogImpl();
    }

    @NonNull
    public static String getAppId() {
        return instance.getAppId();
    }

    public static <T> T getValueOfType(String key, T defaultValue, Class<T> type) {
        return instance.getValueOfType(key, defaultValue, type);
    }

    @NonNull
    public static String getChannel() {
        return instance.getChannel();
    }

    public static void excludeView(View view) {
        instance.excludeView(view);
    }

    @Deprecated
    public static boolean isTrackingEnabled() {
        return instance.isTrackingEnabled();
    }

    public static void removeReportCallback(ReportCallback callback) {
        instance.removeReportCallback(callback);
    }

    @NonNull
    public static String getSessionId() {
        return instance.getSessionId();
    }

    @NonNull
    public static String getDeviceToken() {
        return instance.getDeviceToken();
    }

    public static void setContext(@NonNull Context context) {
        instance.setContext(context);
    }

    public static void addEventTracker(EventTracker tracker) {
        instance.addEventTracker(tracker);
    }

    public static void trackEvent(JSONObject event) {
        instance.trackEvent(event);
    }

    public static void setSessionId(@Nullable String sessionId) {
        instance.setSessionId(sessionId);
    }

    public static void setTimerListener(int interval, SessionListener listener) {
        instance.setTimerListener(interval, listener);
    }

    public static void setViewId(@NonNull View view, @NonNull String viewId) {
        instance.setViewId(view, viewId);
    }

    public static void setVersionName(@NonNull String version) {
        instance.setVersionName(version);
    }

    /**
     * Marked for worker threads, but the forward does not switch threads, so the work runs on
     * whichever thread calls it.
     */
    @WorkerThread
    public static void flush() {
        instance.flush();
    }

    /**
     * Does not touch the shared instance; the setting goes to LogConfig instead.
     */
    public static void setLogPrinting(boolean enabled) {
        LogConfig.setPrinting(enabled);
    }

    @Deprecated
    public static void setLegacyMode(boolean enabled) {
        instance.setLegacyMode(enabled);
    }

    public static boolean isViewIgnored(View view) {
        return instance.isViewIgnored(view);
    }

    public static void setPrivacyMode(boolean enabled, String value) {
        instance.setPrivacyMode(enabled, value);
    }

    @NonNull
    public static String getUrl() {
        return instance.getUrl();
    }

    public static void trackActivity(@NonNull Activity activity, int pageId) {
        instance.trackActivity(activity, pageId);
    }

    @Nullable
    public static AppConfig getAppConfig() {
        return instance.getAppConfig();
    }

    public static void setProfileData(JSONObject profile) {
        instance.setProfileData(profile);
    }

    public static void setAutoTrackEnabled(boolean enabled) {
        instance.setAutoTrackEnabled(enabled);
    }

    public static boolean isClassIgnored(Class<?> type) {
        return instance.isClassIgnored(type);
    }

    public static void trackPage(String page, JSONObject params) {
        instance.trackPage(page, params);
    }

    public static void addAutoTrackIgnore(Class<?>... classes) {
        instance.addAutoTrackIgnore(classes);
    }

    /**
     * Takes a boxed Long, so null can be passed and reaches the instance unchanged.
     */
    public static void setSessionTimeout(Long timeout) {
        instance.setSessionTimeout(timeout);
    }

    public static void setUserProperty(@Nullable String key, @Nullable String value) {
        instance.setUserProperty(key, value);
    }

    public static void addAutoTrackExclude(Class<?>... classes) {
        instance.addAutoTrackExclude(classes);
    }

    public static void addReportCallbacks(ReportCallback callback, ResultListener listener) {
        instance.addReportCallbacks(callback, listener);
    }

    public static void setCustomHeader(@NonNull String key, @NonNull String value) {
        instance.setCustomHeader(key, value);
    }

    public static void trackView(View view) {
        instance.trackView(view);
    }

    /**
     * Like flush, this runs on the caller's thread; the WorkerThread annotation is a lint hint,
     * not a thread switch.
     */
    @WorkerThread
    public static void syncNow() {
        instance.syncNow();
    }

    /**
     * Same object as the instance field. It is the route to AppLogApi members with no static
     * mirror here, such as setPlugin, getEngine, getMonitor and flushAll.
     */
    public static AppLogApi getInstance() {
        return instance;
    }

    public static void trackCustomEvent(@NonNull String event, @Nullable JSONObject params) {
        instance.trackCustomEvent(event, params);
    }

    /**
     * Asks the instance for its own state; it does not read the static initialized flag that init
     * and initWithActivity check.
     */
    public static boolean isInitialized() {
        return instance.isInitialized();
    }

    public static void setUserName(@NonNull String userName) {
        instance.setUserName(userName);
    }

    public static boolean isEventSending() {
        return instance.isEventSending();
    }

    public static void setUserInfo(UserInfo userInfo) {
        instance.setUserInfo(userInfo);
    }

    public static void trackNamedEvent(@NonNull String event, @Nullable JSONObject params) {
        instance.trackNamedEvent(event, params);
    }

    public static void trackEventWithBundle(@NonNull String event, @Nullable Bundle bundle) {
        instance.trackEventWithBundle(event, bundle);
    }

    public static void setPageName(@NonNull String page) {
        instance.setPageName(page);
    }

    public static void flushBuffer() {
        instance.flushBuffer();
    }

    public static void trackCustomJson(JSONObject json) {
        instance.trackCustomJson(json);
    }

    public static void setConfigData(JSONObject config) {
        instance.setConfigData(config);
    }

    public static boolean isSessionActive() {
        return instance.isSessionActive();
    }

    public static void setLogEnabled(boolean enabled) {
        instance.setLogEnabled(enabled);
    }

    public static void setCustomProperty(String key, Object value) {
        instance.setCustomProperty(key, value);
    }

    public static void trackBundleWithLevel(@NonNull String event, @Nullable Bundle bundle, int level) {
        instance.trackBundleWithLevel(event, bundle, level);
    }

    @Deprecated
    public static String getLegacyAppId() {
        return instance.getLegacyAppId();
    }

    public static boolean isDebugEnabled() {
        return instance.isDebugEnabled();
    }

    @Nullable
    public static JSONObject getExtraData() {
        return instance.getExtraData();
    }

    public static void setViewName(View view, String name) {
        instance.setViewName(view, name);
    }

    public static void resetSession() {
        instance.resetSession();
    }

    @NonNull
    public static String getSdkVersion() {
        return instance.getSdkVersion();
    }

    @NonNull
    public static String getSessionKey() {
        return instance.getSessionKey();
    }

    public static void trackTouch(float x, float y, String tag) {
        instance.trackTouch(x, y, tag);
    }

    public static boolean isRegistered() {
        return instance.isRegistered();
    }

    public static void refreshConfig() {
        instance.refreshConfig();
    }

    @NonNull
    public static String getDeviceId() {
        return instance.getDeviceId();
    }

    public static void setUserTag(Object tagGroup, String tag) {
        instance.setUserTag(tagGroup, tag);
    }

    /**
     * The main-thread annotation is only checked by lint; the forward makes no thread switch. The
     * callback may be null and is passed on as is.
     */
    @MainThread
    public static void addResultCallback(@Nullable ResultCallback callback) {
        instance.addResultCallback(callback);
    }

    public static Context getContext() {
        return instance.getContext();
    }

    public static void trackDialog(Dialog dialog, String name) {
        instance.trackDialog(dialog, name);
    }

    public static void setDebugMode(boolean enabled) {
        instance.setDebugMode(enabled);
    }

    public static void reportProfile(JSONObject profile, ProfileCallback callback) {
        instance.reportProfile(profile, callback);
    }

    public static void trackActivityData(Activity activity, JSONObject params) {
        instance.trackActivityData(activity, params);
    }

    public static boolean isEncrypted() {
        return instance.isEncrypted();
    }

    /**
     * Unlike init and initWithActivity, this neither checks nor sets the initialized flag and
     * takes no class lock.
     */
    public static void initWithHeaders(Context context, Map<String, String> headers, boolean enable, RequestOptions options) {
        instance.initWithHeaders(context, headers, enable, options);
    }

    public static void removeEventTracker(EventTracker tracker) {
        instance.removeEventTracker(tracker);
    }

    public static void setUserAgent(@NonNull String userAgent) {
        instance.setUserAgent(userAgent);
    }

    public static void setDisabledFields(List<String> fields, boolean disabled) {
        instance.setDisabledFields(fields, disabled);
    }

    @Nullable
    public static ConfigStore getConfigStore() {
        return instance.getConfigStore();
    }

    @Nullable
    public static UserInfo getUserInfo() {
        return instance.getUserInfo();
    }

    @NonNull
    public static String getDeviceModel() {
        return instance.getDeviceModel();
    }

    @NonNull
    public static EventStore getEventStore() {
        return instance.getEventStore();
    }

    public static void trackViewData(View view, JSONObject params) {
        instance.trackViewData(view, params);
    }

    public static void setActivity(Activity activity) {
        instance.setActivity(activity);
    }

    public static void trackEventWithLevel(@NonNull String event, @Nullable JSONObject params, int level) {
        instance.trackEventWithLevel(event, params, level);
    }

    public static void setUserId(String userId) {
        instance.setUserId(userId);
    }

    public static void setHeaders(Map<String, String> headers) {
        instance.setHeaders(headers);
    }

    @Nullable
    public static ParamsProvider getParamsProvider() {
        return instance.getParamsProvider();
    }

    /**
     * No Class token is passed, unlike getValueOfType; T is inferred from the call site and the
     * default value.
     */
    @Nullable
    public static <T> T getValue(String key, T defaultValue) {
        return instance.getValue(key, defaultValue);
    }

    public static void sendProfile(JSONObject profile, ProfileCallback callback) {
        instance.sendProfile(profile, callback);
    }

    public static void setUserObject(Object object) {
        instance.setUserObject(object);
    }

    public static void addEventListener(EventListener listener) {
        instance.addEventListener(listener);
    }

    public static void setConfigStore(@NonNull ConfigStore configStore) {
        instance.setConfigStore(configStore);
    }

    public static SessionInfo getSessionInfo(@NonNull String name) {
        return instance.getSessionInfo(name);
    }

    public static void setJsonCallback(JsonCallback callback) {
        instance.setJsonCallback(callback);
    }

    public static void setIdentityProvider(Identity identity) {
        instance.setIdentityProvider(identity);
    }

    public static void setDataListener(DataListener listener) {
        instance.setDataListener(listener);
    }

    public static void trackObjectData(Object object, JSONObject params) {
        instance.trackObjectData(object, params);
    }

    public static String buildRequest(Context context, String url, boolean enable, RequestOptions options) {
        return instance.buildRequest(context, url, enable, options);
    }

    public static void clearUser(String userId) {
        instance.clearUser(userId);
    }

    @Nullable
    public static String getClientId() {
        return instance.getClientId();
    }

    public static boolean isTrackingOptOut() {
        return instance.isTrackingOptOut();
    }

    public static void setAppName(@NonNull String appName) {
        instance.setAppName(appName);
    }

    public static void setStartTime(long startTime) {
        instance.setStartTime(startTime);
    }

    /**
     * Same guard and app-name default as init, then passes the activity along through
     * initSdkWithActivity. Both methods share the flag and the class lock, so whichever runs first
     * wins and the other returns early.
     */
    public static void initWithActivity(@NonNull Context context, @NonNull AppConfig appConfig, Activity activity) {
        // Holding the class lock makes the check and the set one step, so two threads racing here
        // cannot both get through.
        synchronized (AppLog.class) {
            // When warnIfInitialized reports true for the current flag, the method returns at once
            // and neither the config nor the instance is touched.
            if (CommonUtils.warnIfInitialized(initialized, "Default AppLog is initialized, please create another instance by `new AppLogInstance()`")) {
                return;
            }
            // The flag is set before the instance is set up, so from here on every later init or
            // initWithActivity call returns early, even if the set-up below throws.
            initialized = true;
            // TextUtils.isEmpty is true for both null and "". For example, a config whose name is
            // "" gets "applog_stats" set on the caller's own AppConfig object.
            if (TextUtils.isEmpty(appConfig.getAppName())) {
                appConfig.setAppName("applog_stats");
            }
            // Runs while the class lock is still held, so other init callers wait until set-up
            // returns.
            instance.initSdkWithActivity(context, appConfig, activity);
        }
    }

    public static void addReportCallback(ReportCallback callback) {
        instance.addReportCallback(callback);
    }

    public static JSONObject getViewData(View view) {
        return instance.getViewData(view);
    }

    public static void trackJsonEvent(JSONObject json) {
        instance.trackJsonEvent(json);
    }

    /**
     * Sets up the shared instance at most once for as long as the static flag stays set. Later
     * calls from either init path return early after the warning check.
     */
    public static void init(@NonNull Context context, @NonNull AppConfig appConfig) {
        synchronized (AppLog.class) {
            if (CommonUtils.warnIfInitialized(initialized, "Default AppLog is initialized, please create another instance by `AppLog.newInstance()`")) {
                return;
            }
            initialized = true;
            // Same default as in initWithActivity. A null or empty app name is replaced on the
            // caller's AppConfig before initSdk sees it.
            if (TextUtils.isEmpty(appConfig.getAppName())) {
                appConfig.setAppName("applog_stats");
            }
            // Called under the class lock, so a second init or initWithActivity blocks until this
            // returns and then sees the flag already set.
            instance.initSdk(context, appConfig);
        }
    }

    public static void removeReportCallbacks(ReportCallback callback, ResultListener listener) {
        instance.removeReportCallbacks(callback, listener);
    }

    @Nullable
    public static String getAnonymousId() {
        return instance.getAnonymousId();
    }

    public static void setRegion(String region) {
        instance.setRegion(region);
    }

    public static void setHeaderProvider(HeaderProvider provider) {
        instance.setHeaderProvider(provider);
    }

    public static void setParamsProvider(ParamsProvider provider) {
        instance.setParamsProvider(provider);
    }

    public static void bindIdentity(Map<String, String> params, IDBindCallback callback) {
        instance.bindIdentity(params, callback);
    }

    @NonNull
    public static JSONObject getHeaderData() {
        return instance.getHeaderData();
    }

    public static void setAccount(Account account) {
        instance.setAccount(account);
    }

    public static void setViewTag(@NonNull View view, @NonNull String tag) {
        instance.setViewTag(view, tag);
    }

    public static Map<String, String> getHeaders() {
        return instance.getHeaders();
    }

    public static void removeResultCallback(@Nullable ResultCallback callback) {
        instance.removeResultCallback(callback);
    }

    public static JsonCallback getJsonCallback() {
        return instance.getJsonCallback();
    }

    public static Profiler getProfiler() {
        return instance.getProfiler();
    }

    public static void setViewData(View view, JSONObject data) {
        instance.setViewData(view, data);
    }

    /**
     * Forwards to attachContext, which is a separate member from the one setContext uses.
     */
    public static void appendDefaultContext(@NonNull Context context) {
        instance.attachContext(context);
    }

    public static void removeEventListener(EventListener listener) {
        instance.removeEventListener(listener);
    }

    public static void setCustomProperties(HashMap<String, Object> properties) {
        instance.setCustomProperties(properties);
    }

    /**
     * Checked reflection and JSON exceptions thrown by the instance pass through unchanged, so the
     * caller must handle them.
     */
    public static void handleDeepLink(Uri uri) throws IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException, JSONException {
        instance.handleDeepLink(uri);
    }

    /**
     * Forwards to start; there is no separate startSession on the instance.
     */
    public static void startSession() {
        instance.start();
    }

    /**
     * This String overload calls onEvent, while the JSONObject overload above calls the instance's
     * trackEvent.
     */
    public static void trackEvent(@NonNull String event) {
        instance.onEvent(event);
    }

    /**
     * Overload without params; it forwards to the instance's single-argument trackPage, not to the
     * two-argument form with null.
     */
    public static void trackPage(String page) {
        instance.trackPage(page);
    }

    public static void setDeviceId(String deviceId) {
        instance.setDeviceId(deviceId);
    }

    @NonNull
    public static String getOpenUdid() {
        return instance.getOpenUdid();
    }

    @NonNull
    public static String getPageName() {
        return instance.getPageName();
    }

    public static void setExtraData(JSONObject data) {
        instance.setExtraData(data);
    }
}
