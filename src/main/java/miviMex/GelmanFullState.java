/*
 * Estimates the long-run probability that a probabilistic Boolean network is in states matching a
 * property, using m parallel simulation chains whose visited states are stored as longs in
 * trajectories. runConverge keeps lengthening the chains, doubling the burn-in length n, until the
 * Gelman-Rubin scale reduction factor stays within threshold of 1 on two checks in a row.
 * computeSteadyState then reads each chain after its first n states, counts property hits and
 * misses, and tallies 0/1 switches into transitionsLast to get the rates alpha and beta. It keeps
 * simulating until the hit and miss count reaches the sample size those rates demand.
 * updateTransition files each recorded state under the chain index held in count, so count must be
 * set before each chain is simulated.
 */
package miviMex;

import PBN.BitSetPBN;
import PBN.PBN_2;
import PBN.Property;
import PBN.StateBit;

import cern.colt.bitvector.BitVector;

import functionLib.Parameters;
import functionLib.RandomProvider;
import functionLib.StatUtil;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.math3.stat.StatUtils;
import org.apache.commons.math3.stat.correlation.Covariance;

import userInterface.AssaLog;

/*
 *
 * The indirect method which use Gelman-Rubin Statistics to decide the simulation size.
 * It keeps record of the full state.
 */
public class GelmanFullState extends MiviMex {

	/**
	 * Scratch reference to the list most recently added to trajectories; the per-chain lists are
	 * reached through trajectories.
	 */
	private List<Long> trajectory;
	private List<List<Long>> trajectories;

	private BitSetPBN pbn;
	private String outputName;

	private int m; //number of chains
	private int n; //number of first n steps thrown away for each chain
	private int twon;
	private int count; //id of the current chain
	/**
	 * Reset to 0 by the convergence runs but never read in this class.
	 */
	private int previousIndex;

	private List<Integer> positiveIndex; //the index that is in the property set
	private List<Integer> negativeIndex;//the index that is out of property set

	private StateBit[] initialState;
	BitSetPBNSimulationEngine engine;
	int statesize;

	private boolean convergeRun = false;
	int Nmax;
	int kstep = 1; //kstep=10 means sample interval is 10 
	int chainLength = 0;
	private double threshold = 0.001; //gelman-rubin statistics threshold
	
	private double precision = 0.01;	
	private double confidence = 0.95;
	private double alpha; //reject -> true
	private double beta; //accept -> false
	private int meta1 = 0;
	private int meta2 = 0;
	private int countStep = 0;
	int[] index1;
	/**
	 * Counts of switches between consecutive samples of a chain, indexed [previous][current],
	 * where 1 means the state satisfies the property.
	 */
	private int[][] transitionsLast;
	
	public GelmanFullState(BitSetPBN pbn, AssaLog assalog){
		
		
		super(assalog);
		this.pbn = pbn;
		SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd-HHmm");
		// Date plus a random integer makes each instance's output name distinct; the name is not
		// used to open a file in this class.
		outputName = "gelman" + df.format(new Date()) + RandomProvider.getInstance().getRandom().nextInt() + ".txt";
		
		//number of parallel chains
		m = Parameters.NUM_PARALLEL;

		//intial number of simulation steps
		n = 10;
		
		//intial number of steps
		twon = 2*n;

		index1 = new int[m];
		
		transitionsLast = new int[2][2];
		

		setInstanceName();

	}
	
	public void setParameters(double precision, double confidence){
		this.precision = precision;
		this.confidence = confidence;
	}
	
	public void setM(int m){
		this.m = m;
		// The per-chain last-sample array must match the chain count, so it is reallocated
		// whenever m changes.
		index1 = new int[m];
	}
	
	public void setKstep(int kstep){
		this.kstep = kstep;
	}
	
	public void initialise() {
		
		initialState = new StateBit[m];
				
		// The engine reports simulated states back to this object; they reach trajectories through
		// updateTransition.
		engine = new BitSetPBNSimulationEngine(pbn, this);
		statesize = pbn.getN();
	}
	
	public void reInitialise(){
		
		// Dropping the trajectories and clearing convergeRun makes the next computeSteadyState
		// call rerun runConverge from fresh chains.
		trajectories = null;
		
		reInitialiseAlphaBeta();
		
		convergeRun = false;

	}
	
