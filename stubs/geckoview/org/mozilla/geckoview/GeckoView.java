/*
 * Stand-in for GeckoView's GeckoView (the browser engine is not served by any registry reached
 * here): a plain view that shows nothing but its background and holds the session it is given.
 */
package org.mozilla.geckoview;

import android.content.Context;
import android.widget.FrameLayout;

public class GeckoView extends FrameLayout {
    private GeckoSession session;

    public GeckoView(Context context) { super(context); }

    public void setSession(GeckoSession session) { this.session = session; }

    public GeckoSession getSession() { return session; }
}
