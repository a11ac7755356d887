/*
 * Immutable pair that Tracker.updateViewExposureConfig writes into the SDK's config store under
 * exposure keys.
 */
package com.bytedance.applog.exposure;

/** When a view counts as exposed: the part of it that must show, and for how long. */
public class ViewExposureConfig {

    public final float areaRatio;
    public final long stayTriggerTime;

    public ViewExposureConfig(float areaRatio, long stayTriggerTime) {
        this.areaRatio = areaRatio;
        this.stayTriggerTime = stayTriggerTime;
    }
}
