/*
 * Implements one analytics instance. initSdk copies an AppConfig into fields, creates the stored
 * ids and registers the instance by app id and for activity callbacks; only then does track accept
 * events. track is the one path for every event: it opens or renews the session, lays the event's
 * params over the custom properties, stores the result in the EventStore and tells the JSON
 * callback, the report callbacks and the event listeners. upload, reached through flush and its
 * aliases, posts a snapshot of the stored events with getHeaderData and removes exactly those once
 * the request returns. Profiles, config refreshes and debug-mode uploads run in order on one
 * daemon worker thread. Every HTTP exchange goes through request, which takes headers from the
 * HeaderProvider and reports the exchange to the event listeners.
 */
package y9;

import android.accounts.Account;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.View;


import com.bytedance.applog.oneid.IDBindCallback;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import applog.api.AppConfig;
import applog.api.AppLogApi;
import applog.api.EventListener;
import applog.api.EventTracker;
import applog.api.HeaderProvider;
import applog.api.JsonCallback;
import applog.api.ParamsProvider;
import applog.api.ReportCallback;
import applog.api.RequestOptions;
import applog.api.ResultCallback;
import applog.api.ResultListener;
import applog.api.SessionListener;
import applog.api.UserInfo;
import j9.Identity;
import m9.DataListener;
import m9.SessionInfo;
import o9.Profiler;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import r9.LogConfig;
import t9.EventStore;
import v9.ProfileCallback;

import static y9.CommonUtils.merge;
import static y9.CommonUtils.put;

/**
 * One analytics instance. Every event goes through track, every upload through upload, and every
 * header through getHeaderData. Uploads, profiles and config go to the collector at getUrl().
 * Before init there is no config, so tracking is disabled and nothing is recorded.
 */
public class AppLogImpl implements AppLogApi, Application.ActivityLifecycleCallbacks {

    /**
     * Returned unchanged by getSdkVersion.
     */
    private static final String SDK_VERSION = "1.0.0";

    private final LogConfig log = new LogConfig();
    private final EventStore eventStore = new EventStore();
    private final Engine engine = new Engine();
    /**
     * Given this instance, so a timed span that ends comes back as an event through
     * trackNamedEvent.
     */
    private final Profiler profiler = new Profiler(this);
    /**
     * One thread runs the queued tasks one at a time in submission order; as a daemon it does not
     * keep the JVM alive.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "applog");
        thread.setDaemon(true);
        return thread;
    });
    private final List<EventListener> eventListeners = new CopyOnWriteArrayList<>();
    private final List<ReportCallback> reportCallbacks = new CopyOnWriteArrayList<>();
    private final List<ResultListener> resultListeners = new CopyOnWriteArrayList<>();
    private final List<ResultCallback> resultCallbacks = new CopyOnWriteArrayList<>();
    /**
     * Copied as the base of every event's params before the event's own params are merged over it.
     */
    private final Map<String, Object> customProperties = new ConcurrentHashMap<>();
    /**
     * Not sent as HTTP headers: getHeaderData writes them into the JSON header object of the body.
     */
    private final Map<String, String> customHeaders = new ConcurrentHashMap<>();
    /**
     * Filled by bindIdentity and sent as the "ids" object of the header.
     */
    private final Map<String, String> boundIds = new ConcurrentHashMap<>();
    /**
     * userTags and userProperties are plain JSONObjects, written by setUserTag and setUserProperty
     * and read whenever a header is built.
     */
    private final JSONObject userTags = new JSONObject();
    private final JSONObject userProperties = new JSONObject();
    /**
     * Applied after every other header field is written.
     */
    private final Set<String> disabledFields = ConcurrentHashMap.newKeySet();
    private final Set<String> ignoredPages = ConcurrentHashMap.newKeySet();
    private final Set<Class<?>> ignoredClasses = ConcurrentHashMap.newKeySet();
    /**
     * Per-view info held weakly, so an entry goes away once its view is garbage collected; the
     * wrapper is synchronized because WeakHashMap is not.
     */
    private final Map<View, JSONObject> views = Collections.synchronizedMap(new WeakHashMap<>());

