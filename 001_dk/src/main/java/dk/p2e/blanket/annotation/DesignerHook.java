package dk.p2e.blanket.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Annotation
 * Notifies that an item is used by the designer scripts
 * You need to know Java and JavaScript before editing any annotated file
 * Removing or changing the code might cause the system to crash
 *
 */
@Retention(RetentionPolicy.SOURCE) 
public @interface DesignerHook {
}
