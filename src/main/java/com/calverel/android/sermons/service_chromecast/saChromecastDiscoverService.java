package com.calverel.android.sermons.service_chromecast;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;

import com.calverel.android.goodnewsofjesus.R;
import com.google.android.gms.cast.CastMediaControlIntent;

import java.util.ArrayList;
import java.util.List;

import roboguice.util.Ln;

/**
 * Keeps the media router scanning for Chromecasts that run this app's receiver while it lives.
 * Clients bind to list the devices found and to select one by name; the selection reaches them
 * through their own MediaRouter callbacks.
 */
public class saChromecastDiscoverService extends Service {

    public class LocalBinder extends Binder {
        public saChromecastDiscoverService getService() {
            return saChromecastDiscoverService.this;
        }
    }

    private final IBinder mBinder = new LocalBinder();

    private MediaRouter mMediaRouter;
    private MediaRouteSelector mMediaRouteSelector;
    private MediaRouter.Callback mMediaRouterCallback;

    @Override
    public void onCreate() {
        super.onCreate();
        Ln.d("Chromecast discovery starting");
        mMediaRouter = MediaRouter.getInstance(getApplicationContext());
        mMediaRouteSelector = new MediaRouteSelector.Builder()
                .addControlCategory(CastMediaControlIntent.categoryForCast(getString(R.string.sachromecast_app_id)))
                .build();
        mMediaRouterCallback = new MediaRouter.Callback() {
            @Override
            public void onRouteAdded(MediaRouter router, MediaRouter.RouteInfo route) {
                Ln.d("Discovery: route added [" + route.getName() + "]");
            }
        };
        mMediaRouter.addCallback(mMediaRouteSelector, mMediaRouterCallback,
                MediaRouter.CALLBACK_FLAG_PERFORM_ACTIVE_SCAN);
    }

    @Override
    public void onDestroy() {
        Ln.d("Chromecast discovery stopping");
        mMediaRouter.removeCallback(mMediaRouterCallback);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Names of the Cast routes found so far, in the router's order.
     */
    public List<String> getNamesOfRoutes() {
        List<String> names = new ArrayList<String>();
        for (MediaRouter.RouteInfo route : mMediaRouter.getRoutes()) {
            if (route.matchesSelector(mMediaRouteSelector)) {
                names.add(route.getName());
            }
        }
        Ln.d("Discovery: routes " + names);
        return names;
    }

    /**
     * Selects the first Cast route with this name; an unknown name selects nothing.
     */
    public void selectRoute(String name) {
        for (MediaRouter.RouteInfo route : mMediaRouter.getRoutes()) {
            if (route.matchesSelector(mMediaRouteSelector) && route.getName().equals(name)) {
                Ln.d("Discovery: selecting [" + name + "]");
                route.select();
                return;
            }
        }
        Ln.d("Discovery: no route named [" + name + "]");
    }
}