    private Context context;
    /**
     * Null means not initialized; volatile so the worker and timer threads see the config once
     * init sets it.
     */
    private volatile AppConfig config;
    private SharedPreferences prefs;
    private Monitor monitor;
    private Plugin plugin;
    private ConfigStore configStore = new ConfigStore();
    private JsonCallback jsonCallback;
    private DataListener dataListener;
    private ParamsProvider paramsProvider;
    private HeaderProvider headerProvider;
    private Identity identity;
    private JSONObject extraData;
    private UserInfo userInfo;
    private Object userObject;
    private Account account;
    private String deviceId;
    private String anonymousId;
    private String userAgent;
    private String versionName;
    private String region;
    private String privacyValue;
    /**
     * Filled from the first upload answer that carries "device_token"; isRegistered tests it.
     */
    private String deviceToken = "";
    private String pageName = "";
    /**
     * Empty means no session yet; volatile so isSessionActive and the timer thread read the latest
     * id.
     */
    private volatile String sessionId = "";
    private boolean autoTrack;
    private boolean debug;
    private boolean privacy;
    private boolean legacy;
    private volatile boolean sending;
    /**
     * Seconds; initSdk overwrites it with the config's value.
     */
    private volatile long sessionTimeout = 30;
    /**
     * Milliseconds of the last tracked event or session opening; the timeout is measured from
     * here.
     */
    private volatile long lastActive;
    private long sessionStart;
    /**
     * Set by setStartTime, used once as the next session's start, then cleared.
     */
    private long startTime;
    private int openCount;
    private Timer timer;
    private SessionListener sessionListener;

