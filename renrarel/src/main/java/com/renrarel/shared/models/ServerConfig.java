/*
 * Configuration schema holding named server profiles chosen by the active key, plus a top-level
 * public key that each profile can override.
 */
package com.renrarel.shared.models;

import java.util.HashMap;

/** Server configuration file schema. */
public class ServerConfig {
    public HashMap<String, Profile> profiles;
    public String serverPublicKey;
    public String active;
    public boolean mobileUi;

    /** Server identity key for a profile, falling back to the top-level key. */
    public String publicKeyFor(Profile p) {
        // A blank profile key counts as missing; the result is null when neither key is set.
        if (p != null && p.serverPublicKey != null && !p.serverPublicKey.isBlank()) return p.serverPublicKey;
        return serverPublicKey == null || serverPublicKey.isBlank() ? null : serverPublicKey;
    }

    public Profile getActiveProfile() {
        // Returns null when profiles or active is null, or when active names no profile.
        if (profiles != null && active != null && profiles.containsKey(active)) {
            return profiles.get(active);
        }
        return null;
    }

    public static class Profile {
        public String serverIp;
        public int portTcp;
        public int portUdp;
        public String authUrl;
        public String cdnBaseUrl;
        public String serverPublicKey;
        /**
         * Boxed, so it can be left null.
         */
        public Boolean localAssets;
    }
}
