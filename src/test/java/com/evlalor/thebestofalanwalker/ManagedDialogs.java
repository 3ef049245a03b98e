/*
 * Replaces Robolectric's shadow of showDialog and removeDialog with the real Activity code,
 * reached through the reflector's direct calls on realActivity. As a result, onPrepareDialog runs
 * on every show and removeDialog dismisses the dialog.
 */
package com.evlalor.thebestofalanwalker;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Managed dialogs (showDialog, removeDialog) as Android has them: Robolectric's ShadowActivity
 * calls onPrepareDialog only when it creates a dialog, and its removeDialog leaves the dialog
 * showing. Every test uses it (robolectric.properties), so no sandbox keeps the other shadow.
 */
@Implements(Activity.class)
public class ManagedDialogs extends ShadowActivity {
    @ForType(Activity.class)
    interface Framework {
        /**
         * Direct invokes Activity's own method body and skips the shadow, so these calls don't
         * come back into this class.
         */
        @Direct
        boolean showDialog(int id, Bundle args);

        @Direct
        void removeDialog(int id);
    }

    @Implementation
    @Override
    protected boolean showDialog(int id, Bundle args) {
        return reflector(Framework.class, realActivity).showDialog(id, args);
    }

    @Implementation
    @Override
    protected void removeDialog(int id) {
        reflector(Framework.class, realActivity).removeDialog(id);
    }
}
