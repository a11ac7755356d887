/*
 * Holds a string value: the setter takes non-null, but the getter may return null.
 */
package applog.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public interface ValueHolder {

    void setValue(@NonNull String value);

    @Nullable
    String getValue();
}
