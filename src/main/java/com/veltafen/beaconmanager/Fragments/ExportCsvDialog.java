/*
 * Hosts the export screen as two tabs, plain CSV and CSV with config, whose content is shown in a
 * ViewPager. The tab host only draws the tab strip: its tabs point at empty Fragment placeholders,
 * and the real pages come from CsvPagerAdapter. Two listeners keep the selected tab and the
 * visible page in step in both directions. initUi must run before setListeners because it assigns
 * mTabHost and viewPager.
 */
package com.veltafen.beaconmanager.Fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.fragment.app.FragmentTabHost;
import androidx.viewpager.widget.ViewPager;

import com.veltafen.beaconmanager.Misc.CommonVariables;
import com.veltafen.beaconmanager.R;

public class ExportCsvDialog extends Fragment {

    private FragmentTabHost mTabHost;
    private ViewPager viewPager;
    private CsvPagerAdapter adapter;

    public static Fragment newInstance() {
        return new ExportCsvDialog();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = initUi(inflater,container);
        setListeners();
        return v;
    }

    private void setListeners() {
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int i) {
                // Swiping to a page selects the matching tab, and selecting a tab (below) moves
                // the pager, so both stay at the same index.
                mTabHost.setCurrentTab(i);
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });

        mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                int pos = mTabHost.getCurrentTab();
                viewPager.setCurrentItem(pos);
            }
        });

    }

    private View initUi(LayoutInflater inflater, final ViewGroup container) {
        // Uses the host activity's toolbar for the title and a back arrow. The arrow performs the
        // activity's back action.
        Toolbar myToolbar = (Toolbar) getActivity().findViewById(R.id.app_bar);
        myToolbar.setTitle("Export List");
        myToolbar.setNavigationIcon(R.drawable.ic_keyboard_arrow_left_white_24dp);

        if (myToolbar != null) {
            myToolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    getActivity().onBackPressed();
                }
            });
        }

        View view = inflater.inflate(R.layout.dialog_export_csv, container, false);

        mTabHost = (FragmentTabHost) view.findViewById(R.id.tabs);
        mTabHost.setup(getActivity(), getFragmentManager());
        // Each tab registers a plain Fragment class, so tab content is empty. The visible page is
        // supplied by the pager adapter.
        mTabHost.addTab(mTabHost.newTabSpec("tab1").setIndicator("CSV"), Fragment.class, null);
        mTabHost.addTab(mTabHost.newTabSpec("tab2").setIndicator("CSV with Config"), Fragment.class, null);

        // When only the config export applies, the tab strip is hidden, but the pager still holds
        // both pages.
        if(CommonVariables.showOnlyCbeacon){
            mTabHost.setVisibility(View.GONE);
        }

        // Child indexes 0 and 1 match the order in which the two tabs were added.
        TextView tv1 = (TextView) mTabHost.getTabWidget().getChildAt(0).findViewById(android.R.id.title);
        TextView tv2 = (TextView) mTabHost.getTabWidget().getChildAt(1).findViewById(android.R.id.title);
        tv1.setTextColor(Color.WHITE);
        tv2.setTextColor(Color.WHITE);

        // Uses the child fragment manager because the pages are nested inside this fragment.
        adapter = new CsvPagerAdapter(getChildFragmentManager());
        viewPager = (ViewPager) view.findViewById(R.id.pager);

        viewPager.setAdapter(adapter);

        return view;
    }


    /**
     * Maps position 0 to ExportOnlyCsv and position 1 to ExportCsvAndConfig, creating a new
     * fragment on each getItem call. Any other position falls back to ExportOnlyCsv.
     */
    public class CsvPagerAdapter extends FragmentStatePagerAdapter {

        String[] titles = new String[2];
        Bundle bundle;

        public CsvPagerAdapter(FragmentManager fm) {
            super(fm);
            titles[0] = "CSV";
            titles[1] = "CSV with Config";
        }

        @Override
        public Fragment getItem(int i) {
            Fragment frag = null;
            switch (i) {
                case 0:
                    frag = ExportOnlyCsv.newInstance();
                    break;
                case 1:
                    frag = ExportCsvAndConfig.newInstance();
                    break;
                default:
                    frag = ExportOnlyCsv.newInstance();

            }
            return frag;
        }

        @Override
        public int getCount() {
            // The count is fixed at 2. getPageTitle indexes titles directly, so any array passed
            // to setTitles needs at least two entries.
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles[position];
        }

        public void setTitles(String[] titles) {
            this.titles = titles;
        }
    }
}