    @Override
    public void initSdk(Context context, AppConfig appConfig) {
        // Only the first context is kept, and setContext stores its application context.
        if (this.context == null) setContext(context);
        if (appConfig.getUrl() == null) {
            // getIdentifier returns 0 when the resource is missing, and getString(0) then throws
            // Resources.NotFoundException.
            int id = context.getResources().getIdentifier("applog_url", "string", context.getPackageName());
            appConfig.setUrl(context.getString(id));
        }
        autoTrack = appConfig.isAutoTrackEnabled();
        debug = appConfig.isDebugMode();
        privacy = appConfig.isPrivacyMode();
        log.enabled = appConfig.isLogEnabled();
        log.level = appConfig.getLoggerLevel();
        sessionTimeout = appConfig.getSessionTimeout();
        // One preferences file per app id, so instances with different ids keep separate device
        // and anonymous ids.
        prefs = this.context.getSharedPreferences("applog_" + appConfig.getAppId(), Context.MODE_PRIVATE);
        // Read from the package only if setVersionName has not given one; NameNotFoundException
        // leaves it null, and the header then carries null.
        if (versionName == null) try {
            versionName = this.context.getPackageManager().getPackageInfo(this.context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        // Created once and kept across launches; only clearUser renews it.
        anonymousId = stored("anonymous_id", false);
        monitor = new Monitor();
        // Assigned only after prefs and monitor exist: track checks isTrackingEnabled, which needs
        // config, so an event arriving earlier returns before it would touch a null monitor.
        config = appConfig;
        // Registered after config is set, because register keys the instance by getAppId.
        AppLogFactory.register(this);
        // From here on every resumed activity reaches onActivityResumed, which sets the page and
        // auto-tracks it.
        if (this.context instanceof Application) ((Application) this.context).registerActivityLifecycleCallbacks(this);
        log.log(Log.INFO, "initialized " + getAppId());
        // getDeviceId creates and stores the device id here if no identity provides one.
        if (dataListener != null) dataListener.onIdLoaded(getDeviceId(), anonymousId);
    }

    @Override
    public void initSdkWithActivity(Context context, AppConfig appConfig, Activity activity) {
        initSdk(context, appConfig);
        // Treats the given activity as resumed at once, so it becomes the current page and, with
        // auto-tracking on, is tracked.
        onActivityResumed(activity);
    }

    @Override
    public boolean isInitialized() {
        return config != null;
    }

    @Override
    public AppConfig getAppConfig() {
        return config;
    }

    /**
     * Returns the stored value, or writes and returns a new random UUID when none is stored or
     * renew is true; prefs must have been set by initSdk.
     */
    private String stored(String key, boolean renew) {
        String value = prefs.getString(key, null);
        if (value == null || renew) prefs.edit().putString(key, value = UUID.randomUUID().toString()).apply();
        return value;
    }

    private void error(String message, Exception e) {
        log.log(Log.ERROR, message + ": " + e);
        // The callback is read from the config on every error, so a later setErrorCallback takes
        // effect.
        if (config != null && config.getErrorCallback() != null) config.getErrorCallback().onError(message, e);
    }

    private void track(String event, JSONObject params, Integer level) {
        // Before init, or with tracking off, the event is dropped with no change to the session.
        if (!isTrackingEnabled()) return;
        long now = System.currentTimeMillis();
        // A session opens on the first event or when the gap exceeds the timeout. Example: with a
        // 30 s timeout and the last event at 10000 ms, an event at 40001 ms gives a gap of 30001 >
        // 30000 and opens a new session; one at 40000 stays in it.
        if (sessionId.isEmpty() || now - lastActive > sessionTimeout * 1000) openSession(now);
        // Every tracked event keeps the session alive.
        lastActive = now;
        JSONObject merged = merge(new JSONObject(customProperties), params);
        // "level" is null except for the WithLevel calls; "page" is whatever pageName holds at
        // this moment.
        JSONObject data = put(new JSONObject(), "event", event, "params", merged, "time", now, "session_id", sessionId,
                "user_id", userId(), "page", pageName, "level", level);
        eventStore.add(data);
        monitor.tracked.incrementAndGet();
        log.log(Log.DEBUG, "track " + data);
        if (jsonCallback != null) jsonCallback.onJson(data);
        for (ReportCallback callback : reportCallbacks) callback.onEvent(event, merged);
        for (EventListener listener : eventListeners) listener.onEvent(event, "event", merged.toString());
        // In debug mode each event queues an upload on the worker, so events go out one by one
        // instead of waiting for flush.
        if (debug) worker.execute(this::flush);
    }

    @Override
    public void onEvent(String event) {
        track(event, null, null);
    }

    @Override
    public void trackNamedEvent(String event, JSONObject params) {
        track(event, params, null);
    }

    @Override
    public void trackCustomEvent(String event, JSONObject params) {
        track(event, params, null);
    }

    @Override
    public void trackEventWithLevel(String event, JSONObject params, int level) {
        track(event, params, level);
    }

    @Override
    public void trackEventWithBundle(String event, Bundle bundle) {
        track(event, json(bundle), null);
    }

    @Override
    public void trackBundleWithLevel(String event, Bundle bundle, int level) {
        track(event, json(bundle), level);
    }

    private static JSONObject json(Bundle bundle) {
        JSONObject params = new JSONObject();
        // JSONObject.wrap converts collections, arrays and maps to JSON types and gives null for
        // values it cannot wrap; a null bundle gives empty params.
        if (bundle != null) for (String key : bundle.keySet()) put(params, key, JSONObject.wrap(bundle.get(key)));
        return params;
    }

    /** The event's "event" and "params" keys. */
    @Override
    public void trackEvent(JSONObject event) {
        // A missing "event" becomes an empty name; missing or non-object params become null.
        track(event.optString("event"), event.optJSONObject("params"), null);
    }

    @Override
    public void trackJsonEvent(JSONObject json) {
        trackEvent(json);
    }

    @Override
    public void trackCustomJson(JSONObject json) {
        trackEvent(json);
    }

    @Override
    public void trackPage(String page) {
        trackPage(page, null);
    }

    @Override
    public void trackPage(String page, JSONObject params) {
        // An ignored page returns before pageName changes, so later events keep the previous page.
        if (ignoredPages.contains(page)) return;
        pageName = page;
        track("page", params, null);
    }

    @Override
    public void trackActivity(Activity activity, int pageId) {
        // onActivityResumed passes System.identityHashCode here, so each activity object gets its
        // own page_id.
        trackActivityData(activity, put(new JSONObject(), "page_id", pageId));
    }

    @Override
    public void trackActivityData(Activity activity, JSONObject params) {
        // The page name is the activity's fully qualified class name.
        if (!isClassIgnored(activity.getClass())) trackPage(activity.getClass().getName(), params);
    }

    @Override
    public void trackDialog(Dialog dialog, String name) {
        trackObject("dialog", dialog, put(new JSONObject(), "name", name));
    }

    @Override
    public void trackObjectData(Object object, JSONObject params) {
        trackObject("object", object, params);
    }

    private void trackObject(String event, Object object, JSONObject params) {
        // The event's "class" is the object's class name, with params merged over it.
        if (!isClassIgnored(object.getClass())) track(event, merge(put(new JSONObject(), "class", object.getClass().getName()), params), null);
    }

    @Override
    public void trackTouch(float x, float y, String tag) {
        track("touch", put(new JSONObject(), "x", x, "y", y, "tag", tag), null);
    }

    @Override
    public void trackView(View view) {
        trackViewData(view, null);
    }

    /** The view's id, name, tag and data go along with the params. */
    @Override
    public void trackViewData(View view, JSONObject params) {
        if (isViewIgnored(view)) return;
        // Works on a new object, so what is stored for the view stays as it is.
        JSONObject info = merge(new JSONObject(), viewInfo(view));
        info.remove("excluded");
        trackObject("view", view, merge(info, params));
    }

    @Override
    public void handleDeepLink(Uri uri) {
        JSONObject params = put(new JSONObject(), "url", uri.toString());
        // Each query parameter becomes a key next to "url"; for a repeated name getQueryParameter
        // gives only the first value, and an opaque URI makes getQueryParameterNames throw
        // UnsupportedOperationException.
        for (String name : uri.getQueryParameterNames()) put(params, name, uri.getQueryParameter(name));
        track("deep_link", params, null);
    }

    private JSONObject viewInfo(View view) {
        // Locked so two threads cannot create two info objects for one view; the stored object
        // itself is returned and changed in place by the setters.
        synchronized (views) {
            JSONObject info = views.get(view);
            if (info == null) views.put(view, info = new JSONObject());
            return info;
        }
    }

    private void setViewInfo(View view, String key, Object value) {
        put(viewInfo(view), key, value);
    }

    @Override
    public void setViewId(View view, String viewId) {
        setViewInfo(view, "view_id", viewId);
    }

    @Override
    public void setViewName(View view, String name) {
        setViewInfo(view, "view_name", name);
    }

    @Override
    public void setViewTag(View view, String tag) {
        setViewInfo(view, "view_tag", tag);
    }

    @Override
    public void setViewData(View view, JSONObject data) {
        setViewInfo(view, "data", data);
    }

    @Override
    public JSONObject getViewData(View view) {
        // Null when no data was set or when it is not a JSONObject.
        return viewInfo(view).optJSONObject("data");
    }

    @Override
    public void excludeView(View view) {
        setViewInfo(view, "excluded", true);
    }

    @Override
    public boolean isViewIgnored(View view) {
        return viewInfo(view).optBoolean("excluded") || isClassIgnored(view.getClass());
    }

    @Override
    public void addAutoTrackExclude(Class<?>... classes) {
        ignoredClasses.addAll(Arrays.asList(classes));
    }

    @Override
    public void addAutoTrackIgnore(Class<?>... classes) {
        ignoredClasses.addAll(Arrays.asList(classes));
    }

    @Override
    public boolean isClassIgnored(Class<?> type) {
        // isAssignableFrom also matches subclasses, so ignoring View.class ignores every view.
        for (Class<?> ignored : ignoredClasses) if (ignored.isAssignableFrom(type)) return true;
        return false;
    }

    @Override
    public void setIgnoredPages(String[] pages) {
        // Replaces the whole set rather than adding to it.
        ignoredPages.clear();
        ignoredPages.addAll(Arrays.asList(pages));
    }

    @Override
    public void setAutoTrackEnabled(boolean enabled) {
        autoTrack = enabled;
    }

    @Override
    public void setActivity(Activity activity) {
        pageName = activity.getClass().getName();
    }

    @Override
    public String getPageName() {
        return pageName;
    }

    @Override
    public void setPageName(String page) {
        pageName = page;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        setActivity(activity);
        if (autoTrack) trackActivity(activity, System.identityHashCode(activity));
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    /**
     * Synchronized, so a flush while an upload is running waits for it to finish.
     */
    private synchronized void upload() {
        List<JSONObject> events = eventStore.snapshot();
        // With nothing stored, result listeners get onCancel(null) and no request goes out.
        if (events.isEmpty()) {
            for (ResultListener listener : resultListeners) listener.onCancel(null);
            return;
        }
        // isEventSending reads this; it is true only while the request and its answer are handled.
        sending = true;
        try {
            JSONObject body = put(new JSONObject(), "header", getHeaderData(), "events", new JSONArray(events));
            // The URL is joined by plain concatenation, so it needs a trailing slash for "events"
            // to become its own path segment.
            String response = request(true, "POST", getUrl() + "events", body.toString());
            // Events are removed as soon as the request returns; if request throws, they stay
            // stored for the next upload.
            eventStore.remove(events);
            monitor.sent.addAndGet(events.size());
            JSONObject answer = new JSONObject(response);
            // optString yields an empty value when the answer has no token, so a later upload
            // tries again.
            if (deviceToken.isEmpty()) deviceToken = answer.optString("device_token");
            for (JSONObject event : events) for (ReportCallback callback : reportCallbacks) {
                callback.onReport("event", event.getString("event"), event.optString("params"), sessionStart,
                        event.getLong("time"), plugin != null ? plugin.name : null);
            }
            for (ResultListener listener : resultListeners) listener.onSuccess(answer);
            // ResultCallbacks run on the main thread; report callbacks and result listeners run on
            // the uploading thread.
            new Handler(Looper.getMainLooper()).post(() -> {
                for (ResultCallback callback : resultCallbacks) callback.onResult(new ResultCallback.ResultValue(response));
            });
        } catch (IOException | JSONException e) {
            // On failure the whole snapshot counts as failed.
            monitor.failed.addAndGet(events.size());
            error("upload failed", e);
            for (ResultListener listener : resultListeners) listener.onError(put(new JSONObject(), "error", e.toString()));
        } finally {
            sending = false;
        }
    }

    /** Every request of the SDK, told to each EventListener with its answer ("" when it failed). */
    private String request(boolean isUpload, String method, String url, String body) throws IOException, JSONException {
        // A provider that returns null, or no provider at all, means no extra HTTP headers; custom
        // headers travel in the body instead.
        HashMap<String, String> headers = headerProvider != null ? headerProvider.getHeaders(new RequestOptions(method)) : null;
        if (headers == null) headers = new HashMap<>();
        String response = "";
        try {
            // Assigning inside the return lets finally pass the answer on; if engine.request
            // throws, the listeners still run and the exception then propagates.
            return response = engine.request(method, url, headers, body);
        } finally {
            // Example: a URL ending in config?app_id=a1 reports a query of app_id=a1.
            int query = url.indexOf('?');
            for (EventListener listener : eventListeners) {
                listener.onRequest(isUpload, method, url, new JSONObject(headers).toString(),
                        query < 0 ? "" : url.substring(query + 1), body == null ? "" : body, response);
            }
        }
    }

    @Override
    public void flush() {
        // flush, syncNow and flushBuffer run upload on the calling thread and block it for the
        // request.
        upload();
    }

    @Override
    public void syncNow() {
        upload();
    }

    @Override
    public void flushBuffer() {
        upload();
    }

    @Override
    public void flushAll() {
        // Each registered instance is flushed in turn on the calling thread.
        for (AppLogApi instance : AppLogFactory.all()) instance.flush();
    }

    @Override
    public boolean isEventSending() {
        return sending;
    }

    @Override
    public boolean isNetworkAvailable() {
        // False until a context is set.
        if (context == null) return false;
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    @Override
    public boolean isEncrypted() {
        // The prefix check is case-sensitive; before init it gives false.
        return getUrl().startsWith("https:");
    }

    @Override
    public String getUrl() {
        return config != null ? config.getUrl() : "";
    }

    @Override
    public JSONObject getHeaderData() {
        // Every field is read at call time. In privacy mode device_id is privacyValue, or "0" when
        // that is null; otherwise it is getDeviceId().
        JSONObject header = put(new JSONObject(), "app_id", getAppId(), "channel", getChannel(),
                "app_name", config != null ? config.getAppName() : null, "app_version", versionName, "device_model", getDeviceModel(),
                "os_version", Build.VERSION.RELEASE, "device_id", privacy ? (privacyValue != null ? privacyValue : "0") : getDeviceId(),
                "user_id", userId(), "user_name", userInfo != null ? userInfo.userName : null, "region", region, "user_agent", userAgent,
                "account", account != null ? account.name : null, "user_object", userObject != null ? userObject.toString() : null,
                "extra", extraData, "user_tags", userTags, "user_properties", userProperties, "ids", new JSONObject(boundIds));
        // Custom headers are written after the standard fields.
        for (Map.Entry<String, String> custom : customHeaders.entrySet()) put(header, custom.getKey(), custom.getValue());
        // Disabled fields are removed last, so they leave the header even when a custom header
        // sets them.
        for (String field : disabledFields) header.remove(field);
        return header;
    }

    private Map<String, String> commonParams() {
        // Insertion order: app_id, device_id, channel, version, then the provider's params, which
        // replace common ones of the same name; a null versionName becomes the text "null".
        Map<String, String> params = new LinkedHashMap<>();
        params.put("app_id", getAppId());
        params.put("device_id", getDeviceId());
        params.put("channel", getChannel());
        params.put("version", String.valueOf(versionName));
        Map<String, String> provided = paramsProvider != null ? paramsProvider.getParams() : null;
        if (provided != null) params.putAll(provided);
        return params;
    }

    @Override
    public String buildRequest(Context context, String url, boolean enable, RequestOptions options) {
        // With enable false the URL comes back unchanged.
        if (!enable) return url;
        Uri.Builder builder = Uri.parse(url).buildUpon();
        // appendQueryParameter encodes each value and keeps any query the URL already has.
        for (Map.Entry<String, String> param : commonParams().entrySet()) builder.appendQueryParameter(param.getKey(), param.getValue());
        return builder.build().toString();
    }

    @Override
    public void initWithHeaders(Context context, Map<String, String> headers, boolean enable, RequestOptions options) {
        // Adds the common params to the caller's own map.
        if (enable) headers.putAll(commonParams());
    }

    @Override
    public Map<String, String> getHeaders() {
        // The live map, so changes made to it affect later headers.
        return customHeaders;
    }

    @Override
    public void setHeaders(Map<String, String> headers) {
        customHeaders.clear();
        customHeaders.putAll(headers);
    }

    @Override
    public void setCustomHeader(String key, String value) {
        customHeaders.put(key, value);
    }

    @Override
    public void setHeaderProvider(HeaderProvider provider) {
        headerProvider = provider;
    }

    @Override
    public void setParamsProvider(ParamsProvider provider) {
        paramsProvider = provider;
    }

    @Override
    public ParamsProvider getParamsProvider() {
        return paramsProvider;
    }

    @Override
    public void setCustomProperties(HashMap<String, Object> properties) {
        // Each entry goes through setCustomProperty, so null values remove their keys.
        for (Map.Entry<String, Object> property : properties.entrySet()) setCustomProperty(property.getKey(), property.getValue());
    }

    /** A null value removes the property. */
    @Override
    public void setCustomProperty(String key, Object value) {
        if (value == null) customProperties.remove(key); else customProperties.put(key, value);
    }

    @Override
    public void setExtraData(JSONObject data) {
        extraData = data;
    }

    @Override
    public JSONObject getExtraData() {
        return extraData;
    }

    @Override
    public void setDisabledFields(List<String> fields, boolean disabled) {
        if (disabled) disabledFields.addAll(fields); else disabledFields.removeAll(fields);
    }

    @Override
    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    @Override
    public void setVersionName(String version) {
        versionName = version;
    }

    @Override
    public void setRegion(String region) {
        this.region = region;
    }

    @Override
    public void setAppName(String appName) {
        // Writes into the config, which is only present after init.
        config.setAppName(appName);
    }

    @Override
    public String getAppId() {
        return config != null ? config.getAppId() : "";
    }

    @Override
    public String getChannel() {
        return config != null ? config.getChannel() : "";
    }

    @Deprecated
    @Override
    public String getLegacyAppId() {
        return legacy ? getAppId() : null;
    }

    @Deprecated
    @Override
    public void setLegacyMode(boolean enabled) {
        legacy = enabled;
    }

    @Override
    public String getSdkVersion() {
        return SDK_VERSION;
    }

    @Override
    public String getDeviceModel() {
        return Build.MODEL;
    }

    @Override
    public String getProcessName() {
        return Application.getProcessName();
    }

    private String userId() {
        // The identity provider's user id wins over userInfo's; null when neither has one.
        String id = identity != null ? identity.getUserId() : null;
        return id != null ? id : userInfo != null ? userInfo.userId : null;
    }

    @Override
    public String getDeviceId() {
        String id = identity != null ? identity.getDeviceId() : null;
        // A device id is created and stored only when no identity id and no cached id exist and
        // prefs are ready; once made, it is cached in the field.
        if (id == null && deviceId == null && prefs != null) deviceId = stored("device_id", false);
        return id != null ? id : deviceId != null ? deviceId : "";
    }

    @Override
    public void setDeviceId(String deviceId) {
        // Replaces the cached id for this run only; the preferences keep the stored one.
        this.deviceId = deviceId;
    }

    @Override
    public String getAnonymousId() {
        return anonymousId;
    }

    @Override
    public String getOpenUdid() {
        // Reads ANDROID_ID from the secure settings; null without a context.
        String id = context != null ? Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID) : null;
        return id != null ? id : "";
    }

    @Override
    public String getClientId() {
        // App id and device id joined by "_", for example a1_d2; null before init.
        return config != null ? getAppId() + "_" + getDeviceId() : null;
    }

    @Override
    public String getDeviceToken() {
        return deviceToken;
    }

    @Override
    public boolean isRegistered() {
        return !deviceToken.isEmpty();
    }

    @Override
    public Identity getIdentity() {
        return identity;
    }

    @Override
    public void setIdentityProvider(Identity identity) {
        this.identity = identity;
    }

    @Override
    public void bindIdentity(Map<String, String> params, IDBindCallback callback) {
        // Later values replace earlier ones for the same key; the callback runs on the calling
        // thread with every id bound so far.
        boundIds.putAll(params);
        if (callback != null) callback.onSuccess(new JSONObject(boundIds));
    }

    @Override
    public void setUserId(String userId) {
        userInfo = new UserInfo(userId, userInfo != null ? userInfo.userName : null);
    }

    @Override
    public void setUserName(String userName) {
        userInfo = new UserInfo(userInfo != null ? userInfo.userId : null, userName);
    }

    @Override
    public void setUserInfo(UserInfo userInfo) {
        this.userInfo = userInfo;
    }

    @Override
    public UserInfo getUserInfo() {
        return userInfo;
    }

    /** Forgets the user, and renews the anonymous id, when userId is the current user's. */
    @Override
    public void clearUser(String userId) {
        // Does nothing unless userId matches the current user's id.
        if (userInfo == null || userId == null || !userId.equals(userInfo.userId)) return;
        userInfo = null;
        // A new anonymous id is written, so events after the logout are not linked to the earlier
        // one.
        if (prefs != null) anonymousId = stored("anonymous_id", true);
    }

    @Override
    public void setAccount(Account account) {
        this.account = account;
    }

    @Override
    public void setUserTag(Object tagGroup, String tag) {
        // The group is turned into a key with String.valueOf, so a null group becomes the key
        // "null".
        put(userTags, String.valueOf(tagGroup), tag);
    }

    @Override
    public void setUserObject(Object object) {
        userObject = object;
    }

    @Override
    public void setUserProperty(String key, String value) {
        put(userProperties, key, value);
        // Listeners get String.valueOf(value), so a null value arrives as "null".
        for (EventListener listener : eventListeners) listener.onProperty(key, String.valueOf(value));
    }

    @Override
    public void sendProfile(JSONObject profile, ProfileCallback callback) {
        // The header is built when the worker runs the task, not when sendProfile is called; the
        // callback runs on the worker thread.
        worker.execute(() -> {
            try {
                JSONObject header = getHeaderData();
                String response = request(true, "POST", getUrl() + "profile", put(new JSONObject(), "header", header, "profile", profile).toString());
                // Listeners hear of a profile only after its request succeeded.
                for (EventListener listener : eventListeners) listener.onProfile(true, header);
                if (callback != null) callback.onSuccess(new JSONObject(response));
            } catch (IOException | JSONException e) {
                error("profile failed", e);
                if (callback != null) callback.onFail(e.toString());
            }
        });
    }

    @Override
    public void reportProfile(JSONObject profile, ProfileCallback callback) {
        sendProfile(profile, callback);
    }

    /** A plain "set" of every key of profile. */
    @Override
    public void setProfileData(JSONObject profile) {
        sendProfile(put(new JSONObject(), "op", "set", "properties", profile), null);
    }

    private synchronized void openSession(long now) {
        // Replacing a live session stops its timer and tells its listener onFinish; a new
        // setTimerListener call is needed to watch the new session.
        if (!sessionId.isEmpty()) stopTimer(true);
        sessionId = UUID.randomUUID().toString();
        // Counts every session this instance has opened.
        openCount++;
        // Example: setStartTime(5000) followed by an event at 9000 opens a session starting at
        // 5000; the session after it starts at its own opening time.
        sessionStart = startTime > 0 ? startTime : now;
        startTime = 0;
        lastActive = now;
    }

    private synchronized void stopTimer(boolean finished) {
        // The listener is always set when a timer exists, since setTimerListener assigns it before
        // creating the timer.
        if (timer == null) return;
        timer.cancel();
        timer = null;
        if (finished) sessionListener.onFinish();
    }

    @Override
    public void start() {
        // start and resetSession end any current session and open a new one at once.
        openSession(System.currentTimeMillis());
    }

    @Override
    public void resetSession() {
        openSession(System.currentTimeMillis());
    }

    @Override
    public boolean isSessionActive() {
        // Example: with a 30 s timeout and the last activity at 100000 ms, the session is active
        // up to 130000 ms.
        return !sessionId.isEmpty() && System.currentTimeMillis() - lastActive <= sessionTimeout * 1000;
    }

    @Override
    public String getSessionId() {
        return sessionId;
    }

    @Override
    public void setSessionId(String sessionId) {
        // Null is stored as no session, so the next event opens one.
        this.sessionId = sessionId != null ? sessionId : "";
    }

    @Override
    public String getSessionKey() {
        return getAppId() + "_" + sessionId;
    }

    @Override
    public SessionInfo getSessionInfo(String name) {
        return new SessionInfo(name, sessionId, sessionStart);
    }

    @Override
    public void setSessionTimeout(Long timeout) {
        // Seconds; a null Long throws when it is unboxed.
        sessionTimeout = timeout;
    }

    @Override
    public int getOpenCount() {
        return openCount;
    }

    @Override
    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    /** Ticks every interval ms with the ms left until the session times out. */
    @Override
    public synchronized void setTimerListener(int interval, SessionListener listener) {
        // An earlier timer is cancelled without onFinish.
        stopTimer(false);
        sessionListener = listener;
        // current lets the task tell whether its timer has since been replaced or stopped.
        Timer current = timer = new Timer("applog-session", true);
        // The first tick comes after interval ms and later ticks every interval ms, on a daemon
        // thread.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Example: with a 30 s timeout, the last activity at 100000 ms and now at 120000
                // ms, left is 10000 and onTick(10000) is called.
                long left = lastActive + sessionTimeout * 1000 - System.currentTimeMillis();
                if (left > 0) {
                    listener.onTick(left);
                    return;
                }
                synchronized (AppLogImpl.this) {
                    // Checked under the instance lock: if openSession or a new setTimerListener
                    // dealt with this timer meanwhile, the task ends without reporting.
                    if (timer != current) return;
                    // Stopped quietly, because the timeout is reported through onTimeout instead
                    // of onFinish.
                    stopTimer(false);
                }
                // Runs outside the lock, with the session's values as they are at this moment.
                listener.onTimeout(put(new JSONObject(), "session_id", sessionId, "start_time", sessionStart, "open_count", openCount));
            }
        }, interval, interval);
    }

