/*
 * Shows the action list after a QR scan and carries out the chosen action on the scanned text. The
 * labels come from the "dialogItems" argument and the text from the "scanResult" argument. Web
 * links open through the IntentBuilder safety check, and other text is turned into an in-app
 * intent. MECARD text is saved as a contact unless one with the same display email already exists,
 * and then the event guide is reopened. Cancel restarts the scanner with the active event. After
 * any choice the hosting activity is finished.
 */
package com.pelnenix.bearing.client.eventguide.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.SQLException;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.webkit.URLUtil;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.contactsharing.ContactSharingHandler;
import com.pelnenix.bearing.client.eventguide.controller.QRScanController;
import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.model.Contact;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.util.CCLogger;

public class PostScanDialogFragment extends DialogFragment {

    private static final String TAG = PostScanDialogFragment.class.getSimpleName();

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // getArguments() is used without a null check, so the fragment must be created with an
        // arguments bundle.
        String scannedResult = getArguments().getString("scanResult");
        final String[] dialogItems = (String[]) getArguments().get("dialogItems");
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());

        // Items are matched by their visible text, so each label must equal a case string exactly.
        // Any other label falls to default and only finishes the activity.
        dialogBuilder.setItems(dialogItems, (DialogInterface dialog, int which) -> {
                if (dialogItems != null)
                    switch (dialogItems[which]) {
                        case "Follow Link":
                            if (!TextUtils.isEmpty(scannedResult)) {
                                IntentBuilder intentBuilder = new IntentBuilder();

                                // Only http and https text goes through startActivityIfSafeIntent.
                                // Anything else is handed to buildBaseActivityIntentFromNxUrl and
                                // started directly.
                                if (URLUtil.isHttpUrl(scannedResult) || URLUtil.isHttpsUrl(scannedResult)) {
                                    intentBuilder.startActivityIfSafeIntent(requireActivity(), scannedResult);
                                } else {
                                    Intent intent = intentBuilder.buildBaseActivityIntentFromNxUrl(getActivity(), scannedResult);
                                    startActivity(intent);
                                }

                                // The raw scanned text is toasted after either activity start.
                                showToast("Details: '" + scannedResult + "'");
                            }
                            break;
                        case "Add as Contact":
                            addAsContact(scannedResult, getActivity());
                            break;
                        // Cancel reopens the scanner with the active event in its extras.
                        // FLAG_ACTIVITY_NEW_TASK is set because this activity is about to finish.
                        case "Cancel":
                            Bundle extras = new Bundle();
                            extras.putParcelable("com.pelnenix.activeEvent", ActiveEventHelper.getActiveEvent(getActivity()));
                            Intent intent = new Intent(getActivity(), QRScanController.class);
                            intent.putExtras(extras);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                            break;
                        default:
                            break;
                    }

                // This runs after every branch, including Cancel and unknown labels, so the host
                // activity always closes once an item is picked.
                getActivity().finish();
        });

        return dialogBuilder.create();
    }

    /**
     * Only text starting with "MECARD" is parsed. Other text reaches the final toast. A MECARD
     * that parses to null returns with no toast and no navigation.
     */
    private void addAsContact(String scannedResult, Context context) {
        if (scannedResult.startsWith("MECARD")) {
            Contact contact = Contact.fromMecard(scannedResult);

            if (contact == null)
                return;

            Contact existingContact = null;
            // With no display email the criteria stay empty, so no lookup runs and the parsed
            // contact is always saved as new.
            String criteria = "";
            String displayEmail = contact.getDisplayEmail();
            if (displayEmail != null) {
                // quotes are doubled so the scanned value stays inside the SQL string literal
                criteria = " display_email = '" + displayEmail.replace("'", "''") + "'";
            }

            if (!TextUtils.isEmpty(criteria)) {
                try {
                    existingContact = SyncObject.findFirstByCriteria(Contact.class, criteria);
                } catch (SQLException e) {
                    CCLogger.error(TAG, "there was an error while trying to query for contacts. This might be due to a malformed SQL query.");
                }
            }

            String fullName = contact.fullNameWithSuffix();

            if (existingContact == null) {
                try {
                    contact.save();
                    showToast(getResources().getString(R.string.contacts_my_contacts_added, fullName));
                } catch (Exception e) {
                    // A failed save is only logged. No toast is shown, but the code below still
                    // starts the event guide.
                    CCLogger.error(TAG, "onActivityResult", "An error occured while saving contact information.", e);
                }
            } else {
                showToast(getResources().getString(R.string.contacts_my_contacts_exists, fullName));
                // The stored contact replaces the parsed one, so its oid is used to build the url
                // below.
                contact = existingContact;
            }

            // return to the event guide, which opens the contact details next
            String nexusUrl = new ContactSharingHandler().getNxUrlForContact(contact.getOid());
            // The event guide is started either way. The raw-text toast below is reached only when
            // this url is empty.
            boolean canLoadNexusUrl = !TextUtils.isEmpty(nexusUrl);


            Intent intent = new IntentBuilder().buildEventGuideReturnIntent(getContext());
            intent.putExtra("nx_url_to_open_next", nexusUrl);
            startActivity(intent);

            if (canLoadNexusUrl) {
                return;
            }
        }

        showToast("Details: '" + scannedResult + "'");
    }

    public void showToast(String message) {
        // Null or empty messages are ignored. Toasts appear at the top with a 20 pixel vertical
        // offset.
        if (TextUtils.isEmpty(message)) return;
        Toast toast = Toast.makeText(getActivity(), message, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.TOP, 0, 20);
        toast.show();
    }
}
