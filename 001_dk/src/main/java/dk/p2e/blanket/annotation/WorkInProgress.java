package dk.p2e.blanket.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Annotation
 * Used to mark code that's work in progress. Meaning not even close to be completed
 * 
 *
 */
@Retention(RetentionPolicy.SOURCE) 
public @interface WorkInProgress {
	/**
	 * Source retention means these elements are never readable by reflection at run time.
	 */
	public boolean isActive();
	public String workToDo();
	public String taskLink();
}
