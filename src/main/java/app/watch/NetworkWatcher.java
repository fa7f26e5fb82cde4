/*
 * Network callback that records on the watch service the active network and whether it carries a
 * VPN transport. It asks the service to report VPN state whenever either of these changes or the
 * network is lost.
 */
package app.watch;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import io.github.dalvelio.singboxwatch.WatchService;

public final class NetworkWatcher extends ConnectivityManager.NetworkCallback {
    public final WatchService service;

    public NetworkWatcher(WatchService watchService) {
        this.service = watchService;
    }

    public final void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
        // getClass on each argument throws NullPointerException for a null argument before any
        // service state is touched.
        network.getClass();
        networkCapabilities.getClass();
        boolean hasTransport = networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN);
        // only report when the network or its VPN transport changed
        if (!network.equals(this.service.activeNetwork) || !Boolean.valueOf(hasTransport).equals(this.service.vpnUp)) {
            this.service.activeNetwork = network;
            this.service.vpnUp = hasTransport;
            WatchService.reportVpnState(this.service);
        }
    }

    public final void onLost(Network network) {
        network.getClass();
        // vpnUp keeps its old value; with activeNetwork null, the next capabilities callback
        // always counts as a change.
        this.service.activeNetwork = null;
        WatchService.reportVpnState(this.service);
    }
}
