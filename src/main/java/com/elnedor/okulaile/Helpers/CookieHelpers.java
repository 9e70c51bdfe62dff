/*
 * Turns the WebView's cookie string for a domain into an Apache BasicCookieStore, and formats
 * cookies back into header-style strings. getCookieCookieManager reads the raw string from
 * CookieManager and passes it to getCookieStore for parsing. getCookie and GetOkulAileCookieString
 * build on that to find the ".oail" cookie.
 */
package com.elnedor.okulaile.Helpers;

import android.content.Context;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.elnedor.okulaile.MainApplication;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.cookie.BasicClientCookie;

public class CookieHelpers {

    @SuppressWarnings("deprecation")
    public static BasicCookieStore getCookieCookieManager(Context context, String domain){
        if(TextUtils.isEmpty(domain)){
            return null;
        }

        CookieSyncManager.createInstance(context);
        String cookieString = CookieManager.getInstance().getCookie(domain);

        return getCookieStore(cookieString,domain);
    }

    /**
     * Splits on ";" and then on the first "=" only, so values that contain "=" stay whole. For
     * example, "a=1; b=x=y" gives a="1" and b="x=y". A part with no "=" becomes a cookie with a
     * null value. Names are trimmed but values are not. Each cookie gets the given domain, because
     * the raw string carries none.
     */
    public static BasicCookieStore getCookieStore(String cookieString, String domain){
        BasicCookieStore cookieStore = new BasicCookieStore();

        if(TextUtils.isEmpty(cookieString)){
            return cookieStore;
        }
        String[] rawCookies = cookieString.split(";");

        for(int i = 0; i < rawCookies.length;i++) {
            String cookie = rawCookies[i];
            String[] cookiePair = cookie.split("=", 2);
            BasicClientCookie clientCookie;
            if (cookiePair.length == 2) {
                clientCookie = new BasicClientCookie(cookiePair[0].trim(), cookiePair[1]);
            } else {
                clientCookie = new BasicClientCookie(cookiePair[0].trim(), null);
            }
            clientCookie.setDomain(domain);
            cookieStore.addCookie(clientCookie);
        }

        return cookieStore;
    }

    /**
     * Returns the first cookie in the store whose trimmed name is ".oail". Returns null when the
     * domain is empty or no such cookie exists.
     */
    public static Cookie getCookie(Context context, String domain, String name) {
        BasicCookieStore cookies = getCookieCookieManager(context, domain);
        if(cookies == null){
            return null;
        }

        List<Cookie> cookieList = cookies.getCookies();

        for(Cookie cookie : cookieList){
            if(cookie.getName().trim().equals(".oail")){
                return cookie;
            }

        }
        return null;
    }

    public static String cookieToString(Cookie cookie){
        return cookie.getName() + "=" + cookie.getValue() + "; domain=" + cookie.getDomain();
    }

    /**
     * The expiry is now plus one day plus 90 days, which is 91 days ahead. It is written in cookie
     * date format in GMT with the US locale, so day and month names are English. The result is ";
     * domain=<domain>; expires=<date>", which goes after a name=value pair.
     */
    public static String getCookieExtraParams(String domain){
        Date d = new Date();
        d.setTime(d.getTime() + 24 * 60 * 60 * 1000);
        Calendar c = Calendar.getInstance();
        c.setTime(d);
        c.add(Calendar.DATE, 90);
        DateFormat df = new SimpleDateFormat("EEE, dd-MMM-yyyy HH:mm:ss zzz", Locale.US);
        df.setTimeZone(TimeZone.getTimeZone("GMT"));
        String s = df.format(c.getTime());
        String s1 = "";
        String s2 = "";
        s1 = (new StringBuilder("; expires=")).append(s).toString();
        s2 = (new StringBuilder("; domain=")).append(domain).toString();
        return s2 + s1;
    }
    public static String CookieToDecoratedString(Cookie cookie){
        String domain = cookie.getDomain();
        String extraParams  = getCookieExtraParams(domain);
        return cookie.getName() + "=" + cookie.getValue() + extraParams;
    }

    /**
     * Returns "" instead of null when the cookie is missing, so callers can put the result
     * straight into a string.
     */
    public static String GetOkulAileCookieString(MainApplication mainApplication){
        Cookie cookie = CookieHelpers.getCookie(mainApplication,mainApplication.getOkulAileDomain(), ".oail");
        return cookie == null ? "" : cookieToString(cookie);
    }
}
