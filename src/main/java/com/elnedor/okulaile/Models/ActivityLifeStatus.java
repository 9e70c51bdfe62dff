package com.elnedor.okulaile.Models;

public enum ActivityLifeStatus {
    onCreate, onResume, onPause, onStop, onDestroy, onFinish
}
