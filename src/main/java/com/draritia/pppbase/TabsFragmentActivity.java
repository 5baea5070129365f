package com.draritia.pppbase;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.View;
import android.widget.TabHost;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTabHost;
import androidx.fragment.app.FragmentTransaction;

import kotlin.Unit;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Main activity that hosts the Protocols, Favorites, Contacts and Settings tabs in a
 * {@link FragmentTabHost}. Each tab keeps its own stack of {@link Fragment}s.
 */
@SuppressLint("Registered")
public class TabsFragmentActivity extends FragmentActivity implements TabHost.OnTabChangeListener {

    /**
     * Set while onTabChanged pops the back stack; the back-stack listener returns early while it
     * is true.
     */
    private boolean switchingTab;
    private HashMap<String, TabInfo> tabInfos = new HashMap<>();
    private TabInfo currentTab = null;
    /**
     * Tab tag to list of that tab's fragments. Element 0 is the root, and index n is the fragment
     * shown after n back-stack entries.
     */
    private HashMap<String, ArrayList<Fragment>> tabStacks = new HashMap<>();
    public FragmentTabHost tabHost;
    private ContentObserver rotationObserver;

    /**
     * A non-empty token is stored and the user info is fetched with the completion. A null or
     * empty token goes to the cancellation instead, which checkLoginAndSync sets to log out.
     */
    private static void handleTokenResponse(ContinuationUtil.Completion completion, ContinuationUtil.Cancellation cancellation, byte[] tokenbytes) {
        if (tokenbytes != null && tokenbytes.length > 0) {
            // Decodes with the platform default charset.
            String tokenstr = new String(tokenbytes);
            UserAccount.saveAuthTokenToKeychain(tokenstr);
            UserAccount.getMyInfoFromServer(completion);
            Util.showMessage(R.string.title_key_download, R.string.warn_key_download_needed, null, false, false, false, false);
        } else {
            ContinuationUtil.cancel(cancellation);
        }
    }

    /**
     * Any failure is handled the same way as an empty token.
     */
    private static void handleTokenError(ContinuationUtil.Cancellation cancellation, Exception e) {
        ContinuationUtil.cancel(cancellation);
    }

    /**
     * If the download index is stale, refreshes the user info from the server when logged in,
     * or requests a new token otherwise.
     */
    private void checkLoginAndSync() {
        final SetManager activeSet = DataManager.getActiveSet();
        DownloadManager dm = DownloadManager.getInstance();
        // Nothing is done unless the download index is stale.
        if (!dm.isRefreshStale()) return;
        // On completion, the set log is posted before the index is refreshed.
        ContinuationUtil.Completion completion = (success, message) -> sendSetLog(activeSet, success, message);

        ContinuationUtil.Cancellation cancellation = () -> logoutAccount();


        boolean loggedIn = UserAccount.isSignedIn();
        if (loggedIn) {
            UserAccount.getMyInfoFromServer(completion);
            SecureStorage.StorageHelper.storeBytes(UserAccount.authTokenFromKeychain());
        } else {
            SecureStorage.StorageHelper.retrieveBytes()
                    .addOnSuccessListener((bytes) -> TabsFragmentActivity.handleTokenResponse(completion, cancellation, bytes))
                    .addOnFailureListener((e) -> TabsFragmentActivity.handleTokenError(cancellation, e));
        }
    }


