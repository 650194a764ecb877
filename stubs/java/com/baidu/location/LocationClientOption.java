// Stand-in for the Baidu location SDK (com.baidu.location): the options LocationClient is given.
// Only scanSpan, openGps and isNeedAddress change what the stand-in does;
// the others are taken and have no effect here (the device gives WGS-84 coordinates as they are).
package com.baidu.location;

public class LocationClientOption {

    public enum LocationMode { Hight_Accuracy }

    int scanSpan;           // ms between deliveries; 0 = once per start()/requestLocation()
    boolean openGps;        // read the GPS provider first
    boolean isNeedAddress;

    public void setScanSpan(int scanSpan) { this.scanSpan = scanSpan; }
    public void setOpenGps(boolean openGps) { this.openGps = openGps; }
    public void setIsNeedAddress(boolean isNeedAddress) { this.isNeedAddress = isNeedAddress; }

    public void setIsNeedLocationDescribe(boolean isNeedLocationDescribe) { }
    public void setLocationMode(LocationMode mode) { }
    public void setCoorType(String coorType) { }
    public void setPriority(int priority) { }
    public void setNeedDeviceDirect(boolean needDeviceDirect) { }
    public void setLocationNotify(boolean locationNotify) { }
    public void setIgnoreKillProcess(boolean ignoreKillProcess) { }
    public void setIsNeedLocationPoiList(boolean isNeedLocationPoiList) { }
    public void SetIgnoreCacheException(boolean ignoreCacheException) { }
    public void setIsNeedAltitude(boolean isNeedAltitude) { }
}
