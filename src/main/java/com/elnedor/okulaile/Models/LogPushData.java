package com.elnedor.okulaile.Models;

/**
 * One remote log record, sent as JSON by ElneDorLoggerPushTask.
 */
public class LogPushData {
    public String Id;
    public String Type;
    public String Application;
    public String Version;
    public String Device;
    public String User;
    public String Title;
    public String Message;
    public String Detail;
    public int Level;
    public int Count;

    public LogPushData(String id, String type, String application, String version, String device, String user,
                       String title, String message, String detail, int level, int count) {
        Id = id;
        Type = type;
        Application = application;
        Version = version;
        Device = device;
        User = user;
        Title = title;
        Message = message;
        Detail = detail;
        Level = level;
        Count = count;
    }
}
