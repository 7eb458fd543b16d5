/*
 * Stand-in for Capacitor's CapacitorPlugin annotation: the name JavaScript knows a plugin by.
 */
package com.getcapacitor.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface CapacitorPlugin {
    String name();
}
