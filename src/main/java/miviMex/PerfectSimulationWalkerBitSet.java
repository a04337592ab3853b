/*
 * Estimates how likely a Boolean network's steady state is to satisfy a node property, by perfect
 * sampling. Every state of an n-node network (2^n states) gets an alias table for its transition
 * row. Each sample runs one walker per start state, all driven by the same random numbers, until
 * they agree on one state. That state is checked against the property and counted. Call `setIO`
 * before anything that prints, then `runWalker` or `doSteadyState`. Both of those call
 * `initialise` and `generateAlias`, which build the state list and tables once and reuse them
 * until `reInitialise`.
 */
package miviMex;

import PBN.BitSetPBN;
import PBN.BitSetPBNIO;
import PBN.StateBit;

import functionLib.RandomProvider;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.StringTokenizer;

import simulator.AliasMethod;

import userInterface.AssaLog;

/**
 * Performs sampling for sampling method 
 */
public class PerfectSimulationWalkerBitSet {
	private AssaLog assalog;
	private List<StateBit> stateList;
	private BitSetPBN pbn;
	PrintWriter pw;
	private int sampleSize;
	/**
	 * Counts of samples whose final state met (`stateA`) or failed (`stateB`) the property;
	 * `runWalker` resets both before sampling.
	 */
	private long stateA = 0, stateB = 0; 
	private List<Property> exps;
	private int dimension;
	private List<Integer> non_zero_num_row;
	private List<AliasMethod> aliasMethodList;
	/**
	 * One walker per start state: `state[i]` is the current image of start state i, and
	 * `stateCopy` is its previous round, read while `state` is rewritten.
	 */
	private StateBit[] state, stateCopy;
	
	private boolean aliasGenerated, initialized;
	/**
	 * Caches of states already judged to pass (A) or fail (B) the property, so repeated end states
	 * skip re-checking; they hold only for the current property set.
	 */
	protected List<StateBit> metaA, metaB;
	private Random rng; 	// Random number generator
	
	/**
	 * Properties defines the target property
	 *
	 */
	private class Property{
		/**
		 * For a state x = (x1,...,xn), the property asks x_nodeIndex is true, false is vice versa.
		 */
		int nodeIndex;
		/**
		 * if true, the nodeIndex node must be true in a state to accept the state, 
		 * in the case that false, the nodeIndex node must be false in a state to accept the state. Also see {@link #nodeIndex}.
		 */
		boolean nodeValue;
		
		public Property(int ni, boolean nv){
			nodeIndex = ni;
			nodeValue = nv;
		}
	}
	
	/**
	 * Holder idiom: the instance is created only on the first `getInstance` call, by the JVM's
	 * class initialisation.
	 */
	private static class SingletonHolder {
		private static final PerfectSimulationWalkerBitSet INSTANCE = new PerfectSimulationWalkerBitSet();
	}
	
	public static final PerfectSimulationWalkerBitSet getInstance(){
		return SingletonHolder.INSTANCE;
	}
	
	/**
	 * Leaves `pbn` and `pw` unset, so `setIO` must run before `initialise`, `runWalker` or
	 * `doSteadyState`, which all print to `pw`.
	 */
	private PerfectSimulationWalkerBitSet(){
		metaA = new ArrayList<>();
		metaB = new ArrayList<>();
		exps = new ArrayList<>();
		non_zero_num_row = new ArrayList<>();
		aliasMethodList = new ArrayList<>();
		aliasGenerated = false;
		initialized = false;
		rng = RandomProvider.getInstance().getRandom();
	}
	
	private PerfectSimulationWalkerBitSet(BitSetPBN pn, AssaLog assa, String output) 
			throws FileNotFoundException {		
		pbn = pn;
		metaA= new ArrayList<>();
		metaB= new ArrayList<>();
		exps= new ArrayList<>();
		pw = new PrintWriter(new OutputStreamWriter(new FileOutputStream(output)), true);
		non_zero_num_row = new ArrayList<>();
		aliasMethodList = new ArrayList<>();
		aliasGenerated = false;
		initialized = false;
		rng = RandomProvider.getInstance().getRandom();
		assalog = assa;
	}
	
	public void setAssaLog(AssaLog assa) {
		assalog = assa;
	}
	
	public void setIO(BitSetPBN pn, String output) 
			throws FileNotFoundException {		
		pbn = pn;
		pw = new PrintWriter(new OutputStreamWriter(new FileOutputStream(output)), true);
	}
	