    /**
     * The tab's root fragment is one found by tag, for example after a restore, or a new instance.
     * Only the startActive tab's fragment stays visible. The fragment must implement
     * TabFragment, or the cast below throws.
     */
    private static void addTabWithFragment(TabsFragmentActivity activity, TabHost tabHost, TabHost.TabSpec tabSpec, TabInfo tabInfo, boolean startActive) {
        tabSpec.setContent(activity.new DummyTabFactory(activity));
        String tag = tabSpec.getTag();

        // Reuse a fragment for this tab if one already exists, probably
        // from a previously saved state.
        TabInfo.setFragment(tabInfo, activity.getSupportFragmentManager().findFragmentByTag(tag));
        FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
        if (TabInfo.getFragment(tabInfo) == null) {
            TabInfo.setFragment(tabInfo, Fragment.instantiate(activity, TabInfo.getTabClass(tabInfo).getName(), TabInfo.getArgs(tabInfo)));
            // we only want one active at a time, so others not displayed
            ft.add(android.R.id.tabcontent, TabInfo.getFragment(tabInfo), TabInfo.getTag(tabInfo));
            if (!startActive) {
                ft.hide(TabInfo.getFragment(tabInfo));
            }
        } else if (!startActive && !TabInfo.getFragment(tabInfo).isHidden()) {
            // we only want one active at a time, so others not displayed
            ft.hide(TabInfo.getFragment(tabInfo));
        } else if (startActive && TabInfo.getFragment(tabInfo).isHidden()) {
            ft.show(TabInfo.getFragment(tabInfo));
        }
        ft.commit();
        // Runs the transaction now, so the add, show or hide has taken effect before setTabTitle
        // and before the tab is added.
        activity.getSupportFragmentManager().executePendingTransactions();
        ((TabFragment) TabInfo.getFragment(tabInfo)).setTabTitle(TabInfo.getTag(tabInfo));
        // Starts a new stack for this tag holding only the root, replacing any earlier one.
        activity.tabStacks.put(tag, new ArrayList<>());
        activity.tabStacks.get(tag).add(TabInfo.getFragment(tabInfo));
        tabHost.addTab(tabSpec);
    }