    @Override
    public void setConfigData(JSONObject config) {
        configStore.merge(config);
    }

    /** Fetches this app's config from the collector, in the background. */
    @Override
    public void refreshConfig() {
        worker.execute(() -> {
            JSONObject answer = null;
            try {
                // The app id is URL-encoded; the reply is merged into the config store only if it
                // parses.
                answer = new JSONObject(request(false, "GET", getUrl() + "config?app_id=" + Uri.encode(getAppId()), null));
                configStore.merge(answer);
            } catch (IOException | JSONException e) {
                error("refresh config failed", e);
            }
            // On any failure listeners get false and a null answer.
            for (EventListener listener : eventListeners) listener.onConfig(answer != null, answer);
        });
    }

    @Override
    public void setConfigStore(ConfigStore configStore) {
        this.configStore = configStore;
    }

    @Override
    public ConfigStore getConfigStore() {
        return configStore;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getValue(String key, T defaultValue) {
        // The type comes from the default's runtime class, and a null default accepts any value.
        // Example: getValue(k, 0) checks for Integer, so a stored Long gives back 0.
        return getValueOfType(key, defaultValue, defaultValue == null ? (Class<T>) Object.class : (Class<T>) defaultValue.getClass());
    }

    /** The default when the key is missing or its value is not of type. */
    @Override
    public <T> T getValueOfType(String key, T defaultValue, Class<T> type) {
        Object value = configStore.get(key);
        return type.isInstance(value) ? type.cast(value) : defaultValue;
    }

    @Deprecated
    @Override
    public boolean isTrackingEnabled() {
        // Follows the config's switch alone; before init it is false.
        return config != null && config.isTrackingEnabled();
    }

    @Override
    public boolean isTrackingOptOut() {
        return !isTrackingEnabled();
    }

    @Override
    public void setDebugMode(boolean enabled) {
        debug = enabled;
    }

    @Override
    public boolean isDebugEnabled() {
        return debug;
    }

    @Override
    public void setLogEnabled(boolean enabled) {
        log.enabled = enabled;
    }

    @Override
    public void setLoggerLevel(int level) {
        log.level = level;
    }

    /** value replaces the device id in the header while enabled; null means "0". */
    @Override
    public void setPrivacyMode(boolean enabled, String value) {
        privacy = enabled;
        privacyValue = value;
    }

    @Override
    public void setContext(Context context) {
        // Keeps the application context, so no activity is held; a null context throws.
        this.context = context.getApplicationContext();
    }

    @Override
    public void attachContext(Context context) {
        setContext(context);
    }

    @Override
    public void setAppContext(Context context) {
        setContext(context);
    }

    @Override
    public Context getContext() {
        return context;
    }

    @Override
    public void setDataListener(DataListener listener) {
        dataListener = listener;
    }

    @Override
    public DataListener getDataListener() {
        return dataListener;
    }

    @Override
    public void setJsonCallback(JsonCallback callback) {
        jsonCallback = callback;
    }

    @Override
    public JsonCallback getJsonCallback() {
        return jsonCallback;
    }

    @Override
    public void addResultCallback(ResultCallback callback) {
        resultCallbacks.add(callback);
    }

    @Override
    public void removeResultCallback(ResultCallback callback) {
        resultCallbacks.remove(callback);
    }

    @Override
    public void addReportCallback(ReportCallback callback) {
        reportCallbacks.add(callback);
    }

    @Override
    public void removeReportCallback(ReportCallback callback) {
        reportCallbacks.remove(callback);
    }

    @Override
    public void addReportCallbacks(ReportCallback callback, ResultListener listener) {
        addReportCallback(callback);
        // The listener joins resultListeners and so hears each upload's success, failure or
        // cancel.
        resultListeners.add(listener);
    }

    @Override
    public void removeReportCallbacks(ReportCallback callback, ResultListener listener) {
        removeReportCallback(callback);
        resultListeners.remove(listener);
    }

    @Override
    public void addEventListener(EventListener listener) {
        eventListeners.add(listener);
    }

    @Override
    public void removeEventListener(EventListener listener) {
        eventListeners.remove(listener);
    }

    @Override
    public void addEventTracker(EventTracker tracker) {
        // Trackers are held by the profiler, which tells them of every start, cancel and end.
        profiler.addTracker(tracker);
    }

    @Override
    public void removeEventTracker(EventTracker tracker) {
        profiler.removeTracker(tracker);
    }

    @Override
    public void setPlugin(Plugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public Engine getEngine() {
        return engine;
    }

    @Override
    public Monitor getMonitor() {
        return monitor;
    }

    @Override
    public Profiler getProfiler() {
        return profiler;
    }

    @Override
    public EventStore getEventStore() {
        return eventStore;
    }
}
