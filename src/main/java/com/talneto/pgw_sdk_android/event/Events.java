/*
 * Abstract base type with no members; it cannot be instantiated directly.
 */
package com.talneto.pgw_sdk_android.event;

public abstract class Events {
}
