// Stand-in for the Baidu location SDK (com.baidu.location): one location result made by
// LocationClient from a system android.location.Location (WGS-84 degrees, not converted).
package com.baidu.location;

import android.location.Location;

public class BDLocation {

    public static final int TypeGpsLocation = 61;
    public static final int TypeCriteriaException = 62;   // no fix could be had
    public static final int TypeNetWorkLocation = 161;

    private final int locType;
    private final Location fix;
    private final String addrStr;

    BDLocation(int locType, Location fix, String addrStr) {
        this.locType = locType;
        this.fix = fix;
        this.addrStr = addrStr;
    }

    public int getLocType() { return locType; }

    public double getLatitude() { return fix == null ? 0 : fix.getLatitude(); }

    public double getLongitude() { return fix == null ? 0 : fix.getLongitude(); }

    /** Address of the fix; null unless isNeedAddress was set and the Geocoder found one. */
    public String getAddrStr() { return addrStr; }
}
