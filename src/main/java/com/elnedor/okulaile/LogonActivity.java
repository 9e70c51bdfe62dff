package com.elnedor.okulaile;

import android.app.Fragment;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.elnedor.okulaile.Fragments.LogonFragment;
import com.elnedor.okulaile.Fragments.LostPasswordFragment;

public class LogonActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LoadFragment(0);
    }

    // 0 logon form, 1 lost password form
    public void LoadFragment(int index) {
        Fragment fragment = index == 1 ? new LostPasswordFragment() : new LogonFragment();
        getFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
    }
}
