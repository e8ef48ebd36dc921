/*
 * Represents a group whose direct subgroups are resolved through GroupHandler, and collects into
 * AllIncludedGroups the ids of every group reachable through subgroups.
 */
package dk.p2e.blanket.form.objects;

import java.util.HashSet;
import java.util.Vector;

public class Group {
    
    int id;
    boolean exclusive;
    Vector<Group> SubGroups = new Vector<Group>();
    HashSet<Integer> AllIncludedGroups = new HashSet<Integer>();
    
    public void addSubGroup(int id){
        Group g = GroupHandler.getGroup(id);
        // Ids GroupHandler cannot resolve, and subgroups already listed, are ignored.
        if(g!=null && !SubGroups.contains(g))
            SubGroups.addElement(g);        
    }

    public void buildIncludedGroups(){
        HashSet<Integer> checkCircle = new HashSet<Integer>();
        addGroupsRecursively(checkCircle , AllIncludedGroups );
    }
    
    private void addGroupsRecursively(HashSet<Integer> checkCircle, HashSet<Integer> listOfGroups) {
        // Visited ids stop cycles: with A containing B and B containing A, building A yields {A,
        // B}, since A's id is added as B's subgroup.
        if (checkCircle.contains(id)) return;
        checkCircle.add(id);
        for (int i=0;i<SubGroups.size();i++){
            Group g = SubGroups.elementAt(i);
            g.addGroupsRecursively(checkCircle,listOfGroups);
            listOfGroups.add(g.id);
        }
    }
    
    
    
    
}
