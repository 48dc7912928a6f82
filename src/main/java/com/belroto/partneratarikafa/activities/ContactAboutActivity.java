/*
 * Shows the contact and about pages as tabs in a ViewPager, colored from the shared Theme values
 * and reported to analytics. onCreate takes LocalStorage and Utils from PartnerApplication, fills
 * the pager model with fragments from the fragment helper and calls loadData to wire the adapter,
 * tabs and page listener. onResume recolors the tabs from a stored theme value and sends a Gemius
 * hit. comScore is told of entering and leaving the foreground in the paired onResume and onPause.
 */
package com.belroto.partneratarikafa.activities;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.WindowManager;

import com.astuetz.PagerSlidingTabStrip;
import com.comscore.analytics.comScore;
import com.belroto.core.dblib.LocalStorage;
import com.belroto.core.multiplepanellib.viewpager.ModelPagerAdapter;
import com.belroto.core.multiplepanellib.viewpager.PagerModelManager;
import com.belroto.partneratarikafa.PartnerApplication;
import com.belroto.partneratarikafa.R;
import com.belroto.partneratarikafa.utils.Theme;
import com.belroto.partneratarikafa.utils.Utils;

public class ContactAboutActivity extends AppCompatActivity {

    ViewPager viewPager;
    private PagerSlidingTabStrip pagerSlidingTabStrip;
    PagerModelManager factory;
    private Utils utils;
    public static final int REQUEST_FACEBOOK = 5;
    private LocalStorage localStorage;
    @Override
    protected void onResume() {
        super.onResume();
        comScore.onEnterForeground();

        // A saved color overwrites the static Theme field, so other screens reading it see the
        // same value; with nothing saved, the current value is passed back as the default and
        // kept.
        Theme.DARK_VIBRANT_BACKGROUND = localStorage.getInt("Theme.DARK_VIBRANT_BACKGROUND", Theme.DARK_VIBRANT_BACKGROUND);

        pagerSlidingTabStrip.setBackgroundColor(Theme.DARK_VIBRANT_BACKGROUND);
        pagerSlidingTabStrip.setTextColor(Theme.DARK_VIBRANT_TEXT);
        pagerSlidingTabStrip.setIndicatorColor(Theme.VIBRANT_BACKGROUND);

        // localStorage and utils are normally already set by onCreate; these checks only refill
        // fields that are still null.
        if (localStorage==null)
        localStorage = ((PartnerApplication)this.getApplicationContext()).getLocalStorage();
        if (utils==null)
        utils= ((PartnerApplication)this.getApplicationContext()).getUtils();

        utils.colorComponentsNormal(ContactAboutActivity.this);

        utils.getGemius().sendGemiusSecondTrack();

    }

    @Override
    protected void onPause() {
        super.onPause();
        comScore.onExitForeground();

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contactabout);

        // Keeps the soft keyboard hidden when the screen opens.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        if (localStorage==null)
            localStorage = ((PartnerApplication)this.getApplicationContext()).getLocalStorage();
        if (utils==null)
            utils= ((PartnerApplication)this.getApplicationContext()).getUtils();

        viewPager = (ViewPager) this.findViewById(R.id.view_pager);
        pagerSlidingTabStrip = (PagerSlidingTabStrip) this.findViewById(R.id.tabs);
        assert pagerSlidingTabStrip != null;

        pagerSlidingTabStrip.setBackgroundColor(Theme.DARK_VIBRANT_BACKGROUND);
        pagerSlidingTabStrip.setTextColor(Theme.DARK_VIBRANT_TEXT);
        pagerSlidingTabStrip.setIndicatorColor(Theme.VIBRANT_BACKGROUND);
        factory = new PagerModelManager();

        // With utils null nothing is loaded and the pager gets no adapter; otherwise both branches
        // report about_us and call loadData, but only the first adds the helper's fragments and
        // titles, so the model stays empty when the helper has none.
        if (utils!=null) {
            if (utils.getFragmentHelper().getContactAboutFragments()!=null) {
                factory.addCommonFragment(utils.getFragmentHelper().getContactAboutFragments(), utils.getFragmentHelper().getContactAboutTitles());

                //Init Google Analytics

                utils.getGoogleAnalytics().sendScreenAnalyticsPage("about_us");
                loadData();

            }else{
                utils.getGoogleAnalytics().sendScreenAnalyticsPage("about_us");
                loadData();
            }
        }

    }

    /**
     * Home closes the screen; every item returns true, so any other item counts as handled without
     * doing anything.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                this.finish();
                break;
        }

        return true;
    }

    /**
     * Must run after factory is filled, since the adapter is built from it; setViewPager has to
     * follow setAdapter so the tab strip can read the page titles.
     */
    public void loadData(){
        ModelPagerAdapter adapter = new ModelPagerAdapter(getSupportFragmentManager(), factory);

        // Set the adapter
        viewPager.setAdapter(adapter);
        // Give the PagerSlidingTabStrip the ViewPager
        pagerSlidingTabStrip.setViewPager(viewPager);
        // Keeps up to 10 pages on each side of the current one alive, so switching tabs does not
        // rebuild their fragments.
        viewPager.setOffscreenPageLimit(10);

        pagerSlidingTabStrip.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(final int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(final int position) {

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Each tab selection sends a Gemius hit before the screen view.
                        utils.getGemius().sendGemiusSecondTrack();
                        // Tab index 1 reports contact_us; any other index, such as 0, reports
                        // about_us.
                        if (position==1) {
                            utils.getGoogleAnalytics().sendScreenAnalyticsPage("contact_us");
                        }else{
                            utils.getGoogleAnalytics().sendScreenAnalyticsPage("about_us");
                        }
                    }
                });
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }
}