    /**
     * Sets up the {@link FragmentTabHost} and adds one tab per section.
     */
    private void setupTabs(Bundle savedInstanceState) {
        tabHost = findViewById(android.R.id.tabhost);

        //Must do this before setting up tabHost
        tabHost.setup(this, getSupportFragmentManager(), android.R.id.tabcontent);

        // An empty Bundle means every tab's fragment args are non-null.
        if (savedInstanceState == null) {
            savedInstanceState = new Bundle();
        }

        ActionBar ab = getActionBar();
        if (ab != null) {
            ab.setTitle(R.string.protocols_tab_description);
        }

        // Tab for Protocols
        final TabInfo protocolsTab = new TabInfo("Protocols", RootChapterFragment.class, savedInstanceState);
        // The order of these calls fixes the tab widget child indexes used with getChildAt:
        // Protocols 0, Favorites 1.
        addTabWithFragment(this, tabHost, tabHost.newTabSpec("Protocols").setIndicator("", getResources().getDrawable(R.drawable.tabicon_protocols_states)), protocolsTab, true);
        tabInfos.put(TabInfo.getTag(protocolsTab), protocolsTab);

        // Touching the already selected tab empties the back stack
        final View.OnTouchListener listener_protocols = (view, motionEvent) -> {
            FragmentManager fm = getSupportFragmentManager();
            if (currentTab == protocolsTab && fm.getBackStackEntryCount() > 0) {
                // Pop off the entire back stack
                fm.popBackStack(fm.getBackStackEntryAt(0).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
            // Returning false lets the touch reach the tab widget, so normal tab selection still
            // happens.
            return false;
        };
        tabHost.getTabWidget().getChildAt(0).setOnTouchListener(listener_protocols);

        // Tab for Favorites
        final TabInfo favoritesTab = new TabInfo("Favorites", FavoritesFragment.class, savedInstanceState);
        addTabWithFragment(this, tabHost, tabHost.newTabSpec("Favorites").setIndicator("", getResources().getDrawable(R.drawable.tabicon_favorites_states)), favoritesTab, false);
        tabInfos.put(TabInfo.getTag(favoritesTab), favoritesTab);
        // Touching the already selected tab empties the back stack
        final View.OnTouchListener listener_favorites = (view, motionEvent) -> {
            FragmentManager fm = getSupportFragmentManager();
            if (currentTab == favoritesTab && fm.getBackStackEntryCount() > 0) {
                // Pop off the entire back stack
                fm.popBackStack(fm.getBackStackEntryAt(0).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
            return false;
        };
        tabHost.getTabWidget().getChildAt(1).setOnTouchListener(listener_favorites);

        // Tab for Contacts
        final TabInfo contactsTab = new TabInfo("Contacts", ContactsFragment.class, savedInstanceState);
        addTabWithFragment(this, tabHost, tabHost.newTabSpec("Contacts").setIndicator("", getResources().getDrawable(R.drawable.tabicon_contacts_states)), contactsTab, false);
        tabInfos.put(TabInfo.getTag(contactsTab), contactsTab);

        // Tab for Settings (local protocol list)
        final TabInfo protocolListTab = new TabInfo("Settings", ProtocolListFragment.class, savedInstanceState);
        addTabWithFragment(this, tabHost, tabHost.newTabSpec("Settings").setIndicator("", getResources().getDrawable(R.drawable.tabicon_settings_states)), protocolListTab, false);
        tabInfos.put(TabInfo.getTag(protocolListTab), protocolListTab);

        tabHost.setOnTabChangedListener(this);
        // The tab host already selected its first tab before the listener was set, so it is called
        // directly to set currentTab.
        onTabChanged("Protocols");

        // Runs only after all four fragments exist.
        DataManager.setup(this, (RootChapterFragment) TabInfo.getFragment(protocolsTab), (FavoritesFragment) TabInfo.getFragment(favoritesTab), (ContactsFragment) TabInfo.getFragment(contactsTab), (ProtocolListFragment) TabInfo.getFragment(protocolListTab));
        Util.setVisibleActivity(this);
        Util.registerStorageReceiver();
    }

    // ---------------------------------------------------------------------

    private static void refreshIndex() {
        DownloadManager.getInstance().refreshIndex(null, false, null);
    }

    /**
     * The refresh is posted to the UI thread, whatever thread delivers this result.
     */
    private Unit onSetLogResult(Boolean success, String message) {
        runOnUiThread(() -> refreshIndex());
        return Unit.INSTANCE;
    }

    /**
     * Both paths end in an index refresh on the UI thread. Only a successful result with an active
     * set first posts the set log.
     */
    private void sendSetLog(SetManager activeSet, Boolean success, String message) {
        if (success && activeSet != null) {
            UserAccount.postDownloadSetLog(activeSet, false, (logSuccess, logMessage) ->
                    onSetLogResult(logSuccess, logMessage)
            );
        } else {
            runOnUiThread(() -> refreshIndex());
        }
    }


    // ---------------------------------------------------------------------
    private void logoutAccount() {
        UserAccount.shared().clearState();
        runOnUiThread(() -> refreshIndex());
    }

    // ---------------------------------------------------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Follow the system auto-rotation setting
        int setting = Settings.System.getInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
        if (setting == 1) {
            // allow all 4 directions
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
        } else {
            // ignore the sensor
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
        }

        // Handle auto-rotation being turned on/off by the user.
        ContentResolver resolver = this.getContentResolver();

        // The Handler is created on the thread running onCreate, so onChange is delivered there
        // and can change the orientation.
        rotationObserver = new ContentObserver(new Handler()) {
            @Override
            public void onChange(boolean selfChange) {
                int rotationSetting = Settings.System.getInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
                if (rotationSetting == 1) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);

                } else {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);

                }
            }
        };
        resolver.registerContentObserver(Settings.System.getUriFor(Settings.System.ACCELEROMETER_ROTATION), true, rotationObserver);

        // The orientation is requested before super.onCreate, and the observer is registered even
        // if this instance finishes below; onDestroy unregisters it.
        super.onCreate(savedInstanceState);

        // When this activity is not the first in its task, it finishes before any layout or tabs
        // are set up.
        if (!isTaskRoot()) {
            finish();
            return;
        }
        setContentView(R.layout.fragment_tabs);

        setupTabs(savedInstanceState);

        FragmentManager fm = getSupportFragmentManager();

        fm.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                if (switchingTab) return;

                // The 0th element of the tab stack is the root fragment, so the
                // back stack entry count is the index of the top fragment
                int i = getSupportFragmentManager().getBackStackEntryCount();

                ArrayList<Fragment> list = tabStacks.get(TabInfo.getTag(currentTab));

                // Example: with stack [root, A, B], popping to one entry selects A and truncates
                // the list to [root, A].
                TabInfo.setFragment(currentTab, list.get(i));
                truncateList(list, i);

                Util.logDebug("Set fragment to that at index " + i);
            }
        });

        if (savedInstanceState == null) {
            Util.logDebug("savedInstanceState is null");
            if (Util.getTargetVersion() == 24) {
                tabHost.setCurrentTabByTag("Settings");
            }
        } else {
            Util.logDebug("savedInstanceState: tab = " + savedInstanceState.getString("tab"));
            // Restores the tag stored under "tab" in onSaveInstanceState.
            tabHost.setCurrentTabByTag(savedInstanceState.getString("tab"));
        }
        checkLoginAndSync();
    }  // onCreate


    /**
     * Keeps elements 0 through index. For example, size 5 with index 1 leaves 2 elements. A list
     * already that short is left unchanged.
     */
    private static void truncateList(ArrayList<?> list, int index) {
        while (list.size() - 1 > index) {
            list.remove(list.size() - 1);
        }
    }

    /**
     * Tab Info Class
     */
    private class TabInfo {


        private Fragment fragment;
        private Class tabClass;
        private Bundle args;
        private String tag;

        TabInfo(String _tag, Class _class, Bundle _args) {
            tag = _tag;
            tabClass = _class;
            args = _args;
        }

        static Bundle getArgs(TabInfo tabInfo) {
            return tabInfo.args;
        }

        static Class getTabClass(TabInfo tabInfo) {
            return tabInfo.tabClass;
        }

        static Fragment getFragment(TabInfo tabInfo) {
            return tabInfo.fragment;
        }

        static String getTag(TabInfo tabInfo) {
            return tabInfo.tag;
        }

        static void setFragment(TabInfo tabInfo, Fragment fragment) {
            tabInfo.fragment = fragment;
        }
    }

    // ---------------------------------------------------------------------

    /**
     * A simple factory that returns dummy views to the Tabhost
     *
     */
    class DummyTabFactory implements TabHost.TabContentFactory {

        private final Context context;

        DummyTabFactory(Context pContext) {
            context = pContext;
        }

        @Override
        public View createTabContent(String tag) {
            View w = new View(context);
            w.setMinimumWidth(0);
            w.setMinimumHeight(0);
            return w;
        }
    }


    // ---------------------------------------------------------------------

    @Override
    protected void onDestroy() {
        Util.logCaller();

        Util.unregisterStorageReceiver();
        getContentResolver().unregisterContentObserver(rotationObserver);

        super.onDestroy();
    }


    // ---------------------------------------------------------------------

    @Override
    public void onPause() {
        super.onPause();
        Util.logCaller();
        Util.setVisibleActivity(null);

        // Every tab's fragment must implement TabFragment.
        for (TabInfo tabInfo : tabInfos.values()) {
            ((TabFragment) TabInfo.getFragment(tabInfo)).onTabReselected();
        }

        DataManager.shared().saveState();
    }

    // ---------------------------------------------------------------------

    @Override
    protected void onRestart() {
        super.onRestart();
        Util.logCaller();

        Util.setVisibleActivity(this);

        checkLoginAndSync();
    }

    // ---------------------------------------------------------------------

    @Override
    protected void onResume() {
        super.onResume();
        Util.logCaller();
        DataManager dm = DataManager.shared();

        Util.setVisibleActivity(this);

        String tosFromServer = dm.termsOfServiceVersion;
        String tosFromPrefStr = dm.acceptedTOSVersion;
        // show the terms of service again if the server has a version the user has not accepted
        if (tosFromServer != null && !tosFromServer.equals(tosFromPrefStr)) {
            Util.showTermsOfService(null, null);
        }
    }

    // ---------------------------------------------------------------------

    // Remember the current tab so it can be restored, e.g. after rotation

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        Util.logDebug("Saving tab with tag " + tabHost.getCurrentTabTag());
        savedInstanceState.putString("tab", tabHost.getCurrentTabTag());
        super.onSaveInstanceState(savedInstanceState);
    }

    // ---------------------------------------------------------------------

    @Override
    public void onTabChanged(String tag) {
        TabInfo newTab = tabInfos.get(tag);
        FragmentManager fm = getSupportFragmentManager();

        // Reselecting the current tab, including through selectTab below, changes nothing.
        if (currentTab == newTab) {
            return;
        }

        // Always clear the back stack
        int i = fm.getBackStackEntryCount();
        if (i > 0) {
            // The listener must not rewrite a tab stack while the whole back stack is popped here.
            switchingTab = true;
            // Pop off the entire back stack
            fm.popBackStack(fm.getBackStackEntryAt(0).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);

            // After the pop, the old tab falls back to its root. On the first call there is no old
            // tab, so the new tab's root is used.
            if (currentTab != null) {
                // Use 0 index for the saved root fragment (0th element) in the current tab's stack
                TabInfo.setFragment(currentTab, tabStacks.get(TabInfo.getTag(currentTab)).get(0));
            } else {
                TabInfo.setFragment(newTab, tabStacks.get(tag).get(0));
            }
        }

        // Hide prior frag, show new frag
        FragmentTransaction ft = fm.beginTransaction();
        if (currentTab != null) {
            if (TabInfo.getFragment(currentTab) != null) {
                ft.hide(TabInfo.getFragment(currentTab));
            }
        }


        if (TabInfo.getFragment(newTab) == null) {
            TabInfo.setFragment(newTab, Fragment.instantiate(this, TabInfo.getTabClass(newTab).getName(), TabInfo.getArgs(newTab)));
            ft.add(android.R.id.tabcontent, TabInfo.getFragment(newTab), TabInfo.getTag(newTab));
            Util.logDebug("Added fragment " + TabInfo.getFragment(newTab));
        } else {
            ft.show(TabInfo.getFragment(newTab));
        }

        // If the new tab's fragment is not at its root, don't change tabs but reselect the current one
        if (currentTab != null && !((TabFragment) TabInfo.getFragment(newTab)).isTabRoot()) {
            // The transaction is never committed, so the hide and show are dropped. currentTab is
            // unchanged, so the resulting onTabChanged call returns at once.
            switchingTab = false;
            selectTab(TabInfo.getTag(currentTab));
            return;
        }

        // Set before the pushes below, because pushFragment hides currentTab's fragment.
        currentTab = newTab;
        ft.commit();
        try {
            fm.executePendingTransactions();
        } catch (IllegalStateException e) {
            Util.logDebug("Ignoring exception for executing pending transaction: " + e.getMessage());
        }
        // The pop queued above has run with the transaction, so the listener may follow pushes again.
        switchingTab = false;


        // Re-push the fragments above the root of the new tab's stack
        ArrayList<Fragment> pushedFrags = new ArrayList<>(tabStacks.get(TabInfo.getTag(newTab)));
        clearTabStack(TabInfo.getTag(newTab));

        // Index 0 is the root, which is already shown. Each push adds one back-stack entry, so the
        // indexes line up again.
        for (i = 1; i < pushedFrags.size(); i++)
            pushFragment(pushedFrags.get(i), TabInfo.getTag(newTab));

        if (TabInfo.getFragment(newTab) instanceof ProtocolListFragment) {
            ((ProtocolListFragment) TabInfo.getFragment(newTab)).promptInitialDownload();
        }
    }


    /**
     * Leaves only the root fragment. The tag must already have a stack.
     */
    public void clearTabStack(String tag) {
        truncateList(tabStacks.get(tag), 0);
    }

    // ---------------------------------------------------------------------

    public void pushFragment(Fragment newFrag, String tag) {
        FragmentManager fm = getSupportFragmentManager();

        FragmentTransaction fragTransaction = fm.beginTransaction();

        // Hide the frag at top of stack
        fragTransaction.hide(TabInfo.getFragment(currentTab));

        // Add new frag at top of stack
        fragTransaction.add(android.R.id.tabcontent, newFrag, tag + tabStacks.get(tag).size());

        // Show the new top of the stack
        fragTransaction.show(newFrag);
        // The back-stack change fires the listener, which sets currentTab's fragment to newFrag.
        // That works only because newFrag is added to the list before the commit below.
        fragTransaction.addToBackStack(null);

        // Add the new frag to the tab-level stack
        tabStacks.get(tag).add(newFrag);

        fragTransaction.commit();
        fm.executePendingTransactions();
    }


    // ---------------------------------------------------------------------

    public void selectTab(String tag) {
        // Goes through TabHost, which calls onTabChanged when the tab changes.
        tabHost.setCurrentTabByTag(tag);
    }

    // ---------------------------------------------------------------------
}
