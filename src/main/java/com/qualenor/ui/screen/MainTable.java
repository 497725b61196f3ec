/*
 * Hosts four tabs, each running its own activity, under a custom title bar whose text follows the
 * selected tab. Changing tabs slides a selector image from the previous tab's quarter of the tab
 * bar to the new one, and pselect holds the previous index between changes. setPoint passes a
 * place id to the first tab's activity through its intent and switches to that tab.
 */
package com.qualenor.ui.screen;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.TabHost;
import android.widget.TextView;

import com.qualenor.R;
import com.qualenor.ui.controlers.MyTabIndicator;

public class MainTable extends TabActivity implements TitleBtnActivity {
    private Intent mapscreen;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requesting the custom title must come before setContentView, and the title layout is
        // applied after it.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.activity_main_table);
        this.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_main);
        getNextButton().setVisibility(View.INVISIBLE);
        final TabHost mTabHost = getTabHost();
        mTabHost.setup(this.getLocalActivityManager());

        // Kept in a field so that setPoint can add extras to the first tab's intent later.
        mapscreen = new Intent(this, YourPosition.class);
        // Each tab spec's tag is its label string, so the tab id handed to the change listener is
        // the text shown in the title.
        mTabHost.addTab(mTabHost.newTabSpec(getString(R.string.STR_LOCATE)).setIndicator(
                new MyTabIndicator(
                        this,
                        getString(R.string.STR_LOCATE),
                        1,
                        R.drawable.icon_locate,
                        mTabHost
                )
        ).setContent(mapscreen));
        mTabHost.addTab(mTabHost.newTabSpec(getString(R.string.STR_SET_SEARCH_CONDITION)).setIndicator(
                new MyTabIndicator(
                        this,
                        getString(R.string.STR_SET_SEARCH_CONDITION),
                        2,
                        R.drawable.icon_find,
                        mTabHost
                )
        ).setContent(new Intent(this, PlaceFind.class)));
        mTabHost.addTab(mTabHost.newTabSpec(getString(R.string.STR_SELECTMARK)).setIndicator(
                new MyTabIndicator(
                        this,
                        getString(R.string.STR_SELECTMARK),
                        0,
                        R.drawable.icon_list,
                        mTabHost
                )
        ).setContent(new Intent(this, PlaceList.class)));
        mTabHost.addTab(mTabHost.newTabSpec(getString(R.string.STR_SETUP)).setIndicator(
                new MyTabIndicator(
                        this,
                        getString(R.string.STR_SETUP),
                        3,
                        R.drawable.icon_setup,
                        mTabHost
                )
        ).setContent(new Intent(this, SetupScreen.class)));
        mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            public void onTabChanged(String tabId) {
                // Each tab takes a quarter of the widget width. With a width of 480, a change from
                // tab 0 to tab 2 moves the selector from x 0 to x 240.
                Animation an = new TranslateAnimation(
                        pselect * (mTabHost.getTabWidget().getWidth() >> 2),
                        mTabHost.getCurrentTab() * (mTabHost.getTabWidget().getWidth() >> 2),
                        0,
                        0
                );
                an.setDuration(500);
                an.setInterpolator(new AccelerateDecelerateInterpolator());
                // Fill-after keeps the selector at its end position once the animation stops.
                an.setFillAfter(true);
                mTabHost.findViewById(R.id.ImageView_selector).setAnimation(an);
                // Updated after the animation is built, so the next change starts from this tab.
                pselect = mTabHost.getCurrentTab();
                ((TextView) findViewById(R.id.title)).setText(tabId);
            }
        });
        mTabHost.setCurrentTab(0);
        ((TextView) findViewById(R.id.title)).setText(getString(R.string.STR_SELECTMARK));
    }

    public View getNextButton() {
        return findViewById(R.id.LinearLayout_next);
    }

    public View getPrevButton() {
        return findViewById(R.id.LinearLayout_pre);
    }

    /**
     * Index of the tab selected before the current change; it starts at 0.
     */
    private int pselect;

    public void setPoint(String placeid) {
        mapscreen.putExtra("setPoint", placeid);
        this.getTabHost().setCurrentTab(0);
    }

    public void setTitleString(String title) {
        ((TextView) findViewById(R.id.title)).setText(title);
    }
}
