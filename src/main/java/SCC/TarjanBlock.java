package SCC;

import PBN.Property;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 *  Compute the leaves and the control nodes of strongly connected components (SCC)
 *  in a digraph using Tarjan's algorithm.
 */
public class TarjanBlock extends TarjanSCC { 
	// Block setting
	private final int maxSCCSize = 30; // Biggest (strongly connected) Block. If > maxSCCSize, it will be recursively divided into two blocks.
	private final int minSCCSize = 10; // Smallest (strongly connected) Block.	If < minSCCSize, then it will be merged with other SCC if mergable.
	private final int ignoreSize = 2; // SCCs of at most this size are skipped by checkExternalNodes().
	
	// Number of external control nodes of a SCC. If > the max value, it will be checked and the SCC and other SCCs will be merged if neccessary.
	private int MAX_EXTERNAL_NODES = 3;
	// Components are identified by integers 0..scc-1.
	protected List<List> controlNodes;
    /**
     * Nodes of each SCC, indexed by SCC id. Kept in step with id[] after every rearrangement.
     */
    protected List<List> components;

    // The leaves of the Digraph from root to leaf
    protected List<Integer> leaves;
    protected List<Integer> firstOrderLeaves;
    protected List<List> orderedLeaves;

    private Digraph G;
    
    /** 
     * Computes the strong components of the digraph G and their control nodes.
     */
    public TarjanBlock(Digraph G) {
        super(G);
        this.G = G;
        
        // computeSCCs must run first, since computeControlNode reads components.
        this.computeSCCs();
        
        this.computeControlNode();
    }

    public Digraph getG() {
    	return this.G;
    }
 
    /**
     * Return the leaves and ordered leaves of the digraph.
     */
    public List<Integer> getLeaves() {
    	return this.leaves;
    }
    public List<Integer> getFirstOrderLeaves() {
    	return this.firstOrderLeaves;
    }
    public List<List> getOrderedLeaves() {
    	return this.orderedLeaves;
    }    
    
    /** 
     * Find the control nodes of each strongly connected components (SCC) of the digraph G.
     * Store the nodes of "v->w", w is in SCC, while v is outside SCC. When reversed to a graph, w is 
     * the Entry node of SCC. 
     * <p>
     * Note that: some SCC may have the same control nodes, meaning that they are linked to the same SCC.
     * In order to set the successors efficiently, this situation should be specified. While setting the 
     * predecessors, this should be take into consideration as well.
     */
    private void computeControlNode() {
    	int M = this.components.size();
    	this.controlNodes = new ArrayList<List>();
    	
    // Initialize
    	List<Integer> element;
    	for (int i = 0; i < M; i++) {
    		element = new ArrayList<Integer>();
    		this.controlNodes.add(element);
    	}
    	
    // Check nodes in other SCC whether have arrows to the SCC
    	int idd;
    	// For each edge i -> w with i outside w's SCC, i becomes a control node of that SCC,
    	// recorded once.
    	for (int i = 0; i < this.G.V(); i++) {
    		for (int w : this.G.adj(i)) {
    			idd = this.id(w);
    			
    			if (!this.components.get(idd).contains(i) &&
    					! this.controlNodes.get(idd).contains(i))
        			this.controlNodes.get(idd).add(i);
    		}
    	}
    	
    	System.gc();
    }    
    
    /**
     * Return the control nodes of each SCC, indexed by SCC id.
     */
    public List<List> getControlnodes() {
    	return this.controlNodes;
    }
    
    /**
     * Redirect to components.
     */
    public List<List> getSCCs() {
    	return this.components;
    }
    
    /**
     * Group the nodes of the digraph by their SCC id.
     */
    private void computeSCCs() {
    	int M = this.count();
    	this.components = new ArrayList<List>();
    	List<Integer> element;
    	
    	// Initialize.
    	for (int i = 0; i < M; i++) {
    		element = new ArrayList<Integer>();
    		this.components.add(element);
    	}
    	
    	// Get each SCC
    	int v;
    	// Relies on id(v) lying in 0..count()-1.
    	for (v = 0; v < this.G.V(); v++)
  		  this.components.get(id(v)).add(v);    	
    }
    
