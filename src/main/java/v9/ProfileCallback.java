/*
 * AppLogImpl.sendProfile calls it from its worker thread, with the parsed reply or the error text.
 */
package v9;

import org.json.JSONObject;

/** The collector's answer to a profile operation. */
public interface ProfileCallback {

    void onSuccess(JSONObject response);

    void onFail(String message);
}
