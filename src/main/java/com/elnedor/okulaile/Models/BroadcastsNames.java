package com.elnedor.okulaile.Models;

public class BroadcastsNames {
    public final static String Upload = "com.elnedor.okulaile.UPLOAD";
}
