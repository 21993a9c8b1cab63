package com.wellevel.kvk;

import android.app.ActionBar;
import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.wellevel.kvk.adapter.TabsPagerAdapter;
import com.wellevel.kvk.fragment.AdFragment;
import com.wellevel.kvk.model.Prognose;
import com.wellevel.kvk.model.User;
import com.wellevel.kvk.utilities.CheckConnection;

/**
 * Galvena uzdevuma klase.
 */

public class MainActivity extends Activity implements ActionBar.TabListener {

    private static final String TAG = "MainActivity";

    TabsPagerAdapter _sectionsPagerAdapter;
    ViewPager _viewPager;
    BroadcastReceiver _broadcastReceiver;
    MenuItem
        _filterFbFriendMenuItem,
        _filterNewMatchesMenuItem;

    int _visibleTabId;

    User _user;

    /**
     * Uzdevuma klases radīšana.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must precede setContentView, or the window feature request fails.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        setContentView(R.layout.activity_main);

        // The user comes from the intent on first start and from saved state after recreation (see
        // onSaveInstanceState).
        if (savedInstanceState == null) {
            Intent _intent = getIntent();
            Bundle _extras = _intent.getExtras();

            if (_extras != null) {
                _user = (User)_extras.getSerializable("user");
            } else {
                // Without a user, sign-in comes first and the rest of onCreate is skipped.
                Intent intent = new Intent(this, LoginActivity.class);
                startActivity(intent);
                finish();
                return;
            }
        } else {
            _user = (User)savedInstanceState.getSerializable("user");
        }

        final ActionBar actionBar = getActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

        _sectionsPagerAdapter = new TabsPagerAdapter(getFragmentManager(), this, _user);

        _viewPager = (ViewPager) findViewById(R.id.pager);
        _viewPager.setAdapter(_sectionsPagerAdapter);

        _viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Keeps the action bar tab in step with swipes. onTabSelected moves the pager the
                // other way.
                actionBar.setSelectedNavigationItem(position);

                //Prognūza un līdera tabulas reklāmas tiek piemeklētas atbilstoši aktīvajam tab
                AdFragment adFragment = (AdFragment)getFragmentManager().findFragmentById(R.id.adView2);
                // Position 0 selects "matches". Every other position selects "leaderboard".
                adFragment.set_settings(_user, position == 0 ? "matches" : "leaderboard");
            }
        });

        // The initial page fires no onPageSelected, so the ad for tab 0 is set here.
        AdFragment adFragment = (AdFragment)getFragmentManager().findFragmentById(R.id.adView2);
        adFragment.set_settings(_user, "matches"); //reklāma sākotnējiem tabiem ir tabulas matches

        //Aplikācijas stabiņu cilnes tiek iestatītas atbilstoši piemeklētajiem fragmentiem sectionpageradapter
        for (int i = 0; i < _sectionsPagerAdapter.getCount(); i++) {
            // Aplikācijas cilnes seko TabListener interfeisa implementācijai.
            ActionBar.Tab tab = actionBar.newTab();
            tab.setText(_sectionsPagerAdapter.getPageTitle(i));
            tab.setTabListener(this);
            actionBar.addTab(tab);
        }

        //Saņemot SCORES_UPDATED paziņojumu, cilnes tiek atjaunotas.
        _broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                refreshClickHandler();
            }
        };
        // Registered for the activity's lifetime and paired with unregisterReceiver in onDestroy.
        registerReceiver(_broadcastReceiver, new IntentFilter("SCORES_UPDATED"));

        AdView mAdView = (AdView) findViewById(R.id.adView);
        AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
        AdRequest adRequest = adRequestBuilder.build();
        mAdView.loadAd(adRequest);
    }

    /**
     * Tolerates a null bundle. Returns "" when the bundle or the key is missing.
     */
    private String getParam(Bundle params, String key) {
        String result = "";

        if (params != null && params.getString(key) != null) {
            result = params.getString(key);
        }

        return result;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Restored in onCreate when the activity is recreated.
        outState.putSerializable("user", _user);

        super.onSaveInstanceState(outState);
    }

