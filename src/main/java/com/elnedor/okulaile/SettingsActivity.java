/*
 * Shows two checkboxes, one to mute notifications and one to limit video upload to Wi-Fi, with
 * their initial state read from the application's stored booleans. Each click handler writes the
 * new checked state straight to preferences and shows a confirmation toast, so there is no
 * separate save step.
 */
package com.elnedor.okulaile;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;

import com.elnedor.okulaile.Helpers.ToastHelpers;

public class SettingsActivity extends BaseActionBarActivity {

    CheckBox _chckNuteNotifications, _chckVideoOnlyWifi;
    MainApplication _mainApplication;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        _chckNuteNotifications = (CheckBox)findViewById(R.id.chckMuteNotifications);
        _chckVideoOnlyWifi = (CheckBox)findViewById(R.id.chckVideoOnlyWifi);

        _mainApplication = (MainApplication)getApplication();
        // GetBooleanData never returns null, so unboxing for setChecked cannot fail; keys that
        // were never saved show as unchecked.
        Boolean muteNotifications = _mainApplication.GetBooleanData("muteNotifications");
        Boolean videoOnlyWiFiUpload = _mainApplication.GetBooleanData("videoOnlyWiFiUpload");

        _chckNuteNotifications.setChecked(muteNotifications);
        _chckVideoOnlyWifi.setChecked(videoOnlyWiFiUpload);


    }

    public void onclickMuteNotifications(View v) {

        // A CheckBox toggles before its click handler runs, so isChecked already holds the new
        // state.
        boolean state = _chckNuteNotifications.isChecked();
        _mainApplication.SaveBooleanData("muteNotifications", state);
        SaveChanges();

    }

    public void onclickOnlyWifi(View v) {

        boolean state = _chckVideoOnlyWifi.isChecked();
        _mainApplication.SaveBooleanData("videoOnlyWiFiUpload", state);
        SaveChanges();

    }

    public void SaveChanges() {

        ToastHelpers.ShowToast(this, getString(R.string.activity_settings_savechanges_message));

    }

}
