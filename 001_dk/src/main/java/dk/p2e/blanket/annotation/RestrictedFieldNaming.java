package dk.p2e.blanket.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Annotation
 * Restriction code writing
 * Use of different collections to map fields to occurrences can break very easy when changing names.
 * If field names should be changed, please contact project admin
 * 
 *
 */
@Retention(RetentionPolicy.SOURCE) 
public @interface RestrictedFieldNaming {
}
