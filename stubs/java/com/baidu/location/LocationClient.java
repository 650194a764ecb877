// Stand-in for the Baidu location SDK (com.baidu.location): a device location client. It reads the
// system LocationManager's last known fix (GPS first when openGps, then network), optionally looks
// up its address with the system Geocoder, and hands it to the registered listeners on the main
// thread: on start(), on requestLocation(), and every scanSpan ms while started (scanSpan 0 = once).
package com.baidu.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class LocationClient {

    private final Context context;
    private final List<BDAbstractLocationListener> listeners = new ArrayList<>();
    private final Handler main = new Handler(Looper.getMainLooper());
    private LocationClientOption option = new LocationClientOption();
    private volatile boolean started;
    private HandlerThread worker;
    private Handler workHandler;

    private final Runnable periodic = new Runnable() {
        @Override
        public void run() {
            locateOnce();
            if (option.scanSpan > 0) workHandler.postDelayed(this, option.scanSpan);
        }
    };

    public LocationClient(Context context) {
        this.context = context.getApplicationContext();
    }

    public void registerLocationListener(BDAbstractLocationListener listener) {
        listeners.add(listener);
    }

    public void setLocOption(LocationClientOption option) {
        this.option = option;
    }

    public boolean isStarted() {
        return started;
    }

    public void start() {
        if (started) return;
        started = true;
        worker = new HandlerThread("LocationClient");
        worker.start();
        workHandler = new Handler(worker.getLooper());
        workHandler.post(periodic);
    }

    public void requestLocation() {
        if (started) workHandler.post(this::locateOnce);
    }

    public void stop() {
        if (!started) return;
        started = false;
        worker.quit();
    }

    /** Runs on the worker thread; delivers on the main thread. */
    private void locateOnce() {
        final BDLocation result = read();
        main.post(() -> {
            if (!started) return;
            for (BDAbstractLocationListener l : new ArrayList<>(listeners)) l.onReceiveLocation(result);
        });
    }

    private BDLocation read() {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location fix = null;
        int type = BDLocation.TypeGpsLocation;
        try {
            if (option.openGps) fix = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (fix == null) {
                fix = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                type = BDLocation.TypeNetWorkLocation;
            }
        } catch (SecurityException e) {
            fix = null;  // no location permission: same as no fix
        }
        if (fix == null) return new BDLocation(BDLocation.TypeCriteriaException, null, null);
        String addr = null;
        if (option.isNeedAddress && Geocoder.isPresent()) {
            try {
                List<Address> found = new Geocoder(context, Locale.getDefault())
                        .getFromLocation(fix.getLatitude(), fix.getLongitude(), 1);
                if (found != null && !found.isEmpty()) addr = found.get(0).getAddressLine(0);
            } catch (IOException e) {
                addr = null;  // geocoder unreachable: location without address
            }
        }
        return new BDLocation(type, fix, addr);
    }
}
