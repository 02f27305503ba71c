/*
 * Target environments, with a lenient lookup from a string name.
 */
package io.fendario.wallet.sdk;

import io.fendario.wallet.sdk.utils.StringUtils;

public enum VesselEnvironment {

    PRODUCTION,

    STAGING,

    DEVELOPMENT;

    /**
     * Returns defaultValue when StringUtils rejects str or when valueOf finds no constant; valueOf
     * is case-sensitive, so "staging" falls back while "STAGING" matches.
     */
    public static VesselEnvironment safeValueOf(String str, VesselEnvironment defaultValue) {
        if (StringUtils.isValidString(str)) {
            try {
                return valueOf(str);
            } catch (IllegalArgumentException ignored) {
                // Unknown name, fall back to the default value
            }
        }
        return defaultValue;
    }
}
