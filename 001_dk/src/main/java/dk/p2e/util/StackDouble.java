/*
 * Last-in-first-out stack of doubles on a Vector; pop on an empty stack throws
 * NoSuchElementException.
 */
package dk.p2e.util;

import java.util.Vector;

public class StackDouble { 
  Vector elements = new Vector();
  public void push(double d) { elements.addElement(new Double(d)); }
  public double pop() { 
    Double o = (Double)elements.lastElement();
    elements.removeElementAt(elements.size()-1);
    return(o.doubleValue()); 
  }
}
