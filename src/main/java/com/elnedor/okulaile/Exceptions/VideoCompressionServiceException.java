package com.elnedor.okulaile.Exceptions;

public class VideoCompressionServiceException extends Exception {
    public VideoCompressionServiceException(String message, int code) {
        super(message + " (" + code + ")");
    }

    public VideoCompressionServiceException(Exception cause) {
        super(cause);
    }
}
