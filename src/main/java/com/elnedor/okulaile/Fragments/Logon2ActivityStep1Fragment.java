/*
 * Takes the email or phone alias typed on the first logon step, checks its format, stores its type
 * in the activity's shared LoginData and decides which step to load next. If the build is not the
 * base app and has a fixed school address, the tenant is built from resources and no request is
 * sent. Otherwise the alias goes to the mobileLogon API, and the returned records fill
 * LoginData.LoginTenantModels. One record selects that tenant and loads fragment 3, several load
 * fragment 2, and none shows a not-found toast. The fragment reads and writes
 * _baseActivity._loginData, so its activity must be a Logon2Activity.
 */
package com.elnedor.okulaile.Fragments;

import android.app.Fragment;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.crashlytics.android.Crashlytics;
import com.nostra13.universalimageloader.utils.L;
import com.elnedor.okulaile.Handlers.DataHandler;
import com.elnedor.okulaile.Helpers.InputMethodHelpers;
import com.elnedor.okulaile.Helpers.ToastHelpers;
import com.elnedor.okulaile.Helpers.ValidationHelpers;
import com.elnedor.okulaile.Logon2Activity;
import com.elnedor.okulaile.MainApplication;
import com.elnedor.okulaile.Models.LoginData;
import com.elnedor.okulaile.Models.LoginTenantModel;
import com.elnedor.okulaile.R;
import com.elnedor.okulaile.Tasks.OkulAileRequestTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Logon2ActivityStep1Fragment extends Fragment {

    EditText _emailOrPhone;
    /**
     * Hosting activity, cast in onCreateView; its _loginData carries the alias type and the tenant
     * choice to the later steps.
     */
    Logon2Activity _baseActivity;
    /**
     * Loading panel shown while the tenant lookup runs and hidden on the failure, null and
     * empty-result paths; the fixed-address, one-tenant and many-tenant paths leave it visible
     * while the next fragment loads.
     */
    RelativeLayout _loadingLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        _baseActivity = (Logon2Activity)getActivity();
        // Inflate the layout for this fragment
        View layout=inflater.inflate(R.layout.fragment_logon2_activity_step1, container, false);

        _emailOrPhone = (EditText)layout.findViewById(R.id.email_or_phone);
        _loadingLayout = (RelativeLayout)layout.findViewById(R.id.loadingPanel);

        Button next = (Button) layout.findViewById(R.id.logon_next);
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nextStep(v);
            }
        });

        InputMethodHelpers.RequestFocus(_baseActivity, _emailOrPhone);

        return layout;
    }

    /**
     * Called by the Next button. It validates the alias and then either finishes at once with a
     * locally built tenant or starts an asynchronous lookup whose callbacks choose the next step.
     */
    public void nextStep(View v)
    {
        // remove whitespace
        String alias = _emailOrPhone.getText().toString().trim().replace(" ","");

        // update ui
        _emailOrPhone.setText(alias);

        LoginData loginData = _baseActivity._loginData;

        // trim() plus replace(" ", "") removes every plain space, so " 0555 123 45 67 " becomes
        // "05551234567". Input that is blank after this stops here with an error on the field, and
        // nothing is sent.
        if (TextUtils.isEmpty(alias))
        {
            ValidationMessageForEmailOrPhone(R.string.logon2_emailorphoneempty);
            return;
        }

        // Type codes: 10 for email and 20 for phone. They are stored in loginData.Type and read
        // again in the response handler to pick the not-found message.
        int type = 0;

        // Check, alias type
        if (alias.contains("@") || !TextUtils.isDigitsOnly(alias))
        {
            // Any "@" or any non-digit character sends the alias through the email check, so input
            // such as "05x5" is validated as an email, not as a phone number.
            type = 10;

            // alias is email, Check email format
            if (!ValidationHelpers.isValidEmail(alias))
            {
                ValidationMessageForEmailOrPhone(R.string.logon2_emailvalidation);
                return;
            }
        }
        else if (TextUtils.isDigitsOnly(alias))
        {
            // Reached only for an all-digit alias such as "05551234567", which must then pass
            // isValidPhone.
            type = 20;

            if (!ValidationHelpers.isValidPhone(alias))
            {
                ValidationMessageForEmailOrPhone(R.string.logon2_phonevalidation);
                return;
            }
        }

        // Set only after validation passes, so a rejected alias leaves the previous Type in
        // LoginData unchanged.
        loginData.Type = type;

        // open loading page
        _loadingLayout.setVisibility(View.VISIBLE);

        // if the app is not the base app and has a fixed school address, skip the tenant lookup
        if (!getResources().getBoolean(R.bool.sys_base_app) && !(getString(R.string.sys_okul_adresi).startsWith("*.")))
        {
            // Tenant domain and name come from build resources, while the tenant and member ids
            // are passed as null to the next step.
            String tenantDomain = getResources().getString(R.string.sys_okul_adresi);
            String tenantName   = getResources().getString(R.string.sys_okul_name);

            LoginTenantModel ltm = new LoginTenantModel(alias, null, null, tenantDomain, tenantName);
            loginData.setSelectedLoginTenantModel(ltm);

            _baseActivity.LoadFragment(3);
            return;
        }

        // The alias is encoded for the query string, so a "+" in an email stays a "+".
        final String url = MainApplication.OkulAileApiDomain() + "/mobileLogon/?alias=" + Uri.encode(alias);

        // The request runs asynchronously, and onSuccess or onFailure is called after nextStep has
        // returned, still using this fragment's views and _baseActivity.
        OkulAileRequestTask requestTask = new OkulAileRequestTask(_baseActivity.getApplication(), url, "GET", null, new DataHandler<JSONObject>() {
            @Override
            public void onSuccess(JSONObject response) {
                L.d("okulAile", response);

                try
                {
                    // A null response skips tenant selection and loads fragment 3 with whatever
                    // tenant LoginData already holds.
                    if (response == null)
                    {
                        _loadingLayout.setVisibility(View.GONE);
                        _baseActivity.LoadFragment(3);
                        return;
                    }

                    // LoginTenantModel value extraction
                    JSONArray array = response.getJSONArray("Data");

                    LoginData loginData = _baseActivity._loginData;
                    // Earlier results are cleared so that repeated Next taps don't pile up tenants
                    // from older lookups.
                    loginData.LoginTenantModels.clear();
                    LoginTenantModel selectedLoginTenantModel = new LoginTenantModel();

                    // Each record must have all five keys. A missing key throws JSONException,
                    // which abandons the loop and shows the generic HTTP error toast.
                    for(int i=0 ; i < array.length() ; i++){
                        JSONObject jsonObject = array.getJSONObject(i);
                        String alias = jsonObject.getString("Alias");
                        String tenantId = jsonObject.getString("TenantId");
                        String memberId = jsonObject.getString("MemberId");
                        String tenantDomain = jsonObject.getString("TenantDomain");
                        String tenantName = jsonObject.getString("TenantName");

                        LoginTenantModel loginTenantModel = new LoginTenantModel(alias, tenantId, memberId, tenantDomain, tenantName);
                        loginData.LoginTenantModels.add(loginTenantModel);

                        // The first record is kept as a candidate, but it is applied below only
                        // when it is the sole record.
                        if (i == 0)
                        {
                            selectedLoginTenantModel = loginTenantModel;
                        }
                    }

                    // Any record is not found!
                    if (loginData.LoginTenantModels.size() == 0)
                    {
                        _loadingLayout.setVisibility(View.GONE);

                        if (loginData.Type == 10)
                        {
                            // email
                            ToastHelpers.ShowToast(_baseActivity, R.string.logon2_step1_emailerror);
                        }
                        else if (loginData.Type == 20)
                        {
                            // phone
                            ToastHelpers.ShowToast(_baseActivity, R.string.logon2_step1_phoneerror);
                        }
                        else
                        {
                            _baseActivity.LoadFragment(3);
                        }
                    }
                    else if (loginData.LoginTenantModels.size() == 1)
                    {
                        // If this is the only record, data fill next step
                        loginData.setSelectedLoginTenantModel(selectedLoginTenantModel);
                        // The single tenant is selected before the next fragment loads, so step 3
                        // can read it from LoginData.
                        _baseActivity.LoadFragment(3);
                    }
                    else
                    {
                        // If is there more, open choose page
                        InputMethodHelpers.HideSoftInput(_baseActivity);
                        // With several tenants nothing is selected here, and fragment 2 is loaded
                        // while the full list sits in LoginData.
                        _baseActivity.LoadFragment(2);
                    }
                }
                catch(JSONException ex)
                {
                    _loadingLayout.setVisibility(View.GONE);
                    ToastHelpers.ShowToast(_baseActivity, R.string.logon_errormessagehttp);
                    // Sends the alias and request URL to Crashlytics along with the exception, and
                    // then prints the stack trace.
                    LogMintData(ex, alias, url);
                    ex.printStackTrace();
                }
                catch(Exception ex)
                {
                    // Any other exception raised in the handler gets the same hiding, toast and
                    // report as a JSON error.
                    _loadingLayout.setVisibility(View.GONE);
                    ToastHelpers.ShowToast(_baseActivity, R.string.logon_errormessagehttp);
                    LogMintData(ex, alias, url);
                    ex.printStackTrace();
                }
            }

            @Override
            public void onFailure(String errorMessage) {
                L.d("okulAile", errorMessage);
                // A transport failure only hides the loading panel. No toast is shown, and the
                // user stays on this step.
                _loadingLayout.setVisibility(View.GONE);
            }
        });
        // Starts the lookup; the loading panel stays visible until a callback hides it or a new
        // step is loaded.
        requestTask.execute();
    }


    // Show a validation error on the email or phone field
    private void ValidationMessageForEmailOrPhone(int resourceId)
    {
        // setError shows the message on the field itself, and requestFocus puts the cursor back
        // there for correction.
        _emailOrPhone.setError(getString(resourceId));
        _emailOrPhone.requestFocus();
    }

    /**
     * Sets the alias and URL as custom keys before logging the exception as a non-fatal report, so
     * that both values come with this report.
     */
    private void LogMintData(Exception ex, String source, String url)
    {
        Crashlytics.setString("alias", source);
        Crashlytics.setString("requestUrl", url);
        Crashlytics.logException(ex);
    }
}
