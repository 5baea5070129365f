/*
 * Shows the known protocol sets as a single-choice list and drives adding, downloading, updating,
 * selecting and deleting them, along with the e-mail and help menus. Most network steps go through
 * DownloadManager.refreshIndex with a Kotlin-style callback. That callback either carries the flow
 * on or ends in onDownloadFailed, which re-enables the add and update buttons on the UI thread.
 * When Util.hasTargetVersion() is true, the add path runs startDownload: terms of service, then a
 * size warning, then the download. Otherwise it opens AddProtocolActivity. Updates are offered one
 * set at a time through the pendingSets queue, which collectPendingSets fills and
 * showNextUpdatePrompt drains.
 */
package com.draritia.pppbase;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.FragmentContainerView;

import kotlin.Unit;

import java.util.ArrayList;
import java.util.NoSuchElementException;
import java.util.Objects;

public class ProtocolListFragment extends androidx.fragment.app.ListFragment implements TabFragment {
    private String tabTitle;
    private ImageButton addButton;
    private ImageButton updateButton;
    private FragmentContainerView accountContainer;

    /**
     * Raw list of SetMetaManager objects still waiting for an update prompt. Null means no update
     * walk is in progress. restoreButtons and onUpdateDone test it to decide whether to prompt for
     * the next set.
     */
    private ArrayList pendingSets;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //Create view from layout
        View view;
        // The layout is chosen by mode, but both layouts are expected to hold the add, update, web
        // and help buttons and the account container. Each findViewById result below is used
        // without a null check.
        if (Util.hasTargetVersion()) {
            view = inflater.inflate(R.layout.fragment_protocols, container, false);
        }
        else {
            view = inflater.inflate(R.layout.fragment_filterable_list, container, false);
        }

        // Initialize buttons
        addButton = view.findViewById(R.id.addButton);
        // The click listeners only forward to private methods. Each handler starts with its own
        // isEnabled check because the buttons are also disabled while work is running.
        addButton.setOnClickListener(this::onAddButtonClick);
        updateButton = view.findViewById(R.id.updateButton);
        updateButton.setOnClickListener(this::onUpdateButtonClick);

        accountContainer = view.findViewById(R.id.accountFragmentContainer);

        ImageButton emailButton = view.findViewById(R.id.webButton);
        emailButton.setOnClickListener(this::onEmailButtonClick);

        ImageButton helpButton = view.findViewById(R.id.helpButton);
        helpButton.setOnClickListener(this::onHelpButtonClick);

