/*
 * Stand-in for xUtils 2's @Transient, which no registry serves: marks a field that is not stored.
 * The DbUtils stand-in stores only @Column fields and _id, so this needs no handling there.
 */
package com.lidroid.xutils.db.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Transient {
}
