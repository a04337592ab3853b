/*
 * Simplifies a probabilistic Boolean network for simulation. It drops leaf nodes found by
 * TarjanBlock, puts nodes with several Boolean functions first, and greedily splits them into
 * groups whose combination counts stay under a cap. For each group it builds combined selection
 * probabilities with an AliasMethod sampler, plus either lookup tables of packed outputs (SPARSE)
 * or weighted MTBDD sums (MTBDD), and it batches single-function nodes by shared inputs. The
 * fields order, nf, originalNf, cumNf and cumGroup carry the permutation, function counts and
 * group bounds between steps. run drives the steps and exports and reloads the network between
 * them, so later steps see renumbered nodes.
 */
package PBN;

import SCC.Digraph;
import SCC.In;
import SCC.TarjanBlock;

import cern.colt.bitvector.BitVector;

import functionLib.AssaException;
import functionLib.Parameters;
import functionLib.QuickSort;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jdd.JDD;
import jdd.JDDNode;
import jdd.JDDPBN;
import jdd.JDDVars;

import org.apache.commons.lang3.ArrayUtils;

import parser.Model;

import simulator.AliasMethod;

import userInterface.AssaConsoleLog;
import userInterface.AssaLog;

public class OptimizePBN {

	/**
	 * The network being rewritten; run replaces it with a freshly loaded copy after each export,
	 * so arrays and lists taken from an earlier copy go stale.
	 */
	private PBN_2 pbn;
	/**
	 * Its direction depends on the step. detectLeaves stores order[old] = new index, or -1 for a
	 * removed leaf. sort, divideNodes and preProcessOneFunctionNode store order[newPosition] = old
	 * node, which is the form shufferCij and the exporters read.
	 */
	private int[] order;// new index of nodes;
	private int[] nf;// new number of functions of each nodes;
	/**
	 * Snapshot taken by initialiseOrder or divideNodes; the shuffer methods read it to reassign
	 * counts after the permutation.
	 */
	private int[] originalNf;// original nf;
	/**
	 * Prefix sums of function counts from buildCumNf: the functions of node i occupy indices
	 * cumNf[i] to cumNf[i+1]-1 of F, varF and nv. It is refreshed only by initialiseOrder, so it
	 * describes the network as last reloaded.
	 */
	private int[] cumNf;
	
	private int num_groups;// number of group (nodes with more than one Boolean function).
	private int[] group;// group id of each node (-1 if unassigned).
	/**
	 * Group g covers new positions cumGroup[g] to cumGroup[g+1]-1, so cumGroup[num_groups] is the
	 * first single-function node.
	 */
	private int[] cumGroup;//index of groups.
	/**
	 * Product of the function counts of a group's members, which is how many combined functions
	 * and probability entries the group gets.
	 */
	private int[] groupCijSize;//size of each group.
	
	/**
	 * One array per group; entry k is the product of the selection probabilities of the k-th
	 * function combination, enumerated with the group's last node varying fastest.
	 */
	private List<double[]> newCij;
	private int index_newCij;// current position in the new Cij element.
	/**
	 * One sampler per group, built from the matching newCij array and returning a combination
	 * index.
	 */
	private List<AliasMethod> amList;
	
	
	private String graphFileName;
	private int[] index;// record index of nodes.

	private String PBNFile;// file name for pbn
	
	private Property property;
	private String propertyFile;

	private List<StateBit[]> groupState;
	/**
	 * One table per combined function, filled in the same order as varGroup; entry j packs the
	 * outputs of the group's nodes, bit k for the k-th node, under parent assignment j.
	 */
	private List<short[]> groupFunctionIndex;
	/**
	 * The same tables split into arrays of Parameters.size2D entries, used when
	 * Parameters.enable2D is set.
	 */
	private List<List<short[]>> groupFunctionIndex2D;

	/**
	 * Sorted union of input nodes for each combined function; bit c of an assignment index refers
	 * to parent[c].
	 */
	private List<int[]> varGroup;

	/**
	 * In MTBDD mode, one diagram per combined function, whose value at a parent assignment equals
	 * the packed output that SPARSE mode stores in its tables.
	 */
	private JDDVars groupFunctionBDD;
	/**
	 * One weighted-sum diagram per batch of single-function nodes, built by
	 * groupOneFunctionNodeMTBDD.
	 */
	public JDDVars oneFunctionBDD;
	
	/**
	 * Storage modes for combined functions: SPARSE builds lookup tables and MTBDD builds diagrams.
	 */
	public static final int SPARSE = 0;
	public static final int MTBDD = 1;
	
	
	private int groupFunctionStore=SPARSE;
	/**
	 * Number of nodes with exactly one function; only divideNodes and divideNodesMTBDD set it.
	 */
	private int numOneFunction=0;
	/**
	 * Batch layout for single-function nodes: numOneFunctionGroup batches of sizeOneFunctionGroup
	 * nodes each, except the last, which has sizeLastFunctionGroup.
	 */
	private int numOneFunctionGroup = 0;
	/**
	 * Starting value; groupOneFunctionNode may reduce it until every batch's inputs fit within
	 * Parameters.MAX_PARENT_NUM.
	 */
	private int sizeOneFunctionGroup = Parameters.SIZE_ONE_FUNCTION_GROUP;
	private int sizeLastFunctionGroup = 10;

	/**
	 * Parallel per-batch lists for single-function nodes: sorted input nodes, packed output tables
	 * (flat or 2D) and enumerated partial states.
	 */
	private List<int[]> varOneFunctionGroup;
	private List<short[]> groupOneFunctionIndex;
	private List<List<short[]>> groupOneFunctionIndex2D;
	private List<StateBit[]> groupOneFunctionState;

	/**
	 * Cap on the summed combination counts of all groups, passed to divideNodes;
	 * setGroupFunctionStore resets it per mode.
	 */
	private int maxNumberElements=Parameters.DEFAULT_SPARSE_NUMBER;
	
	private boolean performGroup=true;
	
	private int numLeaves;

	/**
	 * Node indices taken from pbn.npNode; each reordering step rebuilds the list in new positions,
	 * and run hands it back with setNpNode.
	 */
	private List<Integer> npNodes;
	
