/*
 * Once registered as the data listener, it receives the ids at the end of AppLogImpl.initSdk and
 * writes them to the debug log.
 */
package u8

import android.util.Log
import m9.DataListener

/** Logs the ids that the analytics SDK has loaded. */
class TrackerDataListener : DataListener {

    override fun onIdLoaded(deviceId: String?, anonymousId: String?) {
        Log.d("TrackerDataListener", "deviceId: $deviceId, anonymousId: $anonymousId")
    }
}
