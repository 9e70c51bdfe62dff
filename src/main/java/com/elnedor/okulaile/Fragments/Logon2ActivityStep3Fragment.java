/*
 * Handles the password step of a multi-step logon. The fragment reads the tenant chosen earlier
 * from the host activity's shared LoginData and sends that tenant's Alias and the typed password
 * through OkulAileAuthTask. On a 200 response that carries a cookie, it stores the cookie in the
 * application, in the WebView cookie store and in saved data, then opens the main activity. Every
 * failure path hides the loading panel and shows the same error toast. A password-visibility
 * toggle and a lost-password link, which opens the tenant's reset page in a browser, complete the
 * screen.
 */
package com.elnedor.okulaile.Fragments;

import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elnedor.okulaile.Handlers.DataHandler;
import com.elnedor.okulaile.Helpers.ActivityHelpers;
import com.elnedor.okulaile.Helpers.CookieHelpers;
import com.elnedor.okulaile.Helpers.InputMethodHelpers;
import com.elnedor.okulaile.Helpers.NetworkHelpers;
import com.elnedor.okulaile.Helpers.ElneDorLoggerHelpers;
import com.elnedor.okulaile.Helpers.ToastHelpers;
import com.elnedor.okulaile.Logon2Activity;
import com.elnedor.okulaile.MainApplication;
import com.elnedor.okulaile.Models.AuthResultModel;
import com.elnedor.okulaile.Models.LoginData;
import com.elnedor.okulaile.Models.LoginTenantModel;
import com.elnedor.okulaile.R;
import com.elnedor.okulaile.Tasks.OkulAileAuthTask;

import org.apache.http.cookie.Cookie;

public class Logon2ActivityStep3Fragment extends Fragment {
    MainApplication _mainApplication;
    Logon2Activity _baseActivity;

    /**
     * Shown while the auth request runs and hidden on each failure path. On success it stays
     * visible because the main activity is opened instead.
     */
    RelativeLayout _loadingLayout;

    EditText _passwordEditText;
    /**
     * Taken from the host activity in onCreateView. Both nextStep and LostPassword read the
     * selected tenant from it, so neither can run before the view has been created.
     */
    LoginData _loginData;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        _baseActivity = (Logon2Activity) getActivity();
        View view = inflater.inflate(R.layout.fragment_logon2_activity_step3, container, false);

        _mainApplication = (MainApplication) getActivity().getApplication();

        _loadingLayout = (RelativeLayout)view.findViewById(R.id.loadingPanel);

        final TextView showPasswordTv = (TextView) view.findViewById(R.id.show_password);

        _passwordEditText = (EditText) view.findViewById(R.id.password);
        // The toggle starts hidden, and the watcher below shows it only while the field holds at
        // least one character.
        showPasswordTv.setVisibility(View.GONE);

