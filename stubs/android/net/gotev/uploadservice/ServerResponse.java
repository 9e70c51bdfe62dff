// Stand-in for android-upload-service's ServerResponse.
package net.gotev.uploadservice;

public class ServerResponse {

    private final int httpCode;
    private final String body;

    ServerResponse(int httpCode, String body) {
        this.httpCode = httpCode;
        this.body = body;
    }

    public int getHttpCode() {
        return httpCode;
    }

    public String getBodyAsString() {
        return body;
    }
}
