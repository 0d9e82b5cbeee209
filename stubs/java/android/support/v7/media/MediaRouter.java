// Stand-in for the support library's MediaRouter (mediarouter-v7) with the Cast route provider of
// Google Play services: the routes are this device's own output and the stand-in Cast devices on the
// network, found when a callback starts discovery. Events reach the callbacks on the main thread.
// Not the real library.
package android.support.v7.media;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public final class MediaRouter {
    public static final int CALLBACK_FLAG_PERFORM_ACTIVE_SCAN = 1;

    /** The stand-in Cast devices on the network: id and friendly name. */
    private static final String[][] CAST_DEVICES = {
            {"cast-living-room", "Living Room TV"},
            {"cast-kitchen", "Kitchen Display"}};
    private static final String CATEGORY_CAST = "com.google.android.gms.cast.CATEGORY_CAST";
    private static final String EXTRA_CAST_DEVICE = "com.google.android.gms.cast.EXTRA_CAST_DEVICE";

    /** The router of the running application: a new application starts with a new router. */
    private static MediaRouter sRouter;

    private final Context appContext;
    private final List<RouteInfo> routes = new ArrayList<RouteInfo>();
    private final List<Record> callbacks = new ArrayList<Record>();
    private final RouteInfo defaultRoute;
    private RouteInfo selectedRoute;
    private boolean discovered;

    public abstract static class Callback {
        // Each event is ignored unless a subclass overrides it.
        public void onRouteSelected(MediaRouter router, RouteInfo route) {
        }

        public void onRouteUnselected(MediaRouter router, RouteInfo route) {
        }

        public void onRouteAdded(MediaRouter router, RouteInfo route) {
        }
    }

    public static final class RouteInfo {
        private final MediaRouter router;
        private final String id;
        private final String name;
        private final String category;
        private final Bundle extras;

        RouteInfo(MediaRouter router, String id, String name, String category, Bundle extras) {
            this.router = router;
            this.id = id;
            this.name = name;
            this.category = category;
            this.extras = extras;
        }

        public String getName() {
            return name;
        }

        public Bundle getExtras() {
            return extras;
        }

        public boolean isDefault() {
            return this == router.defaultRoute;
        }

        /** True for the route's category and, for Cast, for the category of any receiver app. */
        public boolean supportsControlCategory(String category) {
            return category.equals(this.category) || category.startsWith(this.category + "/");
        }

        public boolean matchesSelector(MediaRouteSelector selector) {
            for (String category : selector.categories) {
                if (supportsControlCategory(category)) {
                    return true;
                }
            }
            return false;
        }

        public void select() {
            router.selectRoute(this);
        }

        @Override
        public String toString() {
            return "RouteInfo{id=" + id + ", name=" + name + "}";
        }
    }

    private MediaRouter(Context appContext) {
        this.appContext = appContext;
        defaultRoute = new RouteInfo(this, "DEFAULT_ROUTE", "Phone",
                "android.media.intent.category.LIVE_AUDIO", null);
        routes.add(defaultRoute);
        selectedRoute = defaultRoute;
    }

    public static MediaRouter getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (sRouter == null || sRouter.appContext != app) {
            sRouter = new MediaRouter(app);
        }
        return sRouter;
    }

    /** A callback and the selector that filters its events. */
    private static final class Record {
        final Callback callback;
        MediaRouteSelector selector;

        Record(Callback callback) {
            this.callback = callback;
        }
    }

    /**
     * Adds the callback, or gives it the new selector. The first callback starts discovery, which
     * goes on while the application runs, whatever the flags ask.
     */
    public void addCallback(MediaRouteSelector selector, Callback callback, int flags) {
        Record record = recordOf(callback);
        if (record == null) {
            record = new Record(callback);
            callbacks.add(record);
        }
        record.selector = selector;
        if (!discovered) {
            discovered = true;
            main().post(new Runnable() {
                public void run() {
                    for (String[] device : CAST_DEVICES) {
                        Bundle castDevice = new Bundle();
                        castDevice.putString("id", device[0]);
                        castDevice.putString("name", device[1]);
                        Bundle extras = new Bundle();
                        extras.putBundle(EXTRA_CAST_DEVICE, castDevice);
                        RouteInfo route = new RouteInfo(MediaRouter.this, device[0], device[1], CATEGORY_CAST, extras);
                        routes.add(route);
                        dispatch(route, 2);
                    }
                }
            });
        }
    }

    public void removeCallback(Callback callback) {
        callbacks.remove(recordOf(callback));
    }

    public List<RouteInfo> getRoutes() {
        return new ArrayList<RouteInfo>(routes);
    }

    public RouteInfo getSelectedRoute() {
        return selectedRoute;
    }

    /** Makes the route the selected one at once; callbacks hear of the old and the new one later. */
    void selectRoute(RouteInfo route) {
        if (route == selectedRoute) {
            return;
        }
        dispatch(selectedRoute, 1);
        selectedRoute = route;
        dispatch(route, 0);
    }

    private Record recordOf(Callback callback) {
        for (Record record : callbacks) {
            if (record.callback == callback) {
                return record;
            }
        }
        return null;
    }

    private static Handler main() {
        return new Handler(Looper.getMainLooper());
    }

    /** Posts the event (0 selected, 1 unselected, 2 added) to the callbacks whose selector matches. */
    private void dispatch(final RouteInfo route, final int event) {
        main().post(new Runnable() {
            public void run() {
                for (Record record : new ArrayList<Record>(callbacks)) {
                    if (!route.matchesSelector(record.selector)) {
                        continue;
                    }
                    Callback callback = record.callback;
                    if (event == 0) {
                        callback.onRouteSelected(MediaRouter.this, route);
                    } else if (event == 1) {
                        callback.onRouteUnselected(MediaRouter.this, route);
                    } else {
                        callback.onRouteAdded(MediaRouter.this, route);
                    }
                }
            }
        });
    }
}
