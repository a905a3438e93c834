package com.peltalor.util.dingo;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names the message log that objects of the annotated class (and its subclasses) come from.
 */
@Inherited
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface dingoHeader {

    /**
     * The name of the log, e.g. "STAS" or "Price".
     */
    String logName();
}
