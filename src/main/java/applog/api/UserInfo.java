/*
 * Either field may be null; setUserId and setUserName each build a new instance that carries over
 * the other field.
 */
package applog.api;

import androidx.annotation.Nullable;

/**
 * The current user. Immutable: the SDK replaces it when the id or the name changes.
 */
public final class UserInfo {

    @Nullable
    public final String userId;

    @Nullable
    public final String userName;

    public UserInfo(@Nullable String userId, @Nullable String userName) {
        this.userId = userId;
        this.userName = userName;
    }
}
