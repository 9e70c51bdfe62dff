package com.elnedor.okulaile.Models;

public class GalleryDataTransfer {
    public static String GalleryListUrl;
}
