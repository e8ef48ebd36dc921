package dk.p2e.blanket.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Annotation
 * Used to flag code where objects might be referenced in the Servlet container
 * However this is hidden from coders, meaning they might not know.
 * This among others includes using Sessions to store objects between Http Requests
 * 
 *
 */
@Retention(RetentionPolicy.SOURCE) 
public @interface ContainerReferenced {
}
