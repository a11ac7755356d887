/*
 * Times labelled spans for one AppLogApi. start stores the wall-clock start for each label; end
 * removes it, adds the elapsed ms as "duration" and sends the event through trackNamedEvent, so
 * the same tracking switch applies as for any other event. Trackers and start times live in
 * concurrent collections, so calls may come from several threads. Starting a label twice keeps
 * only the later time.
 */
package o9;

import org.json.JSONObject;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import applog.api.AppLogApi;
import applog.api.EventTracker;
import y9.CommonUtils;

/**
 * Times named events: end tracks the event with its duration in ms. Each EventTracker is told of
 * every start, cancel and end, with the time of the call (ms) as the mode.
 */
public class Profiler {

    private final AppLogApi appLog;
    private final List<EventTracker> trackers = new CopyOnWriteArrayList<>();
    /**
     * A label is present only between its start and its end or cancel.
     */
    private final Map<String, Long> started = new ConcurrentHashMap<>();

    public Profiler(AppLogApi appLog) {
        this.appLog = appLog;
    }

    public void addTracker(EventTracker tracker) {
        trackers.add(tracker);
    }

    public void removeTracker(EventTracker tracker) {
        trackers.remove(tracker);
    }

    public void start(String label, JSONObject params) {
        long now = System.currentTimeMillis();
        started.put(label, now);
        for (EventTracker tracker : trackers) tracker.onStart(now, label, params);
    }

    public void cancel(String label) {
        started.remove(label);
        for (EventTracker tracker : trackers) tracker.onCancel(System.currentTimeMillis(), label);
    }

    /** Does nothing for a label that was not started. */
    public void end(String label, JSONObject params) {
        // Removing the start makes end one-shot: a second end for the same start finds nothing and
        // returns.
        Long begin = started.remove(label);
        if (begin == null) return;
        long now = System.currentTimeMillis();
        // Example: a start at 1000 ms and an end at 1250 ms gives duration 250.
        JSONObject timed = CommonUtils.put(CommonUtils.merge(new JSONObject(), params), "duration", now - begin);
        for (EventTracker tracker : trackers) tracker.onEnd(now, label, timed);
        appLog.trackNamedEvent(label, timed);
    }
}
