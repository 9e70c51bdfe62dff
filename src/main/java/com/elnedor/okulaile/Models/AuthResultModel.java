package com.elnedor.okulaile.Models;

import org.apache.http.cookie.Cookie;

public class AuthResultModel {
    public int HttpCode;
    public boolean HasError;
    public Cookie Cookie;
}
