/*
 * Called at the end of each initSdk, if set, with getDeviceId() and the stored anonymous id.
 */
package m9;

/** Told the ids once the SDK has loaded them at init. */
public interface DataListener {

    void onIdLoaded(String deviceId, String anonymousId);
}
