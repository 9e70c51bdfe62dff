/*
 * Starts other screens of the app from a given activity using explicit intents. The logon and main
 * variants finish the calling activity after starting the target, which takes it off the back
 * stack. The generic variants leave the caller open and can attach extras or ask for a result.
 */
package com.elnedor.okulaile.Helpers;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.elnedor.okulaile.Logon2Activity;
import com.elnedor.okulaile.LogonOnBoardingActivity;
import com.elnedor.okulaile.MainActivity;
import com.elnedor.okulaile.R;

public class ActivityHelpers {
    /**
     * The onboardingActive boolean resource picks the logon screen. True opens
     * LogonOnBoardingActivity and false opens Logon2Activity.
     */
    public static void OpenLogonActivity(Activity currentActivity){
        Intent activityIntent;
        if(currentActivity.getResources().getBoolean(R.bool.onboardingActive)){
            activityIntent = new Intent(currentActivity, LogonOnBoardingActivity.class);
        }
        else{
            activityIntent = new Intent(currentActivity, Logon2Activity.class);
        }
        currentActivity.startActivity(activityIntent);
        // Finishing after startActivity takes the caller off the back stack, so Back from the
        // logon screen does not return here.
        currentActivity.finish();
    }

    public static void OpenMainActivity(Activity currentActivity){
        Intent activityIntent;
        activityIntent = new Intent(currentActivity, MainActivity.class);
        currentActivity.startActivity(activityIntent);
        currentActivity.finish();
    }

    public static void OpenActivity(Activity currentActivity, Class targetActivity){
        Intent activityIntent = new Intent(currentActivity, targetActivity);
        currentActivity.startActivity(activityIntent);
    }
    public static void OpenActivity(Activity currentActivity, Class targetActivity,Bundle extras){
        Intent activityIntent = new Intent(currentActivity, targetActivity);
        activityIntent.putExtras(extras);
        currentActivity.startActivity(activityIntent);
    }
    /**
     * resultId is the request code that comes back to the caller's onActivityResult, so the caller
     * can tell this result from others.
     */
    public static void OpenActivityForResult(Activity currentActivity, Class targetActivity, int resultId, Bundle extras){
        Intent activityIntent = new Intent(currentActivity, targetActivity);
        activityIntent.putExtras(extras);
        currentActivity.startActivityForResult(activityIntent,resultId);
    }
}
