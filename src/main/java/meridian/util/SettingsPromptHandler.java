/*
 * Handles a network that needs sign-in. It shows a non-cancelable dialog offering wireless
 * settings or cancel. At the same time it registers a connectivity receiver. When a connection
 * comes up, the receiver unregisters itself, dismisses the dialog and calls refresh(). Cancel only
 * calls canceled(). The receiver stays registered until a connection arrives or the caller
 * unregisters the returned instance.
 */
package meridian.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

import org.melmetro.myguide.R;

/**
 * Asks the user to sign in to a captive network, and tells the caller when the connection
 * changes so it can try again.
 */
public class SettingsPromptHandler {
    public interface SettingsPromptRefreshListener {
        void canceled();
        void refresh();
    }

    /**
     * Shows the prompt and returns the receiver it registered for connectivity changes; the
     * receiver calls refresh() once connected and unregisters itself.
     */
    public static BroadcastReceiver promptForCaptiveNetwork(final Activity activity, final SettingsPromptRefreshListener listener) {
        // Not cancelable, so back or an outside tap cannot dismiss it. One of the two buttons must
        // be used.
        final AlertDialog dialog = new AlertDialog.Builder(activity)
                .setMessage(R.string.captive_network_message)
                .setCancelable(false)
                .setPositiveButton(R.string.captive_network_settings, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        // Opening settings does not unregister the receiver, so a connection made
                        // there still triggers refresh.
                        activity.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
                    }
                })
                .setNegativeButton(R.string.captive_network_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        // The receiver is left registered here. The caller holds the returned
                        // receiver to unregister it.
                        listener.canceled();
                    }
                })
                .create();
        dialog.show();

        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Reads the current active network instead of the intent's extras, so any
                // connectivity broadcast is re-checked against the real state.
                NetworkInfo network = ((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
                if (network != null && network.isConnected()) {
                    // Unregistering first stops later broadcasts from calling refresh() a second
                    // time.
                    activity.unregisterReceiver(this);
                    dialog.dismiss();
                    listener.refresh();
                }
            }
        };
        // Registered after show(), so the dialog exists before any broadcast can dismiss it.
        activity.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        return receiver;
    }
}
