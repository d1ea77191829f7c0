package com.pelvera.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Shows automatic tips in the annotated Activity from the bottom when true, from the top when false. Read by the automatic tips when the Activity resumes.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface TipShowFromBottom {
    boolean value();
}