	AssaLog assalog;
	/**
	 * Constructor.
	 * 
	 * @param filename
	 */
	public OptimizePBN(String filename, AssaLog assalog) {
		PBNFile = filename;
		this.assalog=assalog;
		BitSetPBNIO io=new BitSetPBNIO(assalog);
		
		// Loads the network in mode 1; any failure is printed and swallowed, which leaves pbn and
		// order unset.
		try {
			pbn=io.loadPBN(PBNFile, 1);
			initialiseOrder();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Another constructor.
	 * 
	 * @param pbn
	 * @param filename
	 */
	public OptimizePBN(PBN_2 pbn, String filename, AssaLog assalog) {
		PBNFile = filename;
		this.assalog=assalog;
		this.pbn = pbn;
		// The given network is used directly; only the order and count arrays are initialised.
		try {
			initialiseOrder();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Switching mode also resets maxNumberElements to that mode's default; any other value changes
	 * the mode but leaves the cap as it was.
	 */
	public void setGroupFunctionStore(int groupFunctionStore) {
		this.groupFunctionStore = groupFunctionStore;
		switch (groupFunctionStore) {
		case SPARSE:
			maxNumberElements = Parameters.DEFAULT_SPARSE_NUMBER;
			break;
		case MTBDD:
			maxNumberElements = Parameters.DEFAULT_MTBDD_NUMBER;
			break;
		}
	}

	/**
	 * Initialise the order array and number of
	 * Boolean functions for each nodes.
	 * @throws Exception 
	 */
	public void initialiseOrder() throws Exception {
		// Identity permutation: before any reordering, position i holds node i.
		order = new int[pbn.getN()];
		for (int i = 0; i < pbn.getN(); i++) {
			order[i] = i;
		}
		int n=pbn.getN();
		originalNf=new int[n];
		// Snapshot of the function counts in the current order, read by the shuffer methods after
		// nf has been replaced.
		System.arraycopy(pbn.getNf(),0,originalNf,0,n);
		cumNf=pbn.buildCumNf();
	}
	
	public void setGraphFile(String fileName){
		graphFileName=fileName;
	}
	
	/**
	 * Set property file.
	 * @param filename
	 */
	public void setPropertyFile(String filename){
		this.propertyFile=filename;
	}
	
	public String getPropertyFile(){
		return propertyFile;
	}

	public int getNumLeaves(){
		return numLeaves;
	}
	
	public List<StateBit[]> getGroupState() {
		return groupState;
	}
	
	public List<StateBit[]> getGroupOneFunctionState(){
		return groupOneFunctionState;
	}

	public List<short[]> getGroupFunctionIndex() {
		return groupFunctionIndex;
	}
	
	public List<List<short[]>> getGroupFunctionIndex2D(){
		return groupFunctionIndex2D;
	}
	
	public int getGroupFunctionStore(){
		return groupFunctionStore;
	}
	
	public List<short[]> getGroupOneFunctionIndex(){
		return groupOneFunctionIndex;
	}
	
	public List<List<short[]>> getGroupOneFunctionIndex2D(){
		return groupOneFunctionIndex2D;
	}

	public List<int[]> getVarGroup() {
		return varGroup;
	}
	
	public List<int[]> getVarOneFunctionGroup() {
		return varOneFunctionGroup;
	}
	
	public int[] getGroupCijSize(){
		return groupCijSize;
	}
	
	public List<AliasMethod> getAmList(){
		return amList;
	}
	
	public int getNumGroups(){
		return num_groups;
	}
	
	public int[]getCumGroup(){
		return cumGroup;
	}
	
	public JDDVars getGroupFunctionBDD() {
		return groupFunctionBDD;
		
	}
	public int getNumOneFunctionGroup(){
		return numOneFunctionGroup;
	}
	
	public int getSizeOneFunctionGroup(){
		return sizeOneFunctionGroup;
	}
	
	public int getSizeLastFunctionGroup(){
		return sizeLastFunctionGroup;
	}

	/**
	 * When false, run removes leaves and writes the property but skips sorting, grouping and
	 * building the combined functions.
	 */
	public void setPerformGroup(boolean performGroup){
		this.performGroup=performGroup;
	}
	
	/**
	 * Removes the leaves from the network and
	 * updates the property indices accordingly.
	 */
	public void detectLeaves() throws NumberFormatException, IOException, AssaException{
		// Needs setGraphFile and setPropertyFile first. Only the first parsed property is used,
		// and it is passed to removingLeaves.
		TarjanBlock block = new TarjanBlock(new Digraph(new In(graphFileName)));
		
		property = (Property) ParseProperty.getProperties(pbn,propertyFile).get(0);
		block.removingLeaves(property);

		List<Integer> leaves = block.getLeaves();

		// update property here
		List<Integer> positiveIndex = property.getPositiveIndex();
		List<Integer> negativeIndex = property.getNegativeIndex();
		
		int n = pbn.getN();
		
		npNodes=pbn.npNode;
		int  count = 0;
		int number,ind;
		// Turns order into an old-to-new map: each leaf gets -1 and every later node shifts down
		// by one. Example: n = 5 with leaf 1 gives order = [0, -1, 1, 2, 3].
		for (int i = 0; i < leaves.size(); i++) {
			number = leaves.get(i).intValue();
			count++;
			order[number] = -1;
			// indexOf returns a position, so remove(int) drops the entry at that position rather
			// than the value.
			ind = npNodes.indexOf(number);
			if (ind != -1) {
				npNodes.remove(ind);
			}

			for (int j = number + 1; j < n; j++) {
				order[j] = order[j] - 1;
			}
		}
		
		assalog.println(count+ " leave(s) is/are removed!");
		numLeaves=count;

		// Shuffer and remove leaves in cij.
		// and nv,F,varF,and nf.
		nf = pbn.getNf();
		if(originalNf==null){
			originalNf=new int[n];
			System.arraycopy(nf, 0, originalNf, 0, n);
		}
		// Compacts the counts into the surviving nodes' new positions, reading from originalNf
		// because nf now refers to the new array.
		nf = new int[n - count];
		for (int i = 0; i < n; i++) {
			if (order[i] != -1) {
				nf[order[i]] = originalNf[i];
			}
		}

		// A BDDPBN passes the leaf list to its model; otherwise the probability rows, functions
		// and inputs are compacted here.
		if(pbn instanceof BDDPBN){
			Model m=((BDDPBN)pbn).getModel();
			m.setLeaves(leaves);
		}else{
			shufferCijLeaves(n - count);
		}
		
		// Remaps the property through the old-to-new map. tmpIndex gets the new positive indices;
		// the positiveIndex list is then cleared and reused to collect the new negative indices
		// before both are stored.
		List<Integer> tmpIndex = new ArrayList<Integer>();
	
		for (int i = 0; i < positiveIndex.size(); i++) {
			tmpIndex.add(Integer.valueOf(order[positiveIndex.get(i).intValue()]));
		}
		positiveIndex.clear();
		for (int i = 0; i < negativeIndex.size(); i++) {
			positiveIndex.add(Integer.valueOf(order[negativeIndex.get(i).intValue()]));
		}
		property.setExpressions(tmpIndex, positiveIndex);
		
		assalog.println("Finish processing leaves!");
	}
	
	/**
	 * Recursively enumerates every choice of one function per node from startNode to endNode.
	 * funIndex carries the global function indices chosen so far and currentValue the product of
	 * their probabilities. At the last node it writes one probability per choice at index_newCij,
	 * plus the parent list to varGroup and a packed output table, so the caller must reset
	 * index_newCij and funIndex for each group. Example: nodes with 2 and 3 functions give 6
	 * entries, entry k = cij[start][k/3] * cij[start+1][k%3].
	 */
	public void computeNewCij(final List<double[]> cij, double[] newCijElement, int startNode, int endNode, int depth, double currentValue, List<Integer> funIndex) throws Exception {
		int[] nf = this.nf;
		int[] cumNf=pbn.buildCumNf();

		// depth counts the nodes already fixed, so this branch handles the group's last node.
		if (depth == endNode - startNode) {
			List<Integer> tmpParent = new ArrayList<Integer>();
			List<int[]> varF=pbn.getVarFInt();
			List<boolean[]> F=pbn.getF();
			BitVector result = new BitVector(depth + 1);
			short[] elementGFI = null;
			List<short[]> elementGFI2D=null;
			short[] elementEGFI2D=null;
			int count2D=0;
			for (int i = 0; i < nf[endNode]; i++) {
				newCijElement[index_newCij] = currentValue * cij.get(endNode)[i];
			
				tmpParent.clear();
				// The parent set is the union of the inputs of the chosen functions and of the
				// last node's i-th function; it is sorted so assignment bits line up with parent
				// positions.
				for (int e : funIndex) {
					for (int ee : varF.get(e)) {
						if (!tmpParent.contains(ee)) {
							tmpParent.add(ee);
						}
					}
				}
				for (int ee : varF.get(cumNf[endNode] + i)) {
					if (!tmpParent.contains(ee)) {
						tmpParent.add(ee);
					}
				}
				int[] parent = ArrayUtils.toPrimitive(tmpParent
						.toArray(new Integer[tmpParent.size()]));
				Arrays.sort(parent);
				varGroup.add(parent);
				
				if(Parameters.enable2D){
					elementGFI2D = new ArrayList<short[]>();
					elementEGFI2D = new short[Parameters.size2D];
				}else{
					// One entry per assignment of the parents, so the table doubles in size with
					// each parent.
					elementGFI = new short[(int) Math.pow(2, parent.length)];
				}

				BitVector bt = new BitVector(parent.length);
				BitVector bt2=new BitVector(parent.length);
				
				count2D=0;
				for (int j = 0; j < Math.pow(2, parent.length); j++) {
					result.clear();

					// Bit c of j is the value of parent[c] in this assignment.
					bt.putLongFromTo(j, 0, parent.length - 1);

					int count = 0;
					int index = 0;
					int resultIndex=0;
					// Projects the assignment onto each chosen function's own inputs. count only
					// moves forward through parent, so the inputs in varF must be listed in the
					// same ascending order as parent. bt2 then indexes the function's truth table.
					for (int e : funIndex) {
						bt2.clear();
						count = 0;
						index = 0;
						for (int ee : varF.get(e)) {
							while(parent[count]!=ee){
								count++;
							}
							if(bt.get(count)){
								bt2.set(index);
							}
							index++;
						}
						// Bit resultIndex of result holds the output of the group's resultIndex-th
						// node.
						result.put(resultIndex,F.get(e)[(int)bt2.getLongFromTo(0,index-1)]);
						resultIndex++;
					}
					bt2.clear();
					count = 0;
					index = 0;
					for (int ee : varF.get(cumNf[endNode] + i)) {
						while(parent[count]!=ee){
							count++;
						}
						if(bt.get(count)){
							bt2.set(index);
						}
						index++;
					}
					// The last node's output goes to bit depth, giving depth + 1 bits in all.
					result.put(resultIndex,F.get(cumNf[endNode] + i)[(int)bt2.getLongFromTo(0,index-1)]);

					if(Parameters.enable2D){
						// Outputs are packed into fixed chunks of Parameters.size2D entries; a
						// full chunk is stored and a new one is started.
						elementEGFI2D[count2D] = (short) result.getLongFromTo(0,depth);
						if(count2D==Parameters.size2D-1){
							elementGFI2D.add(elementEGFI2D);
							count2D=0;
							elementEGFI2D = new short[Parameters.size2D];
						}else{
							count2D++;
						}
					}else{
						// The cast to short keeps only the low 16 bits of the packed outputs.
						elementGFI[j] = (short) result.getLongFromTo(0,depth);
					}
				}
				if(Parameters.enable2D){
					groupFunctionIndex2D.add(elementGFI2D);
					// Stores the chunk in progress unless the counter is at the last slot.
					if(count2D!=Parameters.size2D-1){
						elementGFI2D.add(elementEGFI2D);
					}
				}else{
					groupFunctionIndex.add(elementGFI);
				}
				// Moves to the next combination; the position is shared across recursive calls
				// through the field.
				index_newCij++;
			}
			
		}else {
			// Tries each function of the node at this depth and multiplies in its probability. The
			// function is removed again after the call, so each sibling starts from the same
			// prefix.
			for (int i = 0; i < nf[startNode + depth]; i++) {
				funIndex.add(Integer.valueOf(cumNf[startNode + depth]+i));
				
				computeNewCij(cij, 
						newCijElement, 
						startNode, 
						endNode,  
						depth + 1, 
						currentValue * cij.get(startNode + depth)[i], 
						funIndex);
				funIndex.remove(funIndex.size()-1);
			}
		}
	}

	/**
	 * Same enumeration and probabilities as the SPARSE version, but each combination becomes an
	 * MTBDD summing 2^k times the k-th node's function. Its value at a parent assignment equals
	 * the packed output the tables hold. Example: three nodes give f0 + 2*f1 + 4*f2, ranging from
	 * 0 to 7. Needs a BDDPBN; otherwise it throws AssaException.
	 */
	public void computeNewCij(final List<double[]> cij, double[] newCijElement, int startNode, int endNode, int depth, double currentValue, List<Integer> funIndex, boolean type) throws Exception {
		int[] nf = this.nf;
		int[] cumNf=pbn.buildCumNf();

		if (depth == endNode - startNode) {
			List<Integer> tmpParent = new ArrayList<Integer>();
			List<int[]> varF=pbn.getVarFInt();
			pbn.getF();
			
			JDDNode elementFunJDD =null;
			BDDPBN BDDpbn=null;
			
			if(pbn instanceof BDDPBN){
				BDDpbn=(BDDPBN) pbn;
			}else{
				throw new AssaException("PBN must be loaded in BDDPBN format!");
			}
			Model model=BDDpbn.getModel();
			JDDVars vars=model.getBDDFunctions();
			
			for (int i = 0; i < nf[endNode]; i++) {
				newCijElement[index_newCij] = currentValue * cij.get(endNode)[i];
			
				tmpParent.clear();
				
				// Weight of each function in the combined MTBDD (powers of two).
				int weight=1;
				
				elementFunJDD = null;
				for (int e : funIndex) {
					JDDNode tmpNode=vars.getVar(e);
					// JDD.Apply releases its operands, so the variable stored in vars is
					// referenced first to stay valid after the product.
					JDD.Ref(tmpNode);
					JDDNode constant=JDD.Constant(weight);
					weight*=2;
					tmpNode=JDD.Apply(JDD.TIMES, tmpNode, constant);
					if(elementFunJDD==null){
						elementFunJDD=tmpNode;
					}else{
						elementFunJDD=JDD.Apply(JDD.PLUS, tmpNode, elementFunJDD);
					}
					for (int ee : varF.get(e)) {
						if (!tmpParent.contains(ee)) {
							tmpParent.add(ee);
						}
					}
				}
				JDDNode tmpNode=vars.getVar(cumNf[endNode] + i);
				JDD.Ref(tmpNode);
				// The last node takes the next weight, 2^depth.
				JDDNode constant=JDD.Constant(weight);
				tmpNode=JDD.Apply(JDD.TIMES, tmpNode, constant);
				if(elementFunJDD==null){
					elementFunJDD=tmpNode;
				}else{
					elementFunJDD=JDD.Apply(JDD.PLUS, tmpNode, elementFunJDD);
				}
				for (int ee : varF.get(cumNf[endNode] + i)) {
					if (!tmpParent.contains(ee)) {
						tmpParent.add(ee);
					}
				}
				int[] parent = ArrayUtils.toPrimitive(tmpParent
						.toArray(new Integer[tmpParent.size()]));
				Arrays.sort(parent);
				varGroup.add(parent);

				// Diagrams are appended in the same order as varGroup and the probabilities.
				groupFunctionBDD.addVar(elementFunJDD);
				
				index_newCij++;
			}
			
		}else {
			for (int i = 0; i < nf[startNode + depth]; i++) {
				funIndex.add(Integer.valueOf(cumNf[startNode + depth]+i));
				
				computeNewCij(cij, 
						newCijElement, 
						startNode, 
						endNode,  
						depth + 1, 
						currentValue * cij.get(startNode + depth)[i], 
						funIndex,
						true);
				funIndex.remove(funIndex.size()-1);
			}
		}
	}
	
	/**
	 * Probability-only variant: it fills newCijElement in the same order without building parents,
	 * tables or diagrams.
	 */
	public void computeNewCij(List<double[]> cij,double[] newCijElement,int startNode,int endNode,int depth,double currentValue) throws Exception {
		int[] nf = this.nf;
		if (depth == endNode - startNode) {
			for (int i = 0; i < nf[endNode]; i++) {
				newCijElement[index_newCij] = currentValue * cij.get(endNode)[i];

				index_newCij++;
			}
		}else {
			for (int i = 0; i < nf[startNode + depth]; i++) {
				computeNewCij(cij, newCijElement, startNode, endNode,  depth + 1, currentValue * cij.get(startNode + depth)[i]);
			}
		}
	}

	/**
	 * Removes leaves, re-orders and groups the nodes
	 * and computes the combined Boolean functions.
	 * 
	 * @param graphFileName
	 * @throws Exception
	 */
	public void run(String graphFileName) throws Exception {
		// CPU time of the current thread, used for the final timing message.
		ThreadMXBean thread = ManagementFactory.getThreadMXBean();
		
	    long cpu=thread.getCurrentThreadCpuTime();
	    BitSetPBNIO io=new BitSetPBNIO(assalog);
    
		// Verbose logging for the run; it is set to 1 at the end.
		Parameters.printlevel=3;
		
    	this.setGraphFile(graphFileName);

		// Needs the property file to be set beforehand; leaves are removed and the property
		// indices shifted.
		detectLeaves();
		
		// A random suffix keeps temporary file names apart between runs on the same model.
		double rnd=Math.random();
		
		try{
			// A round trip through a file rebuilds the network with compact node numbering;
			// initialiseOrder then resets order to the identity and recomputes cumNf.
			io.exportPBN((BitSetPBN) pbn, PBNFile+rnd+".noleave.pbn", false);
			pbn=io.loadPBN(PBNFile+rnd+".noleave.pbn", 1);
			io.delete(PBNFile+rnd+".noleave.pbn");
			initialiseOrder();
		}catch(Exception e){
			e.printStackTrace();
		}
		
		if(performGroup){
	
			// Find sub-networks.
			
			sort();
			
			// This name stays in PBNFile after the run: the grouped network is written there, and
			// exportNewProperty derives the property file name from it.
			PBNFile=PBNFile+rnd+"_re.pbn";
			
			// sort left order as new-to-old. Exporting with it and reloading puts multi-function
			// nodes first and single-function nodes last, which divideNodes relies on.
			try{
				if(pbn instanceof BDDPBN){
					io.exportPBN((BDDPBN) pbn, PBNFile, order);
				}else{
					shufferCij();
					io.exportPBN((BitSetPBN) pbn, PBNFile, true);
				}
				pbn=io.loadPBN(PBNFile, 1);
				io.delete(PBNFile);
				initialiseOrder();
				nf = pbn.getNf();
			}catch(Exception e){
				e.printStackTrace();
			}
			
			// Find update function index.
			try {
				// Both modes group with divideNodes; only the cap in maxNumberElements differs.
				switch(groupFunctionStore){
				case SPARSE:
					divideNodes(maxNumberElements);//Compute group information.
					break;
				case MTBDD:
					divideNodes(maxNumberElements);
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			// divideNodes has already remapped npNodes to the grouped positions.
			pbn.setNpNode(npNodes);

			// Applies the grouping order. This file is not deleted, and it is the result reported
			// by getPBNFile.
			try{
				if(pbn instanceof BDDPBN){
					io.exportPBN((BDDPBN) pbn, PBNFile, order);
				}else{
					shufferCij();
					io.exportPBN((BitSetPBN) pbn, PBNFile, true);
				}
				pbn=io.loadPBN(PBNFile, 1);
				nf = pbn.getNf();
			}catch(Exception e){
				e.printStackTrace();
			}
			
			// Probability rows of the reloaded, grouped network, one per node in group order.
			List<double[]> cij = ((BitSetPBN)pbn).getCij();
			
			newCij = new ArrayList<double[]>();
			amList=new ArrayList<AliasMethod>();
			
			// Find new Boolean function index.
			
			int startNode, endNode;
			List<Integer> funIndex = new ArrayList<Integer>();
			groupState=new ArrayList<StateBit[]>();
			groupFunctionIndex=new ArrayList<short[]>();
			groupFunctionIndex2D=new ArrayList<List<short[]>>();
			groupFunctionBDD=new JDDVars();
			varGroup=new ArrayList<int[]>();
			int[] column;
			

			assalog.println("Computing combined Boolean functions.");
			// Groups are numbered from 1 here; group i-1 spans new positions cumGroup[i-1] to
			// cumGroup[i]-1.
			for (int i = 1; i <= num_groups; i++) {// use new order!!
				index_newCij=0;
				startNode = cumGroup[i-1];
				endNode = cumGroup[i] - 1;
				
				// Sized by groupCijSize, the product of the members' function counts, which equals
				// the number of entries the enumeration writes.
				double[] newCijElement=new double[groupCijSize[i-1]];
				// Identity labels, so a sample from the AliasMethod is directly a combination
				// index.
				column=new int[groupCijSize[i-1]];
				for(int j=0;j<groupCijSize[i-1];j++){
					column[j]=j;
				}
				funIndex.clear();
				switch(groupFunctionStore){
				case SPARSE:
					computeNewCij(cij,newCijElement,startNode,endNode,0,1.0,funIndex);
					break;
				case MTBDD:
					computeNewCij(cij,newCijElement,startNode,endNode,0,1.0,funIndex,true);
					break;
				// Any other mode value fills the tables and then the diagrams. The position and
				// the function prefix are reset between the two passes, so the second pass
				// rewrites the same probabilities.
				default:
					computeNewCij(cij,newCijElement,startNode,endNode,0,1.0,funIndex);
					index_newCij=0;
					funIndex.clear();
					computeNewCij(cij,newCijElement,startNode,endNode,0,1.0,funIndex,true);
					break;
				}
					
				newCij.add(newCijElement);

				AliasMethod am=new AliasMethod(newCijElement,column);
				amList.add(am);
				assalog.println("Number compined Boolean functions in group "+i+" is "+am.getAliasArray().length+".");
			}
		}else{//end if(performGroups)
			// Without grouping, the reported file name and the derived property file name are
			// based on the leaf-free file name.
			PBNFile=PBNFile+".noleave.pbn";
		}
		
		//Export new property.
		exportNewProperty();

		// Compute groups with only one Boolean function.
		if(performGroup){
		}
		// SPARSE batches single-function nodes into tables; any other mode batches them into
		// diagrams.
		if(groupFunctionStore==SPARSE){
			groupOneFunctionNode();
		}else{
			groupOneFunctionNodeMTBDD();
		}
		
		if(groupFunctionStore==MTBDD){
			// The MTBDD simulator receives the per-group probabilities.
			JDDPBN.initialiseAm(pbn.getN(),newCij);
		}
		
		assalog.println("Cleaning temperal files.");
		 
		// Converts nanoseconds to seconds.
		double cpucost=(((double)(thread.getCurrentThreadCpuTime()-cpu))/1000000000.0);
		assalog.println("Finish optimizing model. Time cost: "+cpucost+"s.");
		Parameters.printlevel=1;
	}

	/**
	 * Splits the numOneFunction trailing single-function nodes into batches of at most
	 * Parameters.MAX_JDD_NODE. For each batch it builds a diagram summing 2^k times the only
	 * function of its k-th node. Example: 25 nodes with a limit of 10 give 3 batches of size
	 * ceil(25/3) = 9, the last holding 25 - 18 = 7.
	 */
	private void groupOneFunctionNodeMTBDD() throws AssaException{
		numOneFunctionGroup =(int) Math.ceil((double)numOneFunction/Parameters.MAX_JDD_NODE);
		sizeOneFunctionGroup = (int) Math.ceil((double)numOneFunction/numOneFunctionGroup);
		sizeLastFunctionGroup = numOneFunction - sizeOneFunctionGroup
				* (numOneFunctionGroup - 1);
		
		// Single-function nodes start after the last group, or at 0 when no grouping was computed.
		int startNode=cumGroup==null?0:cumGroup[num_groups];
		int endNode=startNode+sizeOneFunctionGroup-1;
		
		oneFunctionBDD=new JDDVars();
		// Batch bounds are inclusive and clamped to the last node.
		if (endNode >=pbn.getN()-1) {
			endNode = pbn.getN() - 1;
		}
		boolean notDone=true;
		
		JDDNode elementFunJDD =null;
		BDDPBN BDDpbn=null;
		
		if(!(pbn instanceof BDDPBN)){
			throw new AssaException("PBN must be loaded in BDDPBN format!");
		}
			
		BDDpbn=(BDDPBN) pbn;
		Model model=BDDpbn.getModel();
		JDDVars vars=model.getBDDFunctions();
		
		while(notDone){
			double d_const=1.0;
			elementFunJDD = null;
			for (int i=startNode;i<=endNode;i++) {
				// cumNf[i] is the index of node i's first and only function.
				JDDNode tmpNode=vars.getVar(cumNf[i]);
				JDD.Ref(tmpNode);
				JDDNode constant=JDD.Constant(d_const);
				d_const*=2.0;
				tmpNode=JDD.Apply(JDD.TIMES, tmpNode, constant);
				if(elementFunJDD==null){
					elementFunJDD=tmpNode;
				}else{
					elementFunJDD=JDD.Apply(JDD.PLUS, tmpNode, elementFunJDD);
				}
				JDD.PrintInfo(elementFunJDD, 0);
			}
			oneFunctionBDD.addVar(elementFunJDD);
			// Moves to the next batch; the loop stops once the start passes the last node.
			startNode=endNode+1;
			if(startNode>=pbn.getN()){
				notDone=false;
			}
			endNode=endNode+sizeOneFunctionGroup;
			if(endNode>=pbn.getN()-1){
				endNode=pbn.getN()-1;
			}
		}
	}
	
	/**
	 * Chooses a batch size for single-function nodes whose combined inputs stay within
	 * Parameters.MAX_PARENT_NUM. For each batch it then builds a table of packed outputs over the
	 * batch's inputs and the enumerated states of its nodes. The batch count is numOneFunction
	 * divided by the size, rounded up; the size is then rebalanced and the remainder goes to the
	 * last batch. If any batch has too many inputs, the size drops by one and everything is
	 * recomputed. Example: 20 nodes with size 8 give 3 batches of 7, 7 and 6.
	 */
	private void groupOneFunctionNode() throws Exception {
		//Test whether there is one function node left.
		
		if (numOneFunction==0) {
			numOneFunctionGroup = 0;
			sizeOneFunctionGroup = 0;
			sizeLastFunctionGroup = 0;
			varOneFunctionGroup = new ArrayList<int[]>();
			return;
		}
		
		boolean notDone=true;
		while(notDone){
			numOneFunctionGroup = (int) Math
					.ceil((double) numOneFunction / sizeOneFunctionGroup);
			sizeOneFunctionGroup = (int) Math.ceil((double) numOneFunction
					/ numOneFunctionGroup);
			sizeLastFunctionGroup = numOneFunction - sizeOneFunctionGroup
					* (numOneFunctionGroup - 1);
			// Preprocess group first.
			varOneFunctionGroup = new ArrayList<int[]>();
			if(Parameters.enable2D){
				groupOneFunctionIndex2D= new ArrayList<List<short[]>>();
			}else{
				groupOneFunctionIndex = new ArrayList<short[]>();
			}
			groupOneFunctionState = new ArrayList<StateBit[]>();
			assalog.println("Trying: "+numOneFunction + " one function node(s) is/are divided into "
					+numOneFunctionGroup + " group(s).");
			List<Integer> tmpParent = new ArrayList<Integer>();
			List<int[]> varF=pbn.getVarFInt();

			int[]cumNf=pbn.buildCumNf();
			int startNode;
			if(cumGroup==null){
				startNode=0;
			}else{
				startNode=cumGroup[num_groups];
			}
			// Here endNode is exclusive.
			int endNode=startNode+sizeOneFunctionGroup;
			boolean needBreak=false;
			for (int i = 0; i < numOneFunctionGroup-1; i++) {
				tmpParent.clear();
				for (int j = startNode; j < endNode; j++) {
					for (int e : varF.get(cumNf[j])) {
						if (!tmpParent.contains(e)) {
							tmpParent.add(e);
						}
					}
				}
				
				int[] parent = ArrayUtils.toPrimitive(tmpParent
						.toArray(new Integer[tmpParent.size()]));
				// Too many inputs: shrink the batch size and restart the outer loop.
				if(parent.length>Parameters.MAX_PARENT_NUM){
					sizeOneFunctionGroup--;
					notDone=true;
					needBreak=true;
					break;
				}
				assalog.println("One function node group "+ i
						+": "+sizeOneFunctionGroup
						+" nodes, "+parent.length+" parent nodes.");
				Arrays.sort(parent);
				varOneFunctionGroup.add(parent);				
				startNode=endNode;
				endNode=startNode+sizeOneFunctionGroup;
			}
			// needBreak means a retry was already requested, so the last batch is not checked.
			if(!needBreak){
				endNode=startNode+sizeLastFunctionGroup;
				tmpParent.clear();
				for (int j = startNode; j < endNode; j++) {
					for (int e : varF.get(cumNf[j])) {
						if (!tmpParent.contains(e)) {
							tmpParent.add(e);
						}
					}
				}
				int[] parent = ArrayUtils.toPrimitive(tmpParent
						.toArray(new Integer[tmpParent.size()]));
				// The last batch can also force a smaller size.
				if(parent.length>Parameters.MAX_PARENT_NUM){
					sizeOneFunctionGroup--;
					notDone=true;
				}else{
					assalog.println("One function node group "+ (numOneFunctionGroup-1)
							+": "+sizeLastFunctionGroup
							+" nodes, "+parent.length+" parent nodes.");
					
					Arrays.sort(parent);
					varOneFunctionGroup.add(parent);
					// Preprocess group first.
					
					if(cumGroup==null){
						startNode=0;
					}else{
						startNode=cumGroup[num_groups];
					}
					// Second pass over the same batches, now that the size is final, to build the
					// output tables.
					endNode=startNode+sizeOneFunctionGroup;
					short[] elementGFI;
					List<short[]> elementGFI2D=new ArrayList<short[]>();
					short[] elementEGFI2D;
					int count2D=0;
					
					// One output bit per node of a full batch.
					BitVector result = new BitVector(sizeOneFunctionGroup);
					List<boolean[]> F=pbn.getF();
					
					for(int i=0;i<numOneFunctionGroup-1;i++){
						parent = varOneFunctionGroup.get(i);
						elementGFI=null;
						elementGFI2D=new ArrayList<short[]>();
						elementEGFI2D=null;
						count2D=0;
						
						if(Parameters.enable2D){
							elementGFI2D = new ArrayList<short[]>();
							elementEGFI2D = new short[Parameters.size2D];
						}else{
							elementGFI = new short[(int) Math.pow(2, parent.length)];
						}
						
						BitVector bt = new BitVector(parent.length);
						BitVector bt2=new BitVector(parent.length);
						
						for (int j = 0; j < Math.pow(2, parent.length); j++) {
							result.clear();
		
							bt.putLongFromTo(j, 0, parent.length-1);
							
							int count = 0;
							int index = 0;
							int resultIndex=0;
							// Each node k in the batch contributes its only function, cumNf[k],
							// evaluated on the projected assignment; parent is scanned forward, so
							// the inputs must be listed in ascending order.
							for (int k=startNode;k<endNode;k++) {
								bt2.clear();
								count = 0;
								index = 0;
								for (int ee : varF.get(cumNf[k])) {
									while(parent[count]!=ee){
										count++;
									}
									if(bt.get(count)){
										bt2.set(index);
									}
									index++;
								}
								result.put(resultIndex,F.get(cumNf[k])[(int)bt2.getLongFromTo(0,index-1)]);
								resultIndex++;
							}
		
							if(Parameters.enable2D){
								elementEGFI2D[count2D] = (short) result.getLongFromTo(0,sizeOneFunctionGroup-1);
								if(count2D==Parameters.size2D-1){
									elementGFI2D.add(elementEGFI2D);
									count2D=0;
									elementEGFI2D = new short[Parameters.size2D];
								}else{
									count2D++;
								}
							}else{
								elementGFI[j] = (short) result.getLongFromTo(0,sizeOneFunctionGroup-1);
							}
						}
						if(Parameters.enable2D){
							groupOneFunctionIndex2D.add(elementGFI2D);
							if(count2D!=Parameters.size2D-1){
								elementGFI2D.add(elementEGFI2D);
							}
						}else{
							groupOneFunctionIndex.add(elementGFI);
						}
						startNode=endNode;
						endNode=startNode+sizeOneFunctionGroup;	
					}
					
					// The last group.
					endNode=startNode+sizeLastFunctionGroup;
					result = new BitVector(sizeLastFunctionGroup);
					
					parent = varOneFunctionGroup.get(numOneFunctionGroup-1);
					elementGFI=null;
					elementGFI2D=new ArrayList<short[]>();
					elementEGFI2D=null;
					if(Parameters.enable2D){
						elementGFI2D = new ArrayList<short[]>();
						elementEGFI2D = new short[Parameters.size2D];
					}else{
						elementGFI = new short[(int) Math.pow(2, parent.length)];
					}

					count2D=0;
					
					BitVector bt = new BitVector(parent.length);
					BitVector bt2=new BitVector(parent.length);
					
					for (int j = 0; j < Math.pow(2, parent.length); j++) {
						result.clear();
	
						bt.putLongFromTo(j, 0, parent.length-1);
						
						int count = 0;
						int index = 0;
						int resultIndex=0;
						for (int k=startNode;k<endNode;k++) {
							bt2.clear();
							count = 0;
							index = 0;
							for (int ee : varF.get(cumNf[k])) {
								while(parent[count]!=ee){
									count++;
								}
								if(bt.get(count)){
									bt2.set(index);
								}
								index++;
							}
							result.put(resultIndex,F.get(cumNf[k])[(int)bt2.getLongFromTo(0,index-1)]);
							resultIndex++;
						}

						if(Parameters.enable2D){
							elementEGFI2D[count2D] = (short) result.getLongFromTo(0,sizeLastFunctionGroup-1);
							if(count2D==Parameters.size2D-1){
								elementGFI2D.add(elementEGFI2D);
								count2D=0;
								elementEGFI2D = new short[Parameters.size2D];
							}else{
								count2D++;
							}
						}else{
							elementGFI[j] = (short) result.getLongFromTo(0,sizeLastFunctionGroup-1);
						}
					}
					
					if(Parameters.enable2D){
						groupOneFunctionIndex2D.add(elementGFI2D);
						if(count2D!=Parameters.size2D-1){
							elementGFI2D.add(elementEGFI2D);
						}
					}else{
						groupOneFunctionIndex.add(elementGFI);
					}
					// Preprocess group first.
					int n=pbn.getN();
					
					if(cumGroup==null){
						startNode=0;
					}else{
						startNode=cumGroup[num_groups];
					}
					// Third pass, with inclusive bounds.
					endNode=startNode+sizeOneFunctionGroup-1;
					for(int i=0;i<numOneFunctionGroup-1;i++){
						// Each batch gets every assignment of its nodes: elementSB[j] is an n-bit
						// state with j written into bits startNode to endNode.
						StateBit[] elementSB=new StateBit[(int) Math.pow(2,sizeOneFunctionGroup)];
						for(int j=0;j<elementSB.length;j++){
							elementSB[j]=new StateBit(n);
							elementSB[j].putLongFromTo(j, startNode, endNode);
						}
						groupOneFunctionState.add(elementSB);
						
						startNode=endNode+1;
						endNode=startNode+sizeOneFunctionGroup-1;	
					}
					
					endNode=startNode+sizeLastFunctionGroup-1;
					StateBit[] elementSB=new StateBit[(int) Math.pow(2,sizeLastFunctionGroup)];
					for(int j=0;j<elementSB.length;j++){
						elementSB[j]=new StateBit(n);
						elementSB[j].putLongFromTo(j, startNode, endNode);
					}
					groupOneFunctionState.add(elementSB);

					notDone=false;
					assalog.println("Finish grouping nodes with only one Boolean function.");
				}//if(parent.length>Parameters.MAX_PARENT_NUM) else
			}//if(!needBreak)
		}//while Notdone
	}
	
	public void computeGroupBooleanFunction(){
	}
	
	private void computeGroupBooleanFunctionSparse() throws Exception {
		int n = pbn.getN();
		for (int i = 0; i < num_groups; i++) {
			int start = cumGroup[i];
			int end = cumGroup[i + 1] - 1;
			int size = (int) Math.pow(2,cumGroup[i + 1] - cumGroup[i]);
			StateBit[] stGroup = new StateBit[size];
			for (int j = 0;j<size;j++) {
				stGroup[j]=new StateBit(n);
				stGroup[j].putLongFromTo(j, start, end);
			}
			groupState.add(stGroup);
		}
	}
	
	public String getPBNFile(){
		return PBNFile;
	}

	/**
	 * Writes the remapped property to a new file named after the old property file plus the PBN
	 * file name, and points propertyFile at it. Line one holds the positive indices separated by
	 * spaces and line two the negative ones; a line holds -1 when its list is empty.
	 */
	public void exportNewProperty() throws FileNotFoundException {
		File f=new File(PBNFile);
		// propertyFile is overwritten, so a second call appends another suffix.
		propertyFile=propertyFile+"_"+f.getName()+".txt";
		// Autoflush happens on println; close at the end writes the rest.
		PrintWriter pw = new PrintWriter(new OutputStreamWriter(new FileOutputStream(new File(propertyFile))), true);
		List<Integer> positiveIndex = property.getPositiveIndex();
		List<Integer> negativeIndex = property.getNegativeIndex();
		for (int i = 0; i < positiveIndex.size(); i++) {
			pw.print(positiveIndex.get(i)+ " ");
		}
		if(positiveIndex.size()==0){
			pw.print("-1");
		}
		pw.println();
		for (int i = 0; i < negativeIndex.size(); i++) {
			pw.print(negativeIndex.get(i)+ " ");
		}
		// The closing line break is written only when the negative list is empty.
		if(negativeIndex.size()==0){
			pw.println("-1");
		}
		pw.close();
		assalog.println("\nThe new property file is exported to " + propertyFile);
	}
	/**
	 * Rank nodes.
	 * Algorithm 1
	 * @throws Exception
	 */
	public void sort() throws Exception {
		assalog.println("Start sorting nodes...");
		int n = pbn.getN();
		nf = pbn.getNf();
		int[] nfCopy;
		nfCopy = new int[n];
		for (int i = 0; i < n; i++) {
			nfCopy[i] = nf[i];
			order[i]=-1;
		}
		
		// nfCopy keeps each original node's count, since nf is handed to the sort.
		QuickSort.quickSort(nf, 0, n-1);
		
		int index=0;
		// For each sorted count value, every node with that count is placed; setting nfCopy[j] =
		// -1 stops a node from being placed again when the same value repeats.
		for (int i = 0; i < n; i++) {
			if (nf[i] != 1) {//Skip nodes with only one Boolean function.
				for (int j = 0; j < n; j++) {
					if (nfCopy[j] == nf[i]) {
						order[index]=j;
						nfCopy[j]=-1;//Avoid put nodes with the same nf into one group.
						index++;
					}
				}
			}
		}
		
		// Group one function nodes with shared parents or update functions!
		List<Integer>parent=new ArrayList<Integer>();
		List<int[]> varF=pbn.getVarFInt();
		int[] cumNf=pbn.buildCumNf();
		// Each round picks the remaining single-function node whose inputs overlap most with the
		// inputs of those already placed. Ties keep the lowest index because the comparison is
		// strict, and the first pick is the lowest-index single-function node since every credit
		// beats -1.
		while(index<n){
			int maxCredit=-1;
			int maxIndex=0;
			for(int j=0;j<n;j++){
				if(nfCopy[j]==1){
					int indexNf=cumNf[j];
					int[] pa=varF.get(indexNf);
					int credit=0;
					for(int i=0;i<pa.length;i++){
						if(parent.contains(pa[i])){
							credit++;
						}
					}
					if(maxCredit<credit){
						maxCredit=credit;
						maxIndex=j;
					}
				}
			}
			order[index]=maxIndex;
			nfCopy[maxIndex]=-1;
			
			int indexNf=cumNf[maxIndex];
			int[] pa=varF.get(indexNf);
			for(int i=0;i<pa.length;i++){
				if(!parent.contains(pa[i])){
					parent.add(pa[i]);
				}
			}
			index++;
		}
		
		List<Integer> positiveIndex = property.getPositiveIndex();
		List<Integer> negativeIndex = property.getNegativeIndex();
		
		List<Integer> newPositive = new ArrayList<Integer>();
		List<Integer> newNegative = new ArrayList<Integer>();
		List<Integer> newNpNodes = new ArrayList<Integer>();
		// order[i] is the old node now at position i, so i is its new index; a node in both lists
		// is kept as positive only.
		for (int i = 0; i < n; i++) {
			if (positiveIndex.contains(order[i])) {
				newPositive.add(i);
			} else if (negativeIndex.contains(order[i])) {
				newNegative.add(i);
			}
			if(npNodes.contains(order[i])){
				newNpNodes.add(i);
			}
		}
		npNodes=newNpNodes;
		property.setExpressions(newPositive, newNegative);
		
		assalog.println("Finish sorting nodes.");
	}

	/**
	 * Group nodes.
	 * Algorithm 2: The main algorithm of this program.
	 * This method divides nodes into groups.
	 * 
	 * @throws Exception
	 */
	public double divideNodes(int maxElements) throws Exception {
		assalog.println("Start grouping nodes...");
		int n = pbn.getN();
		nf = pbn.getNf();
		
		// Snapshot of the counts in the current order, for the later shuffle.
		originalNf=new int[n];
		System.arraycopy(nf, 0, originalNf, 0, n);
		
		int count = n-1;
		int[] nfCopy;
		nfCopy = new int[n];
		for (int i = 0; i < n; i++) {
			nfCopy[i] = nf[i];
			order[i]=-1;
		}
		
		int localindex=0;

		// Find number of Boolean function==1.
		
		List<Integer> positiveIndex = property.getPositiveIndex();
		List<Integer> negativeIndex = property.getNegativeIndex();
		
		List<Integer> newPositive = new ArrayList<Integer>();
		List<Integer> newNegative = new ArrayList<Integer>();
		
		double sum=0.0;
		
		numOneFunction=0;
		// Counts the trailing nodes with one function. Example: nf = [3, 2, 2, 1, 1] gives count =
		// 3 multi-function nodes and numOneFunction = 2.
		while(count>=0&& nf[count]==1){
			count--;
			numOneFunction++;
		}
		count++;
		// With no multi-function nodes, the grouping block is skipped and the group fields keep
		// their previous values.
		if(count==0){
			
		}else{

		group = new int[count];
		int[] credit=new int[count];
		
		int mincredit=1;
		int minIndex=0;
		
		boolean done=false;
	
		List<int[]> varF=pbn.getVarFInt();
		List<List<Integer>> parents=new ArrayList<List<Integer>>();
		
		num_groups=1;
		// Put nodes into groups.
		while (!done) {

			// Initial.
			sum=num_groups;
			
			// Each try starts with every group at credit 1, so sum starts at num_groups.
			for (int i = 0; i < count; i++) {
				group[i] = -1;
				credit[i]=1;
			}
			int[] parentCredit = new int[num_groups];
			int maxCredit=0;
			
			parents.clear();
			for (int i = 0; i < num_groups; i++) {
				List<Integer> parent = new ArrayList<Integer>();
				parents.add(parent);
			}

			for (int i = 0; i < count; i++) {
				// Find best group for the node.
				int maxParentCredit=0;
				int maxParentIndex=0;
				for(int j=0;j<num_groups;j++){
					List<Integer> parent=parents.get(j);
					parentCredit[j]=0;
					// The overlap counts, over all functions of node i, the inputs already in
					// group j's input set.
					for(int k=cumNf[i];k<cumNf[i+1];k++){
						int[] elementVarF=varF.get(k);
						for(int l=0;l<elementVarF.length;l++){
							if(parent.contains(elementVarF[l])){
								parentCredit[j]++;
							}
						}
					}
					if(parentCredit[j]>maxParentCredit){
						maxParentCredit=parentCredit[j];
						maxParentIndex=j;
					}
				}

				// The smallest credit wins; an equal credit switches only to a group with strictly
				// more overlap.
				mincredit=Integer.MAX_VALUE;
				for(int j=0;j<num_groups;j++){
					if(credit[j]<mincredit){
						mincredit=credit[j];
						minIndex=j;
					}else if(credit[j]==mincredit){
						if(parentCredit[j]>parentCredit[minIndex]){
							mincredit=credit[j];
							minIndex=j;
						}
					}
				}
				
				group[i]=minIndex;
				List<Integer> parent=parents.get(minIndex);
				
				for(int k=cumNf[i];k<cumNf[i+1];k++){
					int[] elementVarF=varF.get(k);
					for(int l=0;l<elementVarF.length;l++){
						if(!parent.contains(elementVarF[l])){
							parent.add(elementVarF[l]);
						}
					}
				}
				
				// sum stays the total of all credits by swapping the chosen group's old credit for
				// its new one. Example: nf = [3, 2, 2] and maxElements 10. One group reaches 12
				// and fails. With two groups, node 0 goes to group 0 (3) and nodes 1 and 2 go to
				// group 1 (2, then 4), giving sum 7, accepted if 4 is below MAX_CREDIT.
				sum-=(double)credit[minIndex];
				
				credit[minIndex]*=nf[i];
				
				if(maxCredit<credit[minIndex]){
					maxCredit=credit[minIndex];
				}
				
				sum+=(double)credit[minIndex];
				// Once the cap is passed this try cannot succeed, so the loop index is pushed to
				// the end.
				if(sum>maxElements){//to save time, break earlier
					i=count;
				}

			}

			// Test credit.
			if (sum < maxElements && maxCredit< Parameters.MAX_CREDIT) {
				done = true;
			} else {
				num_groups++;
			}
		}
		// The final credits are the combination counts per group.
		groupCijSize=new int[num_groups];
		for(int i=0;i<num_groups;i++){
			groupCijSize[i]=credit[i];
		}
		// Counts the members of each group into cumGroup[g+1], then takes prefix sums. Example:
		// group = [0, 1, 1] gives [0, 1, 3].
		cumGroup=new int[num_groups+1];
		for(int i=0;i<=num_groups;i++){
			cumGroup[i]=0;
		}
		for(int i=0;i<count;i++){
			cumGroup[group[i]+1]++;
		}
		for(int i=1;i<=num_groups;i++){
			cumGroup[i]=cumGroup[i-1]+cumGroup[i];
		}
		
		
		// Lays out the nodes group by group. For member j it places the first not-yet-placed node
		// whose count equals nf[j], so nodes are matched by function count rather than by their
		// own index.
		for(int i=0;i<num_groups;i++){
			for(int j=0;j<count;j++){
				if(group[j]==i){
					for(int k=0;k<n;k++){
						if(nfCopy[k]==nf[j]){
							order[localindex]=k;
							nfCopy[k]=-1;
							localindex++;
							k=n;
						}
					}
				}
			}
		}
		}

		// Single-function nodes fill order from localindex onward, batch by batch.
		preProcessOneFunctionNode(nfCopy,localindex,n);
		
		List<Integer> newNpNodes = new ArrayList<Integer>();
		for (int i = 0; i < n; i++) {
			if (positiveIndex.contains(order[i])) {
				newPositive.add(Integer.valueOf(i));
			} else if (negativeIndex.contains(order[i])) {
				newNegative.add(Integer.valueOf(i));
			}
			if(npNodes.contains(order[i])){
				newNpNodes.add(i);
			}
		}
		npNodes=newNpNodes;
		property.setExpressions(newPositive, newNegative);
		
		assalog.println("Finish grouping nodes. The nodes with more than more Boolean functions are divided into "+num_groups+" groups.");
		
		return sum;
	}
	
	/**
	 * Group nodes.
	 * Algorithm 2: The main algorithm of this program.
	 * This method divides nodes into groups.
	 * 
	 * @throws Exception
	 */
	public double divideNodesMTBDD(int maxElements) throws Exception {
		assalog.println("Start grouping nodes...");
		int n = pbn.getN();
		nf = pbn.getNf();
		
		originalNf=new int[n];
		System.arraycopy(nf, 0, originalNf, 0, n);
		
		int count = n-1;
		int[] nfCopy;
		nfCopy = new int[n];
		for (int i = 0; i < n; i++) {
			nfCopy[i] = nf[i];
			order[i]=-1;
		}
		QuickSort.quickSort(nf, 0, n-1);

		numOneFunction=0;
		while(nf[count]==1){
			count--;
			numOneFunction++;
		}
		count++;

		group = new int[n];
		int[] credit=new int[count];
		
		int mincredit=1;
		int minIndex=0;
		
		boolean done=false;
	
		double sum=0.0;
		
		List<int[]> varF=pbn.getVarFInt();
		List<List<Integer>> parents=new ArrayList<List<Integer>>();
		
		num_groups=1;
		
		int[]parentCredit=null;
		
		// Put nodes into groups.
		while (!done) {
			sum=num_groups;
			
			// Initial.
			for (int i = 0; i < count; i++) {
				group[i] = -1;
				credit[i]=1;
			}
			
			parentCredit = new int[num_groups];
			
			parents.clear();
			for (int i = 0; i < num_groups; i++) {
				List<Integer> parent = new ArrayList<Integer>();
				parents.add(parent);
			}

			for (int i = 0; i < count; i++) {
				// Find best group for the node.
				int maxParentCredit=0;
				int maxParentIndex=0;
				for(int j=0;j<num_groups;j++){
					List<Integer> parent=parents.get(j);
					parentCredit[j]=0;
					for(int k=cumNf[i];k<cumNf[i+1];k++){
						int[] elementVarF=varF.get(k);
						for(int l=0;l<elementVarF.length;l++){
							if(parent.contains(elementVarF[l])){
								parentCredit[j]++;
							}
						}
					}
					if(parentCredit[j]>maxParentCredit){
						maxParentCredit=parentCredit[j];
						maxParentIndex=j;
					}
				}

				mincredit=Integer.MAX_VALUE;
				for(int j=0;j<num_groups;j++){
					if(credit[j]<mincredit){
						mincredit=credit[j];
						minIndex=j;
					}else if(credit[j]==mincredit){
						if(parentCredit[j]>parentCredit[minIndex]){
							mincredit=credit[j];
							minIndex=j;
						}
					}
				}
				
				// Example: for the second node (i = 1), the override needs more than 2 shared
				// inputs and a smallest credit above 10.
				if(maxParentCredit>2&&mincredit>5*(i+1)){
					minIndex=maxParentIndex;
				}

				group[i]=minIndex;
				List<Integer> parent=parents.get(minIndex);
				
				for(int k=cumNf[i];k<cumNf[i+1];k++){
					int[] elementVarF=varF.get(k);
					for(int l=0;l<elementVarF.length;l++){
						if(!parent.contains(elementVarF[l])){
							parent.add(elementVarF[l]);
						}
					}
				}
				
				sum-=(double)credit[minIndex];
				credit[minIndex]*=nf[i];
				sum+=(double)credit[minIndex];
				
				if(sum>maxElements){//to save time, break earlier
					i=count;
				}

			}

			// Test credit.
			if (sum < maxElements) {
				done = true;
			} else {
				num_groups++;
			}
		}
		
		// Single-function nodes do not change the credits; maxParentCredit starts at -1, so a node
		// with no overlap goes to group 0.
		for(int i=count;i<n;i++){
			int maxParentCredit=-1;
			int maxParentIndex=0;
			int[] elementVarF=varF.get(cumNf[i]);
			for(int j=0;j<num_groups;j++){
				List<Integer> parent=parents.get(j);
				parentCredit[j]=0;
				for(int l=0;l<elementVarF.length;l++){
					if(parent.contains(elementVarF[l])){
						parentCredit[j]++;
					}
				}
				if(parentCredit[j]>maxParentCredit){
					maxParentCredit=parentCredit[j];
					maxParentIndex=j;
				}
			}
			List<Integer> parent=parents.get(maxParentIndex);
			for(int l=0;l<elementVarF.length;l++){
				if(!parent.contains(elementVarF[l])){
					parent.add(elementVarF[l]);
				}
			}
			group[i]=maxParentIndex;
		}
		
		groupCijSize=new int[num_groups];
		for(int i=0;i<num_groups;i++){
			groupCijSize[i]=credit[i];
		}
		cumGroup=new int[num_groups+1];
		for(int i=0;i<=num_groups;i++){
			cumGroup[i]=0;
		}
		for(int i=0;i<n;i++){
			cumGroup[group[i]+1]++;
		}
		for(int i=1;i<=num_groups;i++){
			cumGroup[i]=cumGroup[i-1]+cumGroup[i];
		}
		int index=0;
		List<Integer> positiveIndex = property.getPositiveIndex();
		List<Integer> negativeIndex = property.getNegativeIndex();
		
		List<Integer> newPositive = new ArrayList<Integer>();
		List<Integer> newNegative = new ArrayList<Integer>();
		
		// Same count-matching layout as divideNodes, here over all n nodes.
		for(int i=0;i<num_groups;i++){
			for(int j=0;j<n;j++){
				if(group[j]==i){
					for(int k=0;k<n;k++){
						if(nfCopy[k]==nf[j]){
							order[index]=k;
							nfCopy[k]=-1;
							index++;
							k=n;
						}
					}
				}
			}
		}
		List<Integer> newNpNodes = new ArrayList<Integer>();
		for (int i = 0; i < n; i++) {
			if (positiveIndex.contains(order[i])) {
				newPositive.add(Integer.valueOf(i));
			} else if (negativeIndex.contains(order[i])) {
				newNegative.add(Integer.valueOf(i));
			}
			if(npNodes.contains(order[i])){
				newNpNodes.add(i);
			}
		}
		npNodes=newNpNodes;
		property.setExpressions(newPositive, newNegative);
		
		assalog.print("New positive index:");
		for(int i=0;i<newPositive.size();i++){
			assalog.print(newPositive.get(i)+" ");
		}
		assalog.print("\nNew negative index:");
		for(int i=0;i<newNegative.size();i++){
			assalog.print(newNegative.get(i)+" ");
		}
		assalog.println();
		
		assalog.println("Finish grouping nodes.\n");
		
		return sum;
	}
	
	/**
	 * Pre-process one function nodes with detected groups.
	 * 
	 * @param nfCopy
	 * @param index
	 */
	private void preProcessOneFunctionNode(int[]nfCopy,int index,int n)throws Exception{
		// Nothing to place, so the batch sizes are zeroed.
		if (numOneFunction==0) {
			numOneFunctionGroup = 0;
			sizeOneFunctionGroup = 0;
			sizeLastFunctionGroup = 0;
			return;
		}

		numOneFunctionGroup = (int) Math
				.ceil((double) numOneFunction / sizeOneFunctionGroup);
		sizeOneFunctionGroup = (int) Math.ceil((double) numOneFunction
				/ numOneFunctionGroup);
		sizeLastFunctionGroup = numOneFunction - sizeOneFunctionGroup
				* (numOneFunctionGroup - 1);

		List<int[]> varF = pbn.getVarFInt();
		int[] cumNf = pbn.buildCumNf();

		// index of each group
		int[] groupIndex = new int[numOneFunctionGroup];
		int[] groupCount = new int[numOneFunctionGroup];
		boolean[] done = new boolean[numOneFunctionGroup];
		int[] credit = new int[numOneFunctionGroup];
		List<List<Integer>> parents = new ArrayList<List<Integer>>();
		List<Integer>parent=new ArrayList<Integer>();
		parents.add(parent);
		
		// Example: index = 5 and size 7 with 3 batches give start positions 5, 12 and 19.
		groupIndex[0]=index;
		done[0]=false;
		credit[0]=0;
		boolean notDone=true;
		groupCount[0]=0;
		
		for(int i=1;i<groupIndex.length;i++){
			groupIndex[i]=groupIndex[i-1]+sizeOneFunctionGroup;
			parent=new ArrayList<Integer>();
			parents.add(parent);
			done[i]=false;
			credit[i]=0;
			groupCount[i]=0;
		}
		
		// Each pass scans all nodes, marking a placed node by setting nfCopy to -1; passes repeat
		// until every batch is closed.
		while(notDone){
			int maxIndex=-1;
			for(int i=0;i<n;i++){
				if(nfCopy[i]==1){
					// We have a one function node that should be put into a group.
					int elementVarF[]=varF.get(cumNf[i]);
					int max=0;
					
					// Round-robin default: the next batch after the previous target that is still
					// open.
					maxIndex=(maxIndex+1)%numOneFunctionGroup;
					while(done[maxIndex]){
						maxIndex=(maxIndex+1)%numOneFunctionGroup;
					}
					
					for(int j=0;j<numOneFunctionGroup;j++){
						credit[j]=0;
						if(!done[j]){
							parent=parents.get(j);
							for(int k=0;k<elementVarF.length;k++){
								if(parent.contains(elementVarF[k])){
									credit[j]++;
								}
							}
							
							// Only a strictly larger overlap replaces the default, so zero overlap
							// keeps the round-robin choice.
							if(max<credit[j]){
								max=credit[j];
								maxIndex=j;
							}
						}
					}
					
					order[groupIndex[maxIndex]]=i;
					groupIndex[maxIndex]++;
					groupCount[maxIndex]++;
					parent=parents.get(maxIndex);
					for(int k=0;k<elementVarF.length;k++){
						parent.add(elementVarF[k]);
					}
					if(groupCount[maxIndex]==sizeOneFunctionGroup
							||(maxIndex==numOneFunctionGroup-1
							&&groupCount[maxIndex]==sizeLastFunctionGroup)){
						done[maxIndex]=true;
					}
					
					notDone=false;
					for(int j=0;j<numOneFunctionGroup;j++){
						if(!done[j]){
							notDone=true;
							break;
						}
					}
					nfCopy[i]=-1;
				}
			}
		}
	}
	
	/**
	 * Drops removed leaves from the probability rows, counts, update functions and their inputs,
	 * using order as an old-to-new map. cumNf must still describe the network before removal; pbn
	 * gets the new node count and counts at the end.
	 */
	private void shufferCijLeaves(int newN){
		List<double[]> cij = ((BitSetPBN)pbn).getCij();

		List<Integer> nv=pbn.getNv();
		List<boolean[]> F=pbn.getF();
		List<int[]> varF=pbn.getVarFInt();
		
		int n = pbn.getN();
		
		List<double[]> cijCopy = new ArrayList<double[]>(cij);
		cij.clear();
		//nf is already changed.
		int index=0;
		// For each new index, the old node mapped to it is found by scanning order.
		while(index<nf.length){
			for (int i = 0; i < n; i++) {
				if (order[i] == index) {
					cij.add(cijCopy.get(i));
					nf[index] = originalNf[i];
					index++;
				}
			}
		}
		
		// Shufer nv,F,varF to new order.
		List<Integer> nvCopy=new ArrayList<Integer>(nv);
		nv.clear();
		List<boolean[]> FCopy=new ArrayList<boolean[]>(F);
		List<int[]> varFCopy=new ArrayList<int[]>(varF);
		varF.clear();
		F.clear();
		index=0;
		int[] orderF=new int[cumNf[n]];
		// Function-level lists are rebuilt in old node order, skipping nodes marked -1; this
		// matches the new order because surviving nodes keep their relative order.
		for(int i=0;i<n;i++){
			if(order[i]!=-1){
				for(int j=cumNf[i];j<cumNf[i+1];j++){
					nv.add(nvCopy.get(j));
					F.add(FCopy.get(j));
					varF.add(varFCopy.get(j));
					orderF[index]=j;
					index++;
				}
			}
		}
		// Put new index of nodes into varF.
		for(int i=0;i<varF.size();i++){
			int[] elementVarF=varF.get(i);
			for(int j=0;j<elementVarF.length;j++){
				elementVarF[j]=order[elementVarF[j]];
			}
		}
		
		pbn.setN(newN);
		pbn.setNf(nf);
	}
	
	/**
	 * Change order[], cij, nv, F and varF according to new order[].
	 */
	public void shufferCij() {
		List<double[]> cij = ((BitSetPBN)pbn).getCij();

		List<Integer> nv=pbn.getNv();
		List<boolean[]> F=pbn.getF();
		List<int[]> varF=pbn.getVarFInt();
		
		int n = pbn.getN();
		
		List<double[]> cijCopy = new ArrayList<double[]>(cij);
		cij.clear();
		for (int i = 0; i < n; i++) {
			cij.add(cijCopy.get(order[i]));
			nf[i] = originalNf[order[i]];
		}
		
		// Shufer nv,F,varF to new order.
		List<Integer> nvCopy=new ArrayList<Integer>(nv);
		nv.clear();
		List<boolean[]> FCopy=new ArrayList<boolean[]>(F);
		List<int[]> varFCopy=new ArrayList<int[]>(varF);
		varF.clear();
		F.clear();
		int index=0;
		int[] orderF=new int[cumNf[n]];
		for(int i=0;i<n;i++){
			for(int j=cumNf[order[i]];j<cumNf[order[i]+1];j++){
				nv.add(nvCopy.get(j));
				F.add(FCopy.get(j));
				varF.add(varFCopy.get(j));
				orderF[index]=j;
				index++;
			}
		}
		// Update new order in order[].
		int[] order_new=new int[n];
		for (int i = 0; i < n; i++) {
			for (int j = 0; j < n; j++) {
				if (order[j] == i) {
					order_new[i] = j;
				}
			}
		}
		// Put new index of nodes into varF.
		for(int i=0;i<cumNf[n];i++){
			int[] elementVarF=varF.get(i);
			for(int j=0;j<elementVarF.length;j++){
				elementVarF[j]=order_new[elementVarF[j]];
			}
		}
	}
	
	/**
	 * Demo entry point: loads a model, writes its graph file for leaf detection, then optimises
	 * the model with a property file.
	 */
	public static void main(String[] args) {
		
		BitSetPBN pbn=null;
		
		AssaLog assalog=new AssaConsoleLog();
		BitSetPBNIO io=new BitSetPBNIO(assalog);
		String pbnFileName="model/PBN_96_5_1.pbn";
		String graphFileName=pbnFileName+".gra";
		String propertyFile="model/PBN_property.txt";
		try{
			pbn=io.loadPBN(pbnFileName, 1);
			//Export to Graph format first.
			io.exportPBNtoGraph(pbn, graphFileName);
		}catch(Exception e){
			e.printStackTrace();
		}
		
		OptimizePBN opt=new OptimizePBN(pbnFileName,assalog);
		opt.setPropertyFile(propertyFile);
		try {
			opt.run(graphFileName);
		} catch (NumberFormatException | IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
