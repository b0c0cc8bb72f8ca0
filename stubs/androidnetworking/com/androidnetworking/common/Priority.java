/*
 * Stand-in for Fast Android Networking's Priority (com.androidnetworking), which no Maven registry
 * serves: only the value RequestManager uses.
 */
package com.androidnetworking.common;

public enum Priority {
    LOW
}
