/*
 * Deprecated class with no members or behavior.
 */
package dk.p2e.blanket.development;

@Deprecated
public class FieldNames {
}
