package com.pelnenix.bearing.client.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names the database a model's table lives in: the app database, or the database of the selected
 * event (the default for models without this annotation).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface DBContext {
    /**
     * Kept at runtime so it can be read by reflection on the model class.
     */
    DBContextType value();

    enum DBContextType {
        APP,
        EVENT
    }
}
