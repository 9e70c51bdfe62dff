package com.elnedor.okulaile.Helpers;

import java.util.Locale;

public class LogonHelpers {
    /**
     * The typed school address as a host, e.g. " HTTPS://Demo.School.example/logon " gives
     * "demo.school.example".
     */
    public static String alisToDomain(String alias) {
        String domain = alias.trim().toLowerCase(Locale.ENGLISH);
        int scheme = domain.indexOf("://");
        if (scheme >= 0)
            domain = domain.substring(scheme + 3);
        int path = domain.indexOf('/');
        if (path >= 0)
            domain = domain.substring(0, path);
        return domain;
    }
}
