/*
 * Exposes a Vector as a Set by forwarding size and iteration to it. The Vector is held, not
 * copied, so later changes to it show through, and duplicates in it are not removed.
 */
package com.ZenmeZa.logging;

import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Vector;

public class VectorSet extends AbstractSet{
    private Vector theVector=null;
    
    public VectorSet(Vector theVect){
        theVector=theVect;
    }
    
    public int size(){
        return theVector.size();
    }
    
    public Iterator iterator(){
        return theVector.iterator();
    }
}
