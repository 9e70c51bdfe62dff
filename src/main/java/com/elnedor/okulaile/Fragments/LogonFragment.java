/*
 * Runs the single-screen logon. School address, email and password are validated, the address is
 * turned into a host by LogonHelpers.alisToDomain, and OkulAileAuthTask authenticates against it.
 * A 200 response with a cookie writes the cookie to the application and the WebView store, marks
 * the user authenticated and opens the main activity. onCreateView prepares the form: the password
 * toggle, address prefill from resources or the saved domain, a hint shown as a field error, a
 * switch to the lost-password screen, and prefill from a VIEW intent's query parameters. A
 * ProgressDialog covers the request and is dismissed on every outcome.
 */
package com.elnedor.okulaile.Fragments;

import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.elnedor.okulaile.Handlers.DataHandler;
import com.elnedor.okulaile.Helpers.ActivityHelpers;
import com.elnedor.okulaile.Helpers.ValidationHelpers;
import com.elnedor.okulaile.Helpers.LogonHelpers;
import com.elnedor.okulaile.Helpers.NetworkHelpers;
import com.elnedor.okulaile.Helpers.ElneDorLoggerHelpers;
import com.elnedor.okulaile.Helpers.ToastHelpers;
import com.elnedor.okulaile.Helpers.UpdateControlHelpers;
import com.elnedor.okulaile.LogonActivity;
import com.elnedor.okulaile.MainApplication;
import com.elnedor.okulaile.Models.AuthResultModel;
import com.elnedor.okulaile.R;
import com.elnedor.okulaile.Tasks.OkulAileAuthTask;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.http.cookie.Cookie;

public class LogonFragment extends Fragment {
    View _logonFormContainer;
    /**
     * Kept so that onLogon can find the form fields again by id rather than holding them in
     * fields.
     */
    View _view;
    MainApplication _mainApplication;
    Activity _activity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        _view = inflater.inflate(R.layout.fragment_logon, container, false);

        _activity = getActivity();
        _mainApplication = (MainApplication) getActivity().getApplication();

        final LogonActivity _logonActivity = (LogonActivity)_activity;

        final EditText aliasEditText = (EditText) _view.findViewById(R.id.alias);
        final EditText passwordEditText = (EditText) _view.findViewById(R.id.password);

        final TextView showPasswordTv = (TextView) _view.findViewById(R.id.show_password);

        EditText emailEditText = (EditText) _view.findViewById(R.id.email);

        // The toggle stays hidden until the password field has at least one character.
        showPasswordTv.setVisibility(View.GONE);

        passwordEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if(s.length() > 0){
                    showPasswordTv.setVisibility(View.VISIBLE);
                } else {
                    showPasswordTv.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        showPasswordTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null tag means masked. Clicks alternate between plain text labelled "Gizle"
                // and masked text labelled "Göster", storing true or null in the tag.
                if(v.getTag() == null){
                    passwordEditText.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    showPasswordTv.setText("Gizle");
                    v.setTag(true);
                } else{
                    passwordEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    showPasswordTv.setText("Göster");
                    v.setTag(null);
                }
                // Changing the transformation method resets the cursor, so it is moved back to the
                // end of the text.
                passwordEditText.setSelection(passwordEditText.getText().length());
            }
        });

        // A resource flag decides whether the address field is shown. When it is false, the field
        // is hidden and filled with sys_okul_adresi, so the empty-alias check in onLogon still
        // passes.
        boolean isOkulAdresiVisibility = this.getResources().getBoolean(R.bool.okul_adresi_visibility);

        if(!isOkulAdresiVisibility){
            aliasEditText.setVisibility(View.GONE);
            aliasEditText.setText(getString(R.string.sys_okul_adresi));
        }

        // Runs after the hidden-field default, so a saved domain wins over sys_okul_adresi even
        // when the field is hidden.
        String okulAileDomain =  _mainApplication.getOkulAileDomain();
        if(!TextUtils.isEmpty(okulAileDomain)){
            aliasEditText.setText(okulAileDomain);
        }

        final String hintText = getResources().getString(R.string.logon_exampleokuladi);

        // The hint is set as an error on every view creation, even when the field is prefilled. A
        // click clears it, and a focus change sets it again only while the field is empty.
        aliasEditText.setError(hintText);

        aliasEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                aliasEditText.setError(null);
            }
        });


        // Fires on both gaining and losing focus, so the hint also returns when the user leaves an
        // emptied field.
        aliasEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (TextUtils.isEmpty(aliasEditText.getText())) {
                    aliasEditText.setError(hintText);
                }
            }
        });

        _logonFormContainer = _view.findViewById(R.id.logon_form_container);

        Button btnLogon = (Button) _view.findViewById(R.id.logon_sign);
        btnLogon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onLogon();
            }
        });

        _view.findViewById(R.id.show_lostpassword).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // LoadFragment(1) shows the lost-password screen. LostPasswordFragment returns
                // here with LoadFragment(0).
                _logonActivity.LoadFragment(1);
            }
        });

        Intent intent = _activity.getIntent();

        // Prefilling happens only when the activity was started by a VIEW intent that carries
        // data.
        if(Intent.ACTION_VIEW.equals(intent.getAction())){
            Uri data = intent.getData();
            if(data != null){
                String email = data.getQueryParameter("email");

                // A link without a tenant parameter keeps any prefilled or saved address.
                if (data.getQueryParameter("tenant") != null) {
                    aliasEditText.setText(data.getQueryParameter("tenant"));
                }
                // A missing email parameter yields null, which leaves the email field empty.
                emailEditText.setText(email);

                // Focus goes to the password because the address and email are expected to come
                // from the link.
                passwordEditText.requestFocus();

                if(isAdded() && _activity != null){
                    ToastHelpers.ShowToast(_activity, "Yeni şifrenizle giriş yapabilirsiniz.");
                }
            }

        }
        // The update check runs each time this view is created, after the form is set up.
        UpdateControlHelpers.CheckUpdate(getActivity());

        return _view;
    }

    public void onLogon(){

        // CheckNetwork is told not to report the problem itself (false), so this method shows the
        // connection toast.
        if (!NetworkHelpers.CheckNetwork(_activity, false)){
            ToastHelpers.ShowToast(_activity, getString(R.string.internet_connection_error));
            return;
        }

        final EditText aliasEditText = (EditText) _view.findViewById(R.id.alias);
        EditText emailEditText = (EditText) _view.findViewById(R.id.email);
        EditText passwordEditText = (EditText) _view.findViewById(R.id.password);

        // The address and email are trimmed but the password is not, so spaces around the password
        // are sent as typed.
        final String alias = aliasEditText.getText().toString().trim();
        final String email = emailEditText.getText().toString().trim();
        final String password = passwordEditText.getText().toString();

        (new ElneDorLoggerHelpers(_mainApplication)).Info("LogonFragment onLogon execute. Alias:" + alias);

        // The checks run in order, and the first one that fails sets its error and returns, so
        // each attempt marks at most one field.
        if (TextUtils.isEmpty(alias)){
            aliasEditText.setError(getString(R.string.logon_okuladiempty));
            return;
        }
        if(!ValidationHelpers.isValidEmail(email)){
            emailEditText.setError(getString(R.string.logon_emailerror));
            return;
        }
        if (TextUtils.isEmpty(password)){
            passwordEditText.setError(getString(R.string.logon_passworderror));
            return;
        }

        final ProgressDialog progressDialog = new ProgressDialog(_activity);

        progressDialog.setMessage(getString(R.string.logon_girisyapiliyor));
        progressDialog.show();

        // The same converted host is used for the request and in every log line below, next to the
        // raw alias.
        final String aliasToDomain = LogonHelpers.alisToDomain(alias);

        new OkulAileAuthTask(aliasToDomain, email, password, new DataHandler<AuthResultModel>() {
            @Override
            public void onSuccess(AuthResultModel authResultModel) {
                // A non-200 status shows logon_errormessagehttp, which differs from the
                // logon_errormessage shown for a 200 response without a cookie.
                if(authResultModel.HttpCode != 200){
                    ToastHelpers.ShowToast(_activity, getString(R.string.logon_errormessagehttp));
                    (new ElneDorLoggerHelpers(_mainApplication)).Info("LogonFragment OkulAileAuthTask onSuccess hasError. HttpStatusCode:" + authResultModel.HttpCode + " - Alias:" + alias + " - aliasToDomain:" + aliasToDomain);

                    progressDialog.dismiss();
                    return;
                }

                Cookie authCookie = authResultModel.Cookie;

                if(authCookie == null){
                    progressDialog.dismiss();

                    // This value is used only in the log entry; the toast reads the same string
                    // again.
                    String errorMessage =  getString(R.string.logon_errormessage);
                    ToastHelpers.ShowToast(_activity, getString(R.string.logon_errormessage));

                    (new ElneDorLoggerHelpers(_mainApplication)).Info("LogonFragment OkulAileAuthTask onSuccess. ErrorMessage:" + errorMessage + " - Alias:" + alias + " - aliasToDomain:" + aliasToDomain);

                    return;
                } else {
                    _mainApplication.SaveStringData("oaDomain", authCookie.getDomain());
                    _mainApplication.setOkulAileAuthCookie(authCookie);

                    // Old session cookies are removed, and the 1500 ms sleep blocks the callback's
                    // thread before the new cookie is set.
                    CookieSyncManager.createInstance(_activity);
                    CookieManager cookieManager = CookieManager.getInstance();
                    cookieManager.removeSessionCookie();
                    SystemClock.sleep(1500);

                    // The pattern gives weekday, day-month-year, time and zone. The US locale
                    // keeps day and month names in English, and the GMT zone makes the expiry
                    // zone-independent.
                    SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd-MMM-yyyy HH:mm:ss zzz", Locale.US);
                    dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));

                    // Built by hand, with the expiry, when the server gives one, in the cookie
                    // date format. Unlike step 3, only IsAuthenticated is saved, not the cookie
                    // string or tenant data.
                    String cookieData = authCookie.getName() +
                            "=" +
                            authCookie.getValue() +
                            "; domain=" +
                            authCookie.getDomain() +
                            (authCookie.getExpiryDate() == null ? "" : "; Expires=" + dateFormat.format(authCookie.getExpiryDate()));

                    // The built string is stored under the cookie's own domain, the same domain
                    // saved as "oaDomain" above.
                    cookieManager.setCookie(authCookie.getDomain(), cookieData);
                    CookieSyncManager.getInstance().sync();

                    _mainApplication.SaveBooleanData("IsAuthenticated", true);

                    (new ElneDorLoggerHelpers(_mainApplication)).Info("LogonFragment OkulAileAuthTask onSuccess. IsAuthenticated - Alias:" + alias + " - aliasToDomain:" + aliasToDomain);

                    ActivityHelpers.OpenMainActivity(_activity);

                }

                // Dismissed after the main activity has been started, on the 200-with-cookie path
                // only, because the two failure branches above return early after their own
                // dismiss.
                progressDialog.dismiss();
            }

            @Override
            public void onFailure(String message) {
                (new ElneDorLoggerHelpers(_mainApplication)).Error("LogonFragment OkulAileAuthTask onFailure. Message:" + message + " - Alias:" + alias + " - aliasToDomain:" + aliasToDomain);
                // A transport failure shows the same HTTP error toast as a non-200 status.
                progressDialog.dismiss();
                ToastHelpers.ShowToast(_activity, getString(R.string.logon_errormessagehttp));
            }
        }).execute();

    }
}
