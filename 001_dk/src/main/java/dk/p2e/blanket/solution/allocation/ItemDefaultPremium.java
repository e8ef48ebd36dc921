package dk.p2e.blanket.solution.allocation;

/**
 * Reference for the default premium types 
 */
public class ItemDefaultPremium {
    
  /**
   * A plain data holder with package-level fields and no behaviour of its own.
   */
  int group;
  String name;
  double rate;
  double feePercentage;
  int unitType;
  
  int sortOrder;
  
  
  
}
