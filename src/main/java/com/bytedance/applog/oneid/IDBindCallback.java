/*
 * AppLogImpl.bindIdentity calls it at once, with the merged bound ids.
 */
package com.bytedance.applog.oneid;

import org.json.JSONObject;

/** Answers bindIdentity with every id bound so far. */
public interface IDBindCallback {

    void onSuccess(JSONObject ids);
}
