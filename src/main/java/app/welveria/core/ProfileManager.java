/*
 * Keeps profiles in a static in-memory map keyed by UUID string, in insertion order;
 * OpenVpnService reads it when a start arrives.
 */
package app.welveria.core;

import android.text.TextUtils;

import app.welveria.VpnProfile;

import java.util.LinkedHashMap;
import java.util.Map;

public class ProfileManager {
    private static final Map<String, VpnProfile> profiles = new LinkedHashMap<>();

    /**
     * Scans in insertion order and returns the first profile with an equal name, or null if there
     * is none; two null names count as equal.
     */
    public static VpnProfile getProfileByName(String name) {
        for (VpnProfile profile : profiles.values()) {
            if (TextUtils.equals(profile.getName(), name))
                return profile;
        }
        return null;
    }

    /**
     * Takes the server name first, the reverse of VpnProfile's constructor; each call adds a new
     * entry, even when the name already exists.
     */
    public static VpnProfile createWithName(String serverName, String name) {
        VpnProfile profile = new VpnProfile(name, serverName);
        profiles.put(profile.getUUID().toString(), profile);
        return profile;
    }

    public static VpnProfile get(String uuid) {
        return profiles.get(uuid);
    }

    public static void ClearProfiles() {
        profiles.clear();
    }
}
