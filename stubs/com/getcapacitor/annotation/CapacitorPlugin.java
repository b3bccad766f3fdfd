/*
 * Stand-in for Capacitor's com.getcapacitor.annotation.CapacitorPlugin (the host program that loads
 * the plug-ins): names a plug-in class for the Bridge.
 */
package com.getcapacitor.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface CapacitorPlugin {
    String name();
}