    /**
     * Recursively divide the biggest SCCs
     * Recursively merge the smallest SCCs
     * The final SCCs can be send to the matrix method.
     */
    public void reArrangeSCCs() {
    	int half = 0;
    	int size = this.components.size();
    	List<Integer> element;
    	// Recursively divide the biggest SCCs
    	for (int i = 0; i < size; i++) {
    		element = this.components.get(i);
    		half = element.size();
    		// The size of SCC is > 30, we think the SCC is very big. Thus, cut it into two subparts.
    		if (half > this.maxSCCSize) {
    			// The first half moves into a new component at the end. i-- rechecks the
    			// remainder, and size++ lets the loop reach the new piece, so every part ends at
    			// or below maxSCCSize. Example: 70 nodes split into 35 and 35, then each of those
    			// into 17 and 18.
    			half /= 2;
        		List<Integer> element1 = new ArrayList<Integer>();
    			for (int j = 0; j < half; j++) {
    				element1.add(element.get(0));
    				element.remove(0);
    			}   			
    			this.components.add(element1);
    			i--;
    			size++;
    		}
    	}
    	
    	// Recursively merge the smallest SCCs
    	int mergeIndex = -1;
    	// mergeIndex holds one pending small SCC, and the next small one absorbs it.
    	for (int i = 0; i < size; i++) {
    		element = this.components.get(i);
    		half = element.size();
    		// The size of SCC is < 10, we think merging can speed the detection.
    		if (half < this.minSCCSize) {
    			// If there exists a smallest SCC which is not merged yet
    			if (mergeIndex != -1) {
    				List<Integer> element1 = this.components.get(mergeIndex);
    				for (int j = 0; j < element1.size(); j++) {
    					element.add(element1.get(j));
    				}
    				// Removing the earlier mergeIndex shifts the current component to i - 1. i -=
    				// 2 plus the loop's i++ revisits it, so a merged result that is still small
    				// can pend again.
    				this.components.remove(mergeIndex);
    				// clean the record
    				mergeIndex = -1;
    				// strengthening the checking
    				i-=2;
    				size--;
    			}else {
    				mergeIndex = i;
    			}
    		}
    	}
    	
    	// recompute the SCC ids
    	for (int i = 0; i < this.components.size(); i++) {
    		// Splits and merges leave id[] stale, so each component's list position becomes its
    		// new id.
    		element = this.components.get(i);
    		for (int j = 0; j < element.size(); j++) {
    			this.id[element.get(j)] = i;
    		}
    	}
    	
    	// Compute the control nodes of each SCCs
    	this.computeControlNode();
    }
    
    /**
     * If there are too many external nodes in a SCC, merge those SCCs with those external nodes.
     * Note that this method is somehow time-consuming.
     */
    public void checkExternalNodes() {
    	List<Integer> element;
    	for (int i = 0; i < this.components.size(); i++) {
    		// Only SCCs with more than 2 nodes are checked.
    		if (this.components.get(i).size() > 2) {
    			element = this.controlNodes.get(i);
    			if (element.size() > this.MAX_EXTERNAL_NODES) {
    				// find those ids not repeated between the control nodes
    				List<Integer> externalSCC = new ArrayList<Integer>();
    				// Control nodes lie outside SCC i, so its own id is never collected.
    				for (int w: element) {
    					// if SCC id not found in the external SCCs, add it.
    					if (!externalSCC.contains(this.id[w]))
    						externalSCC.add(this.id[w]);
    				}
    				// sort the SCC ids
    				Collections.sort(externalSCC);
    				
    				// merge the SCCs
    				element = this.components.get(i);
    				// Removing from the highest id down keeps lower indices valid. element stays
    				// in the list, so its merged nodes survive the shifts.
    				for (int j = externalSCC.size()-1; j >= 0 ; j--) {
    					element.addAll(this.components.get(externalSCC.get(j)));
    					this.components.remove((int)externalSCC.get(j));
    				}
    				
    				// recompute the SCC ids
    				for (int k = 0; k < this.components.size(); k++) {
    					element = this.components.get(k);
    					for (int j = 0; j < element.size(); j++) {
    						this.id[element.get(j)] = k;
    					}
    				}
    				
    				// recompute the control nodes of each SCCs
    				this.computeControlNode();
    				// Ids and control nodes changed, so the scan restarts from 0. Each merge
    				// removes at least one component, so the loop ends.
    				i = -1;			
    			}
    		}
    	}
    }
    
