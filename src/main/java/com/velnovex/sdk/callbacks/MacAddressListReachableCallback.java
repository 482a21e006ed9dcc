/*
 * Callback that receives success and the MAC addresses reported as not reachable.
 */
package com.velnovex.sdk.callbacks;

import java.util.ArrayList;

public interface MacAddressListReachableCallback {

    void completion(boolean success, ArrayList<byte[]> notReachableMacAddressList);
}