	private void reInitialiseAlphaBeta(){
		meta1 = 0;
		meta2 = 0;
		countStep = 0;
		if (transitionsLast == null)
			transitionsLast = new int[2][2];
		else{
			transitionsLast[0][0] = 0;
			transitionsLast[0][1] = 0;
			transitionsLast[1][0] = 0;
			transitionsLast[1][1] = 0;
		}
	}

	
	public void runConverge() throws Exception {
	
		initialise();
		double[] sj = new double[m];
		double[] mean = new double[m];
		double[] meansquare = new double[m];
		double mean_meansquare = 0;
		boolean done = false; // gelman-rubin statistics satisfy threshold
		boolean done1 = false; // running for more chains is needed
		Covariance covariance = new Covariance();
		
		long statespace = (long) Math.pow(2, pbn.getN());
		
		// Spreads the m starting states evenly over the state space; with 4 nodes and m = 2, 16 /
		// 2 = 8, so the chains start in states 0 and 8.
		statespace = statespace/m;
		
		for (int i=0;i<m;i++){
			initialState[i] = new StateBit(statesize);
			initialState[i].putLongFromTo(statespace*i, 0, statesize-1);
		}
		
		trajectories = new ArrayList<>();
		for (int i=0;i<m;i++){
			trajectory = new ArrayList<Long>();
			trajectories.add(trajectory);
		}

		int extension=n;
		previousIndex = 0;
		
		
		while (!done) {
			
			for (int i=0;i<m;i++){

				count = i;
				
				// The first round adds 2n = 20 steps; after each extension the added 2 * extension
				// steps bring each chain to the new twon, e.g. n from 10 to 20 adds 20 steps,
				// giving 40.
				initialState[i] = engine.simulate(extension*2, initialState[i], i);
			}
			
			//gelman-rubin statistics
			
			double within = 0; // based on chain
			double grandmean = 0;
			mean_meansquare = 0;
			double[] values = new double[n];
			// mean [i] for each chain
			for (int i = 0; i < m; i++) {
				mean[i] = 0;
				for (int j = 0; j < n; j++)
					mean[i] += trajectories.get(i).get(j+n); //start from n so ignoring the first n steps
				mean[i] = mean[i] / n;
				meansquare[i] = Math.pow(mean[i], 2);
				sj[i] = 0;
				for (int j = n; j < twon; j++){
					values[j-n] = trajectories.get(i).get(j);
				}
				sj[i] = StatUtils.variance(values);
			}
			
			within = StatUtils.mean(sj);
			grandmean = StatUtils.mean(mean);
			mean_meansquare = StatUtils.mean(meansquare);
			// Between-chain variance is n times the variance of the chain means; within is the
			// mean of the chain variances.
			double between = n * StatUtils.variance(mean);
			double varianceW = StatUtils.variance(sj);
			varianceW = varianceW / m;
			double varianceB =  2.0 * between * between / (m - 1);
			
			double covwxsquare = covariance.covariance(sj, meansquare);
			double covwx = covariance.covariance(sj, mean);
				
			double covwb = (double) n / m * (covwxsquare - 2.0 * grandmean * covwx);

			// Estimated variance of the pooled variance estimate, built from the spread of sj, the
			// spread of the means and their covariances; it sets the degrees of freedom used to
			// correct the scale factor.
			double varianceV = (Math.pow(n - 1, 2) * varianceW + Math.pow(1 + 1.0 / m, 2) * varianceB + 2 * (1.0 / m + 1) * (n - 1) * covwb) / Math.pow(n, 2);
			double variance = (1 - 1.0 / n) * within + (double) (m + 1) / (m * n) * between;
			double df = 2 * variance * variance / varianceV;
			double psrf = Math.sqrt((variance / within) * (df + 3) / (df + 1));	

			//determine the convergence
			
			if (Math.abs(1-psrf) > threshold || varianceV == 0){
				done = false;
				done1 = false;
				// continue running
				extension = n;
				n += extension; //extension
				twon = 2*n;
			}
			else{ //pass the gelmen-rubin
				
				// Only a second consecutive pass stops the loop; a failure in between clears
				// done1, so the two passes must be back to back.
				if (done1){ //max2 consecutive pass the threashold
					done = true;
				}
				else{ //first time pass
					done1 = true;
					extension = n;
					n += extension; //extension
					twon = 2*n;
				}
			}

			
		}
		
		convergeRun = true;
	}
	
	
	//set upper bound of chain length
	public void runConvergeFixedN(int n1) throws Exception {

		this.n = n1;
		this.twon = 2 * n;

		initialise();
		boolean done = false; // gelman-rubin statistics satisfy threshold

		
		long statespace = (long) Math.pow(2, pbn.getN());
		
		// Floating division keeps the start states spread out even when m does not divide 2 to the
		// number of nodes.
		double divide = (double)statespace/(double)m;
		
		for (int i=0;i<m;i++){
			initialState[i] = new StateBit(statesize);
			
			initialState[i].putLongFromTo((long)(divide*i), 0, statesize-1);
		}
		
		trajectories = new ArrayList<>();
		for (int i=0;i<m;i++){
			trajectory = new ArrayList<Long>();
			trajectories.add(trajectory);
		}

		int extension=n;
		previousIndex = 0;
		
		
		while (!done) {
			
			for (int i=0;i<m;i++){

				count = i;
				
				initialState[i] = engine.simulate(extension*2, initialState[i]);
			}

			done = true;		
		}
		
		convergeRun = true;
	}
	
	
	public double[] computeSteadyState() throws Exception{
		
		ThreadMXBean thread = ManagementFactory.getThreadMXBean();
		long start = System.currentTimeMillis();
		long cpu = thread.getCurrentThreadCpuTime();


		// Convergence is run once per reset; later calls reuse the converged chains and their
		// burn-in n.
		if (!convergeRun)
			runConverge();
		
		reInitialiseAlphaBeta();
		
		//before update alpha
		double[] result = new double[4];

		// Two-sided critical value; for confidence 0.95 this is about 1.96.
		double invPhi = StatUtil.getInvCDF(0.5*(1+confidence), false); 
		
		index1 = new int[m];
		meta1 = 0;
		meta2 = 0;
		
		calAlphaBeta(n); //the beginning n of each chain should not be counted
		
		// A rate below 3 / (samples per chain * m) has too few observed switches to trust; with
		// countStep 100 and m = 4 that is 0.0075, so chains grow by n each round until both rates
		// clear it.
		double threshold = 3.0/(countStep*m)+0.0;
		
		// A rate still 0 once the threshold is within the precision means the property never (or
		// never again) changed; its estimate is then the fraction observed.
		while ((alpha<threshold || beta<threshold || (alpha>0.9999999 && beta>0.9999999))
				&& !((alpha == 0 || beta == 0) && threshold <= precision)){
			int extentionPerChain = n;
			simulate(extentionPerChain*m + trajectories.get(0).size()*m);
			calAlphaBeta(extentionPerChain);
			
			threshold = 3.0/(countStep*m)+0.0;
		}

	
		// Sample size needed for the given precision; for alpha 0.1, beta 0.2, precision 0.01 and
		// confidence 0.95 this is 0.034 / (0.027 * 0.0051^2), about 48,400.
		int N =   (int) Math.ceil(alpha*beta*(2-alpha-beta)/(Math.pow(alpha+beta, 3)*Math.pow(precision/invPhi, 2)));  
		int current = 0;
		current = twon-1; //start from any depth except the beginning
		
		count = 0;
		int round = 0;
		
		while (N >  (meta1+meta2)){
			
			// Spreads the missing samples over the chains, scaled by the sampling interval; 40,374
			// missing samples with kstep 1 and m = 4 gives 10,094 more steps per chain.
			int extentionPerChain = (int) Math.ceil((double)((N-meta1-meta2)*kstep)/m);
			simulate(extentionPerChain*m + trajectories.get(0).size()*m);
			calAlphaBeta(extentionPerChain);
			N =   (int) Math.ceil(alpha*beta*(2-alpha-beta)/(Math.pow(alpha+beta, 3)*Math.pow(precision/invPhi, 2)));
			assalog.println("Alpha="+alpha+", "+"beta="+beta);
		}	

		result[0] = (double)meta1/(meta1+meta2);
		// The sample count plus the discarded first n states of every chain.
		result[1] = meta1 + meta2 + m*n; //total simulation includes first n of each chain
		
		
		if (N > Nmax) Nmax = N;
		
		// CPU time of this thread and wall-clock time, both in seconds.
		result[2] = (thread.getCurrentThreadCpuTime() - cpu)/1000000000.0;
		result[3] = (double) (System.currentTimeMillis() - start)/1000.0;
		
		return result;
		
	}
	
	
	public double[] computeSteadyStateFixedN(int n) throws Exception{
		
		if (!convergeRun)
			runConvergeFixedN(n);
		
		reInitialiseAlphaBeta();
		
		//before update alpha
		double[] result = new double[3];

		double invPhi = StatUtil.getInvCDF(0.5*(1+confidence), false); 
		
		index1 = new int[m];
		meta1 = 0;
		meta2 = 0;
		
		calAlphaBeta(n); //the beginning n of each chain should not be counted
		
		double threshold = 3.0/(countStep*m)+0.0;
		
		// A rate still 0 once the threshold is within the precision means the property never (or
		// never again) changed; its estimate is then the fraction observed.
		while ((alpha<threshold || beta<threshold || (alpha>0.9999999 && beta>0.9999999))
				&& !((alpha == 0 || beta == 0) && threshold <= precision)){
			int extentionPerChain = n;
			simulate(extentionPerChain*m + trajectories.get(0).size()*m);
			calAlphaBeta(extentionPerChain);
			
			threshold = 3.0/(countStep*m)+0.0;
		}

	
		int N =   (int) Math.ceil(alpha*beta*(2-alpha-beta)/(Math.pow(alpha+beta, 3)*Math.pow(precision/invPhi, 2)));  
		int current = 0;
		current = twon-1; //start from any depth except the beginning
		
		count = 0;
		int round = 0;
		
		while (N >  (meta1+meta2)){
			
			// Unlike computeSteadyState, the extension ignores kstep and the result reports N
			// instead of timings.
			int extentionPerChain = (int) Math.ceil((double)(N-meta1-meta2)/m);
			simulate(extentionPerChain*m + trajectories.get(0).size()*m);
			calAlphaBeta(extentionPerChain);
			N =   (int) Math.ceil(alpha*beta*(2-alpha-beta)/(Math.pow(alpha+beta, 3)*Math.pow(precision/invPhi, 2)));
		}	

		result[0] = (double) meta1/(meta1+meta2);
		
		
		result[1] = N;

		
		
		
		if (N > Nmax) Nmax = N;
		
		return result;
		
	}
	