        _passwordEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() > 0) {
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
                // The view's tag holds the toggle state, with null meaning masked. The first click
                // sets true, shows plain text and labels the toggle "Gizle". The next click resets
                // the tag to null, masks again and labels it "Göster".
                if (v.getTag() == null) {
                    _passwordEditText.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    showPasswordTv.setText("Gizle");
                    v.setTag(true);
                } else {
                    _passwordEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    showPasswordTv.setText("Göster");
                    v.setTag(null);
                }
                // Swapping the transformation method moves the cursor, so it is put back after the
                // last character and typing continues at the end.
                _passwordEditText.setSelection(_passwordEditText.getText().length());
            }
        });

        _loginData = _baseActivity._loginData;
        //Other Page Events
        view.findViewById(R.id.logon_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nextStep(v);
            }
        });
        view.findViewById(R.id.lost_password).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LostPassword();
            }
        });

        return view;
    }

    public void nextStep(View v){
        // Stops when CheckNetwork reports no connection. Unlike LogonFragment, which passes false
        // and shows its own toast, this call passes true and shows nothing itself.
        if(!NetworkHelpers.CheckNetwork(_baseActivity, true))return;
        InputMethodHelpers.HideSoftInput(_baseActivity);

        final String password =_passwordEditText.getText().toString();

        // The password is not trimmed, so only a truly empty field is rejected here. A password of
        // spaces is still sent.
        if(TextUtils.isEmpty(password)){
            _passwordEditText.setError(getString(R.string.logon2_passwordempty));
            _passwordEditText.requestFocus();
            return;
        }

        final LoginTenantModel selectedLoginTenantModel = _loginData.getSelectedLoginTenantModel();


        _loadingLayout.setVisibility(View.VISIBLE);
        // The message is read once while the fragment is attached, and all three failure paths
        // reuse it.
        final String errorMessage =  getString(R.string.logon3_step3_errormessage);

        // The tenant's domain is the host and its Alias is the login identity. The password comes
        // from the field validated above.
        new OkulAileAuthTask(selectedLoginTenantModel.TenantDomain, selectedLoginTenantModel.Alias, password, new DataHandler<AuthResultModel>() {
            @Override
            public void onSuccess(AuthResultModel authResultModel) {
                // Any status other than 200, including other 2xx codes, counts as a failure.
                if (authResultModel.HttpCode != 200) {
                    showToastMessage(errorMessage);
                    (new ElneDorLoggerHelpers(_mainApplication)).Info("Logon2ActivityStep3Fragment OkulAileAuthTask onSuccess hasError. HttpStatusCode:" + authResultModel.HttpCode);
                    _loadingLayout.setVisibility(View.GONE);
                    return;
                }
                Cookie authCookie = authResultModel.Cookie;

                // A 200 response without a cookie is also treated as a failed logon.
                if (authCookie == null) {
                    _loadingLayout.setVisibility(View.GONE);
                    showToastMessage(errorMessage);
                    (new ElneDorLoggerHelpers(_mainApplication)).Info("Logon2ActivityStep3Fragment OkulAileAuthTask onSuccess. ErrorMessage:" + errorMessage);
                    return;
                } else {
                    // The cookie's domain is saved under "oaDomain" and the cookie is handed to
                    // the application before the WebView store is touched.
                    _mainApplication.SaveStringData("oaDomain", authCookie.getDomain());
                    _mainApplication.setOkulAileAuthCookie(authCookie);

                    // Existing session cookies are removed first. The 1500 ms sleep then blocks
                    // whichever thread delivers onSuccess, between the removal and setCookie.
                    CookieSyncManager.createInstance(_baseActivity);
                    CookieManager cookieManager = CookieManager.getInstance();
                    cookieManager.removeSessionCookie();
                    SystemClock.sleep(1500);

                    // The same string is written to the WebView store and persisted as
                    // "oaCookieData", so both hold identical cookie text.
                    String cookieData = CookieHelpers.CookieToDecoratedString(authCookie);
                    Log.d("okulAile", "Logon2ActivityStep3Fragment auth cookie domain: " + authCookie.getDomain());

                    cookieManager.setCookie(authCookie.getDomain(), cookieData);
                    CookieSyncManager.getInstance().sync();

                    // Unlike LogonFragment, which saves only IsAuthenticated, this path also saves
                    // the member id and the tenant's id, domain, name and logo.
                    _mainApplication.SaveBooleanData("IsAuthenticated", true);
                    _mainApplication.SaveStringData("oaCookieData", cookieData);
                    _mainApplication.SaveStringData("LoginMemberId", selectedLoginTenantModel.MemberId);

                    _mainApplication.SaveStringData("TenantId", selectedLoginTenantModel.TenantId);
                    _mainApplication.SaveStringData("TenantDomain", selectedLoginTenantModel.TenantDomain);
                    _mainApplication.SaveStringData("TenantName", selectedLoginTenantModel.TenantName);
                    _mainApplication.SaveStringData("TenantLogo", selectedLoginTenantModel.Logo);

                    (new ElneDorLoggerHelpers(_mainApplication)).Info("Logon2ActivityStep3Fragment OkulAileAuthTask onSuccess.");

                    // The loading panel is left visible because this screen is being replaced.
                    ActivityHelpers.OpenMainActivity(_baseActivity);
                }

            }

            @Override
            public void onFailure(String message) {
                (new ElneDorLoggerHelpers(_mainApplication)).Error("Logon2ActivityStep3Fragment OkulAileAuthTask onFailure. Message:" + message);
                // A transport failure gets the same toast as a bad status or a missing cookie, and
                // only the log entry tells them apart.
                _loadingLayout.setVisibility(View.GONE);
                showToastMessage(errorMessage);
            }
        }).execute();

    }
    /**
     * Opens the tenant's password-reset page in whatever app handles the https link.
     */
    public void LostPassword(){

        LoginTenantModel loginTenantModel = _loginData.getSelectedLoginTenantModel();

        String okulAileDomain = loginTenantModel.TenantDomain;
        String email = loginTenantModel.Alias;

        // An Alias that is null or has no "@" is replaced by an empty string, so the link then
        // carries an empty email parameter.
        if(email == null || !email.contains("@")){
           email = "";
        }

        // The email is encoded, so a value with "+" or "&" arrives unchanged at the reset page.
        String linkString = "https://" +  okulAileDomain + "/logon/lostPassword/new" +  "?email=" + Uri.encode(email);
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(linkString));
        startActivity(intent);
    }
    private void showToastMessage(String text){
        // The auth callback can arrive after the user has left the screen. The toast is skipped
        // when the fragment is detached or its view is gone.
        if(!isAdded() || _baseActivity == null || getView() == null)return;
        ToastHelpers.ShowToast(_baseActivity, text);
    }
}
