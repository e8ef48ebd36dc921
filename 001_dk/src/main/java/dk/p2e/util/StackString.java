/*
 * Last-in-first-out stack of strings on a Vector; pop on an empty stack throws
 * NoSuchElementException.
 */
package dk.p2e.util;

import java.util.Vector;

public class StackString { 
  Vector elements = new Vector();
  public void push(String s) { elements.addElement(s); }
  public String pop() { 
    String o=(String)elements.lastElement();   
    elements.removeElementAt(elements.size()-1);    
    return(o);  
  }
}
