package com.pelnenix.bearing.client.util.contentproviderutil;

import android.content.ContentProvider;

import com.pelnenix.bearing.client.util.allowedutil.AllowedUtil;
import com.pelnenix.util.CCLogger;

/**
 * A content provider that serves only the packages AllowedUtil allows.
 */
public abstract class SecureContentProvider extends ContentProvider {

    /**
     * Whether [callingPackage] may run [operation]; a refusal is logged under [tag].
     */
    public boolean verifyPackageIsAllowed(String callingPackage, String tag, String operation) {
        if (AllowedUtil.Companion.isAllowed(callingPackage)) {
            return true;
        }
        // This only logs and reports the refusal; subclasses must stop the operation themselves
        // when it returns false.
        CCLogger.warn(tag, operation, "Refused " + operation + " for package " + callingPackage);
        return false;
    }
}
