package com.dalvotro.android;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.TabHost;

import java.util.HashMap;
import java.util.Map;

/**
 * Shows one fragment per TabHost tab. Every tab's fragment is created and added to the
 * FragmentManager up front; only the current one is attached, the others stay detached.
 * The TabHost must already be set up.
 */
public class TabHostFragHelper implements TabHost.OnTabChangeListener {

    private final FragmentActivity activity;
    private final TabHost tabHost;
    private final Map<String, TabInfo> tabs = new HashMap<String, TabInfo>();
    private TabInfo currentTab;
    /** True while onTabChanged runs, because setCurrentTabByTag calls it again. */
    private boolean changing = false;

    public TabHostFragHelper(FragmentActivity activity, TabHost tabHost) {
        this.activity = activity;
        this.tabHost = tabHost;
        tabHost.setOnTabChangedListener(this);
    }

    public class TabInfo {
        private final String tag;
        private final String label;
        private final Fragment fragment;

        /**
         * Reuses the fragment the FragmentManager already holds under tag (after re-creation),
         * else instantiates fragmentClass with args. Either way it ends up added but detached.
         */
        public TabInfo(String tag, String label, Class<?> fragmentClass, Bundle args) {
            this.tag = tag;
            this.label = label;
            FragmentManager fm = activity.getSupportFragmentManager();
            Fragment f = fm.findFragmentByTag(tag);
            if (f == null) {
                f = Fragment.instantiate(activity, fragmentClass.getName(), args);
                fm.beginTransaction().add(android.R.id.tabcontent, f, tag).detach(f).commit();
            } else if (!f.isDetached()) {
                fm.beginTransaction().detach(f).commit();
            }
            fragment = f;
        }

        public Fragment getFragment() {
            return fragment;
        }
    }

    public void addTab(TabInfo info) {
        // Registered first: adding the first tab makes it current, which calls onTabChanged.
        tabs.put(info.tag, info);
        TabHost.TabSpec spec = tabHost.newTabSpec(info.tag).setIndicator(info.label)
                .setContent(new TabHost.TabContentFactory() {
                    @Override
                    public View createTabContent(String tag) {
                        // The fragment is the real content; this empty view only satisfies TabHost.
                        return new View(activity);
                    }
                });
        tabHost.addTab(spec);
    }

    /**
     * Shows the fragment of the tab and makes it the TabHost's current tab. The activity may call
     * this directly.
     */
    @Override
    public void onTabChanged(String tag) {
        TabInfo info = tabs.get(tag);
        if (changing || info == null) {
            return;
        }
        changing = true;
        try {
            if (info != currentTab) {
                FragmentManager fm = activity.getSupportFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                if (currentTab != null) {
                    ft.detach(currentTab.fragment);
                }
                ft.attach(info.fragment);
                ft.commit();
                fm.executePendingTransactions();
                currentTab = info;
            }
            tabHost.setCurrentTabByTag(tag);
        } finally {
            changing = false;
        }
    }

    public TabInfo getTabInfo(String tag) {
        return tabs.get(tag);
    }

    public TabHost getTabHost() {
        return tabHost;
    }
}
