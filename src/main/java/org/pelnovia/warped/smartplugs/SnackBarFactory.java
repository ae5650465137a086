/*
 * Shows a long Material Snackbar with a string resource on the fragment's root view, so it needs a
 * fragment whose view exists.
 */
package org.pelnovia.warped.smartplugs;

import android.app.Fragment;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

import com.google.android.material.snackbar.Snackbar;

/**
 * Shows messages given as string resource ids on a fragment's view.
 */
final class SnackBarFactory {

    private SnackBarFactory() {
        // No instances.
    }

    public static void showSnackBar(@NonNull Fragment fragment, @StringRes int stringResId) {
        Snackbar.make(fragment.getView(), stringResId, Snackbar.LENGTH_LONG).show();
    }
}
