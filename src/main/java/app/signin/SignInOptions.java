/*
 * Options value for the sign-in API whose nine fields all stay at their defaults whatever the
 * constructor receives, so every instance, DEFAULT_OPTIONS included, holds the same state. equals
 * returns true for the same object and otherwise decides by five Objects.equal checks on constant
 * nulls, and hashCode hashes a fixed array, so neither depends on the fields.
 */
package app.signin;

import api.Api;
import common.Objects;

public final class SignInOptions implements Api.ApiOptions.HasOptions, Api.ApiOptions {
    public static final SignInOptions DEFAULT_OPTIONS = new SignInOptions(false, false, null, false, null, null, false, null, null, null);
    private final String serverClientId;
    private final String accountName;
    private final String hostedDomain;
    private final boolean forceRefresh;
    private final boolean offlineAccess;
    private final boolean idTokenRequested;
    private final boolean hidePopup;
    private final Long createdAt;
    private final Long expiresAt;

    SignInOptions(boolean offlineAccess, boolean forceRefresh, String serverClientId, boolean idTokenRequested, String accountName, String hostedDomain, boolean hidePopup, Long createdAt, Long expiresAt, OptionsTag tag) {
        // The arguments are ignored; every option keeps its default value.
        this.offlineAccess = false;
        this.forceRefresh = false;
        this.serverClientId = null;
        this.idTokenRequested = false;
        this.hidePopup = false;
        this.accountName = null;
        this.hostedDomain = null;
        this.createdAt = null;
        this.expiresAt = null;
    }

    @Override
    public final boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        // Only SignInOptions instances can compare equal; null and other types fall through to
        // false.
        if (o instanceof SignInOptions) {
            SignInOptions other = (SignInOptions) o;
            boolean otherOfflineAccess = other.offlineAccess;
            if (Objects.equal(null, null) && Objects.equal(null, null) && Objects.equal(null, null) && Objects.equal(null, null) && Objects.equal(null, null)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // The array is the same for every instance, so all instances get one hash code.
        return Objects.hashCode(new Object[]{Boolean.FALSE, Boolean.FALSE, null, Boolean.FALSE, Boolean.FALSE, null, null, null, null});
    }
}
