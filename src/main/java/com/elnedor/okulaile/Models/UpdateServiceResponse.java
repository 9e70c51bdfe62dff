package com.elnedor.okulaile.Models;

import java.util.Map;

/**
 * The update feed: {"android": {"<package id>": {"version": 5.1, "minversion": 5.0}}}.
 */
public class UpdateServiceResponse {
    /**
     * Keyed by package id. The nested per-package maps stay untyped and must be cast before use.
     */
    public Map<String, Object> android;
}
