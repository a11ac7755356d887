/*
 * AppLogImpl.initSdk copies the switches, the log settings and the session timeout into its own
 * fields, so later setter calls here do not reach an initialized instance. The URL, app name, app
 * id, channel, tracking switch and error callback are read from this object on each use instead,
 * so changing them takes effect at once. Only appId and channel are fixed; the other fields start
 * at false, 0, null or a 30 s timeout.
 */
package applog.api;

/**
 * What AppLog.init takes: app id and channel, the app name, the initial values of the instance's
 * switches, the error callback, and the collection URL (the app's string resource "applog_url"
 * unless setUrl gives one).
 */
public class AppConfig {

    private final String appId;
    private final String channel;
    private String appName;
    /**
     * Left null, it is filled in by initSdk from the applog_url string resource.
     */
    private String url;
    private boolean autoTrackEnabled;
    private boolean logEnabled;
    private int loggerLevel;
    private boolean debugMode;
    /**
     * Starts false, so with a plain config track() records nothing until setTrackingEnabled(true).
     */
    private boolean trackingEnabled;
    private boolean privacyMode;
    /**
     * In seconds; AppLogImpl multiplies it by 1000 when comparing it with millisecond times.
     */
    private long sessionTimeout = 30;
    private ErrorCallback errorCallback;

    public AppConfig(String appId, String channel) {
        this.appId = appId;
        this.channel = channel;
    }

    public String getAppId() {
        return appId;
    }

    public String getChannel() {
        return channel;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public boolean isAutoTrackEnabled() {
        return autoTrackEnabled;
    }

    public void setAutoTrackEnabled(boolean enabled) {
        autoTrackEnabled = enabled;
    }

    public boolean isLogEnabled() {
        return logEnabled;
    }

    public void setLogEnabled(boolean enabled) {
        logEnabled = enabled;
    }

    public int getLoggerLevel() {
        return loggerLevel;
    }

    public void setLoggerLevel(int level) {
        loggerLevel = level;
    }

    public boolean isDebugMode() {
        return debugMode;
    }

    public void setDebugMode(boolean enabled) {
        debugMode = enabled;
    }

    public boolean isTrackingEnabled() {
        return trackingEnabled;
    }

    public void setTrackingEnabled(boolean enabled) {
        trackingEnabled = enabled;
    }

    public boolean isPrivacyMode() {
        return privacyMode;
    }

    public void setPrivacyMode(boolean enabled) {
        privacyMode = enabled;
    }

    /** Seconds of quiet after which the next event opens a new session. */
    public long getSessionTimeout() {
        return sessionTimeout;
    }

    public void setSessionTimeout(long seconds) {
        sessionTimeout = seconds;
    }

    public ErrorCallback getErrorCallback() {
        return errorCallback;
    }

    public void setErrorCallback(ErrorCallback callback) {
        errorCallback = callback;
    }
}
