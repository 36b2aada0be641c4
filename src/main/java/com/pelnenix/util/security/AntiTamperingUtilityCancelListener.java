/*
 * Acts as a single shared dialog cancel listener that passes the cancelled dialog to
 * AntiTamperingUtility.onCancelDialog and then throws.
 */
package com.pelnenix.util.security;

import android.content.DialogInterface;

public final class AntiTamperingUtilityCancelListener implements DialogInterface.OnCancelListener {
    /**
     * The constructor is private, so this is the only instance that exists.
     */
    public static final AntiTamperingUtilityCancelListener INSTANCE = new AntiTamperingUtilityCancelListener();
    private AntiTamperingUtilityCancelListener() {
        super();
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        AntiTamperingUtility.onCancelDialog(dialog);
        throw(null);
    }
}
