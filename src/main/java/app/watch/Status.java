/*
 * Holds the immutable outcome of one tunnel check and turns it into the headline, detail text and
 * debug string shown to the user. getTitle and getMessage pick their text from the index that
 * AlertKind.ordinal gives for level, while toString reads level directly, where 1 to 7 print OK,
 * LEAK, VPN_DOWN, OFFLINE, NO_PIN, CHECKING and PAUSED. equals and hashCode cover every field, so
 * two checks with the same outcome but a different checkedAt never match.
 */
package app.watch;

import intrinsics.Intrinsics;

import util.result.UnmatchedStateException;

// The result of one check.
public final class Status {
    /**
     * Raw level code; toString shows 3 as VPN_DOWN and 7 as PAUSED, and any value outside 1 to 7
     * prints as null.
     */
    public final int level;
    public final boolean vpnUp;
    /**
     * May be null when no exit address is known; getMessage and hashCode both check for that.
     */
    public final String exitIp;
    /**
     * Must not be null, because equals and hashCode call methods on it; the idle status in
     * SharedState uses an empty string.
     */
    public final String pinned;   // pinned ip at the time of this check
    public final long checkedAt;  // epoch millis

    public Status(int level, boolean vpnUp, String exitIp, String pinned, long checkedAt) {
        this.level = level;
        this.vpnUp = vpnUp;
        this.exitIp = exitIp;
        this.pinned = pinned;
        this.checkedAt = checkedAt;
    }

    /** Short headline for this status. */
    public final String getTitle() {
        switch (AlertKind.ordinal(this.level)) {
            case 0: return "Tunnel OK";
            case 1: return "LEAKING — wrong exit IP";
            case 2: return "sing-box VPN is down";
            case 3: return "No answer — proxy busy?";
            case 4: return "Pin your exit IP";
            case 5: return "Checking…";
            case 6: return "Not watching";
            default: throw new UnmatchedStateException();
        }
    }

    public final String getMessage() {
        switch (AlertKind.ordinal(this.level)) {
            case 0:
                StringBuilder okMessage = new StringBuilder("Exit ");
                okMessage.append(this.exitIp);
                okMessage.append(" matches your pinned IP");
                return okMessage.toString();
            case 1:
                StringBuilder leakMessage = new StringBuilder("Exit ");
                leakMessage.append(this.exitIp);
                leakMessage.append(", expected ");
                leakMessage.append(this.pinned);
                leakMessage.append(" — traffic is not using the tunnel");
                return leakMessage.toString();
            case 2:
                StringBuilder noVpnMessage = new StringBuilder("No VPN is active");
                // The raw exit part is appended only when exitIp is set, so with exitIp null the
                // whole text is just No VPN is active.
                noVpnMessage.append(this.exitIp != null ? " · raw exit ".concat(this.exitIp) : "");
                return noVpnMessage.toString();
            case 3:
                return "VPN is up but the exit-IP check got no reply";
            case 4:
                StringBuilder noPinMessage = new StringBuilder("With sing-box on, tap \"Pin current IP\"");
                noPinMessage.append(this.exitIp != null ? " (now " + this.exitIp + ")" : "");
                return noPinMessage.toString();
            case 5:
                return "Asking the exit-IP services";
            case 6:
                return "Turn on \"Watch the tunnel\" below";
            default:
                throw new UnmatchedStateException();
        }
    }

    public final boolean equals(Object other) {
        if (this != other) {
            if (other instanceof Status) {
                Status status = (Status) other;
                // pinned is compared with its own equals, which is why it must be non-null, while
                // exitIp goes through Intrinsics.areEqual instead.
                if (this.level == status.level && this.vpnUp == status.vpnUp && Intrinsics.areEqual(this.exitIp, status.exitIp) && this.pinned.equals(status.pinned) && this.checkedAt == status.checkedAt) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    public final int hashCode() {
        // The usual 31-multiplier chain over the level index, vpnUp, exitIp, pinned and checkedAt,
        // with a null exitIp counting as 0.
        int hashCode = ((Boolean.hashCode(this.vpnUp) + (AlertKind.ordinal(this.level) * 31)) * 31) + (this.exitIp != null ? this.exitIp.hashCode() : 0);
        return Long.hashCode(this.checkedAt) + ((this.pinned.hashCode() + (hashCode * 31)) * 31);
    }

    public final String toString() {
        StringBuilder sb = new StringBuilder("Status(level=");
        String label = "null";
        // Switches on the raw level rather than on the AlertKind index used above, so the label
        // stays null when no case matches.
        switch (this.level) {
            case 1: label = "OK"; break;
            case 2: label = "LEAK"; break;
            case 3: label = "VPN_DOWN"; break;
            case 4: label = "OFFLINE"; break;
            case 5: label = "NO_PIN"; break;
            case 6: label = "CHECKING"; break;
            case 7: label = "PAUSED"; break;
        }
        sb.append(label);
        sb.append(", vpn=");
        sb.append(this.vpnUp);
        sb.append(", exitIp=");
        sb.append(this.exitIp);
        sb.append(", pinned=");
        sb.append(this.pinned);
        sb.append(", checkedAt=");
        sb.append(this.checkedAt);
        sb.append(')');
        return sb.toString();
    }
}
