/*
 * Holds a premium type's id, name and group number, and whether it is paid within the owner's own
 * group or by the root unit.
 */
package dk.p2e.blanket.solution.allocation;

public class PremiumType
{
  
  public PremiumType(long id,String name,int iGroup,boolean isLocal)
  {
    this.id=id;
    this.name=name;
    this.iGroup=iGroup;
    this.isLocal=isLocal;
  }
  
  long id;
  String name;
  int iGroup;
  boolean isLocal;
  
}
