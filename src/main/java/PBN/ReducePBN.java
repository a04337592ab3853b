package PBN;

import SCC.Digraph;
import SCC.In;
import SCC.TarjanBlock;

import functionLib.AssaException;
import functionLib.Parameters;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.util.ArrayList;
import java.util.List;

import parser.Model;

import userInterface.AssaConsoleLog;
import userInterface.AssaLog;

/**
 * The main class of model optimization of PBN.
 * Leaves of the network graph which are not part of the property are removed
 * and the remaining genes are renumbered.
 */
public class ReducePBN
{
	private PBN_2 pbn;
	/**
	 * The new order after removing leaves.
	 * The size is equal to the number of nodes of the network; removed nodes are marked with -1.
	 */
	private int[] order;
	/**
	 * Function counts per gene of the reduced network, indexed by new gene number.
	 */
	private int[] nf;
	/**
	 * Function counts per gene before reduction, copied so they survive pbn.setNf() in
	 * shufferCijLeaves.
	 */
	private int[] originalNf;
	/**
	 * Entries cumNf[i] to cumNf[i+1]-1 are the flattened functions of gene i, and cumNf[n] is
	 * their total.
	 */
	private int[] cumNf;
	
	private String graphFileName;
	private String PBNFile;
	private Property property;
	private String propertyFile;
	private int numLeaves;
	
	// The sparse computation
	public static final int SPARSE = 0;
	// The symbolic computation
	public static final int MTBDD =1;
	
	private List<Integer> npNodes;
	
	AssaLog assalog;

