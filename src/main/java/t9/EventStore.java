/*
 * Buffers events between track and upload. upload sends a snapshot copy and then removes those
 * same objects, so events added in the meantime wait for the next upload.
 */
package t9;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** The events tracked and not yet uploaded. */
public class EventStore {

    private final List<JSONObject> events = new ArrayList<>();

    public synchronized void add(JSONObject event) {
        events.add(event);
    }

    public synchronized List<JSONObject> snapshot() {
        return new ArrayList<>(events);
    }

    /** Removes the given events, which were sent. */
    public synchronized void remove(List<JSONObject> sent) {
        events.removeAll(sent);
    }
}