	/**
	 * With isTotalLength set, length is an absolute position and is turned into the number of new
	 * steps past countStep.
	 */
	public void calAlphaBeta(int length, boolean isTotalLength) throws Exception{
		if (isTotalLength){
			if (length<countStep)
				throw new Exception("The number of processed samples is bigger than the length. No need to recompute.");
			calAlphaBeta(length-countStep);
		}
		else
			calAlphaBeta(length);
		
	}
	
	//normally from countStep to length
	//update new length model checking (new hypotheses)
	public void calAlphaBeta(int length) throws Exception{
		
		int index2 = 0;

		StateBit st = new StateBit(statesize);		
		boolean first = false;
		int localCount = 0;
		
		if (countStep == 0){
			first = true;
			// The first sample of each chain only seeds index1 and yields no transition, hence one
			// fewer sample.
			length--; //length-1 samples needed
		}
		
		// Throws unless each chain holds more than countStep + length states.
		if (countStep+length >= trajectories.get(0).size())
			throw new Exception("Trajectory is not long enough!");
		
		for (int i=0;i<m;i++){
					
			localCount = countStep;
			
			if (first){

				// The first counted sample sits at index n, right after the burn-in.
				st.putLongFromTo(trajectories.get(i).get(0+n), 0, statesize-1);
				boolean eva = evaluateState(st);
				if (eva){
					meta1++;
					index1[i] = 1;
				}
				else{
					meta2++;
					index1[i] = 0;
				}
				localCount += kstep;

			}
			
			// Reads every kstep-th stored state up to the end of the chain, so all states stored
			// since the last call are processed, whatever length was passed.
			while(localCount+n < trajectories.get(i).size()){
					
				st.putLongFromTo(trajectories.get(i).get(localCount+n), 0, statesize-1);
				boolean eva = evaluateState(st);

					int bridge = index1[i];
					
					if (eva){
						meta1++;
						index1[i] = 1;
						index2 = 1;
						// bridge is the previous sample's class, so this counts a move from bridge
						// to the current class.
						transitionsLast[bridge][index2]++;
					}
					else{
						meta2++;
						index1[i] = 0;
						index2 = 0;	
						transitionsLast[bridge][index2]++;
					}
					
				localCount+=kstep;
			}
			
		}
	
		// The next call resumes from here; localCount comes from the last chain processed.
		countStep = localCount;
		
		// beta is the chance of moving from a miss to a hit and alpha from a hit to a miss; each
		// is 0 when its starting class was never seen.
		if (transitionsLast[0][0]+transitionsLast[0][1] == 0) beta = 0.0;
		else beta = (double) transitionsLast[0][1]/ (transitionsLast[0][0]+transitionsLast[0][1]);
		
		if (transitionsLast[1][0]+transitionsLast[1][1] == 0) alpha = 0.0;
		else alpha = (double)transitionsLast[1][0] / (transitionsLast[1][0]+transitionsLast[1][1]);
		
	}
	
