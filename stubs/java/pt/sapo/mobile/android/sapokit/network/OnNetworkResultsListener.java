// Stand-in for SapoKit's OnNetworkResultsListener: receives a request's result on the caller's Handler.
package pt.sapo.mobile.android.sapokit.network;

import pt.sapo.mobile.android.sapokit.network.holders.NetworkObject;

public interface OnNetworkResultsListener {
    void onNetworkResults(NetworkObject result);
}
