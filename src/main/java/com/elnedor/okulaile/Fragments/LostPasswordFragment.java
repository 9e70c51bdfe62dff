/*
 * Runs the lost-password screen. It validates the school address and email, then posts the email
 * with platform "android" to the tenant's lostPassword endpoint, asking for JSON. A toast reflects
 * the boolean "Data" field of the reply, and on true the activity switches back to the logon
 * screen with LoadFragment(0). The address field setup matches LogonFragment: a hidden default
 * when the resource flag is off, a saved-domain prefill, and a hint error cleared on click.
 */
package com.elnedor.okulaile.Fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.crashlytics.android.Crashlytics;
import com.elnedor.okulaile.Handlers.DataHandler;
import com.elnedor.okulaile.Helpers.ValidationHelpers;
import com.elnedor.okulaile.Helpers.LogonHelpers;
import com.elnedor.okulaile.Helpers.ToastHelpers;
import com.elnedor.okulaile.LogonActivity;
import com.elnedor.okulaile.MainApplication;
import com.elnedor.okulaile.R;
import com.elnedor.okulaile.Tasks.OkulAileRequestTask;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class LostPasswordFragment extends Fragment {
    Activity _activity;
    LogonActivity _logonActivity;
    View _view;
    String alias;
    String email;
    EditText emailEditText;
    EditText aliasEditText;
    MainApplication _mainApplication;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        _view = inflater.inflate(R.layout.fragment_lost_password, container, false);

        _activity = getActivity();
        _mainApplication = (MainApplication) _activity.getApplication();

        _logonActivity = (LogonActivity) _activity;

        _view.findViewById(R.id.show_lostpassword).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _logonActivity.LoadFragment(0);
            }
        });

        aliasEditText = (EditText) _view.findViewById(R.id.alias);
        emailEditText =(EditText) _view.findViewById(R.id.email);

        // When the flag is off, the field is hidden and filled with sys_okul_adresi so the
        // empty-alias check still passes.
        boolean isOkulAdresiVisibility = this.getResources().getBoolean(R.bool.okul_adresi_visibility);
        if(!isOkulAdresiVisibility){
            aliasEditText.setVisibility(View.GONE);
            aliasEditText.setText(getString(R.string.sys_okul_adresi));
        }

        // Applied after the hidden-field default, so a saved domain takes precedence.
        String okulAileDomain =  _mainApplication.getOkulAileDomain();
        if(!TextUtils.isEmpty(okulAileDomain)){
            aliasEditText.setText(okulAileDomain);
        }

        final String hintText = getResources().getString(R.string.logon_exampleokuladi);

        // The hint shows as an error on creation. A click clears it, and a focus change restores
        // it only while the field is empty.
        aliasEditText.setError(hintText);

        aliasEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                aliasEditText.setError(null);
            }
        });


        aliasEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
               if(TextUtils.isEmpty(aliasEditText.getText())){
                   aliasEditText.setError(hintText);
               }

            }
        });

        _view.findViewById(R.id.lost_password).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The request runs only while the fragment is attached, since SendLostPassword
                // reads resources.
                if (isAdded())
                    SendLostPassword(alias, email);
            }

        });
        return _view;
    }
    public void SendLostPassword(String aliasParam, String emailParam){
        // The alias is converted before the empty check, so that check sees the converted host.
        // The email is not trimmed here, unlike in LogonFragment.
        final String alias = LogonHelpers.alisToDomain(aliasEditText.getText().toString());
        final String email = emailEditText.getText().toString();

        if(TextUtils.isEmpty(alias)){
            aliasEditText.setError(getResources().getString(R.string.logon_okuladiempty));
            return;
        }
        if (!ValidationHelpers.isValidEmail(email)){
            emailEditText.setError(getResources().getString(R.string.logon_emailerror));
            return;
        }
        // Sent as POST form fields, with the email as typed and a fixed platform value.
        List<NameValuePair> data = new ArrayList<NameValuePair>();

        data.add(new BasicNameValuePair("email", email));
        data.add(new BasicNameValuePair("platform", "android"));

        // The responsetype=json query asks the endpoint for the JSON reply parsed below.
        String URL = "https://" + alias + "/logon/lostPassword/new?responsetype=json";
        // Resources are captured now so the callback can build messages without calling
        // getResources itself.
        final Resources resources = getResources();

        new OkulAileRequestTask(_mainApplication, URL, "POST", data, new DataHandler<JSONObject>() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                try {
                    // A null reply is treated like an HTTP failure.
                    if(jsonObject == null){
                        showToastMessage(resources.getString(R.string.logon_errormessagehttp));
                        return;
                    }
                    // A missing or non-boolean "Data" field throws JSONException, which is reported
                    // to Crashlytics and shown as an HTTP-level failure.
                    boolean result = jsonObject.getBoolean("Data");
                    String message = "";

                    // True selects the success message and false selects the not-found message.
                    // Both are shown.
                    if(result){
                        message = resources.getString(R.string.logon_lostpassword_email_success);
                    } else {
                        message = resources.getString(R.string.logon_lostpassword_email_notfound);
                    }

                    showToastMessage(message);

                    // Only on true does the activity return to the logon screen, so on false the
                    // user stays here to correct the email.
                    if(result){
                        _logonActivity.LoadFragment(0);
                    }
                } catch (JSONException e) {
                    showToastMessage(resources.getString(R.string.logon_errormessagehttp));
                    Crashlytics.logException(e);
                }
            }

            @Override
            public void onFailure(String message) {
                showToastMessage(resources.getString(R.string.logon_errormessagehttp));
            }
        }).execute();

    }
    /**
     * Shows the toast on the activity captured in onCreateView, without the attachment check used
     * in Logon2ActivityStep3Fragment.
     */
    private void showToastMessage(String text){
        ToastHelpers.ShowToast(_activity, text);
    }
}