	/**
	 * Runs 500 rounds that lengthen each chain by 2 * extension, grow n by 5 each time and
	 * recompute the Gelman-Rubin quantities by explicit sums, without a stopping test.
	 */
	public void runPlot() throws Exception {

		StateBit[] initialState = new StateBit[m];
		double[] sj = new double[m];
		double[] mean = new double[m];
		int statesize = pbn.getN();
		
		
		// Unlike runConverge, this sum is not reset each round, so it accumulates across all
		// rounds.
		double mean_meansquare = 0;
		boolean done = false; // gelman-rubin statistics satisfy threshold
		BitSetPBNSimulationEngine engine = new BitSetPBNSimulationEngine(pbn, this);

		
		RandomProvider.getInstance().getRandom();
		
		long statespace = (long) Math.pow(2, pbn.getN());
		
		statespace = statespace/m;
		
		for (int i=0;i<m;i++){
			initialState[i] = new StateBit(statesize);
			initialState[i].putLongFromTo(statespace*i, 0, statesize-1);
		}
		
		trajectories = new ArrayList<>();
		for (int i=0;i<m;i++){
			trajectory = new ArrayList<Long>();
			trajectories.add(trajectory);
		}

		previousIndex = 0;
		int extension = n;
		
		for (int k=1;k<501;k++){
			for (int i=0;i<m;i++){

				count = i;
				
				initialState[i] = engine.simulate(extension*2, initialState[i]);
			}
			
			//gelman-rubin statistics

			
			double within = 0; // based on chain
			double grandmean = 0;
			// mean [i] for each chain
			for (int i = 0; i < m; i++) {
				mean[i] = 0;
				for (int j = 0; j < n; j++)
					mean[i] += trajectories.get(i).get(j+n); //start from n so ignoring the first n steps
				mean[i] = mean[i] / n;
				mean_meansquare +=  mean[i]* mean[i];
				grandmean += mean[i];
				sj[i] = 0;
				for (int j = n; j < twon; j++){
					sj[i] += Math.pow(trajectories.get(i).get(j) - mean[i], 2);
				}
				// Sample variance with divisor n - 1; the sums below use divisor m - 1 for the
				// variance and covariances across chains.
				sj[i] = sj[i] / (n - 1); 
				within += sj[i];
			}
			
			within = within / m;
			grandmean = grandmean / m;
			mean_meansquare = mean_meansquare / m;
			double between = 0; //inter-chain
			
			for (int i = 0; i < m; i++)
				between += Math.pow(grandmean - mean[i],2);
			
			between = between * n / (m - 1);
			
			double varianceW  = 0;
			for (int i = 0; i < m; i++){
				varianceW += Math.pow(sj[i] - within, 2);
			}
			
			varianceW = varianceW / (m - 1); 
			varianceW = varianceW / m;
			double varianceB =  2.0 * between * between / (m - 1);
			
			double covwxsquare = 0;
			double covwx = 0;
			
			for (int i = 0; i < m; i++){
				covwxsquare += ((sj[i] - within)*(mean[i]*mean[i] - mean_meansquare));
				covwx += ((sj[i] - within)*(mean[i] - grandmean));
			}
			
			covwxsquare = covwxsquare / (m - 1);
			covwx = covwx / (m - 1);
			
			
			double covwb = (double) n / m * (covwxsquare - 2.0 * grandmean * covwx);

			double varianceV = (Math.pow(n - 1, 2) * varianceW + Math.pow(1 + 1.0 / m, 2) * varianceB + 2 * (1.0 / m + 1) * (n - 1) * covwb) / Math.pow(n, 2);
			double variance = (1 - 1.0 / n) * within + (double) (m + 1) / (m * n) * between;
			double df = 2 * variance * variance / varianceV;
			double psrf = Math.sqrt((variance / within) * (df + 3) / (df + 1));	

			extension = 5;
				
			n += extension; //extension

			twon = n * 2;
			
		
			
		}

	}
	
	

