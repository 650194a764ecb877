/*
 * Base type for the location callbacks held by LocationManager; subclasses must implement
 * onReceiveLocation.
 */
package jalvavio.xtsb.functions.frame.util.location.inteface;

import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.BDLocation;

public abstract class MyLocationListener extends BDAbstractLocationListener {
    @Override
    public abstract void onReceiveLocation(BDLocation location);
}
