/*
 * Stand-in for ActiveAndroid (com.activeandroid), which no registry serves: the @Column annotation.
 * It marks a Model field as a table column. A field whose type is a Model holds the referenced row's
 * Id and is a foreign key; onDelete says what deleting the referenced row does to this row
 * (NO_ACTION: the delete is refused while this row points at it; CASCADE: this row goes too).
 */
package com.activeandroid.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Column {
    enum ForeignKeyAction {
        NO_ACTION, CASCADE
    }

    String name();

    ForeignKeyAction onDelete() default ForeignKeyAction.NO_ACTION;
}
