/*
 * Swaps Robolectric's TabHost and TabSpec shadows for pass-through ones. Each override builds a
 * direct reflector on the object that Robolectric injects and calls the framework's own method
 * with the same arguments. Real tab views, indicators and tab-change callbacks therefore come from
 * the framework code. The two shadows are independent of each other, and neither keeps any state
 * beyond its @RealObject.
 */
package com.veltafen.beaconmanager;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TabHost;
import android.widget.TabWidget;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowTabHost;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Robolectric's ShadowTabHost keeps tabs in a list of its own and builds no tab views; the export
 * and bulk screens need the real TabHost (FragmentTabHost), so these shadows call straight through.
 * Use with @Config(shadows = {RealTabHost.class, RealTabHost.RealTabSpec.class}).
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowTabHost {

    /**
     * Robolectric fills this with the TabHost the shadow belongs to. real() needs it to reach the
     * framework code.
     */
    @RealObject
    private TabHost tabHost;

    /**
     * direct = true makes each call run the real TabHost method rather than dispatching to this
     * shadow again. Without it, every override below would call itself.
     */
    @ForType(value = TabHost.class, direct = true)
    interface Host {
        TabHost.TabSpec newTabSpec(String tag);
        void addTab(TabHost.TabSpec spec);
        void setCurrentTab(int index);
        void setCurrentTabByTag(String tag);
        int getCurrentTab();
        String getCurrentTabTag();
        void setOnTabChangedListener(TabHost.OnTabChangeListener listener);
        View getCurrentView();
        TabWidget getTabWidget();
    }

    /**
     * A reflector is requested on every call. It wraps the same tabHost each time, so nothing is
     * cached here.
     */
    private Host real() {
        return reflector(Host.class, tabHost);
    }

    /**
     * An override is needed only for a method declared in Host. Each entry in Host must keep the
     * exact signature of the framework method, or the reflector cannot bind it. Methods of
     * ShadowTabHost that are not overridden here keep the shadow's own behaviour.
     */
    @Implementation @Override protected TabHost.TabSpec newTabSpec(String tag) { return real().newTabSpec(tag); }
    @Implementation @Override protected void addTab(TabHost.TabSpec spec) { real().addTab(spec); }
    @Implementation @Override protected void setCurrentTab(int index) { real().setCurrentTab(index); }
    @Implementation @Override protected void setCurrentTabByTag(String tag) { real().setCurrentTabByTag(tag); }
    @Implementation @Override protected int getCurrentTab() { return real().getCurrentTab(); }
    @Implementation @Override protected String getCurrentTabTag() { return real().getCurrentTabTag(); }
    @Implementation @Override protected void setOnTabChangedListener(TabHost.OnTabChangeListener l) { real().setOnTabChangedListener(l); }
    @Implementation @Override protected View getCurrentView() { return real().getCurrentView(); }
    @Implementation @Override protected TabWidget getTabWidget() { return real().getTabWidget(); }

    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec extends ShadowTabHost.ShadowTabSpec {

        @RealObject
        private TabHost.TabSpec spec;

        /**
         * setIndicator and setContent each have three overloads. Each overload needs its own entry
         * so that the matching override below forwards to the right one.
         */
        @ForType(value = TabHost.TabSpec.class, direct = true)
        interface Spec {
            String getTag();
            TabHost.TabSpec setIndicator(View view);
            TabHost.TabSpec setIndicator(CharSequence label);
            TabHost.TabSpec setIndicator(CharSequence label, Drawable icon);
            TabHost.TabSpec setContent(Intent intent);
            TabHost.TabSpec setContent(TabHost.TabContentFactory factory);
            TabHost.TabSpec setContent(int viewId);
        }

        private Spec real() {
            return reflector(Spec.class, spec);
        }

        /**
         * Each setter returns whatever the real setter returns, so chains such as
         * newTabSpec(tag).setIndicator(label).setContent(id) keep working.
         */
        @Implementation @Override protected String getTag() { return real().getTag(); }
        @Implementation @Override protected TabHost.TabSpec setIndicator(View view) { return real().setIndicator(view); }
        @Implementation @Override protected TabHost.TabSpec setIndicator(CharSequence label) { return real().setIndicator(label); }
        @Implementation @Override protected TabHost.TabSpec setIndicator(CharSequence label, Drawable icon) { return real().setIndicator(label, icon); }
        @Implementation @Override protected TabHost.TabSpec setContent(Intent intent) { return real().setContent(intent); }
        @Implementation @Override protected TabHost.TabSpec setContent(TabHost.TabContentFactory factory) { return real().setContent(factory); }
        @Implementation @Override protected TabHost.TabSpec setContent(int viewId) { return real().setContent(viewId); }
    }
}
