/*
 * Represents a token string with an expiry date, read from and written to JSON with "token" and
 * "expires_at" members through DateFormatProvider's shared date format. isValid requires a token
 * accepted by StringUtils.isValidString and an expiry beyond a given margin from now.
 */
package io.fendario.wallet.sdk.models;

import io.fendario.wallet.sdk.utils.DateFormatProvider;
import io.fendario.wallet.sdk.utils.StringUtils;

import java.text.ParseException;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class TokenObject {
    private String token;
    private Date expiresAt;

    public static TokenObject fromJson(JSONObject json) throws JSONException, ParseException {
        TokenObject tokenObject = new TokenObject();
        tokenObject.setToken(json.getString("token"));
        // Both members are required: getString throws JSONException when one is missing, and parse
        // throws ParseException for a date the format rejects.
        tokenObject.setExpiresAt(DateFormatProvider.getDateFormat().parse(json.getString("expires_at")));
        return tokenObject;
    }

    private void setExpiresAt(Date expiresAt) {
        this.expiresAt = expiresAt;
    }

    private void setToken(String token) {
        this.token = token;
    }

    public Date getExpiresAt() {
        return expiresAt;
    }

    public String getToken() {
        return token;
    }

    public boolean isValid() {
        // A token that expires within the next 5 minutes counts as invalid.
        return isValid(5, TimeUnit.MINUTES);
    }

    public boolean isValid(long inTime, TimeUnit unit) {
        if (!StringUtils.isValidString(this.token)) {
            return false;
        }
        if (this.expiresAt == null) {
            return false;
        }
        // The expiry must lie beyond now plus the margin. With a 5-minute margin, a token expiring
        // in 4 minutes fails and one expiring in 6 minutes passes.
        return this.expiresAt.getTime() > new Date().getTime() + unit.toMillis(inTime);
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("token", this.getToken());
        json.put("expires_at", DateFormatProvider.getDateFormat().format(this.getExpiresAt()));
        return json;
    }
}