        return view;
    }

    private void onAddButtonClick(View button) {
        handleAddClick();
    }

    /**
     * Shared by the add button and the first-download prompt. The enabled check makes a second tap
     * a no-op while an add is in progress.
     */
    private void handleAddClick() {
        //Return if button is disabled
        if (!addButton.isEnabled())
            return;
        Util.logCaller();

        //Disable the button
        addButton.setEnabled(false);

        // With a target version only one set may be active. If one already exists, this returns
        // with the add button still disabled; onResume and restoreButtons are the places that
        // enable it again.
        if (Util.hasTargetVersion()) {
            //Check if another set has already been added
            if (DataManager.getActiveSet() != null) {
                Util.logError(Util.getFormattedText(R.string.error_one_protocol_at_a_time));
                return;
            }

            startDownload();
        }
        else {
            //Disable the update button until this is done
            updateButton.setEnabled(false);

            //Update and go to list
            if (DownloadManager.getInstance().isRefreshStale() ) {
                // A stale index is refreshed first so that AddProtocolActivity sees current data.
                // The activity only opens from onAddDownloadResult when the refresh succeeds.
                DownloadManager.getInstance().refreshIndex(null, true, this::onAddDownloadResult);
            }
            else {
                openAddProtocol();
            }
        }
    }

    private void openAddProtocol() {
        startActivity(new Intent(Util.getAppContext(), AddProtocolActivity.class));
    }

    /**
     * The download callbacks return Unit.INSTANCE because DownloadManager takes a Kotlin function
     * of (Boolean, SetManager). A false result always routes to onDownloadFailed.
     */
    private Unit onAddDownloadResult(Boolean result, SetManager set) {
        if (result) {
            openAddProtocol();
        }
        else {
            onDownloadFailed();
        }
        return Unit.INSTANCE;
    }

    /**
     * A successful refresh calls startDownload again, which re-checks isRefreshStale before going
     * on to the terms-of-service step.
     */
    private Unit onSetDownloadResult(Boolean result, SetManager set) {
        if (result) {
            startDownload();
        }
        else {
            onDownloadFailed();
        }
        return Unit.INSTANCE;
    }

    /**
     * Both buttons are disabled here. They are re-enabled either in collectPendingSets after a
     * successful index refresh or in restoreButtons after a failed one.
     */
    private void onUpdateButtonClick(View button) {
        //Return if button is disabled
        if (!updateButton.isEnabled())
            return;

        //Disable the add button until this is done
        addButton.setEnabled(false);

        //Disable the button
        updateButton.setEnabled(false);

        //Update
        DownloadManager manager = DownloadManager.getInstance();
        manager.refreshIndex(null, true, this::onPendingSetsResult);
    }

    private Unit onPendingSetsResult(Boolean result, SetManager set) {
        if (result) {
            collectPendingSets();
        }
        else {
            onDownloadFailed();
        }
        return Unit.INSTANCE;
    }

    /**
     * The option list is copied into a final array so that the lambda can map the tapped index
     * back to its label. dispatchHelpSelection then matches that label against its string cases.
     */
    private void onEmailButtonClick(View button) {
        ArrayList<String> items = new ArrayList<>();

        // The outdated report is offered when there is no target version, or when a set is active.
        // showOutdatedReport checks for an active set again itself.
        if (!Util.hasTargetVersion() || DataManager.getActiveSet() != null) {
            items.add("Report Outdated Protocol");
        }
        items.add("Share This App");
        items.add("Ask a Question");
        items.add("Report a Bug");

        final String[] sendOptions;
        sendOptions = new String[items.size()];
        items.toArray(sendOptions);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Send E-Mail...");
        builder.setItems(sendOptions, (dialog, which) -> onEmailOptionSelected(sendOptions, dialog, which));
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void onEmailOptionSelected(String[] items, DialogInterface dialog, int which) {
        dispatchHelpSelection(items[which]);
    }

    /**
     * Menu entries depend on mode, feature flag, active set and build type. Labels added here must
     * match the case strings in dispatchHelpSelection exactly, or the tap does nothing.
     */
    private void onHelpButtonClick(View button) {
        ArrayList<String> items = new ArrayList<>();

        items.add("Read App Messages");
        items.add("Visit Website");
        items.add("Terms of Service (Website)");
        items.add("Copyright Notices (Website)");
        items.add("Downloading Updates");
        if (Util.isFeatureEnabled()) {
            items.add("Can't Find My Protocols");
        }

        SetManager activeSet = DataManager.getActiveSet();
        if (!Util.hasTargetVersion()) {
            items.add("Requesting Protocols");
            items.add("Deleting Protocols");
        }
        else {
            // Delete and acknowledge only make sense for an active set, so both are added only
            // when one exists.
            if (activeSet != null)
            {
                items.add("Delete Protocol");
            }
            if (activeSet != null && UserAccount.requiresAck(activeSet)) {
                // The label here is a formatted string resource. It reaches the "Acknowledge
                // Receipt" case only if that text equals the case label exactly.
                items.add(Util.getFormattedText(R.string.msg_confirm_receipt));
            }
        }
        // A debug build gets the debug items and the beta items. A beta build gets only the two
        // beta items, because the middle check accepts either code.
        if (Util.getBuildTypeCode() == Util.getDebugVersionCode()) {
            items.add("DEBUG: Force update");
            items.add("DEBUG: Set DebugMode to Debug");
        }
        if (Util.getBuildTypeCode() == Util.getDebugVersionCode() || Util.getBuildTypeCode() == Util.getBetaVersionCode()) {
            items.add("BETA: Set DebugMode to Beta");
            items.add("BETA: Set DebugMode to None");
        }
        if (Util.getBuildTypeCode() == Util.getDebugVersionCode()) {
            items.add("DEBUG: Use Live Server");
            items.add("DEBUG: Use Dev Server");
            items.add("DEBUG: Use Demo Server");
            items.add("DEBUG: Use Next Server");
            items.add("DEBUG: Use Localhost Server");
        }

        final String[] helpOptions;
        helpOptions = new String[items.size()];
        items.toArray(helpOptions);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Help...");
        builder.setItems(helpOptions, new HelpItemListener(this, helpOptions));
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Dispatch is by label text, so a selection with no matching case falls through the switch and
     * has no effect. Most cases hand off to Util helpers for e-mail, URLs, toasts and messages.
     */
    private void dispatchHelpSelection(String selection) {
        String appName = Util.getDebugHeader();
        DataManager data = DataManager.shared();
        switch (selection) {
            case "Report Outdated Protocol":
                showOutdatedReport();
                break;

            case "Share This App":
                Util.sendEmail(null, appName + " app", ("I've been using this app, '" + appName + "' to view EMS protocols on my mobile device. " +
                                "Visit https://www.vendor.example for more info!"), false, null);
                break;

            case "Ask a Question":
                Util.sendEmail("support@vendor.example", "A question regarding " + appName, (
                        "I have a question regarding " + appName + ":\n\n\n"), true, null);
                break;

            case "Report a Bug":
                Util.sendEmail("support@vendor.example", appName + " bug report", (
                        "Please describe the bug (including what happened and what you were doing when it happened) in detail below:\n\n\n"), true, null);
                break;

            case "Requesting Protocols":
                Util.showToast("To request a protocol please visit https://www.vendor.example", Toast.LENGTH_LONG);
                break;

            case "Terms of Service (Website)":
                Util.openUrl(Util.getTosLocation());
                break;

            case "Copyright Notices (Website)":
                Util.openUrl(Util.getSupportText());
                break;

            case "Visit Website":
                Util.openUrl("https://www.vendor.example");
                break;

            case "Deleting Protocols":
                Util.showToast("To delete a protocol press down on it for the context menu.", Toast.LENGTH_LONG);
                break;

            case "Delete Protocol":
                //Confirm before deleting the active protocol
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
                dialogBuilder.setMessage("Delete protocol contents?").setTitle("Delete Protocol").setCancelable(true).
                        setPositiveButton("Confirm", new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // The active set is read again when Confirm is tapped, since it
                                // may have changed while the dialog was open. If no set is active,
                                // the dialog just closes.
                                if ( DataManager.getActiveSet() != null)
                                    DataManager.getActiveSet().getSetMetaManager().reset();
                                dialog.dismiss();
                            }
                        }).
                        setNegativeButton("Cancel", new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });
                // Create the AlertDialog object and show it
                AlertDialog deleteDialog = dialogBuilder.create();
                deleteDialog.show();
                break;

            case "Downloading Updates":
                Util.showToast("Tap the Update button to download protocol updates. If it doesn't find an update for your protocol and you believe this to be an error then tap the E-Mail button and choose \"Report Outdated Protocol\".", Toast.LENGTH_LONG);
                break;

            // Ignored messages are reset before showing, so messages the user dismissed earlier
            // are shown again. The toast appears only when showAppMessages reports that nothing
            // was shown.
            case "Read App Messages":
                data.resetIgnoredMessages();
                if (!data.showAppMessages()) {
                    Toast.makeText(DataManager.requireTabActivity(), R.string.msg_no_app_messages, Toast.LENGTH_LONG).show();
                }
                break;

            case "Can't Find My Protocols":
                Util.showGooglePlayDialog(R.string.protocol_not_sponsored, "If your protocols are listed on https://www.vendor.example but are missing here then they are not sponsored in PPP Agency. They can be found in Paramedic Protocol Provider.",
                        "https://play.google.com/store/apps/details?id=com.vendor.paramedicprotocolprovider");
                break;

            // These three cases switch the stored build type through Util.setBuildType. This
            // changes which debug and beta entries the next help menu lists.
            case "BETA: Set DebugMode to None":
                Util.setBuildType(Util.getSecondaryBuildCode());
                Util.showToast("DebugMode set to None.", Toast.LENGTH_SHORT);
                break;

            case "BETA: Set DebugMode to Beta":
                Util.setBuildType(Util.getBetaVersionCode());
                Util.showToast("DebugMode set to Beta.", Toast.LENGTH_SHORT);
                break;

            case "DEBUG: Set DebugMode to Debug":
                Util.setBuildType(Util.getDebugVersionCode());
                Util.showToast("DebugMode set to Debug.", Toast.LENGTH_SHORT);
                break;

            // The server cases each set both the API and the portal base in DataManager. They
            // persist the pair with saveState right away.
            case "DEBUG: Use Live Server":
                data.useServer = "https://api.vendor.example/";
                data.usePortal = "https://portal.vendor.example/";
                data.saveState();
                break;

            case "DEBUG: Use Dev Server":
                data.useServer = "https://api.dev.vendor.example/";
                data.usePortal = "https://portal.dev.vendor.example/";
                data.saveState();
                break;

            case "DEBUG: Use Demo Server":
                data.useServer = "https://api.demo.vendor.example/";
                data.usePortal = "https://portal.demo.vendor.example/";
                data.saveState();
                break;

            case "DEBUG: Use Next Server":
                data.useServer = "https://api.next.vendor.example/";
                data.usePortal = "https://portal.next.vendor.example/";
                data.saveState();
                break;

            case "DEBUG: Use Localhost Server":
                data.useServer = "http://10.0.2.2:8000/";
                data.usePortal = "http://10.0.2.2:3000/";
                data.saveState();
                break;

            case "Acknowledge Receipt":
                // requireNonNull throws if the active set went away after the menu was built. The
                // acknowledgement is saved before the acknowledgment prompt is shown again for the
                // same set.
                SetManager set = DataManager.getActiveSet();
                Objects.requireNonNull(set).acknowledge(null);
                DataManager.shared().saveState();
                UserAccount.promptForAcknowledgment(DataManager.getActiveSet(), null);
                break;

            case "DEBUG: Force update":
                // This reuses the variable declared in the previous case, because a Java switch
                // shares one scope across its cases. Nothing happens when no set is active.
                set = DataManager.getActiveSet();
                if (set != null) {
                    forceSetUpdate(set.getSetMetaManager());
                }
                break;
        }
    }

    /**
     * A named listener holding the fragment and the label array. Its onClick does the same
     * index-to-label dispatch as the lambda used by the e-mail dialog.
     */
    private static class HelpItemListener implements DialogInterface.OnClickListener {
        final ProtocolListFragment fragment;
        final String[] items;

        HelpItemListener(ProtocolListFragment fragment, String[] items) {
            this.fragment = fragment;
            this.items = items;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            fragment.dispatchHelpSelection(items[which]);
        }
    }

    private void onListItemClick(AdapterView l, View v, int position, long id) {
        selectSet(position);
    }

    public void refreshAccountFragment() {
        // getFragment returns whatever fragment the container holds, cast to the account dialog
        // type. Nothing is refreshed when the container is empty.
        UserAccountDialogFragment fragment = (UserAccountDialogFragment) accountContainer.getFragment();
        if (fragment != null) {
            fragment.refreshAccountData();
        }
    }

    /**
     * Flow: a stale index is refreshed first, then the target version's meta manager is looked up.
     * The terms of service are shown next; accepting them leads to the size warning, then to
     * downloadSet. Declining ends in onDownloadFailed.
     */
    public void startDownload() {
        DataManager data = DataManager.shared();
        DownloadManager manager = DownloadManager.getInstance();
        if (manager.isRefreshStale()) {
            manager.refreshIndex(null, true, this::onSetDownloadResult);
            return;
        }

        //Find selected set
        SetMetaManager metaManager;
        try {
            // If the target version has no meta entry, an index refresh starts with no callback
            // and a message is queued instead of the download, and the buttons come back.
            metaManager = data.getSetMetaManager(Util.getTargetVersion());
        } catch (NoSuchElementException ex) {
            manager.refreshIndex(null, false, null);
            Util.queueMessage(R.string.error_protocol_not_found, Util.getFormattedText(R.string.error_protocol_not_found_details, Util.getDebugHeader()), null, true, false, false, false);
            onDownloadFailed();
            return;
        }

        //Set download size warning callback for after ToS is accepted
        Runnable nextDialog = () -> downloadSet(manager, metaManager);
        DialogInterface.OnClickListener callback = (dialog, which) -> showDownloadSizeWarning(metaManager, nextDialog, dialog, which);

        Util.showTermsOfService(callback, this::onDownloadDeclined);
    }

    void downloadSet(DownloadManager manager, SetMetaManager metaManager) {
        // Passing a meta manager rather than null asks refreshIndex to act on that set. Its result
        // arrives in onDownloadFinished.
        manager.refreshIndex(metaManager, true, this::onDownloadFinished);
    }

    private Unit onDownloadFinished(Boolean result, SetManager set) {
        if (result) {
            Util.logCaller();
            // The UI work is posted to the UI thread because it touches views and the list
            // adapter. The password prompt is skipped for sets that still need acknowledgment.
            requireActivity().runOnUiThread(() -> refreshAfterDownload(set));
        }
        else {
            onDownloadFailed();
        }
        return Unit.INSTANCE;
    }

    private void refreshAfterDownload(SetManager set) {
        // reloadList shows the new set and re-enabling add undoes the disable from handleAddClick.
        // scheduleButtonVisibilityUpdate then hides add and shows update once a set is active.
        reloadList();
        addButton.setEnabled(true);
        scheduleButtonVisibilityUpdate();
        if (set != null && !UserAccount.requiresAck(set)) {
            Util.promptPassword(R.string.app_message_select_your_schools_resources);
        }
    }

    void onDownloadDeclined(DialogInterface dialog, int which) {
        onDownloadFailed();
    }

    private void onDownloadDismissed(DialogInterface dialog) {
        onDownloadFailed();
    }

    private static void cancelDialog(DialogInterface dialog, int which) {
        dialog.cancel();
    }

    private static void runCallback(Runnable callback, DialogInterface dialogInterface, int which) {
        callback.run();
    }

    /**
     * The size is the cumulative file size of the set's document set in bytes. Zero, including the
     * case with no singular set manager, skips the prompt and runs the download straight away. For
     * example, 5,242,880 bytes is shown as 5.0 MB.
     */
    void showDownloadSizeWarning(SetMetaManager meta, Runnable okCallback, DialogInterface dialog, int which) {
        int downloadSize = 0;
        if (meta.getSingularSetManager() != null)
            downloadSize = meta.getSingularSetManager().getDocumentSet().getCumulativeFileSize();

        if ( downloadSize == 0 )
        {
            okCallback.run();
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(Util.getVisibleActivity());
        // Cancel calls dialog.cancel, so both it and a back press reach onDownloadDismissed and
        // restore the buttons. The positive button only dismisses, so the cancel listener does not
        // fire on the download path.
        builder.setMessage(Util.getFormattedText(R.string.prompt_download_size_warning, (downloadSize / 1024.0 / 1024.0)))
                .setTitle(R.string.prompt_download_size_warning_header)
                .setCancelable(true)
                .setPositiveButton(R.string.prompt_download_option_okay,
                        (dialogInterface, i) -> runCallback(okCallback, dialogInterface, i))
                .setNegativeButton(R.string.prompt_download_option_cancel,
                        (dialogInterface, i) -> cancelDialog(dialogInterface, i))
                .setOnCancelListener(this::onDownloadDismissed);

        AlertDialog downloadPrompt = builder.create();
        downloadPrompt.show();
    }

    /**
     * The first-download prompt is shown only while no known set has a loaded singular set
     * manager. A single loaded set suppresses it.
     */
    public void promptInitialDownload() {
        //Check if any other protocols have been downloaded before initial alert
        for (SetMetaManager metaManager : DataManager.shared().getSetMetaManagers().values()) {
            if (metaManager.getSingularSetManager() != null && metaManager.getSingularSetManager().isLoaded())
                return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(Util.hasTargetVersion() ? R.string.prompt_first_protocol_download : R.string.prompt_first_protocol_add).setTitle(R.string.prompt_first_protocol_download_header).setCancelable(true).
                setPositiveButton("Yes", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        //Download now, pass-through
                        handleAddClick();
                    }
                }).
                setNegativeButton("No", null);
        // Create the AlertDialog object and show it
        AlertDialog firstDownload = builder.create();
        firstDownload.show();
    }

    /**
     * A null argument means "take the next queued set". With [A, B] queued, the first call removes
     * and shows A, No shows B, and the next No finds the queue empty, nulls it and returns. A
     * non-null argument, as passed by selectSet, shows that set without touching the queue.
     */
    public void showNextUpdatePrompt(SetMetaManager set) {
        if (set == null) {
            //Take the next pending update
            if (pendingSets == null || pendingSets.size() == 0) {
                pendingSets = null;
                return;
            } else {
                set = (SetMetaManager) pendingSets.remove(0);
            }
        }

        scheduleButtonVisibilityUpdate();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        //Get size to prompt user of warning
        int download_size = 0;
        String setMessage = Util.getFormattedText(R.string.prompt_update, set.getDisplayName());

        if (set.getSingularSetManager() != null)
            download_size = set.getSingularSetManager().getDocumentSet().getCumulativeFileSize();

        // The size line is appended only for a non-zero size, using the same bytes-to-MB
        // conversion as the download warning.
        if (download_size != 0 )
        {
            setMessage = setMessage + "\n\n" + Util.getFormattedText(R.string.prompt_download_size, (download_size / 1024.0 / 1024.0));
        }

        // A copy is taken because set is reassigned above and the Yes lambda needs an effectively
        // final variable.
        SetMetaManager setCopy = set;
        // Yes updates this set and the queue continues from onUpdateDone or restoreButtons. No
        // moves on to the next set. No to All cancels the dialog, and both it and a back press go
        // to clearPendingSets, which ends the walk.
        builder.setMessage(setMessage).setCancelable(true).
                setPositiveButton("Yes", (dialog, which) -> confirmPendingSet(setCopy, dialog, which)).
                setNeutralButton("No", (dialog, which) -> skipCurrentSet(dialog, which)).
                setNegativeButton("No to All", ProtocolListFragment::skipAllDialog).
                setOnCancelListener(this::clearPendingSets);

        // Create the AlertDialog object and show it
        AlertDialog updateDialog = builder.create();
        updateDialog.show();
    }

    private void confirmPendingSet(SetMetaManager set, DialogInterface dialog, int which) {
        //Update and go to list
        forceSetUpdate(set);
        dialog.dismiss();
    }

    private void skipCurrentSet(DialogInterface dialog, int which) {
        //Skip this update and prompt for the next one
        showNextUpdatePrompt(null);
        dialog.dismiss();
    }

    private static void skipAllDialog(DialogInterface dialog, int which) {
        dialog.cancel();
    }

    private void clearPendingSets(DialogInterface dialog) {
        pendingSets = null;
    }

    /**
     * INVALID_POSITION clears the check mark and selects nothing. Any other position checks the
     * row, unloads the current active set and loads the chosen one.
     */
    public void selectSet(int position) {
        IndexListAdapter adapter = (IndexListAdapter) getListAdapter();
        Objects.requireNonNull(adapter);
        if (position == ListView.INVALID_POSITION) {
            getListView().clearChoices();
            adapter.notifyDataSetChanged();
            return;
        }
        getListView().setItemChecked(position, true);

        SetMetaManager metaManager = adapter.getItem(position);

        //Unload any set resources from memory
        SetManager set = DataManager.getActiveSet();
        // The previous set is deactivated and state is saved before unloading it, along with
        // clearing its contact and user data. This means a failed load below leaves no set active
        // rather than a half-unloaded one.
        if (set != null ) {
            DataManager.setActiveSet(null, true);

            DataManager.shared().saveState();

            //If switching protocols then clear contact data
            set.unload();
            set.getSetMetaManager().clearContactData();
            set.getSetMetaManager().clearUserSuppliedData();
        }

        //Load index contents
        try {
            // requireNonNull turns a missing singular set manager into an exception. That
            // exception is handled by the same corrupt-file path as a failed load.
            Objects.requireNonNull(metaManager.getSingularSetManager()).load(null);

            //Load new contact data from current index
            metaManager.loadContacts(null);
        } catch (Exception theEx) {
            //Show message if file is corrupt
            Util.queueMessage(R.string.msg_corrupt_file, theEx.getLocalizedMessage(), null, false, false, false, false);
            // On failure the choice is cleared and the list rebuilt so that no row looks selected
            // while no set is active.
            getListView().clearChoices();
            reloadList();
            return;
        }

        //Load user data
        metaManager.loadUserSuppliedData();

        // The new set becomes active only after its contacts and user data have loaded. State is
        // saved again so that the selection persists.
        DataManager.setActiveSet(metaManager.getSingularSetManager(), true);

        adapter.notifyDataSetChanged();

        DataManager.shared().saveState();

        //Check for pending update
        if (metaManager.getNeedsUpdate()) {
            showNextUpdatePrompt(metaManager);
        }
    }

    public void deleteSetAt(int position) {
        IndexListAdapter adapter = (IndexListAdapter) getListAdapter();
        Objects.requireNonNull(adapter);
        // The set is reset (and no longer active if it was), then the list shows what is left.
        adapter.getItem(position).reset();
        reloadList();
    }

    public void reloadList() {
        DataManager data = DataManager.shared();
        // A fresh adapter is built each time from all meta managers and the sorted regions. The
        // SHOW_DOWNLOADED flag is passed to it.
        IndexListAdapter protocolListAdapter = new IndexListAdapter(Util.getAppContext(), R.layout.listitem_protocol_index,
                new ArrayList<>(data.getSetMetaManagers().values()), data.getSortedRegions(), IndexListAdapter.IndexListFlags.SHOW_DOWNLOADED);

        try
        {
            // requireActivity throws when the fragment is not attached, for example when a
            // download callback arrives late. That exception is caught and logged, so the reload
            // is skipped.
            requireActivity().runOnUiThread(() -> applyListAdapter(protocolListAdapter));
        }
        catch (Exception ex) {
            Util.logDebugMessage(ex.getMessage());
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        IndexListAdapter adapter = (IndexListAdapter) getListAdapter();

        // With a target version and no active set, the first listed set is reset so that a set
        // left over from an earlier session does not linger.
        if (Util.hasTargetVersion() && adapter != null && adapter.getCount() != 0 && DataManager.getActiveSet() == null) {
            adapter.getItem(0).reset();
        }


        // Re-enabling both buttons here is what restores them after AddProtocolActivity or any
        // flow that left them disabled.
        scheduleButtonVisibilityUpdate();
        addButton.setEnabled(true);
        updateButton.setEnabled(true);
    }

    @Override
    public void onStart() {
        super.onStart();

        ListView listView = getListView();
        // Single-choice mode lets setItemChecked highlight the active set. Registering the context
        // menu enables long-press delete.
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        registerForContextMenu(listView);
        listView.setTextFilterEnabled(false);

        //Set onclick for each list item in the view
        listView.setOnItemClickListener(this::onListItemClick);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = requireActivity().getMenuInflater();
        inflater.inflate(R.menu.menu_protocol_index, menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

        switch(item.getItemId()) {
            // The menu info gives the position of the long-pressed row, which is passed on to
            // deleteSetAt.
            case R.id.menu_delete_set:
                Objects.requireNonNull(info);
                deleteSetAt(info.position);
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    private void applyListAdapter(IndexListAdapter protocolListAdapter) {
        setListAdapter(protocolListAdapter);
        int index_num;
        // The checked row follows DataManager's active set, not the last tap. With no active set,
        // INVALID_POSITION is used.
        if (DataManager.getActiveSet() == null)
            index_num = ListView.INVALID_POSITION;
        else
            index_num = protocolListAdapter.positionOf(DataManager.getActiveSet().getSetMetaManager());
        setSelection(index_num);
        getListView().setItemChecked(index_num, true);
    }

    /**
     * This is public and may be called off the UI thread, so the button restore is posted to the
     * UI thread.
     */
    public void onDownloadFailed() {
        Util.logCaller();
        requireActivity().runOnUiThread(() -> restoreButtons());
    }

    private void restoreButtons() {
        addButton.setEnabled(true);
        updateButton.setEnabled(true);
        // A failed update inside the update walk moves on to the next queued set instead of
        // stopping.
        if (pendingSets != null)
            showNextUpdatePrompt(null);
    }

    public void scheduleButtonVisibilityUpdate() {
        // This only runs with a target version, and only once onCreateView has set addButton.
        if (Util.hasTargetVersion() && addButton != null) {
            requireActivity().runOnUiThread(() -> updateButtonVisibility());
        }
    }

    private void updateButtonVisibility() {
        // reloadList posts its adapter change, so the list refresh lands on a later UI loop turn
        // than the visibility change below.
        reloadList();
        // Exactly one of the two buttons is visible: add when no set is active, update when one
        // is.
        if (DataManager.getActiveSet() != null) {
            addButton.setVisibility(View.GONE);
            updateButton.setVisibility(View.VISIBLE);
        }
        else {
            addButton.setVisibility(View.VISIBLE);
            updateButton.setVisibility(View.GONE);
        }

        //Update account controls state
        UserAccountDialogFragment account = (UserAccountDialogFragment) accountContainer.getFragment();
        if (account != null) {
            account.refreshAccountState();
        }
    }

    private void showOutdatedReport() {
        //Check for active protocol
        final SetMetaManager protocolManager;
        // The report checks run in a fixed order. No active set comes first, then a discontinued
        // set, then a pending update, then a stale server. Each shows its own prompt and stops, so
        // an email is only offered when none of them apply.
        if (DataManager.getActiveSet() != null) {
            protocolManager = DataManager.getActiveSet().getSetMetaManager();
        }
        else {
            protocolManager = null;
        }

        if (protocolManager == null) {
            Util.showMessage(R.string.dialog_report_outdated, R.string.error_create_email_no_active_protocol, null, false, false, false, false);
            return;
        }

        //Check for pending reset
        if (protocolManager.getSetMeta().getDiscontinued()) {
            protocolManager.promptReset(true);
            return;
        }

        //Check for pending update
        if (protocolManager.getNeedsUpdate()) {
            protocolManager.promptRemove(true);
            return;
        }

        //Check for update server failure
        if (DownloadManager.getInstance().isRefreshStale()) {
            Util.showMessage(R.string.dialog_report_outdated, R.string.error_create_email_stale_server, null, false, false, false, false);
            return;
        }

        //Open dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage("Do you believe that the protocol for " + protocolManager.getDisplayName() + " is out of date?").setTitle("Report Outdated Protocol").setCancelable(true).
                //Open email for user response
                setPositiveButton("Yes", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        Util.sendEmail("support@vendor.example", "Update Request: " + protocolManager.getDisplayName(), (
                                "Please be as detailed as possible about what needs to be updated. Please include:\n" +
                                        "*If this is a new update, when does it take effect?\n*If there's been a general update, which protocols have changed?\n*If a protocol is missing, which one?\n*If a protocol is wrong or out of date, which one and what is wrong?\n\n" +
                                        "Finally, please check your e-mail for follow-up questions and responses. All received reports are answered promptly!"), false, null);
                        dialog.dismiss();
                    }
                }).
                setNegativeButton("No", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        //Show "no protocol update" message on a "no" response
                        if (!Util.hasTargetVersion()) {
                            Util.showMessage(R.string.dialog_report_outdated, R.string.error_create_email_no_protocol_update, null, false, false, false, false);
                        }
                        dialog.dismiss();
                    }
                });

        // Create the AlertDialog object and show it
        AlertDialog reportDialog = builder.create();
        reportDialog.show();
    }

    /**
     * Used by Yes in the update prompt and by the debug force-update entry. The result arrives in
     * onForceUpdateResult.
     */
    public void forceSetUpdate(SetMetaManager metaManager) {
        //Update and go to list
        DownloadManager manager = DownloadManager.getInstance();
        manager.refreshIndex(metaManager, true, this::onForceUpdateResult);
    }

    private Unit onForceUpdateResult(Boolean result, SetManager set) {
        if (result) {
            Util.logCaller();
            // This posts through the tab activity from DataManager rather than requireActivity, so
            // it does not depend on this fragment being attached.
            DataManager.requireTabActivity().runOnUiThread(() -> onUpdateDone(set));
        }
        else {
            onDownloadFailed();
        }
        return Unit.INSTANCE;
    }

    /**
     * Only the update button is re-enabled here. If an update walk is running, the next prompt
     * takes precedence over the password prompt.
     */
    private void onUpdateDone(SetManager set) {
        reloadList();
        updateButton.setEnabled(true);
        if (pendingSets != null)
            showNextUpdatePrompt(null);
        else if (set != null && !UserAccount.requiresAck(set)) {
            Util.promptPassword(R.string.app_message_select_your_schools_resources);
        }
    }

    /**
     * This runs after a successful index refresh and rebuilds the queue from every meta manager
     * whose getNeedsUpdate is true. An empty result shows the "no updates" message, in its
     * app-review variant when that applies, and leaves pendingSets null.
     */
    private void collectPendingSets() {
        addButton.setEnabled(true);
        updateButton.setEnabled(true);

        pendingSets = new ArrayList();
        for (SetMetaManager metaManager : DataManager.shared().getSetMetaManagers().values()) {
            if (metaManager.getNeedsUpdate())
                pendingSets.add(metaManager);
        }

        //Report when no updates are available
        if (pendingSets.size() == 0) {
            pendingSets = null;
            if (UserAccount.isAppReview())
                Util.showMessage(R.string.dialog_msg_no_updates_available, R.string.desc_no_updates_available_review, null, false, false, false, false);
            else
                Util.showMessage(R.string.dialog_msg_no_updates_available, R.string.desc_no_updates_available, null, false, false, false, false);
        }

        if (pendingSets != null)
            showNextUpdatePrompt(null);
    }

    @Override
    public void onTabReselected() {
    }

    @Override
    public void setTabTitle(String title) {
        tabTitle = title;
    }

    @Override
    public boolean isTabRoot() {
        // This fragment always reports itself as the root of its tab.
        return true;
    }
}
