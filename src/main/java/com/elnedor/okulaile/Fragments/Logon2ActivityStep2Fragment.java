package com.elnedor.okulaile.Fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.elnedor.okulaile.Logon2Activity;
import com.elnedor.okulaile.Models.LoginData;
import com.elnedor.okulaile.Models.LoginTenantModel;
import com.elnedor.okulaile.R;

import java.util.ArrayList;

/**
 * Shown when the lookup finds several schools: a tap on one selects it and opens the password step.
 */
public class Logon2ActivityStep2Fragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final Logon2Activity baseActivity = (Logon2Activity) getActivity();
        final LoginData loginData = baseActivity._loginData;
        View view = inflater.inflate(R.layout.fragment_logon2_activity_step2, container, false);

        ArrayList<String> tenantNames = new ArrayList<>();
        for (LoginTenantModel loginTenantModel : loginData.LoginTenantModels) {
            tenantNames.add(loginTenantModel.TenantName);
        }

        ListView tenantList = (ListView) view.findViewById(R.id.tenant_list);
        tenantList.setAdapter(new ArrayAdapter<>(baseActivity, android.R.layout.simple_list_item_1, tenantNames));
        tenantList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                loginData.setSelectedLoginTenantModel(loginData.LoginTenantModels.get(position));
                baseActivity.LoadFragment(3);
            }
        });

        return view;
    }
}
