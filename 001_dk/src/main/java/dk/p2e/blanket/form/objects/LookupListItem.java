/*
 * Holds one lookup row: its ID, parent ID, display value, alias and active flag. The constructor
 * sets every field, and LookupList reads the package-visible alias directly.
 */
package dk.p2e.blanket.form.objects;

/**
 * Data container for a lookup item inside a LookupList
 */
public class LookupListItem {
    private int LookupID;
    int ParentLookupID;
    private String Value;
    String ValueAlias;
    private boolean isActive;
    
    public LookupListItem(int l, int p, String v, String va, boolean i) {
        LookupID = l;
        ParentLookupID = p;
        Value = v;
        ValueAlias = va;
        isActive = i;
    }
    
    public int getLookupID() {
        return LookupID;
    }
    public String getValue() {
        return Value;
    }
    public boolean isActive() {
        return isActive;
    }
}
