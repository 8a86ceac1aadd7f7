package com.seldevel.app;

import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInstaller;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPackageInstaller;

/**
 * Stand-in for the system installer: it answers each committed session as the system does, with
 * EXTRA_STATUS: first pending the user's action, with the intent of its confirmation screen, then
 * success once that screen is confirmed (Robolectric's own commit sends no status at all).
 */
@Implements(PackageInstaller.Session.class)
public class SystemInstaller extends ShadowPackageInstaller.ShadowSession {
    /** The action of the installer's confirmation screen. */
    public static final String CONFIRM_INSTALL = "android.content.pm.action.CONFIRM_INSTALL";
    private static IntentSender waiting;

    @Implementation
    @Override
    protected void commit(IntentSender statusReceiver) {
        waiting = statusReceiver;
        send(new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
                .putExtra(Intent.EXTRA_INTENT, new Intent(CONFIRM_INSTALL)));
    }

    /** The user confirms the installer's screen: the session succeeds. */
    public static void confirm() {
        send(new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS));
    }

    private static void send(Intent status) {
        try {
            waiting.sendIntent(RuntimeEnvironment.getApplication(), 0, status, null, null);
        } catch (IntentSender.SendIntentException e) {
            throw new IllegalStateException(e);
        }
    }
}
