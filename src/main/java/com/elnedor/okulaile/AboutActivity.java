package com.elnedor.okulaile;

import android.os.Bundle;
import android.widget.TextView;

import com.elnedor.okulaile.Helpers.PackageHelpers;

public class AboutActivity extends BaseActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        TextView version = (TextView) findViewById(R.id.about_version);
        version.setText(PackageHelpers.GetVersion(getApplication()));
    }
}
