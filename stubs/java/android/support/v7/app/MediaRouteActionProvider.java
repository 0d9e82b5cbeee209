// Stand-in for the support library's MediaRouteActionProvider (mediarouter-v7): the cast button of
// the action bar. Instead of its dialogs, a click selects the first route that matches the selector,
// or, while such a route is selected, goes back to the default route (stops casting).
// Not the real library.
package android.support.v7.app;

import android.content.Context;
import android.support.v4.view.ActionProvider;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;
import android.view.View;
import android.widget.Button;

public class MediaRouteActionProvider extends ActionProvider {
    private MediaRouteSelector selector;

    public MediaRouteActionProvider(Context context) {
        super(context);
    }

    public void setRouteSelector(MediaRouteSelector selector) {
        this.selector = selector;
    }

    @Override
    public View onCreateActionView() {
        Button button = new Button(getContext());
        button.setText("Cast");
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (selector == null) {
                    return;
                }
                MediaRouter router = MediaRouter.getInstance(getContext());
                boolean casting = router.getSelectedRoute().matchesSelector(selector);
                for (MediaRouter.RouteInfo route : router.getRoutes()) {
                    if (casting ? route.isDefault() : route.matchesSelector(selector)) {
                        route.select();
                        return;
                    }
                }
            }
        });
        return button;
    }
}
