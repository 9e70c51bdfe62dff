/*
 * Turns the time between a timestamp and now into a localized phrase. It picks a string resource
 * by threshold and wraps it with optional prefix and suffix resources.
 */
package com.elnedor.okulaile.Helpers;

import android.content.Context;
import android.content.res.Resources;

import com.elnedor.okulaile.R;

import java.util.Date;

public class TimeAgo {

    protected Context context;
    /**
     * The context is used only to read string resources on each call.
     */
    public TimeAgo(Context context){
        this.context = context;
    }

    public String timeAgo(Date date){
        return timeAgo(date.getTime());
    }

    public String timeAgo(long date){
        // The absolute value makes future timestamps produce the same phrase as past ones.
        long difference = (new Date()).getTime() - date;
        Resources r = this.context.getResources();
        String phrase = null;
        String prefix = r.getString(R.string.time_ago_prefix);
        String suffix = r.getString(R.string.time_ago_suffix);

        // Long division truncates before the conversion to double, so 1999 ms counts as 1 second.
        double seconds = Math.abs(difference) / 1000;
        double minutes = seconds / 60.0;
        double hours   = minutes / 60.0;
        double days    = hours / 24.0;
        double years   = days / 365.0;

        // Example: 100,000 ms is 100 s, which is 90 or more, and 1.67 minutes is under 45, so the
        // minutes string gets round(1.67) = 2. For 200 days, the months string gets round(6.67) =
        // 7.
        if(seconds < 45)
            phrase = r.getString(R.string.time_ago_seconds, Math.round(seconds));
        else if(seconds < 90)
            phrase = r.getString(R.string.time_ago_minute, 1);
        else if(minutes < 45)
            phrase = r.getString(R.string.time_ago_minutes, Math.round(minutes));
        else if(minutes < 90)
            phrase = r.getString(R.string.time_ago_hour, 1);
        else if(hours < 24)
            phrase = r.getString(R.string.time_ago_hours, Math.round(hours));
        else if(hours < 42)
            phrase = r.getString(R.string.time_ago_day, 1);
        else if(days < 30)
            phrase = r.getString(R.string.time_ago_days, Math.round(days));
        else if(days < 45)
            phrase = r.getString(R.string.time_ago_month, 1);
        else if(days < 365)
            phrase = r.getString(R.string.time_ago_months, Math.round(days / 30.0));
        else if(years < 1.5)
            phrase = r.getString(R.string.time_ago_year, 1);
        else
            phrase = r.getString(R.string.time_ago_years, Math.round(years));

        StringBuilder b = new StringBuilder();
        // An empty prefix or suffix is skipped, and the final trim removes stray spaces from the
        // resources.
        if(prefix != null && prefix.length() > 0)
            b.append(prefix).append(" ");
        b.append(phrase);
        if(suffix != null && suffix.length() > 0)
            b.append(" ").append(suffix);

        return b.toString().trim();
    }
}
