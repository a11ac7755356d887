package j9;

import applog.api.IdentityProvider;

/** Hands the SDK the device and user ids that the app manages itself. */
public interface Identity extends IdentityProvider {
}
