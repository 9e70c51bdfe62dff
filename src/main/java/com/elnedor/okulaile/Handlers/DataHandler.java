package com.elnedor.okulaile.Handlers;

public interface DataHandler<T> {
    void onSuccess(T result);

    void onFailure(String errorMessage);
}
