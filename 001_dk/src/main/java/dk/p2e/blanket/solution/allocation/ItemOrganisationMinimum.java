package dk.p2e.blanket.solution.allocation;

import java.util.Hashtable;

/**
 * Cache holding the minimum configuration for a given group
 */

public class ItemOrganisationMinimum { 
    int group;
    double minimum;
    double fee;

    //Hold the collected total for each location
    Hashtable<Integer,ItemOrganisationMinimum> allocationUnitSums=new Hashtable<>();

    /**
     * Takes the unit, value and currency but has an empty body, so nothing is collected yet.
     */
    public void addPremium(long AllocationUnitID, float value, String currency) { 

    }
}
