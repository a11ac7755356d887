/*
 * Contract behind the AppLog facade: AppLog holds one implementation, built as an AppLogImpl, and
 * most of its static methods forward to a member declared here, sometimes under another name. Some
 * members have no static mirror, among them setPlugin, getEngine, getMonitor, getIdentity and
 * getOpenCount; these are reached through AppLog.getInstance(). The androidx MainThread,
 * WorkerThread, NonNull and Nullable annotations state thread and null expectations for lint only,
 * and nothing in the interface enforces them.
 */
package applog.api;

import android.accounts.Account;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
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
import t9.EventStore;
import v9.ProfileCallback;
import y9.ConfigStore;
import y9.Engine;
import y9.Monitor;
import y9.Plugin;

public interface AppLogApi {

    boolean isNetworkAvailable();

    /**
     * Expected on the main thread; the parameter is Nullable, so an implementation must accept
     * null.
     */
    @MainThread
    void addResultCallback(@Nullable ResultCallback callback);

    void setParamsProvider(ParamsProvider provider);

    void removeEventListener(EventListener listener);

    void trackActivityData(Activity activity, JSONObject params);

    /**
     * Expected on a worker thread; AppLog.syncNow forwards on the caller's thread with no switch.
     */
    @WorkerThread
    void syncNow();

    @Nullable
    AppConfig getAppConfig();

    boolean isInitialized();

    void setDataListener(DataListener listener);

    /**
     * Declares checked reflection and JSON exceptions, and AppLog.handleDeepLink passes them to
     * its own caller.
     */
    void handleDeepLink(Uri uri) throws IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException, JSONException;

    void setActivity(Activity activity);

    void removeReportCallbacks(ReportCallback callback, ResultListener listener);

    void trackNamedEvent(@NonNull String event, @Nullable JSONObject params);

    void trackEventWithLevel(@NonNull String event, @Nullable JSONObject params, int level);

    String buildRequest(Context context, String url, boolean enable, RequestOptions options);

    void bindIdentity(Map<String, String> params, IDBindCallback callback);

    /**
     * Has no static counterpart in AppLog, unlike flush and flushBuffer.
     */
    void flushAll();

    String getClientId();

    void setConfigStore(@NonNull ConfigStore configStore);

    void setUserAgent(@NonNull String userAgent);

    void setConfigData(JSONObject config);

    void setCustomProperties(HashMap<String, Object> properties);

    void addEventTracker(EventTracker tracker);

    void clearUser(String userId);

    void setJsonCallback(JsonCallback callback);

    void setRegion(String region);

    DataListener getDataListener();

    /**
     * A separate member from setContext and attachContext; AppLog forwards to those two but not to
     * this one.
     */
    void setAppContext(@NonNull Context context);

    void setExtraData(JSONObject data);

    void sendProfile(JSONObject profile, ProfileCallback callback);

    void setVersionName(@NonNull String version);

    void setHeaders(Map<String, String> headers);

    void trackView(View view);

    @Nullable
    ParamsProvider getParamsProvider();

    void setAutoTrackEnabled(boolean enabled);

    void setUserTag(Object tagGroup, String tag);

    void setViewId(@NonNull View view, @NonNull String viewId);

    void setIgnoredPages(String[] pages);

    @NonNull
    String getUrl();

    @Deprecated
    boolean isTrackingEnabled();

    void addReportCallbacks(ReportCallback callback, ResultListener listener);

    boolean isClassIgnored(Class<?> type);

    void refreshConfig();

    @Nullable
    ConfigStore getConfigStore();

    void setViewName(View view, String name);

    @Nullable
    UserInfo getUserInfo();

    void setUserName(@NonNull String userName);

    void setAppName(@NonNull String appName);

    void setDisabledFields(List<String> fields, boolean disabled);

    boolean isViewIgnored(View view);

    /**
     * AppLog.init reaches this only after the initialized-flag check passes, under the class lock,
     * with an empty app name already replaced. Calls made directly on an implementation skip that
     * guard.
     */
    void initSdk(@NonNull Context context, @NonNull AppConfig appConfig);

    void reportProfile(JSONObject profile, ProfileCallback callback);

    @Nullable
    String getAnonymousId();

    boolean isTrackingOptOut();

    /**
     * Target of AppLog.appendDefaultContext.
     */
    void attachContext(@NonNull Context context);

    void setDebugMode(boolean enabled);

    void trackPage(String page);