	@Override
	public void updateTransition(StateBit st, int para) {
		// Packs the state's bits into one long so the trajectory stores a number per step.
		long tmp = st.getLongFromTo(0, st.getN());
		trajectories.get(count).add(tmp);			
	}

	/**
	 * True when every bit in positiveIndex is set and every bit in negativeIndex is clear; a null
	 * list skips its check, so with both null every state matches.
	 */
	public boolean evaluateState(StateBit st){
		
		if (positiveIndex!=null)
			for (int i=0;i<positiveIndex.size();i++){
				if (!st.get(positiveIndex.get(i))){
					return false;
				}
			}
		
		if (negativeIndex!=null){
			for (int i=0;i<negativeIndex.size();i++){
				if (st.get(negativeIndex.get(i))){
					return false;
				}
			}
			
			return true;
		}
		else{
			
			return true;
		}
	}


	/**
	 * Average of entries start to end - 1; an empty range divides by zero.
	 */
	public double mean(List<Double> yjm, int start, int end){
		double total = 0;
		for (int i=start;i<end;i++){
			total += yjm.get(i);
		}
		return total/ (end-start);
	}
	
	public double[][] computeDistribution() throws Exception{
		if (positiveIndex == null){
			positiveIndex = new ArrayList<Integer>();
			negativeIndex = new ArrayList<Integer>();
		}else{
			positiveIndex.clear();
			negativeIndex.clear();
		}
		BitVector bs = new BitVector(pbn.getN());
		double[][] dis = new double[(int) Math.pow(2, pbn.getN())][2];
		runConverge(); //runConverge performs its own initialisation
		
		// Makes state i itself the property: its set bits must be 1 and its clear bits 0, so each
		// row gives the estimated probability of that one state.
		for ( int i = 0; i< Math.pow(2, pbn.getN()); i++){
			
			bs.clear();
			bs.putLongFromTo(i, 0, bs.size()-1);
			
			for (int j = 0; j < bs.size(); j++){
				if (bs.get(j))
					positiveIndex.add(j);
				else
					negativeIndex.add(j);	
			}

			// runConverge has set convergeRun, so every call reuses the same converged chains and
			// only extends them; the returned array replaces row i.
			dis[i] = computeSteadyState();
			
			positiveIndex.clear();
			negativeIndex.clear();
		}
		
		return dis;
	}