    /**
     * Find the ancestors of the {@code SCCID}.
     */
    public List<Integer> getAncestors(int SCCID) {
    	int currentNode;
    	int newComponent;
    	List<Integer> ancestors = new ArrayList<Integer>();
    	List<Integer> newID = new ArrayList<Integer>();
    	ancestors.addAll(this.controlNodes.get(SCCID));
    	newID.addAll(this.controlNodes.get(SCCID));
    	// The result holds the control nodes of SCCID plus every node upstream of them. A queued
    	// node pulls in the members of its own component and that component's control nodes.
    	while (newID.size() > 0) {
    		currentNode = newID.get(0);
    		newComponent = id(currentNode);
			List<Integer> element = new ArrayList<Integer>(this.components.get(newComponent));
			element.addAll(this.controlNodes.get(newComponent));

    		for (Integer e : element) {
    			if (!ancestors.contains(e)) {
    				ancestors.add(e);
    				newID.add(e);
    			}
    		}
    		newID.remove(0);
    	}    	
    	return ancestors;
    }

    /**
     * Find all the leaves of the current digraph.
     * If one of the successors of node v is not leaves, then
     * node v is not leave.
     * @param property the property of the PBN. The nodes of property will not be removed.
     * @return the total number of removed nodes
     */
    public int removingLeaves(Property property){
    	// Peels the graph layer by layer: a node becomes a leaf once all its successors are
    	// leaves. Property nodes are never leaves. Nor are nodes that lie on a cycle or self-loop,
    	// or that reach one of these or a property node.
    	List<Integer> positiveIndex = property.getPositiveIndex();
    	List<Integer> negativeIndex = property.getNegativeIndex();
    	
    	int v;
    // Initialise the global leaves and firstLevelLeaves.
    	this.leaves = new ArrayList<Integer>();
    	this.firstOrderLeaves = new ArrayList<Integer>();
    	this.orderedLeaves = new ArrayList<List>();
    	
    	int V = this.G.V(); // V is number of nodes of G.
    	int w;
    	// Children stores all the subtree of the every node.	
        List<List> children = new ArrayList<List>();
        boolean newLeave = true;
        for (v = 0; v < V; v++) {
        	List<Integer> child = new ArrayList<Integer>();
        	Bag<Integer> adj = (Bag<Integer>)this.G.adj(v);
        	for (int index : adj) {
        		w = index;
                child.add(w);
        	}
        // The leaves are found and put into leaves list. The leaves of property should not be removed.
			if (child.isEmpty() && !positiveIndex.contains(v) && !negativeIndex.contains(v)) {
        		this.leaves.add(v);
        		this.firstOrderLeaves.add(v);
        	}

        	children.add(child);
    	}
        // orderedLeaves[0] is the first layer, and each later round appends the leaves it found.
        this.orderedLeaves.add(this.firstOrderLeaves);

    	List<Integer> element;
    	while (newLeave) {
    		newLeave = false;
			element = new ArrayList<Integer>();
        // Remove leaves containing from the current digraph
    		for (int i = 0; i < leaves.size(); i++) {
    			for (v = 0; v < V; v++) {
    				List<Integer> child = children.get(v);
    				// leaves.get(i) is an Integer, so remove() drops that value, not the element
    				// at that index.
    				if (child.contains(leaves.get(i)))
    					child.remove(leaves.get(i));
				} 
    		}
        // Looking for new leaves
			for (v = 0; v < V; v++) {
				List<Integer> child = children.get(v);
				if (!this.leaves.contains(v) && child.isEmpty() && !positiveIndex.contains(v) && !negativeIndex.contains(v)) {
					this.leaves.add(v);
					element.add(v);
					newLeave = true;
				}
			}
			if (newLeave) {
				this.orderedLeaves.add(element);
			}
    	}
    	
    	// Sorted ascending. detectLeaves in ReducePBN relies on this order when renumbering.
    	Collections.sort(this.leaves);
    	
    	return this.leaves.size();
    }
    
