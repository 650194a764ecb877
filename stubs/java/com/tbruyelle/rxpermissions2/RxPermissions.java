// Stand-in for RxPermissions (com.tbruyelle.rxpermissions2): checks runtime permissions with
// checkSelfPermission and asks for the missing ones with requestPermissions, through a headless
// android.app.Fragment that receives onRequestPermissionsResult. Results come as RxJava 2 Observables.
package com.tbruyelle.rxpermissions2;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Process;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;

public class RxPermissions {

    static final String FRAGMENT_TAG = "RxPermissionsFragment";

    private final Activity activity;

    public RxPermissions(Activity activity) {
        this.activity = activity;
    }

    /** One Boolean: true when every permission is granted. */
    public Observable<Boolean> request(String... permissions) {
        return requestEach(permissions).all(p -> p.granted).toObservable();
    }

    /** One Permission per name, in the order given; names already granted are not asked again. */
    public Observable<Permission> requestEach(final String... permissions) {
        return Observable.create(emitter -> activity.runOnUiThread(() -> {
            List<String> missing = new ArrayList<>();
            for (String name : permissions) {
                if (!isGranted(name)) missing.add(name);
            }
            if (missing.isEmpty() || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                emitAll(emitter, permissions);  // below API 23 permissions are decided at install
            } else {
                fragment().request(missing.toArray(new String[0]), () -> emitAll(emitter, permissions));
            }
        }));
    }

    private void emitAll(ObservableEmitter<Permission> emitter, String[] permissions) {
        for (String name : permissions) {
            boolean granted = isGranted(name);
            boolean rationale = !granted && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                    && activity.shouldShowRequestPermissionRationale(name);
            emitter.onNext(new Permission(name, granted, rationale));
        }
        emitter.onComplete();
    }

    private boolean isGranted(String name) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) return activity.checkSelfPermission(name) == PackageManager.PERMISSION_GRANTED;
        return activity.checkPermission(name, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED;
    }

    private RequestFragment fragment() {
        FragmentManager fm = activity.getFragmentManager();
        RequestFragment f = (RequestFragment) fm.findFragmentByTag(FRAGMENT_TAG);
        if (f == null) {
            f = new RequestFragment();
            fm.beginTransaction().add(f, FRAGMENT_TAG).commit();
            fm.executePendingTransactions();
        }
        return f;
    }

    /** Headless fragment: sends the system permission request and hands back its answer. */
    public static class RequestFragment extends Fragment {
        private final SparseArray<Runnable> pending = new SparseArray<>();
        private int nextCode = 1;

        public RequestFragment() {
            setRetainInstance(true);
        }

        void request(String[] permissions, Runnable done) {
            int code = nextCode++;
            pending.put(code, done);
            requestPermissions(permissions, code);
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            Runnable done = pending.get(requestCode);
            pending.remove(requestCode);
            if (done != null) done.run();  // the answer is read back with checkSelfPermission
        }
    }
}
