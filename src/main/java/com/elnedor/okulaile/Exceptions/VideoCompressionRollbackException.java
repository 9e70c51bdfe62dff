package com.elnedor.okulaile.Exceptions;

public class VideoCompressionRollbackException extends Exception {
    public VideoCompressionRollbackException(String message, int code) {
        super(message + " (" + code + ")");
    }
}
