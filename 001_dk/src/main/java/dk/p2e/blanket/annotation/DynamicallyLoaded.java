package dk.p2e.blanket.annotation;

import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Annotation
 * Marks classes that are dynamically loaded/instanced (eg. using .newInstance())
 * 
 */
@Inherited @Retention(RetentionPolicy.SOURCE) 
public @interface DynamicallyLoaded {
}