	/**
	 * Needed whenever the network or property changes. `setProperty` only appends to `exps`, and
	 * the A/B caches reflect the old property. Clearing `state` makes the walker arrays be
	 * reallocated at the new size.
	 */
	public void reInitialise() {
		initialized = false;
		aliasGenerated = false;
		aliasMethodList.clear();
		exps.clear();
		metaA.clear();
		metaB.clear();
		state = null;
		stateCopy = null;
		
		// Make the garbage collector working
		System.gc();
	}
	/**
	 * Initialise the list of all states
	 * @throws Exception
	 */
	public void initialise() throws Exception{
		// The state list is built once; a later call reuses it until `reInitialise` resets the
		// flag.
		if (initialized)	return;
		pw.println("Start initialising states...");
		long time = System.currentTimeMillis();
		int n = pbn.getN();
		// With n at most 31, 2^n stays within a positive int, so `dimension` and every state index
		// fit in int arrays and lists.
		if (n>31) throw new Exception("States number exceed the max value: 2147483647");
		stateList = new ArrayList<>();
		dimension = (int)Math.pow(2, n);
		// States enumerate every binary value
		// i.e. 00...000, 00...001, 00...010,...,11...111
		for (int i=0; i<dimension; ++i) {			
			StateBit stateListElement = new StateBit(n);
			// Bits 0..n-1 hold the binary form of i, so list position equals state value; for n=3,
			// i=5 gives bits 101.
			stateListElement.putLongFromTo(i,0,n-1);
			stateList.add(stateListElement);			
		}
		pw.println("Total states generated: "+stateList.size()+". Time cost: "+
				(System.currentTimeMillis()-time)/1000.0+"s");
		initialized = true;
	}	

	/**
	 * Build an alias table for the transition distribution of each state.
	 */
	private void generateAlias() throws Exception{
		if (aliasGenerated)	return;
		pw.println("\nStart generating alias table...");
		long time = System.currentTimeMillis();		
		int nonZeroRow = 0;		
		non_zero_num_row.add(0);
		// Identity labels: the alias table for a row returns the index of the sampled next state
		// directly.
		int[] y = new int[dimension];
		for (int i=0; i<dimension; ++i) {
			y[i] = i;
		}
		BitSetPBNIO i = new BitSetPBNIO(pbn, assalog);
		
		// For each row (transition vector) of Matrix
		for (int r=0; r<stateList.size(); ++r) {
			// Row r is the next-state distribution of state r, so `aliasMethodList.get(r)` samples
			// a successor of state r.
			double[] prob = i.getTransitionProbability(stateList.get(r));
			AliasMethod aliasmethod = new AliasMethod(prob, y);
			aliasMethodList.add(aliasmethod);
		}
		non_zero_num_row.add(nonZeroRow);
		aliasGenerated = true;
		pw.println("Finish generating alias table, time cost: "+
				(System.currentTimeMillis()-time)/1000.0+"s");
	}

	public void setSampleSize(double delta, double epsilon){
		delta = 1-delta;
		// Hoeffding-style count: delta=0.95 becomes 0.05, ln(2/0.05)=ln 40≈3.689, and with
		// epsilon=0.01 dividing by 2·0.0001 gives 18444 samples.
		sampleSize = (int)(Math.log(2/delta)/(2*epsilon*epsilon));
	}

	public void updateTransitionWalker(String re){
		String tmp[] = re.split(" ");
		String stateString = tmp[1];
		// The second token is the coalesced state's value, which equals its position in
		// `stateList` because `initialise` builds the list in value order.
		StateBit st = stateList.get(Integer.parseInt(stateString));
		if(evaluateState(st))
			stateA++;
		else
			stateB++;
	}
	
