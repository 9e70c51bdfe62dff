package com.elnedor.okulaile.Handlers;

public interface ImageDownloadHanler {
    void onStart();

    void onFinish();

    void onError();
}
