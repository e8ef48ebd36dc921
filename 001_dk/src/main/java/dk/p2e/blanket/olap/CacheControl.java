/*
 * Declares an empty class with no members in the olap package.
 */
package dk.p2e.blanket.olap;

public class CacheControl {

}