	public boolean evaluateState(StateBit st){
		// A clone is checked and cached, so the shared `stateList` entry is never mutated. XOR
		// with a cached state leaves zero bits only when the two are equal; the second XOR undoes
		// the first before the next comparison.
		StateBit copySt = (StateBit)st.clone();
		for(StateBit state : metaA){
			copySt.xor(state);
			if(copySt.cardinality() == 0){
				return true;
			}
			copySt.xor(state);
		}
		for(StateBit state : metaB){
			copySt.xor(state);
			if(copySt.cardinality() == 0)
				return false;
			copySt.xor(state);
		}
		Property exp;
		// Every property must hold. With no properties the loop is skipped and the state is
		// accepted and cached in `metaA`. An exception from `get` is printed and that property is
		// treated as passed.
		for(int x = 0 ; x < exps.size() ; ++x){
			exp = exps.get(x);
			try {
				if(copySt.get(exp.nodeIndex) != exp.nodeValue){
					// The state is stored already restored to its own value, since each cache
					// probe above undid its XOR.
					metaB.add(copySt);
					return false;
				}
			} catch (Exception e) {				
				System.out.println(e);
			}
		}
		metaA.add(copySt);		
		return true;
	}
	/**
	 * Read and give a property to this PCTMC
	 * @param property
	 * @throws IOException
	 */
	public void setProperty(String property) throws IOException {
		// Expects at least two lines of space-separated node indices. Entries are appended to
		// `exps`, so calling this again without `reInitialise` adds to the previous properties.
		String line = "";		
		InputStreamReader reader = new InputStreamReader(new FileInputStream(property)); 
		BufferedReader br = new BufferedReader(reader); 
		line = br.readLine();
		StringTokenizer token = new StringTokenizer(line, " ");
		Property pro;
		boolean value = true;
		int index;
		// Indices on the first line must be true, those on the second false. Negative indices
		// are skipped.
		while(token.hasMoreTokens()){
			index = Integer.parseInt(token.nextToken());
			if(index >=0) {
				pro = new Property(index, value);
				exps.add(pro);
			}
		}
		line = br.readLine();
		value = false;
		token = new StringTokenizer(line, " ");
		while(token.hasMoreTokens()){
			index = Integer.parseInt(token.nextToken());
			if(index >=0) {
				pro = new Property(index, value);
				exps.add(pro);
			}
		}
		br.close();
		reader.close();
	}

	public int getSampleSize(){
		return sampleSize;
	}
	
	public double[] runWalker(String fileProperty) throws Exception {
		return runWalker(fileProperty, sampleSize, false);
	}
	
	public double[] runWalker(String fileProperty, boolean reInitialise) throws Exception {
		return runWalker(fileProperty, sampleSize, reInitialise);
	}
	
	public double[] runWalker(String fileProperty, int sampleSize) throws Exception {
		return runWalker(fileProperty, sampleSize, false);
	}
		
	public double[] runWalker(String fileProperty, int sampleSize, boolean reInitialise) throws Exception {
		// For efficiency measurement
		ThreadMXBean thread = ManagementFactory.getThreadMXBean();
		long cpu = thread.getCurrentThreadCpuTime();
		int coupling = 0;
		int k;
		if (reInitialise)	reInitialise();
		// Properties are read before the state list and alias tables are built, so a bad property
		// file fails before the costly setup.
		setProperty(fileProperty);
		pw.println();
		pw.print("Properties to check: S=?[ ");
					
		for(k = 0; k < exps.size(); ++k){
			pw.print("Node " + exps.get(k).nodeIndex + "=" + exps.get(k).nodeValue + " ");
		}
		pw.println("]");
		// Wall time starts here, so it covers state-list and alias construction as well as
		// sampling.
		long time = System.currentTimeMillis();
		initialise();
		generateAlias();
		stateA = 0;
		stateB = 0;
		for(int x = 0; x < sampleSize; ++x){			
			String re = generateCouplingPath();
			updateTransitionWalker(re);
			String[] split = re.split(" ");
			// The first token is the number of rounds that sample needed before all walkers
			// coalesced.
			coupling += Integer.parseInt(split[0]);
		}
		pw.println("Average coupling steps: " + (double)coupling/sampleSize);		
		time = System.currentTimeMillis() - time;
		pw.println("generating " + sampleSize + " samples cost " + time / 1000.0 + "s");		
		double distribution = calculateDistribution();
		pw.println("Distribution is: "  + distribution);
		
		// Layout: [0] estimated probability, [1] mean coupling rounds per sample, [2] CPU seconds
		// of this thread, [3] wall-clock seconds.
		double[] result = new double[4];
		result[0] = distribution;
		result[1] = (double)coupling/sampleSize;
		result[2] = (thread.getCurrentThreadCpuTime() - cpu)/1000000000.0;
		result[3] = time / 1000.0;			
		return result;
	}
	
