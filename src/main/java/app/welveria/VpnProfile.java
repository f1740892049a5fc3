/*
 * Holds a profile's display name and server host, with a random UUID made at construction that
 * serves as its key; the port is fixed at 1194.
 */
package app.welveria;

import java.util.UUID;

/**
 * A connection to one VPN server, on OpenVPN's port.
 */
public class VpnProfile {
    private final UUID mUuid = UUID.randomUUID();
    private final String mName;
    public final String mServerName;
    public final int mServerPort = 1194;

    public VpnProfile(String name, String serverName) {
        mName = name;
        mServerName = serverName;
    }

    public UUID getUUID() {
        return mUuid;
    }

    public String getName() {
        return mName;
    }
}