	public void simulate(int N) throws Exception{
		
		// N / m is integer division, so Math.ceil has nothing to round; callers pass (extension +
		// size) * m, giving extension + 1 steps per chain, e.g. size 40 and extension 20 gives 21.
		int extentionPerChain = (int) (Math.ceil(N/m)-trajectories.get(0).size())+1;
		
		if (extentionPerChain >0){
		
			// start simulation
			
			for (int i=0;i<m;i++){
	
				count = i;
				initialState[i] = engine.simulate(extentionPerChain, initialState[i], i);
			}
		}
		
	}
	

	public void printStatistic(){
		assalog.println("m="+m+", n="+n+", Nmax="+Nmax+", each chain length="+trajectories.get(0).size());
	}
	
	public int getNmax(){
		return Nmax;
	}
	
	@Override
	public void setParameters(double[] parameters) throws Exception{
		
	}

	@Override
	public double[] run(PBN_2 pbn) throws Exception {
	
		this.pbn = (BitSetPBN) pbn;
		return computeSteadyState();
	}

	@Override
	public void setInstanceName() {
		// Label used for this method, set from the constructor.
		instanceName = "Two state parallel version";

	}

	@Override
	public String getLogFile() {
		return null;
	}

	@Override
	public void setExpressions(List<Property> properties) {
		// Only the first property in the list is used.
		positiveIndex = properties.get(0).getPositiveIndex();
		negativeIndex = properties.get(0).getNegativeIndex();
	}

}