	/**
	 * Give a coupling path as a string "i j", "i" is the number of coupling steps and 
	 * "j" is the index of last visited state
	 * @return The coupled path 
	 * @throws Exception
	 */
	private String generateCouplingPath() throws Exception{
		// Walkers restart at their own states for every sample. The loop ends only when `testDone`
		// sees every walker on one state; the returned string is "rounds value".
		initiliseWalkerStates();
		int loop = 0;
		double first_random, second_random;
		while(!testDone()){
			// One pair of uniforms is shared by all rows in a round; that shared randomness is
			// what makes the walkers couple.
			first_random = rng.nextDouble();
			second_random = rng.nextDouble();
			loop++;				
			
				for (int i=0; i<dimension; ++i) {
					// XOR with itself clears the bits, and the second XOR copies in. The new map
					// applies the fresh random step first and then the previous accumulated map,
					// so new state[i] = old state[next_i(r1, r2)].
					state[i].xor(state[i]);
					state[i].xor(stateCopy[aliasMethodList.get(i).next(first_random, second_random)]);
				}
				// Refreshes the snapshot only after all of `state` is rewritten, so each round
				// reads a consistent previous map.
				for (int i=0; i<stateCopy.length; ++i) {
					stateCopy[i].xor(stateCopy[i]);
					stateCopy[i].xor(state[i]);
				}
		}
		// All walkers are equal here, so `state[0]` stands for the single coalesced state.
		return loop+" "+state[0].getLongFromTo(0, pbn.getN()-1);
	}
	
	private boolean testDone(){
		// `temp` is `state[0]` itself, not a copy; each XOR is undone before returning or moving
		// on, so `state[0]` ends unchanged.
		StateBit temp = state[0];
		for(int x = 1 ; x < state.length ; ++x){
			temp.xor(state[x]);
			if(temp.cardinality() != 0) {
				temp.xor(state[x]);
				return false;
			}
			temp.xor(state[x]);
		}
		return true;
	}

	/**
	 * Initialise the walker's states: make all states are all starting states
	 * @throws IOException
	 */
	private void initiliseWalkerStates() throws IOException{
		// Arrays are allocated once per network size; later samples only overwrite their bits.
		if(state == null){
			state = new StateBit[dimension];
			stateCopy = new StateBit[dimension];
			for(int i = 0 ; i < dimension ; ++i){
				state[i] = new StateBit(pbn.getN());
				stateCopy[i] = new StateBit(pbn.getN());
			}
		}
		for(int i = 0 ; i < dimension ; ++i){
			state[i].xor(state[i]);
			state[i].xor(stateList.get(i));
			stateCopy[i].xor(stateCopy[i]);
			stateCopy[i].xor(state[i]);
		}
	}
	
	/**
	 * Compute the distribution
	 * @return The estimated probability of the property
	 */
	public double calculateDistribution(){
		// Fraction of samples that met the property; with no samples both counts are 0 and the
		// double division gives NaN.
		return (double)stateA/(stateA + stateB);
	}
	
	
	
	
	/**
	 * Execute simulation to reach steady state distribution
	 * @param steadySize
	 * @return
	 * @throws Exception
	 */
	public double[] doSteadyState(int steadySize) throws Exception{
		
		initialise();
		generateAlias();
		
		// Tallies which state each coalesced sample ends in, indexed by state value.
		int[] stateNum = new int[stateList.size()];		
		for(int x = 0; x < steadySize; ++x){			
			String re = generateCouplingPath();
			String[] tmp = re.split(" ");
			stateNum[Integer.parseInt(tmp[1])]++;
		}
		return calculateSteady(stateNum,steadySize);
	}
	
	private double[] calculateSteady(int[] stateNum, int steadySize){
		double[] distribution = new double[stateNum.length];
		for (int i=0; i<stateNum.length; ++i)
			distribution[i] = (double)stateNum[i]/steadySize;
		return distribution;
	}
	
	/**
	 * Execute simulation to reach steady state distribution
	 * @param steadySize
	 * @return
	 * @throws Exception
	 */
	public double[] doSteadyState(long steadySize) throws Exception{
		
		initialise();
		generateAlias();
		
		// Long counters let runs longer than the int range be tallied without overflow.
		long[] stateNum = new long[stateList.size()];
		for (long x = 0; x < steadySize; x++){
			String re = generateCouplingPath();
			String[] tmp = re.split(" ");
			stateNum[Integer.parseInt(tmp[1])]++;
		}
		return calculateSteady(stateNum,steadySize);
	}
	
	private double[] calculateSteady(long[] stateNum, long steadySize){
		double[] distribution = new double[stateNum.length];		
		for (int i=0; i<stateNum.length; ++i)
			distribution[i] = (double)stateNum[i]/steadySize;
		return distribution;
	}
}