    SessionInfo getSessionInfo(@NonNull String name);

    void setLoggerLevel(int level);

    @Nullable
    JSONObject getExtraData();

    void setViewData(View view, JSONObject data);

    String getProcessName();

    void addEventListener(EventListener listener);

    @NonNull
    String getPageName();

    @NonNull
    String getDeviceToken();

    void trackEvent(JSONObject event);

    @NonNull
    JSONObject getHeaderData();

    void trackObjectData(Object object, JSONObject params);

    void trackCustomJson(JSONObject json);

    void setUserInfo(UserInfo userInfo);

    void removeEventTracker(EventTracker tracker);

    void trackCustomEvent(@NonNull String event, @Nullable JSONObject params);

    JsonCallback getJsonCallback();

    void setViewTag(@NonNull View view, @NonNull String tag);

    /**
     * Expected on a worker thread, like syncNow; AppLog.flush calls it without changing threads.
     */
    @WorkerThread
    void flush();

    void setLogEnabled(boolean enabled);

    @NonNull
    String getDeviceId();

    void setAccount(Account account);

    @NonNull
    String getAppId();

    Context getContext();

    @NonNull
    String getOpenUdid();

    @NonNull
    String getSdkVersion();

    void excludeView(View view);

    void setUserProperty(@Nullable String key, @Nullable String value);

    void setTimerListener(int interval, SessionListener listener);

    void trackJsonEvent(JSONObject json);

    void setPlugin(Plugin plugin);

    void setHeaderProvider(HeaderProvider provider);

    /**
     * Target of AppLog.trackEvent(String).
     */
    void onEvent(@NonNull String event);

    @NonNull
    String getSessionKey();

    void setContext(@NonNull Context context);

    Engine getEngine();

    boolean isRegistered();

    @NonNull
    String getSessionId();

    void setSessionId(@Nullable String sessionId);

    void setCustomHeader(@NonNull String key, @NonNull String value);

    Profiler getProfiler();

    @NonNull
    String getChannel();

    @NonNull
    String getDeviceModel();

    void removeResultCallback(@Nullable ResultCallback callback);

    void setDeviceId(String deviceId);

    void setUserObject(Object object);

    JSONObject getViewData(View view);

    void flushBuffer();

    void addAutoTrackExclude(Class<?>... classes);

    void resetSession();

    void setPageName(@NonNull String page);

    void setProfileData(JSONObject profile);

    void setStartTime(long startTime);

    void initWithHeaders(Context context, Map<String, String> headers, boolean enable, RequestOptions options);

    boolean isSessionActive();

    void setCustomProperty(String key, Object value);

    void setSessionTimeout(Long timeout);

    void trackBundleWithLevel(@NonNull String event, @Nullable Bundle bundle, int level);

    boolean isEventSending();

    void trackPage(String page, JSONObject params);

    /**
     * Nullable, so callers must check the result even when they pass a non-null default.
     */
    @Nullable
    <T> T getValue(String key, T defaultValue);

    boolean isDebugEnabled();

    /**
     * Target of AppLog.startSession.
     */
    void start();

    void trackTouch(float x, float y, String tag);

    int getOpenCount();

    @Deprecated
    String getLegacyAppId();

    Map<String, String> getHeaders();

    void addAutoTrackIgnore(Class<?>... classes);

    void trackViewData(View view, JSONObject params);

    /**
     * May return null, so callers reaching it through getInstance must check.
     */
    @Nullable
    Monitor getMonitor();

    void removeReportCallback(ReportCallback callback);

    void addReportCallback(ReportCallback callback);

    @Deprecated
    void setLegacyMode(boolean enabled);

    <T> T getValueOfType(String key, T defaultValue, Class<T> type);

    void trackDialog(Dialog dialog, String name);

    /**
     * Reached from AppLog.initWithActivity under the same flag, lock and app-name default as
     * initSdk.
     */
    void initSdkWithActivity(@NonNull Context context, @NonNull AppConfig appConfig, Activity activity);

    void setUserId(String userId);

    void trackEventWithBundle(@NonNull String event, @Nullable Bundle bundle);

    void trackActivity(@NonNull Activity activity, int pageId);

    boolean isEncrypted();

    void setPrivacyMode(boolean enabled, String value);

    Identity getIdentity();

    void setIdentityProvider(Identity identity);

    /**
     * Declared NonNull, so AppLog.getEventStore returns it without a null check.
     */
    @NonNull
    EventStore getEventStore();
}