    /**
     * Uzdevuma aktivitātes izvēlnes ģenerēšana.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Tiek ielādēta opciju izvēlne.
        getMenuInflater().inflate(R.menu.main, menu);
        _filterNewMatchesMenuItem = menu.findItem(R.id.action_settings_new_matches);
        _filterFbFriendMenuItem = menu.findItem(R.id.action_settings_leaderboard_facebook_friends);

        // The friends filter shows only on tab 1 and the new-matches filter only on tab 0.
        // _visibleTabId is 0 until a tab is selected.
        _filterFbFriendMenuItem.setVisible(_visibleTabId == 1);
        _filterNewMatchesMenuItem.setVisible(_visibleTabId == 0);

        // The checked state is read back from the adapter, so each rebuild of the menu keeps the
        // current filters.
        _filterFbFriendMenuItem.setChecked(_sectionsPagerAdapter.showFbFriendsFilterIsEnabled());
        _filterNewMatchesMenuItem.setChecked(_sectionsPagerAdapter.newMatchesFilterIsEnabled());

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Darbības cilnes tiek samērotas ar to apakšdarbībām, kā arī nosaka,
     * kuras darbības cilnes ir pārbaudītas un nav pārbaudītas.
     *
     * @param item Darbības cilnes lietotāja interfeisa vadīklas izvēlņu vienums
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        switch (item.getItemId()) {
            case R.id.action_settings_new_matches:
                // Checkable menu items are not toggled by the framework, so the state is flipped
                // here before it is passed on.
                boolean newMatchesEnabled = !item.isChecked();
                item.setChecked(newMatchesEnabled);
                _sectionsPagerAdapter.setShowNewMatches(item.isChecked());

                break;
            case R.id.action_settings_leaderboard_facebook_friends:
                boolean fbFriendsEnabled = !item.isChecked();
                item.setChecked(fbFriendsEnabled);
                _sectionsPagerAdapter.setShowFacebookFriends(item.isChecked());

                break;
            case R.id.action_settings_refresh:
                refreshClickHandler();
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }


    private void refreshClickHandler() {
        // Without a connection, the refresh is skipped silently and no spinner is shown.
        if (CheckConnection.isInternetAvailable(this)) {
            // tab adapteris atjauno informāciju atbilstoši aktīvajai pašreizējai cīņu pārraidei
            setProgressBarIndeterminateVisibility(true);
            _sectionsPagerAdapter.refreshTabs();
        }
    }


    /**
     * Tiek nodrošināta iespēja uz citu aplikācijas "tab" rīkstuvi pārslēgties.
     */
    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
        // Tiek saglabāta redzamās cilnes pozīcija
        int position = tab.getPosition();
        // Stored before invalidateOptionsMenu so that onCreateOptionsMenu sees the new tab.
        _visibleTabId = position;

        //Noskaidro infomāciju kurš tabs šobrīd ir aktīvs un kādas no izvēlnes opcijām ir pieejamas šim tabam
        invalidateOptionsMenu();

        _viewPager.setCurrentItem(tab.getPosition());
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) { }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) { }

    /**
     * Uzdevuma aktivitātes atsākšana.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // Any exception thrown by refreshTabs is discarded.
        try {
            if (_sectionsPagerAdapter != null) {
                _sectionsPagerAdapter.refreshTabs();
            }
        } catch (Exception e) { }
    }

    /**
     * Jauna uzdevuma aktivitātes uzstādīšana.
     */
    @Override
    protected void onNewIntent(Intent intent)
    {
        //Ja saņemta mainīta prognoze, tā tiek nodota cilņu adapterim
        Prognose updatedPrognose = (Prognose)intent.getSerializableExtra("updatedPrognose");
        // setIntent is not called, so getIntent() still returns the launching intent. Intents
        // without "updatedPrognose" are ignored.
        if (updatedPrognose != null) {
            _sectionsPagerAdapter.updatePrognose(updatedPrognose);
        }

    }


    @Override
    public void onBackPressed() {
        // Back opens the home screen instead of finishing, so this activity stays in its task.
        Intent home = new Intent(Intent.ACTION_MAIN);
        home.addCategory(Intent.CATEGORY_HOME);
        startActivity(home);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (_broadcastReceiver != null) unregisterReceiver(_broadcastReceiver);
    }

}
