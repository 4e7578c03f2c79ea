/*
 * Marker for methods, kept at runtime so reflection can find it on getters.
 */
package com.evvera.bubbleupnpserver.server.model;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface CalculatedField {

}
