/*
 * Shows the contacts of the set meta given through updateSetMetaManager, one row of several lines
 * each, built on the UI thread. Rows are rebuilt when the view is created, when the fragment is
 * shown again and when the set meta changes. With no set meta the list is empty. Restricted
 * contacts are left out while Util.isPasswordChanged reports true for the set meta and the user is
 * not verified for it.
 */
package com.draritia.pppbase;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;

import androidx.annotation.NonNull;
import androidx.fragment.app.ListFragment;

import com.draritia.pppbase.models.Contact;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Lists the active set meta's contacts in their sort order; restricted ones only once the set's
 * restricted data is unlocked.
 */
public class ContactsFragment extends ListFragment implements TabFragment {
    private SetMetaManager setMetaManager;

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        reloadContacts();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            reloadContacts();
        }
    }

    public void updateSetMetaManager(SetMetaManager manager) {
        setMetaManager = manager;
        reloadContacts();
    }

    public void reloadContacts() {
        runOnUiThread(() -> {
            if (getView() == null) {
                return;
            }
            List<Contact> contacts = new ArrayList<>();
            // Read once into a local, so an updateSetMetaManager during a rebuild cannot switch
            // set metas halfway through.
            SetMetaManager manager = setMetaManager;
            if (manager != null) {
                // The saved contacts are read when the server's have not arrived.
                if (manager.getContacts() == null) {
                    // A failed load is only logged. The list is then built from whatever contacts
                    // the manager holds, possibly none.
                    try {
                        manager.loadContacts(null);
                    } catch (Exception e) {
                        Util.logDebug("No saved contacts: " + e.getMessage());
                    }
                }
                boolean unlocked = !Util.isPasswordChanged(manager) || UserAccount.isUserVerified(manager.getId());
                if (manager.getContacts() != null) {
                    for (Contact contact : manager.getContacts()) {
                        if (unlocked || !contact.getRestricted()) {
                            contacts.add(contact);
                        }
                    }
                }
            }
            // List.sort is stable, so contacts with the same sort order keep the manager's order.
            contacts.sort(Comparator.comparingInt(Contact::getSortOrder));
            List<String> rows = new ArrayList<>();
            for (Contact contact : contacts) {
                rows.add(describe(contact));
            }
            setListAdapter(new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_1, rows));
        });
    }

    private static String describe(Contact contact) {
        // The name comes first, then one line per non-empty field. Empty and null fields add no
        // line.
        StringBuilder sb = new StringBuilder(contact.getName());
        appendLine(sb, contact.getOrganization());
        appendLine(sb, contact.getTitle());
        for (Contact.ContactNumber number : contact.getNumber()) {
            appendLine(sb, number.getLabel() + ": " + number.getNumber());
        }
        appendLine(sb, contact.getEmail());
        appendLine(sb, contact.getStreet());
        // Empty parts drop out together with their separators: City, ST and 12345 give City, ST
        // 12345, and without the state City 12345. The country then follows after a comma.
        String place = join(join(contact.getCity(), contact.getState(), ", "), contact.getZip(), " ");
        appendLine(sb, join(place, contact.getCountry(), ", "));
        return sb.toString();
    }

    private static void appendLine(StringBuilder sb, String line) {
        if (line != null && !line.isEmpty()) {
            sb.append('\n').append(line);
        }
    }

    private static String join(String a, String b, String separator) {
        // When a is empty, b is returned as it is, null included, and appendLine then skips it.
        if (a == null || a.isEmpty()) {
            return b;
        }
        return b == null || b.isEmpty() ? a : a + separator + b;
    }

    // Views are touched on the UI thread only, whichever thread updated the set.
    private void runOnUiThread(Runnable runnable) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(runnable);
        }
    }
}
