/*
 * Shows who is signed in and one button that either signs out or starts an interactive sign-in,
 * chosen by UserAccount.isSignedIn at click time. The view is inflated once. Each resume reapplies
 * the DataManager.showUserAccount visibility and the text, and a finished sign-in refreshes the
 * text through its callback.
 */
package com.draritia.pppbase;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import kotlin.Unit;

/**
 * The account controls of the Settings tab: who is signed in, with sign in and sign out.
 */
public class UserAccountDialogFragment extends Fragment {
    private TextView accountText;
    private Button accountButton;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_user_account, container, false);
        accountText = view.findViewById(R.id.accountText);
        accountButton = view.findViewById(R.id.accountButton);
        accountButton.setOnClickListener(this::onAccountButtonClick);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshAccountState();
    }

    /**
     * Only the sign-in path refreshes the text from here. Signing out leaves the label as it was
     * until the next refreshAccountData call.
     */
    private void onAccountButtonClick(View button) {
        if (UserAccount.isSignedIn()) {
            UserAccount.shared().clearState();
        } else {
            // The callback implements a Kotlin function type, so it returns Unit.INSTANCE. The
            // text is re-read from UserAccount rather than taken from the signedIn argument.
            UserAccount.signInInteractive(null, null, false, signedIn -> {
                refreshAccountData();
                return Unit.INSTANCE;
            });
        }
    }

    // Shown as DataManager.showUserAccount says.
    public void refreshAccountState() {
        // requireView throws when no view exists, so this may only be called between onCreateView
        // and the view's destruction.
        requireView().setVisibility(DataManager.shared().showUserAccount ? View.VISIBLE : View.GONE);
        refreshAccountData();
    }

    public void refreshAccountData() {
        // The fields are null until onCreateView has run, so a sign-in callback that arrives
        // earlier does nothing.
        if (accountText == null) {
            return;
        }
        boolean signedIn = UserAccount.isSignedIn();
        accountText.setText(signedIn ? "Signed in as " + UserAccount.shared().get_username() : "Not signed in");
        accountButton.setText(signedIn ? "Sign Out" : "Sign In");
    }
}
