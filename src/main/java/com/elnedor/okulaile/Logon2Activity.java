package com.elnedor.okulaile;

import android.app.Fragment;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.elnedor.okulaile.Fragments.Logon2ActivityStep1Fragment;
import com.elnedor.okulaile.Fragments.Logon2ActivityStep2Fragment;
import com.elnedor.okulaile.Fragments.Logon2ActivityStep3Fragment;
import com.elnedor.okulaile.Models.LoginData;

/**
 * Logon in steps: 1 email or phone, 2 school choice, 3 password.
 */
public class Logon2Activity extends AppCompatActivity {

    public LoginData _loginData = new LoginData();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LoadFragment(getIntent().getIntExtra("fragmentIndex", 1));
    }

    public void LoadFragment(int index) {
        Fragment fragment;
        if (index == 2) {
            fragment = new Logon2ActivityStep2Fragment();
        } else if (index == 3) {
            fragment = new Logon2ActivityStep3Fragment();
        } else {
            fragment = new Logon2ActivityStep1Fragment();
        }
        getFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
    }
}
