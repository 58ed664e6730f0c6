/*
 * Stand-in for MXChip EasyLink's configuration listener (the device side can't run here).
 */
package com.mxchip.easylink;

public interface FTCListener {
    void onFTCfinished(String ip, String jsonString);

    void isSmallMTU(int mtu);
}
