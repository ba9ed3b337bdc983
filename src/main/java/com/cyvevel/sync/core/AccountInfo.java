package com.cyvevel.sync.core;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The signed-in user as the account backend describes it. Equality covers every field, so the home
 * screen notices when the account shown there changed.
 */
public final class AccountInfo {
    public final long id;
    public final String nickname;
    public final String email;
    // Null when the backend sends no status line.
    public final String statusText;

    public AccountInfo(long id, String nickname, String email, String statusText) {
        this.id = id;
        this.nickname = nickname;
        this.email = email;
        this.statusText = statusText;
    }

    /** A missing id throws; missing texts read as empty strings. */
    public static AccountInfo parse(JSONObject json) throws JSONException {
        String statusText = json.isNull("status_text") ? null : json.getString("status_text");
        return new AccountInfo(json.getLong("id"), json.optString("nickname"), json.optString("email"), statusText);
    }

    /** The user in the backend's own fields, as sibling apps read it. */
    public final JSONObject describe() throws JSONException {
        return new JSONObject().put("id", this.id).put("nickname", this.nickname).put("email", this.email).put("status_text", this.statusText);
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof AccountInfo)) {
            return false;
        }
        AccountInfo info = (AccountInfo) other;
        return this.id == info.id && this.nickname.equals(info.nickname) && this.email.equals(info.email) && Checks.areEqual(this.statusText, info.statusText);
    }

    @Override
    public final int hashCode() {
        int hash = ((Long.hashCode(this.id) * 31 + this.nickname.hashCode()) * 31 + this.email.hashCode()) * 31;
        return hash + (this.statusText == null ? 0 : this.statusText.hashCode());
    }
}
