/*
 * Groups algorithms under one task class name for building menus. Three parallel lists of names,
 * IDs and indices are appended together only by addAlgorithm, so position i in each returned array
 * refers to the same algorithm.
 */
package org.melroza.bisb.algorithms;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * A task class together with the algorithms that belong to it.
 *  
 */
public class TaskClassNode {

    /** The name of this task class */
    private final String name;
    
    // some stuff to help menu creation
    private List<String> algorithmNames;
    
    private List<String> algorithmIDs;
    
    private List<Integer> algorithmIndeces;

    public TaskClassNode(String name) {
    	this.name=name;
    	this.algorithmNames=new ArrayList<String>(2);
    	this.algorithmIDs=new ArrayList<String>(2);
    	this.algorithmIndeces=new ArrayList<Integer>(2);
    }

    /**
     * Falls back to the name "Unknown" with empty algorithm lists.
     */
    public TaskClassNode() {
    	this.name="Unknown";
    	this.algorithmNames=new ArrayList<String>(2);
    	this.algorithmIDs=new ArrayList<String>(2);
    	this.algorithmIndeces=new ArrayList<Integer>(2);
	}
    
    public String getName() {
        return name;
    }
    
    /**
     * Appends to all three lists in one step, which keeps them the same length and aligned.
     * Duplicates are not checked, so adding the same algorithm twice lists it twice.
     */
    public void addAlgorithm(String name,String id,int index) {
    	this.algorithmNames.add(name);
    	this.algorithmIDs.add(id);
    	this.algorithmIndeces.add(new Integer(index));
    }
    
    /**
     * Returns a new array on each call, filled from the list by toArray into a presized array, so
     * changing the result does not change this node.
     */
    public String[] getAlgorithmNames() {
    	String[] res=new String[this.algorithmNames.size()];
    	res=this.algorithmNames.toArray(res);
    	return res;
    }

    public String[] getAlgorithmIDs() {
    	String[] res=new String[this.algorithmIDs.size()];
    	res=this.algorithmIDs.toArray(res);
    	return res;
    }

    public Integer[] getAlgorithmIndeces() {
    	Integer[] res=new Integer[this.algorithmIndeces.size()];
    	res=this.algorithmIndeces.toArray(res);
    	return res;
    }
    
    /**
     * Counting the ID list is enough because addAlgorithm keeps all three lists the same size.
     */
    public int getNumberOfAlgorithms() {
    	return this.algorithmIDs.size();
    }
    
}
