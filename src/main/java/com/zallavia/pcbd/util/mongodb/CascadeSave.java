package com.zallavia.pcbd.util.mongodb;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a @DBRef field whose value is saved before its owner when the value is new, that is when
 * it has no id yet. CascadeSaveMongoEventListener does the saving.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface CascadeSave {

}
