/*
 * Declares a class in the allocation package with no fields or methods.
 */
package dk.p2e.blanket.solution.allocation;

public class ItemUnitNodeSumline
{
}
