/*
 * Fetches an update manifest over HTTP with Retrofit and Gson, reads the version entries for this
 * application's package, and compares them with the installed version to decide whether to prompt.
 * CheckUpdate enqueues the request, so the comparison runs later in the callback. Only then does
 * it call BuildUpdateAlertDialog, set up as either a forced, non-cancelable prompt or an optional
 * one. The dialog's button sends the user to the store listing, trying the store app first and a
 * web page second.
 */
package com.elnedor.okulaile.Helpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.crashlytics.android.Crashlytics;
import com.nostra13.universalimageloader.utils.L;
import com.elnedor.okulaile.Models.CheckUpdateService;
import com.elnedor.okulaile.Models.UpdateServiceResponse;
import com.elnedor.okulaile.R;

import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class UpdateControlHelpers {

    /**
     * Returns at once; any dialog appears later from the callback, and a null activity still sends
     * the request but never gets one.
     */
    public static void CheckUpdate(final Activity activity) {

        Retrofit serviceBuilder = new Retrofit.Builder()
                .baseUrl("http://updates.schoolapp.example/")
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        CheckUpdateService service = serviceBuilder.create(CheckUpdateService.class);

        Call<UpdateServiceResponse> respond = service.getJson();

        respond.enqueue(new Callback<UpdateServiceResponse>() {
            @Override
            public void onResponse(Call<UpdateServiceResponse> call, Response<UpdateServiceResponse> response) {

                try {
                    if (response != null && response.body() != null) {
                        // If the manifest has no entry for this package, settings is null and
                        // containsKey throws, which the catch logs. Gson reads untyped JSON
                        // numbers as Double, matching the casts below.
                        Map settings = (Map) response.body().android.get("com.elnedor.okulaile.ulugbey");

                        // A missing key keeps 0.0, which never exceeds the installed version.
                        Double storedVersion = 0.0;
                        Double storedMinistryVersion = 0.0;

                        if (settings.containsKey("version"))
                            storedVersion = (Double) settings.get("version");
                        if (settings.containsKey("minversion"))
                            storedMinistryVersion = (Double) settings.get("minversion");

                        // 5.0 is the installed version
                        if (5.0 < storedMinistryVersion && activity != null) {
                            // The minimum version is checked first: minversion 5.5 with version
                            // 6.0 gives the forced dialog, while minversion 4.0 with version 6.0
                            // gives the optional one.
                            UpdateControlHelpers.BuildUpdateAlertDialog(activity, "com.elnedor.okulaile.ulugbey", false, R.string.forceupdate_dialog_title, R.string.forceupdate_dialog_message);
                        } else if (5.0 < storedVersion && activity != null) {
                            L.d("xxx", "application updated");
                            UpdateControlHelpers.BuildUpdateAlertDialog(activity, "com.elnedor.okulaile.ulugbey", true, R.string.update_dialog_title, R.string.update_dialog_message);
                        } else {
                            L.d("xxx", "not updated");
                        }
                    }
                } catch (Exception ex) {
                    // Failures reading the settings, such as a non-numeric version, are reported
                    // and no dialog appears.
                    Crashlytics.logException(ex);
                }
            }

            // A network failure shows nothing.
            @Override
            public void onFailure(Call<UpdateServiceResponse> call, Throwable t) {
            }
        });
    }

    /**
     * cancelable only adds a dismissing negative button; setCancelable(false) below stops back
     * presses and outside taps from closing either kind.
     */
    private static void BuildUpdateAlertDialog(final Activity activity, final String applicationId, final boolean cancelable, final int dialogTitle, final int dialogMessage) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(activity)
                .setTitle(dialogTitle)
                .setMessage(dialogMessage)
                .setPositiveButton(R.string.update_dialog_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // The market: scheme needs a store app; when none handles it, the web
                            // listing opens instead.
                            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + applicationId)));
                        } catch (ActivityNotFoundException anfe) {
                            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + applicationId)));
                        }
                        // The button closes the dialog, so a forced update shows it again for the
                        // return without updating.
                        if (!cancelable) {
                            BuildUpdateAlertDialog(activity, applicationId, false, dialogTitle, dialogMessage);
                        }
                    }
                })
                .setCancelable(false)
                .setIcon(R.drawable.ic_add_alert_white);

        if (cancelable) {
            dialog.setNegativeButton(R.string.update_dialog_cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            });
        }

        dialog.show();
    }
}
