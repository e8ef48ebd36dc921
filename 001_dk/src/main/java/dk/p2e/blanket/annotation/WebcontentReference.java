package dk.p2e.blanket.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Annotation
 * Used to flag code where references to webcontent files
 * are made from Java code.
 * Developper must e.g. be aware when changing the name of files
 * 
 *
 */
@Retention(RetentionPolicy.SOURCE) 
public @interface WebcontentReference {
}