    /**
     * Find all the leaves of the current digraph.
     * If one of the successors of node v is not leaves, then
     * node v is not leave.
     * @return the total number of removed nodes
     */
    public int removingLeaves(){
    	int v;
    // Initialise the global leaves and firstLevelLeaves.
    	this.leaves = new ArrayList<Integer>();
    	this.firstOrderLeaves = new ArrayList<Integer>();
    	this.orderedLeaves = new ArrayList<List>();
    	
    	int V = this.G.V(); // V is number of nodes of G.
    	int w;
    	// Children stores all the subtree of the every node.	
        List<List> children = new ArrayList<List>();
        boolean newLeave = true;
        for (v = 0; v < V; v++) {
        	List<Integer> child = new ArrayList<Integer>();
        	Bag<Integer> adj = (Bag<Integer>)this.G.adj(v);
        	for (int index : adj) {
        		w = index;
                child.add(w);
        	}
        // The leaves are found and put into leaves list.
			if (child.isEmpty()) {
        		this.leaves.add(v);
        		this.firstOrderLeaves.add(v);
        	}

        	children.add(child);
    	}
        this.orderedLeaves.add(this.firstOrderLeaves);

    	List<Integer> element;
    	while (newLeave) {
    		newLeave = false;
			element = new ArrayList<Integer>();
        // Remove leaves containing from the current digraph
    		for (int i = 0; i < leaves.size(); i++) {
    			for (v = 0; v < V; v++) {
    				List<Integer> child = children.get(v);
    				if (child.contains(leaves.get(i)))
    					child.remove(leaves.get(i));
				} 
    		}
        // Looking for new leaves
			for (v = 0; v < V; v++) {
				List<Integer> child = children.get(v);
				if (!this.leaves.contains(v) && child.isEmpty()) {
					this.leaves.add(v);
					element.add(v);
					newLeave = true;
				}
			}
			if (newLeave) {
				this.orderedLeaves.add(element);
			}
    	}
    	
    	Collections.sort(this.leaves);
    	
    	return this.leaves.size();
    }
    
    /**
     * Export the current digraph to the system console.
     */
	public void exportGraph() {
		// Prints one DOT edge from each distinct source SCC to each SCC, using SCC ids, not node
		// numbers.
		System.out.println("digraph {");
		List<Integer> element;
		List<Integer> myElement = new ArrayList<Integer>();
		for (int i = 0; i < this.controlNodes.size(); i++) {
			element = this.controlNodes.get(i);
			for (int w : element) {
				if (!myElement.contains(this.id(w)))
					myElement.add(this.id(w));
			}
			for (int w : myElement) {
				System.out.println(w + "->" + i + ";");
			}
			myElement.clear();
		}
		System.out.println("}");
	}   
	
	/**
	 * Test
	 */
	public static void main(String[] args) {
	    String graphFile = "PBN_97_V7_number.gra";
	    TarjanBlock block = new TarjanBlock(new Digraph(new In(graphFile)));
	    List<List> controlNodes = block.getControlnodes();
	    List<List> SCCs = block.getSCCs();
	    List<Integer> element;
	    for (int i = 0; i < controlNodes.size(); i++) {
		    element = SCCs.get(i);
		    for (int w : element) {
		    	System.out.print(w + " ");
		    }
		    System.out.print("- ");
		    element = controlNodes.get(i);
		    for (int w : element) {
		    	System.out.print(w + " ");
		    }
		    System.out.println();
	    }
	    block.removingLeaves();
	    List<List> ordered = block.getOrderedLeaves();
	    for (int i = 0; i < ordered.size(); i++) {
	    	List<Integer> leaves = ordered.get(i);
	    	System.out.println("Leaves of order " + (i + 1) + ": " + leaves);
	    }
	    
	}
}