	/**
	 * Constructor from a PBN file
	 * @param PBNFile the probabilistic Boolean network
	 */
	public ReducePBN(String PBNFile, AssaLog assalog) {
		
		this.PBNFile = PBNFile;
		this.assalog = assalog;
		BitSetPBNIO io = new BitSetPBNIO(assalog);
		try {
			pbn = io.loadPBN(PBNFile, MTBDD);
			// Initialize the order from 0 to n.
			this.initialiseOrder();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Constructor from a PBN instance and the PBN file name
	 */
	public ReducePBN(PBN_2 pbn, String PBNFile, AssaLog assalog) {
		this.PBNFile = PBNFile;
		this.assalog = assalog;
		this.pbn = pbn;
		try {
			this.initialiseOrder();
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}
	
	/**
	 * Initialize the order of the nodes and keep a copy of the original nf.
	 * @throws Exception 
	 */
	public void initialiseOrder() throws Exception
	{
		this.order = new int[pbn.getN()];
		for(int i = 0; i < pbn.getN(); i++){
			order[i] = i;
		}		
		
		int n = pbn.getN();
		originalNf = new int[n];
		System.arraycopy(pbn.getNf(), 0, originalNf, 0, n);
		cumNf = pbn.buildCumNf();
	}

	
	public void setGraphFile(String graphFileName) {
		this.graphFileName = graphFileName;
	}
	
	/**
	 * Set the property file.
	 */
	public void setPropertyFile(String propertyFile) {
		this.propertyFile = propertyFile;
	}
	
	public String getPropertyFile() {
		return this.propertyFile;
	}
	
	public int getNumLeaves() {
		return this.numLeaves;
	}
	
	/**
	 * Find leaves in the whole DiGraph, remove them from the network and renumber the property.
	 * @throws IOException 
	 * @throws NumberFormatException 
	 * @throws AssaException 
	 */
	public void detectLeaves() throws NumberFormatException, IOException, AssaException {
		TarjanBlock block = new TarjanBlock(new Digraph(new In(graphFileName)));
		
		// Leaves of the tail property will not be removed.
		property = (Property) ParseProperty.getProperties(pbn, propertyFile).get(0);
		// The leaf detection
		block.removingLeaves(property);			
		List<Integer> leaves = block.getLeaves();

		List<Integer> positiveIndex = property.getPositiveIndex();
		List<Integer> negativeIndex = property.getNegativeIndex();
		
		int n = pbn.getN();
		npNodes = pbn.npNode;
		int number;
		int ind;
		int count = 0;
		// Leaves come sorted ascending, so each removal shifts only positions above it that are
		// not yet removed. Example: n = 5 with leaves [1, 3] turns order into [0, -1, 1, -1, 2].
		for(int i = 0; i < leaves.size(); i++){
			number = leaves.get(i);
			count++;
			order[number] = -1;
			
			// ind is an int, so remove() below drops by position, not by value.
			ind = this.npNodes.indexOf(number);
			if (ind != -1)
				this.npNodes.remove(ind);
			for(int j = number+1; j < n; j++){
				order[j] = order[j] - 1;
			}			
		}
		
		assalog.println(count + " leave(s) is/are removed!");
		this.numLeaves = count;
		
		nf = pbn.getNf();
		if (originalNf == null) {
			originalNf = new int[n];
			System.arraycopy(nf, 0, originalNf, 0, n);
		}
		
		nf = new int[n - count];
		// Packs the original counts of kept genes by their new number.
		for(int i = 0; i < n; i++){
			if (order[i] == -1) continue;
			nf[order[i]] =  originalNf[i];
		}
				
		// Model shuffled.
		if(pbn instanceof BDDPBN){
			Model m = ((BDDPBN)pbn).getModel();
			m.setLeaves(leaves);
		}else {
			this.shufferCijLeaves(n - count);
		}
		
		List<Integer> tmpIndex = new ArrayList<Integer>();
		
		// Renumbered the positive index.
		for(int i = 0; i < positiveIndex.size(); i++){
			// Property nodes are never leaves, so their order entries are never -1.
			tmpIndex.add(order[positiveIndex.get(i)]);
		}
		// positiveIndex is cleared and refilled with the renumbered negative indices. It becomes
		// the second argument below, and tmpIndex carries the positive ones.
		positiveIndex.clear();
		
		// Renumbered the negative index.
		for(int i = 0; i < negativeIndex.size(); i++){
			positiveIndex.add(order[negativeIndex.get(i)]);
		}
		property.setExpressions(tmpIndex, positiveIndex);
		
		assalog.println("Finish processing leaves!");
		return;
	}
	
	/**
	 * Run the leaf reduction for a PBN and export the reduced model and property.
	 * @throws Exception 
	 */	
	public void run(String graphFileName) throws Exception{
		ThreadMXBean thread = ManagementFactory.getThreadMXBean();  
		long cpu = thread.getCurrentThreadCpuTime();
		
		BitSetPBNIO io = new BitSetPBNIO(assalog);
		Parameters.printlevel = 3;
		
		this.setGraphFile(graphFileName);
		this.detectLeaves();
		
		double rnd = Math.random();
		try {
			// The random suffix gives each run a distinct name, e.g. "m.pbn" with 0.25 gives
			// "m.pbn0.25.noleave.pbn". PBNFile keeps this new name for getPBNFile() and
			// exportNewProperty().
			PBNFile += rnd +".noleave.pbn";
			io.exportPBN((BitSetPBN) pbn, PBNFile, false);
		}catch(Exception e) {
			throw e;
		}	
		this.exportNewProperty();
		
		// Thread CPU time is in nanoseconds, so dividing by 1e9 gives seconds.
		double cpucost = (double)(thread.getCurrentThreadCpuTime() - cpu)/1000000000;	
		assalog.println("Finish optimizing model. Time cost: "+cpucost + "s.");
		Parameters.printlevel = 1;		
	}
	
	public String getPBNFile() {
		return this.PBNFile;
	}
	
	/**
	 * Export the new property to a file whose name is derived from the property file and the PBN file.
	 * @throws FileNotFoundException
	 */
	public void exportNewProperty() throws FileNotFoundException{
		File f = new File(PBNFile);
		// Appends to the stored name, so a second call stacks another suffix.
		this.propertyFile += "_" + f.getName() + ".txt";
		PrintWriter pw=new PrintWriter(new OutputStreamWriter(new FileOutputStream(new File(this.propertyFile))),true);
		List<Integer> positiveIndex = property.getPositiveIndex();
		List<Integer> negativeIndex = property.getNegativeIndex();
	
		for(int i = 0; i < positiveIndex.size(); i++){
			pw.print(positiveIndex.get(i)+" ");
		}
		// An empty index list is written as -1.
		if(positiveIndex.size() == 0)
			pw.print("-1");
		pw.println();

		for(int i = 0; i < negativeIndex.size(); i++){
			pw.print(negativeIndex.get(i)+" ");
		}
		if(negativeIndex.size() == 0)
			pw.println("-1");
		pw.close();
		
		assalog.println("\nThe new property file is exported to "+ propertyFile);
	}
	
	/**
	 * Re-order the regulator and the CPT F for every genes of the PBN model.
	 */	
	private void shufferCijLeaves(int newN)
	{
		List<double[]> cij = ((BitSetPBN)pbn).getCij();
		List<Integer> nv = pbn.getNv();
		List<boolean[]> F = pbn.getF();		
		List<int[]> varF = pbn.getVarFInt();
		int n = pbn.getN();		
		
		List<double[]> cijCopy = new ArrayList<double[]>(cij);
		
		cij.clear();
		int index = 0;
		// Kept genes have consecutive new numbers in ascending original order, so one scan of i
		// fills every index and the while loop ends.
		while (index < nf.length) {
			for (int i = 0; i < n; i++) {
				if (order[i] == index) {
					cij.add(cijCopy.get(i));
					nf[index] = originalNf[i];
					index++;
				}
			}
		}
		
		List<Integer> nvCopy = new ArrayList<Integer>(nv);
		nv.clear();
		List<boolean[]> FCopy = new ArrayList<boolean[]>(F);
		List<int[]> varFCopy = new ArrayList<int[]>(varF); 
		varF.clear();
		F.clear();
		index = 0;
		int[] orderF = new int[cumNf[n]];
		// Copies the flattened function entries of kept genes in their original order. cumNf still
		// follows the pre-reduction numbering.
		for (int i = 0; i < n; i++) {
			if (order[i] == -1) {
				continue;
			}
			for (int j = cumNf[i]; j < cumNf[i+1]; j++) {
				nv.add(nvCopy.get(j));
				F.add(FCopy.get(j));
				varF.add(varFCopy.get(j));
				orderF[index] = j;
				index++;
			}
		}
		
		int[] elementVarF;
		// The varF arrays are shared with varFCopy and rewritten in place, mapping each regulator
		// to its new gene number.
		for (int i = 0; i < varF.size(); i++) {
			elementVarF = varF.get(i);
			for (int j = 0; j < elementVarF.length; j++) {
				elementVarF[j] = order[elementVarF[j]];
			}
		}		

		// N and Nf are set last because the loops above index by the original n.
		pbn.setN(newN);
		pbn.setNf(nf);
	}

	public static void main(String[] args){
		BitSetPBN pbn = null;
		AssaLog assalog = new AssaConsoleLog();
		BitSetPBNIO io = new BitSetPBNIO(assalog);
		String pbnFileName = "model/PBN_96_5_1.pbn";
		String graphFileName = pbnFileName+".gra";
		String propertyFile = "model/PBN_property.txt";
		
		try{
			pbn = io.loadPBN(pbnFileName, MTBDD);			
			io.exportPBNtoGraph(pbn, graphFileName);
		}catch (Exception e) {
			e.printStackTrace();
		}
		ReducePBN opt = new ReducePBN(pbnFileName, assalog);
		opt.setPropertyFile(propertyFile);
		try {
			opt.run(graphFileName);
		}catch (NumberFormatException | IOException e) {
			e.printStackTrace();
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
}
