/*
 * Advances a probabilistic Boolean network state by one step, in several variants that share a
 * two-phase shape. First each perturbation group draws a value from the network's perturbation
 * alias sampler and masks it. Any nonzero value flips the matching nodes, either by xor with a
 * precomputed state or by packing the bits into a long array, and the step ends there. Otherwise a
 * uniform draw against noPerturbation, which setNumLeaves sets, may end the step with 0 and the
 * state unchanged. If not, the nodes are recomputed from the old state, either per node through
 * the inherited alias samplers or per function group through lookup tables or BDDs indexed by
 * parent bits. Group tables, parent lists and samplers are static and shared by every instance,
 * and the pre-drawn buffers P_next and F_next are refilled by generateRandom and read through
 * nextIndex.
 */
package PBN;

import functionLib.Parameters;

import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import jdd.JDDNode;
import jdd.JDDPBN;
import jdd.JDDVars;

import simulator.AliasMethod;

/**
 * Relies on sizeStateArray, statearrayIndex, shift, aliasMethodList and generateAlias from
 * BitSetEngine; statearrayIndex[g] and shift[g] place the packed output of function group g, and
 * one-function group i uses slot num_groups + i.
 */
public class BitSetEngineReduce extends BitSetEngine{

	/**
	 * Static, so every instance sees the value from the most recent setNumLeaves call on any of
	 * them.
	 */
	private static int numLeaves;
	/**
	 * Equals (1-p)^numLeaves once setNumLeaves runs; an unperturbed step reaches the function
	 * update only when a uniform draw in [0,1) is at most this value, so while it is still 0
	 * nearly every unperturbed step returns 0.
	 */
	private double noPerturbation;

	//For more than 64 nodes, we separate each node function into groups.
	private static List<StateBit[]> groupState;
	/**
	 * Indexed by global function index; each short table maps the packed bits of that entry's
	 * varGroup parents to the group's output bits, or in pbnNextStateSPARSE to a slot of
	 * groupState.
	 */
	private static List<short[]> groupFunctionIndex;
	/**
	 * Parent node indices per global function index; parent j supplies bit j of the table index,
	 * so a list of k parents needs a table with 2^k entries.
	 */
	private static List<int[]> varGroup;
	/**
	 * One alias sampler per function group; adding cumGroupCijSize[g] to its draw gives the global
	 * index used with varGroup, groupFunctionIndex and groupFunctionBDD.
	 */
	private static List<AliasMethod> amList;
	//second
	private int num_groups;
	private static int [] groupCijSize;
    /**
     * Prefix sums over groups: cumGroupCijSize[g] is the first global function index of group g,
     * and entry g+1 minus entry g is that group's number of combinations.
     */
    private static int [] cumGroupCijSize;
	/**
	 * Node boundaries per group: group g covers nodes cumGroup[g] through cumGroup[g+1]-1, and
	 * pbnNextStatePara1 updates nodes from cumGroup[num_groups] onward one at a time.
	 */
	private static int [] cumGroup;

	//nodes that are handled by a single function table
	private int numOneFunction=0;
    /**
     * Number of groups whose nodes are evaluated without a random function choice; their packing
     * slots follow the random groups.
     */
    private int numOneFunctionGroup=0;
    private int sizeOneFunctionGroup=Parameters.SIZE_ONE_FUNCTION_GROUP;
	private int sizeLastFunctionGroup=10;
	/**
	 * Parent node indices for each one-function group, bit j of the lookup index coming from
	 * parent j.
	 */
	private static List<int[]> varOneFunctionGroup;
    /**
     * Lookup table per one-function group, from packed parent bits to output bits or, in
     * pbnNextStateSPARSE, to an index into groupOneFunctionState.
     */
    private static List<short[]> groupOneFunctionIndex;
	/**
	 * Precomputed states per one-function group, OR-ed into the new state by pbnNextStateSPARSE.
	 */
	private static List<StateBit[]> groupOneFunctionState;
	/**
	 * Every variant that checks it sends 0 to a table-lookup method before any BDD is touched.
	 */
	private int groupFunctionStore=0;//During initialization, each group and function is stored. 0=binary;1=BDD

	/**
	 * One BDD per global function index, evaluated with JDDPBN.GetValue against the state's long
	 * words when groupFunctionStore is nonzero.
	 */
	private static JDDVars groupFunctionBDD;
	
    //the random parallel
	private int[][] P_shift;
	/**
	 * Word index in the packed flip array where perturbation group g starts; entry g+1 receives
	 * the carried bits.
	 */
	private int[] P_statearrayIndex;
	private JDDNode cube;
	/**
	 * Depth of the pre-drawn buffers; nextIndex wraps at this count and triggers generateRandom.
	 */
	private final int generateSteps=100;
	private int[][][]  P_next;//generateSteps * numParallel * number of perturbation groups
	/**
	 * Same layout as P_next but one entry per function group, holding global function indices
	 * already offset by cumGroupCijSize.
	 */
	private int[][][] F_next;
	/**
	 * Step of the buffers in use; shared by every method that reads P_next or F_next.
	 */
	private int nextIndex=0;

	private int numParallel=Parameters.NUM_PARALLEL;
	/**
	 * One packed long array per lane, reused across calls and zeroed at the start of each batched
	 * step.
	 */
	long[][] globalStatearray;
	/**
	 * Receives the flip masks of lanes 1 and up in pbnNextStateSPARSELongArray_new.
	 */
	StateBit copystate;
	/**
	 * Field initializers run in textual order, so numParallel is set before this array is sized;
	 * batched methods return this same array, so its contents change on the next call.
	 */
	int[] para=new int[numParallel];

	private static JDDVars oneFunctionBDD;
		
	public BitSetEngineReduce(PBN_2 pbn) {
		super(pbn);
	}
		
	/**
	 * With perturbation probability 0.01 and two leaves, noPerturbation becomes 0.99^2 = 0.9801.
	 */
	public void setNumLeaves(int numLeaves) {
		BitSetEngineReduce.numLeaves = numLeaves;
		this.noPerturbation=Math.pow((1-pbn.getPerturbation()),numLeaves);
	}
	
	/**
	 * Intentionally empty override, so no state array is prepared at this point.
	 */
	@Override
	public void initialiseStateArray(){

	}

    /**
     * Per-node version: a masked draw indexes the group's table of precomputed StateBits, which is
     * xor-ed into st, and every node is later updated from its own sampler.
     */
    public int pbnNextStateBack(StateBit st)
        throws Exception {
    int n=pbn.getN();
        if(st.getN()!=(n)){
            throw new Exception("State size does not coinside with the PBN!");
        }
        boolean perturbation=false;

        //==Perturbation==//
        int groupSize=pbn.getP_groupNum()-1;
        int firstSize=(int)Math.pow(2,pbn.getP_firstSize());
        int[] Mask = pbn.getP_Mask();
            List<StateBit[]> sts=pbn.getSts();
            AliasMethod am = pbn.getPAm();
            //treat the first groups of nodes.
            int next;
            // Each of the first groupSize groups takes its own draw; masking keeps only that
            // group's node bits, and a zero result means no node in the group flips.
            for(int i=0;i<groupSize;i++) {
                next=(am.next()&Mask[i]);
                if(next!=0) {
                    perturbation=true;
                    StateBit[] stsElement=sts.get(i);
                    st.xor(stsElement[next]);
                }
            }
            //the final remaining nodes.
            next =am.next();
            next=next&Mask[groupSize];
            if(next!=0)  {
                perturbation=true;
                StateBit[] stsElement=sts.get(groupSize);
                st.xor(stsElement[next]);
            }
            // A flip ends the step, so a perturbed node is not also passed through its function in
            // the same call.
            if(perturbation){
                return 1;
            }

            // Reached only without a flip; with noPerturbation at 0.9801, about 2% of these draws
            // exceed it and return 0 with st untouched.
            if(ThreadLocalRandom.current().nextDouble()>noPerturbation){
                return 0;
            }

            // st is overwritten node by node, so parents must be read from this snapshot to see
            // only old values.
            StateBit copySt = (StateBit)st.clone();
            generateAlias();

			// cumNf[i] is the offset of node i's functions, so adding the draw from node i's
			// sampler selects one of them.
			int[] cumNf = pbn.buildCumNf();
			for(int i=0;i<n;i++){
				st.set(i, pbn.getNextNodeValue(cumNf[i]+aliasMethodList.get(i).next(), copySt));
			}
            return 1;
    }

	/**
	 * To test the parallel.
	 * @param st
	 * @return
	 * @throws Exception 
	 */
    public int pbnNextStatePara1(StateBit st)
            throws Exception {
		int n=pbn.getN();
		if(st.getN()!=(n)){
			throw new Exception("State size does not coinside with the PBN!");
		}
		boolean perturbation=false;

		//==Perturbation==//
		int groupSize=pbn.getP_groupNum()-1;
		int firstSize=(int)Math.pow(2,pbn.getP_firstSize());
		int[] Mask = pbn.getP_Mask();
    		List<StateBit[]> sts=pbn.getSts();
    		AliasMethod am = pbn.getPAm();
    		//treat the first groups of nodes.
			int next;
			for(int i=0;i<groupSize;i++) {
	            next=(am.next()&Mask[i]);
	            if(next!=0) {
	            	perturbation=true;
	            	StateBit[] stsElement=sts.get(i);
	            	st.xor(stsElement[next]);
	            }
			}
			//the final remaining nodes.
    		next =am.next();
    		next=next&Mask[groupSize];
    		if(next!=0)  {
            	perturbation=true;
            	StateBit[] stsElement=sts.get(groupSize);
            	st.xor(stsElement[next]);
            }
    		if(perturbation){
    			return 1;
    		}

    		if(ThreadLocalRandom.current().nextDouble()>noPerturbation){
    			return 0;
    		}
    		
			StateBit copySt = (StateBit)st.clone();
			//generate the PBN transition.
			st.clear();
			generateAlias();

			int[] cumNf = pbn.buildCumNf();

		    // Grouped nodes take one joint draw per group from amList, which the inner loop splits
		    // into one function choice per node.
		    for(int i=0;i<num_groups;i++){
		    	am=amList.get(i);
		    	int indexF = am.next();
		    	// total starts as group i's combination count, so after dividing by node j's Nf it
		    	// is the place value of node j's digit.
		    	int total=cumGroupCijSize[i+1]-cumGroupCijSize[i];
		    	for(int j=cumGroup[i];j<cumGroup[i+1];j++)//group of the nodes related to F[indexF]
				{
					// Mixed-radix decode with node j as one digit of radix Nf[j], most significant
					// first. Radices 2 and 3 and index 4 give digits 4/3=1, then remainder 1.
					total /= pbn.getNf()[j];
					int nextIndex = indexF / total;
					indexF %= total;
					st.set(j, pbn.getNextNodeValue(cumNf[j]+nextIndex, copySt));
				}
		    }
		    // Nodes past the last group are updated with a per-node draw, as in pbnNextStateBack.
		    for(int i=cumGroup[num_groups];i<n;i++){
				st.set(i, pbn.getNextNodeValue(cumNf[i]+aliasMethodList.get(i).next(), copySt));
			}
		return 1;
    }
    
    /**
     * Refills the whole buffer: P_next takes getP_groupNum() unmasked perturbation draws per step
     * and lane, and F_next then takes, group by group, one draw per step and lane offset to a
     * global function index.
     */
    private void generateRandom(){
    	//generate the PBN transition.
		AliasMethod am=pbn.getPAm();	
		for(int i=0;i< generateSteps;i++)
			for(int k=0;k<numParallel;k++)
				for(int j=0;j< pbn.getP_groupNum();j++)
				{
					P_next[i][k][j]=am.next();
				}
		
		for(int j=0;j<num_groups;j++) {
		am=amList.get(j);
		
		for(int i=0;i< generateSteps;i++)
			for(int k=0;k<numParallel;k++)
				{
					F_next[i][k][j]=  am.next()+cumGroupCijSize[j];
				}
		}
    }

	/**
	 * Combination of the old and the new version.
	 * @param st
	 * @return
	 * @throws Exception 
	 */
    public int pbnNextState_newOld(StateBit st)
            throws Exception {
		// Mode 0 goes to the table version that reads the pre-drawn buffers; the code below
		// evaluates BDDs with fresh draws.
		if(groupFunctionStore==0) {
			return pbnNextStateSPARSELongArray(st);
		}
    	int n=pbn.getN();
		if(st.getN()!=(n)){
			throw new Exception("State size does not coinside with the PBN!");
		}
		long[] statearray=new long[sizeStateArray];
		boolean perturbation=false;

		//==Perturbation==//
		int groupSize=pbn.getP_groupNum()-1;
		int[] Mask = pbn.getP_Mask();

		AliasMethod am = pbn.getPAm();

		int[] next = new int[groupSize+1];
		for(int i=0;i<groupSize;i++) {
			next[i]=(am.next()&Mask[i]);
		}
			
		// The cast to long makes shifts of 32 or more act on 64 bits; an int shift would only use
		// the low five bits of the count.
		for(int i=0;i<groupSize;i++)
			if(next[i]!=0) {
				perturbation=true;
				//execute between the shift.
				statearray[P_statearrayIndex[i]]|=((long)next[i]<<P_shift[i][0]);
				if(P_shift[i][1]!=0)
					statearray[P_statearrayIndex[i+1]]|=((long)next[i]>>P_shift[i][1]);//there may be overflow to the maximum
			}
		//the final remaining nodes.
		next[groupSize]=am.next()&Mask[groupSize];
		if(next[groupSize]!=0)  {
			perturbation=true;
			statearray[P_statearrayIndex[groupSize]]|=((long)next[groupSize]<<P_shift[groupSize][0]);
			if(P_shift[groupSize][1]!=0)
				statearray[P_statearrayIndex[groupSize+1]]|=((long)next[groupSize]>>P_shift[groupSize][1]);//there may be overflow to the maximum
		}	
		
		if(perturbation){
			// xor flips exactly the nodes whose bits were packed above.
			st.xor(StateBit.valueOf(statearray));
			return 1;
		}
		if(ThreadLocalRandom.current().nextDouble()>noPerturbation){
			return 0;
		}
		
		// Snapshot of the old state as longs, read by every BDD evaluation while statearray
		// collects the new bits.
		long[] state=st.toLongArray();
	    for(int i=0;i<num_groups;i++){
	    	am=amList.get(i);
	    	// The offset turns the group's local draw into the global BDD variable index.
	    	int indexF = cumGroupCijSize[i] + am.next();
	    	long resu = JDDPBN.GetValue(groupFunctionBDD.getVar(indexF), state);	
	    	// resu holds the group's output bits, placed at shift[i][0]; a nonzero shift[i][1]
	    	// carries the high bits into the next word.
	    	statearray[statearrayIndex[i]]|= resu<<shift[i][0];
			if(shift[i][1]!=0)
				 statearray[statearrayIndex[i+1]]|=resu>>shift[i][1];
	    }
		
	    for(int i=0;i<numOneFunctionGroup;i++) {
			short[] elementGroupFunction=groupOneFunctionIndex.get(i);
    		int[] parents=varOneFunctionGroup.get(i);
    		int indexF=0;

	    	for(int j=0;j< parents.length;j++){
	    		// Parent j sets bit j, so with parents {5, 9} and only node 9 on, the table index
	    		// is 2.
	    		if(st.get(parents[j])) indexF |= (1<<j);
			}
	    	
    		long resu = elementGroupFunction [indexF];		
			// One-function groups take the packing slots after the num_groups random groups.
			int index=i+num_groups;
			 statearray[statearrayIndex[index]]|= resu<<shift[index][0];
			if(shift[index][1]!=0)
				 statearray[statearrayIndex[index+1]]|=resu>>shift[index][1];		
		}
		// st is read for parent bits up to this point, so it is cleared only after every group has
		// been computed.
		st.clear();
		st.or(StateBit.valueOf(statearray));
		return 1;
    }
   
	/**
	 * New parallel for the binary PBN.
	 * @param sts
	 * @return
	 * @throws Exception
	 */
	public int[] pbnNextState(StateBit[] sts)throws Exception {
		// Steps each of the numParallel states with its own draws: each node may flip with the
		// perturbation probability, otherwise the per-node update of pbnNextStateBack applies;
		// para[k] is 1 only when lane k was updated.
		int n=pbn.getN();
	
	    boolean[] perturbation=new boolean[numParallel];
	
		for(int k=0;k<numParallel;k++)
        {
		// Taken before the flips, but read only when no node flipped, so it matches the state
		// being updated.
		StateBit copySt = (StateBit)sts[k].clone();	
		perturbation[k]=false;
			
		// The flip scan covers indices before each listed entry, starting just after the previous
		// one, so listed nodes are skipped and indices past the last entry are not visited.
		List<Integer> npNode=pbn.npNode();
		int start=0;
		for (Integer integer : npNode) {
			int element=integer;
			//execute between the shift.
			for(int i=start;i<element;i++)
				if(pbn.getPerturbation()>=ThreadLocalRandom.current().nextDouble()){
					sts[k].flip(i);
					perturbation[k]=true;
				}
			start =element+1;
		}
		if(perturbation[k]){
			para[k]=0;
			continue;
		}
		
		if(ThreadLocalRandom.current().nextDouble()>noPerturbation){
			para[k]=0;
			perturbation[k]=true;
			continue;
		}
		
		para[k]=1;
		// The per-node samplers are regenerated for every lane that is updated.
		generateAlias();

			int[] cumNf = pbn.buildCumNf();
			
	    int indexCij=0;
			 for(int i=0;i<n;i++){
				 AliasMethod alias = aliasMethodList.get(i);
				 indexCij = alias.next();
				 sts[k].set(i, pbn.getNextNodeValue(cumNf[i]+indexCij, copySt));
			 }
		}

		return para;
	}

	/**
	 * Batched table step in which lane j reads P_next and F_next at [nextIndex][j]; flipped lanes
	 * get para 1 and an xor, lanes failing the noPerturbation draw get para 0 and stay unchanged,
	 * and the rest are rebuilt from table lookups.
	 */
	public int[] pbnNextState_oldWrongFunction(StateBit[] sts){
		
		// The pre-increment means the first call reads step 1; step 0 is read only after the wrap
		// at generateSteps has refilled the buffer.
		++nextIndex;
        if(nextIndex==generateSteps) {
        	nextIndex=0;
        	generateRandom();
        }
        
	    boolean[] perturbation=new boolean[numParallel];
		//==Perturbation==//
		int groupSize=pbn.getP_groupNum()-1;
		int[] Mask = pbn.getP_Mask();

		// The lanes' words persist from the previous call, so they must be zeroed before new bits
		// are OR-ed in.
		for(int j=0;j<numParallel;j++) {
			for(int i=0;i<sizeStateArray;i++)
			globalStatearray[j][i]=0;
		}
		for(int j=0;j<numParallel;j++) {
		for(int i=0;i<groupSize;i++) {
				// Masks in place, so the stored draw keeps only the group's node bits.
				P_next[nextIndex][j][i]=P_next[nextIndex][j][i]&Mask[i];
			if(P_next[nextIndex][j][i]!=0) {
				perturbation[j]=true;
				//execute between the shift.
				globalStatearray[j][P_statearrayIndex[i]]|=((long)P_next[nextIndex][j][i]<<P_shift[i][0]);
				}
			if(P_shift[i][1]!=0)
				globalStatearray[j][P_statearrayIndex[i+1]]|=((long)P_next[nextIndex][j][i]>>P_shift[i][1]);//there may be overflow to the maximum
			}
		P_next[nextIndex][j][groupSize]=P_next[nextIndex][j][groupSize]&Mask[groupSize];
		if(P_next[nextIndex][j][groupSize]!=0) {
			perturbation[j]=true;		
			//execute between the shift.
			globalStatearray[j][P_statearrayIndex[groupSize]]|=((long)P_next[nextIndex][j][groupSize]<<P_shift[groupSize][0]);
			if(P_shift[groupSize][1]!=0)
				globalStatearray[j][P_statearrayIndex[groupSize+1]]|=((long)P_next[nextIndex][j][groupSize]>>P_shift[groupSize][1]);//there may be overflow to the maximum
		}
		}

		for(int j=0;j<numParallel;j++) {
			if(perturbation[j]){
				sts[j].xor(StateBit.valueOf(globalStatearray[j]));
				para[j]=1;
				continue;
			}
			
			if(ThreadLocalRandom.current().nextDouble()>noPerturbation){
				para[j]=0;
				// Marking the lane makes the one-function loop and the final copy skip it, so its
				// state is left as it was.
				perturbation[j]=true;
				continue;
			}	
		
			para[j]=1;
		    for(int i=0;i<num_groups;i++){
		    	
		    	// F_next already holds a global index, so it selects the parents and table
		    	// directly.
		    	int indexF = F_next[nextIndex][j][i];
				int[] parents=varGroup.get(indexF);
				
				int indexF1=0;
				for(int l=0;l<parents.length;l++){
					if(sts[j].get(parents[l])) 
						indexF1 |= (1<<l);
				}

		    	short[] elementGroupFunction = groupFunctionIndex.get(indexF);
				long resu = elementGroupFunction[indexF1];
		    	globalStatearray[j][statearrayIndex[i]]|= (resu<<shift[i][0]);
				if(shift[i][1]!=0)
					 globalStatearray[j][statearrayIndex[i+1]]|=(resu>>shift[i][1]);
		    }
		}

	    // Runs after all random groups and reads lane states that are not replaced until the final
	    // loop, so parents still hold old values.
	    for(int i=0;i<numOneFunctionGroup;i++) {
			short[] elementGroupFunction=groupOneFunctionIndex.get(i);
    		int[] parents=varOneFunctionGroup.get(i);

			int index=i+num_groups;

			for(int k=0;k<numParallel;k++) {
				if(perturbation[k])
				continue;
				int indexF=0;
		    	for(int j=0;j< parents.length;j++){
		    		if(sts[k].get(parents[j])) indexF |= (1<<j);
				}
		    	
	    		long resu = elementGroupFunction [indexF];		
				 globalStatearray[k][statearrayIndex[index]]|= (resu<<shift[index][0]);
				if(shift[index][1]!=0)
					 globalStatearray[k][statearrayIndex[index+1]]|=(resu>>shift[index][1]);		
			}
		}
	    
		// Only unmarked lanes are replaced; flipped lanes took their xor earlier.
		for(int i=0;i<numParallel;i++) {
			if(!perturbation[i]) {
			sts[i].clear();
			sts[i].or(StateBit.valueOf(globalStatearray[i]));	
			}
		}
		return para;
	}
	
	/**
	 * Next state for PBNs with more than 64 nodes.
	 * @param st
	 * @return 0 if the state is left unchanged, otherwise 1.
	 * @throws Exception
	 */
	@Override
	public int pbnNextState(StateBit st) throws Exception {
		// Mode 0 draws fresh numbers per call; otherwise lane 0 of the pre-drawn buffers drives
		// both the flips and the BDD choices.
		if(this.groupFunctionStore==0) {
			return pbnNextStateSPARSELongArray_noPreRandom(st);
		}
		
		++nextIndex;
        if(nextIndex==generateSteps) {
        	nextIndex=0;
        	generateRandom();
        }
    	int n=pbn.getN();
		if(st.getN()!=(n)){
			throw new Exception("State size does not coinside with the PBN!");
		}
		long[] statearray=new long[sizeStateArray];
		boolean perturbation=false;

		//==Perturbation==//
		int groupSize=pbn.getP_groupNum()-1;
		int[] Mask = pbn.getP_Mask();

		// Masking in place before the check means the stored draw and the packed bits agree.
		for(int i=0;i<groupSize;i++) 
				P_next[nextIndex][0][i]=P_next[nextIndex][0][i]&Mask[i];
			
		for(int i=0;i<groupSize;i++)
			if(P_next[nextIndex][0][i]!=0) {
				perturbation=true;
				//execute between the shift.
				statearray[P_statearrayIndex[i]]|=((long)P_next[nextIndex][0][i]<<P_shift[i][0]);
				if(P_shift[i][1]!=0)
					statearray[P_statearrayIndex[i+1]]|=((long)P_next[nextIndex][0][i]>>P_shift[i][1]);//there may be overflow to the maximum
			}
		//the final remaining nodes.
		P_next[nextIndex][0][groupSize]=P_next[nextIndex][0][groupSize]&Mask[groupSize];
		if(P_next[nextIndex][0][groupSize]!=0)  {
			perturbation=true;
			statearray[P_statearrayIndex[groupSize]]|=((long)P_next[nextIndex][0][groupSize]<<P_shift[groupSize][0]);
			if(P_shift[groupSize][1]!=0)
				statearray[P_statearrayIndex[groupSize+1]]|=((long)P_next[nextIndex][0][groupSize]>>P_shift[groupSize][1]);//there may be overflow to the maximum
		}	
		
		if(perturbation){
			st.xor(StateBit.valueOf(statearray));
			return 1;
		}
		if(ThreadLocalRandom.current().nextDouble()>noPerturbation){
			return 0;
		}
		
		// Snapshot of the old state for the BDD evaluations, taken before any output is written.
		long[] state=st.toLongArray();
	    for(int i=0;i<num_groups;i++){
			// F_next is already offset by cumGroupCijSize, so no offset is added here.
			int indexF = F_next[nextIndex][0][i];
	    	long resu = JDDPBN.GetValue(groupFunctionBDD.getVar(indexF), state);	
	    	statearray[statearrayIndex[i]]|= resu<<(shift[i][0]);
			if(shift[i][1]!=0)
				 statearray[statearrayIndex[i+1]]|=resu>>shift[i][1];
	    }
	    for(int i=0;i<numOneFunctionGroup;i++) {
	    	// One-function groups are BDDs here too, indexed by group number alone.
	    	long resu = JDDPBN.GetValue(oneFunctionBDD.getVar(i), state);
			int index=i+num_groups;
			 statearray[statearrayIndex[index]]|= resu<<shift[index][0];
			if(shift[index][1]!=0)
				 statearray[statearrayIndex[index+1]]|=resu>>shift[index][1];		
		}
		// Replacing st only after both loops keeps every evaluation on the old state.
		st.clear();
		st.or(StateBit.valueOf(statearray));
		
		return 1;
	}   

	
	/**
	 * Combination of the older versions.
	 * @param st
	 * @return
	 * @throws Exception 
	 */
    public int pbnNextState_old(StateBit st)
            throws Exception {
	// Mode 0 goes to pbnNextStateSPARSELongArray, which reads the pre-drawn buffers, while BDD
	// mode below draws fresh numbers.
	if(this.groupFunctionStore==0) {
		return pbnNextStateSPARSELongArray(st);
	}
    	int n=pbn.getN();
		if(st.getN()!=(n)){
			throw new Exception("State size does not coinside with the PBN!");
		}
		long[] statearray=new long[sizeStateArray];
		boolean perturbation=false;

		//==Perturbation==//
		int groupSize=pbn.getP_groupNum()-1;
		int[] Mask = pbn.getP_Mask();

		// Draws come straight from the sampler, one per group in group order, without touching
		// nextIndex.
		AliasMethod am = pbn.getPAm();//treat the first groups of nodes.
		int next;
		for(int i=0;i<groupSize;i++) {
			next=(am.next()&Mask[i]);
			if(next!=0) {
				perturbation=true;
				statearray[P_statearrayIndex[i]]|=((long)next<<P_shift[i][0]);
				if(P_shift[i][1]!=0)
					statearray[P_statearrayIndex[i+1]]|=((long)next>>P_shift[i][1]);//there may be overflow to the maximum
			}
		}
		//the final remaining nodes.
		next =am.next();
		next=next&Mask[groupSize];
		if(next!=0)  {
			perturbation=true;
			statearray[P_statearrayIndex[groupSize]]|=((long)next<<P_shift[groupSize][0]);
			if(P_shift[groupSize][1]!=0)
				statearray[P_statearrayIndex[groupSize+1]]|=((long)next>>P_shift[groupSize][1]);//there may be overflow to the maximum
		}	
		
		if(perturbation){
			st.xor(StateBit.valueOf(statearray));
			return 1;
		}
		if(ThreadLocalRandom.current().nextDouble()>noPerturbation){
			return 0;
		}
		
		long[] state=st.toLongArray();
	    for(int i=0;i<num_groups;i++){
	    	am=amList.get(i);
	    	// Local draw plus the group's offset gives the BDD variable for this group's chosen
	    	// combination.
	    	int indexF = cumGroupCijSize[i] + am.next();
	    	long resu = JDDPBN.GetValue(groupFunctionBDD.getVar(indexF), state);	
	    	statearray[statearrayIndex[i]]|= resu<<shift[i][0];
			if(shift[i][1]!=0)
				 statearray[statearrayIndex[i+1]]|=resu>>shift[i][1];
	    }
	    
	    for(int i=0;i<numOneFunctionGroup;i++) {
			short[] elementGroupFunction=groupOneFunctionIndex.get(i);
    		int[] parents=varOneFunctionGroup.get(i);
    		int indexF=0;

	    	for(int j=0;j< parents.length;j++){
	    		if(st.get(parents[j])) indexF |= (1<<j);
			}
	    	
    		 long resu = elementGroupFunction [indexF];		
			int index=i+num_groups;
			 statearray[statearrayIndex[index]]|= resu<<shift[index][0];
			if(shift[index][1]!=0)
				 statearray[statearrayIndex[index+1]]|=resu>>shift[index][1];		
		}
		st.clear();
		st.or(StateBit.valueOf(statearray));
		return 1;
	}
    
	/**
	 * Next state built from the precomputed group states.
	 * @param st
	 * @return
	 * @throws Exception 
	 */
    private int pbnNextStateSPARSE(StateBit st)
    	      throws Exception {
             		// Builds the next state by OR-ing whole precomputed StateBits: the table value
             		// picks an entry of groupState.get(i) instead of output bits packed with
             		// shift.
             		int n=pbn.getN();
             		if(st.getN()!=(n)){
            			throw new Exception("State size does not coinside with the PBN!");
            		}
            		
            		long[] statearray=new long[sizeStateArray];
            		boolean perturbation=false;

            		//==Perturbation==//
            		int groupSize=pbn.getP_groupNum()-1;
            		int[] Mask = pbn.getP_Mask();

            		AliasMethod am = pbn.getPAm();
        			
            		int next;
            		for(int i=0;i<groupSize;i++) {
            			next=(am.next()&Mask[i]);
            			if(next!=0) {
            			perturbation=true;
            			//execute between the shift.
            			statearray[P_statearrayIndex[i]]|=((long)next<<P_shift[i][0]);
            			if(P_shift[i][1]!=0)
            				statearray[P_statearrayIndex[i+1]]|=((long)next>>P_shift[i][1]);//there may be overflow to the maximum
            			}
            		}
            		//the final remaining nodes.
            		next =am.next();
            		next=next&Mask[groupSize];
            		if(next!=0)  {
            			perturbation=true;
            			statearray[P_statearrayIndex[groupSize]]|=((long)next<<P_shift[groupSize][0]);
            			if(P_shift[groupSize][1]!=0)
            				statearray[P_statearrayIndex[groupSize+1]]|=((long)next>>P_shift[groupSize][1]);//there may be overflow to the maximum
            		}	
            		
            		if(perturbation){
            			st.xor(StateBit.valueOf(statearray));
            			return 1;
            		}
            		if(ThreadLocalRandom.current().nextDouble()>noPerturbation){
            			return 0;
            		}
            		
            		// clear followed by xor copies st into copySt, so parents are read from the
            		// old state while st is rebuilt.
            		copySt.clear();
            		copySt.xor(st);
            		st.clear();

            	    for(int i=0;i<num_groups;i++){
            	    	am=amList.get(i);
            	    	int indexF = cumGroupCijSize[i] + am.next();
            	    	int[] parents=varGroup.get(indexF);
            	    	short[] elementGroupFunction = groupFunctionIndex.get(indexF);

            	    	indexF=0;
            			for(int j=0;j< parents.length;j++){
            				if(copySt.get(parents[j])) indexF |= (1<<j);
            			}
            			// The table entry becomes an index into groupState, so indexF now names an
            			// output pattern, not a function.
            			indexF=elementGroupFunction [indexF];

            			StateBit result = groupState.get(i)[indexF];		
            			// st starts empty, so OR-ing gives the combined state only if each group's
            			// precomputed states set bits of that group's nodes alone.
            			st.or(result);
            	    }
            	
            		
            	    // One-function groups follow the same lookup, using groupOneFunctionState for
            	    // the output pattern.
            	    for(int i=0;i<numOneFunctionGroup;i++) {
            			short[] elementGroupFunction=groupOneFunctionIndex.get(i);
                		int[] parents=varOneFunctionGroup.get(i);
                		int indexF=0;

            	    	for(int j=0;j< parents.length;j++){
            	    		if(copySt.get(parents[j])) indexF |= (1<<j);
            			}
            	    	
                		indexF=elementGroupFunction [indexF];

            			StateBit result = groupOneFunctionState.get(i)[indexF];		
            			st.or(result);
            		}
            		return 1;
             	}
    /**
     * use the long type and it is for the reduced version.
     * @param st
     * @return
     * @throws Exception
     */
    private int pbnNextStateSPARSELongArray_new(StateBit st)
  	      throws Exception {
    	
    		// Batched table step that returns a result for lane 0 only: every lane reads parents
    		// from st, lane 0's words replace st, and when lane 0 flips, the flip masks of the
    		// other lanes are xor-ed into copystate.
    		++nextIndex;
            if(nextIndex==generateSteps) {
            	nextIndex=0;
            	generateRandom();
            }
             		int n=pbn.getN();
             		if(st.getN()!=(n)){
            			throw new Exception("State size does not coinside with the PBN!");
            		}

            		boolean[] perturbation=new boolean[numParallel];

            		//==Perturbation==//
            		int groupSize=pbn.getP_groupNum()-1;
            		int[] Mask = pbn.getP_Mask();

            		for(int k=0;k<numParallel;k++) {
            			for(int j=0;j<sizeStateArray;j++)
            				globalStatearray[k][j]=0;
            		}
            	
            	    	for(int i=0;i<groupSize;i++) 	
            	    		for(int j=0;j<numParallel;j++)
            	    	{
            	    		P_next[nextIndex][j][i]=P_next[nextIndex][j][i]&Mask[i];
            	    		if(P_next[nextIndex][j][i]!=0) {
            	    			perturbation[j]=true;		
            	    			globalStatearray[j][P_statearrayIndex[i]]|=((long)P_next[nextIndex][j][i]<<P_shift[i][0]);
            	    			if(P_shift[i][1]!=0)
            	    				globalStatearray[j][P_statearrayIndex[i+1]]|=((long)P_next[nextIndex][j][i]>>P_shift[i][1]);//there may be overflow to the maximum
            	    			}
            	    		}
            	
                    	// The final group is masked for lane 0 only, and that value decides the
                    	// final-group flip for every lane.
                    	P_next[nextIndex][0][groupSize]=P_next[nextIndex][0][groupSize]&Mask[groupSize];
                    	

                    	for(int j=0;j<numParallel;j++ ) {	
                    		if(P_next[nextIndex][0][groupSize]!=0) {
                        		perturbation[j]=true;
                        		globalStatearray[j][P_statearrayIndex[groupSize]]|=((long)P_next[nextIndex][0][groupSize]<<P_shift[groupSize][0]);
                        		if(P_shift[groupSize][1]!=0)
                        			globalStatearray[j][P_statearrayIndex[groupSize+1]]|=((long)P_next[nextIndex][j][groupSize]>>P_shift[groupSize][1]);//there may be overflow to the maximum
                        	}
                		}
            	
            		
            		// Only lane 0's flag ends the step; when it is false the update runs and only
            		// lane 0's words reach st.
            		if(perturbation[0]){
            			for(int j=1;j<numParallel;j++)
            	    			copystate.xor(StateBit.valueOf(globalStatearray[j]));
            			st.xor(StateBit.valueOf(globalStatearray[0]));
            			return 1;
            		}
            		
            		if(ThreadLocalRandom.current().nextDouble()>noPerturbation){
            			return 0;
            		}
            	
            	    // Groups in the outer loop, lanes in the inner one; each lane uses its own
            	    // pre-drawn function index but the same parent bits from st.
            	    for(int i=0;i<num_groups;i++){
            	    	
            	    	for(int k=0;k<numParallel;k++ ) {

            	    	int indexF = F_next[nextIndex][k][i];
            			int[] parents=varGroup.get(indexF);
            			
            			int indexF1=0;
            			for(int j=0;j<parents.length;j++){
            				if(st.get(parents[j])) 
            					indexF1 |= (1<<j);
            			}

            	    	short[] elementGroupFunction = groupFunctionIndex.get(indexF);
            			long resu = elementGroupFunction[indexF1];
            	    	globalStatearray[k][statearrayIndex[i]]|= (resu<<shift[i][0]);
            			if(shift[i][1]!=0)
            				 globalStatearray[k][statearrayIndex[i+1]]|=(resu>>shift[i][1]);
            	    }
            	    }   
            	    
            	    for(int i=0;i<numOneFunctionGroup;i++) {
            			short[] elementGroupFunction=groupOneFunctionIndex.get(i);
                		int[] parents=varOneFunctionGroup.get(i);
                		
                		for(int k=0;k<numParallel;k++ ) {
            	    	int indexF=0;

            	    	for(int j=0;j< parents.length;j++){
            	    		if(st.get(parents[j])) indexF |= (1<<j);
            			}
            	    	
                		long resu = elementGroupFunction [indexF];		
            			int index=i+num_groups;
            			globalStatearray[k][statearrayIndex[index]]|= resu<<shift[index][0];
            			if(shift[index][1]!=0)
            				globalStatearray[k][statearrayIndex[index+1]]|=resu>>shift[index][1];	
                		}
            		}
            		// Lanes other than 0 are computed but not copied anywhere here.
            		st.clear();
            		st.or(StateBit.valueOf(globalStatearray[0]));		
            		return 1;
            	}
    /**
     * Next state using the pre-generated random numbers.
     * @param st
     * @return
     * @throws Exception 
     */
    private int pbnNextStateSPARSELongArray(StateBit st)
    	      throws Exception {
    	
    		// Single-state table step driven by lane 0 of the pre-drawn buffers, advancing
    		// nextIndex once per call.
    		++nextIndex;
            if(nextIndex==generateSteps) {
            	nextIndex=0;
            	generateRandom();
            }
             		int n=pbn.getN();
             		if(st.getN()!=(n)){
            			throw new Exception("State size does not coinside with the PBN!");
            		}
            		long[] statearray=new long[sizeStateArray];
            		boolean perturbation=false;

            		//==Perturbation==//
            		int groupSize=pbn.getP_groupNum()-1;
            		int[] Mask = pbn.getP_Mask();

        			for(int i=0;i<groupSize;i++) {
        				// Masking in place keeps only the group's node bits in the stored draw.
        				P_next[nextIndex][0][i]=P_next[nextIndex][0][i]&Mask[i];

        				if(P_next[nextIndex][0][i]!=0) {
        				perturbation=true;
        					
        				//execute between the shift.
        				statearray[P_statearrayIndex[i]]|=((long)P_next[nextIndex][0][i]<<P_shift[i][0]);
        				if(P_shift[i][1]!=0)
        					statearray[P_statearrayIndex[i+1]]|=((long)P_next[nextIndex][0][i]>>P_shift[i][1]);//there may be overflow to the maximum
        				}
        			}
        			//the final remaining nodes.
        			P_next[nextIndex][0][groupSize]=P_next[nextIndex][0][groupSize]&Mask[groupSize];
        			if(P_next[nextIndex][0][groupSize]!=0)  {
        				perturbation=true;		
        			//execute between the shift.
        				statearray[P_statearrayIndex[groupSize]]|=((long)P_next[nextIndex][0][groupSize]<<P_shift[groupSize][0]);
        				if(P_shift[groupSize][1]!=0)
        					statearray[P_statearrayIndex[groupSize+1]]|=((long)P_next[nextIndex][0][groupSize]>>P_shift[groupSize][1]);//there may be overflow to the maximum
        			}
            	
        			
            		if(perturbation){
            			st.xor(StateBit.valueOf(statearray));
            			return 1;
            		}
            		if(ThreadLocalRandom.current().nextDouble()>noPerturbation){
            			return 0;
            		}
            	
            	    // st still holds the old state here because results go to statearray until the
            	    // end.
            	    for(int i=0;i<num_groups;i++){
            	    	
            	 		int indexF = F_next[nextIndex][0][i];
            			int[] parents=varGroup.get(indexF);
            			
            			int indexF1=0;
            			for(int j=0;j< parents.length;j++){
            				if(st.get(parents[j])) 
            					indexF1 |= (1<<j);
            			}

            	    	short[] elementGroupFunction = groupFunctionIndex.get(indexF);
            			long resu = elementGroupFunction[indexF1];
            	    	statearray[statearrayIndex[i]]|= (resu<<shift[i][0]);
            			if(shift[i][1]!=0)
            				 statearray[statearrayIndex[i+1]]|=(resu>>shift[i][1]);
            	    }
            	    
            	    for(int i=0;i<numOneFunctionGroup;i++) {
            			short[] elementGroupFunction=groupOneFunctionIndex.get(i);
                		int[] parents=varOneFunctionGroup.get(i);
                		int indexF=0;

            	    	for(int j=0;j< parents.length;j++){
            	    		if(st.get(parents[j])) indexF |= (1<<j);
            			}
            	    	
                		 long resu = elementGroupFunction [indexF];		
            			int index=i+num_groups;
            			 statearray[statearrayIndex[index]]|= resu<<shift[index][0];
            			if(shift[index][1]!=0)
            				 statearray[statearrayIndex[index+1]]|=resu>>shift[index][1];		
            		}
            		
            		// Clearing and OR-ing replaces every node, including any node no group writes,
            		// which ends up 0.
            		st.clear();
            		st.or(StateBit.valueOf(statearray));		
            		return 1;
            	}

    /**
     * generate the random numbers only when necessary, which makes the generation more flexible!
     * @param st
     * @return
     * @throws Exception
     */
    private int pbnNextStateSPARSELongArray_noPreRandom(StateBit st)
  	      throws Exception {	
             		// Same table step as pbnNextStateSPARSELongArray, but every draw is taken at
             		// call time from the samplers, so nextIndex and the buffers are untouched.
             		int n=pbn.getN();
             		if(st.getN()!=(n)){
            			throw new Exception("State size does not coinside with the PBN!");
            		}
             		
            		long[] statearray=new long[sizeStateArray];
            		for(int j=0;j<sizeStateArray;j++) {
            			statearray[j]=0;
            		}
             		
            		boolean perturbation=false;
            		//==Perturbation==//
            		int groupSize=pbn.getP_groupNum()-1;
            		int[] Mask = pbn.getP_Mask();

            		// The perturbation draws come from the network's sampler in group order, one
            		// per group.
            		AliasMethod am = pbn.getPAm();
        			
            		int next;
            		for(int i=0;i<groupSize;i++) {
            			next=(am.next()&Mask[i]);
            			if(next!=0) {
            			perturbation=true;
            			//execute between the shift.
            			statearray[P_statearrayIndex[i]]|=((long)next<<P_shift[i][0]);
            			if(P_shift[i][1]!=0)
            				statearray[P_statearrayIndex[i+1]]|=((long)next>>P_shift[i][1]);//there may be overflow to the maximum
            			}
            		}
            		//the final remaining nodes.
            		next =am.next();
            		next=next&Mask[groupSize];
            		if(next!=0)  {
            			perturbation=true;
            			statearray[P_statearrayIndex[groupSize]]|=((long)next<<P_shift[groupSize][0]);
            			if(P_shift[groupSize][1]!=0)
            				statearray[P_statearrayIndex[groupSize+1]]|=((long)next>>P_shift[groupSize][1]);//there may be overflow to the maximum
            		}
            		if(perturbation){
            			st.xor(StateBit.valueOf(statearray));
            			return 1;
            		}
            		if(ThreadLocalRandom.current().nextDouble()>noPerturbation){
            			return 0;
            		}
            		
            	    for(int i=0;i<num_groups;i++){
            		    
            	    	am=amList.get(i);
            	    	// The group's sampler draw plus its offset selects parents and table for
            	    	// this step.
            	    	int indexF = cumGroupCijSize[i] + am.next();
            	    	int[] parents=varGroup.get(indexF);
            	    	short[] elementGroupFunction = groupFunctionIndex.get(indexF);

            	    	indexF=0;
            			for(int j=0;j< parents.length;j++){
            				if(st.get(parents[j])) indexF |= (1<<j);
            			}
            			
            			long resu = elementGroupFunction[indexF];
            	    	statearray[statearrayIndex[i]]|= resu<<shift[i][0];
            			if(shift[i][1]!=0)
            				 statearray[statearrayIndex[i+1]]|=resu>>shift[i][1];
            	    }
            	    
            	    for(int i=0;i<numOneFunctionGroup;i++) {
            			short[] elementGroupFunction=groupOneFunctionIndex.get(i);
                		int[] parents=varOneFunctionGroup.get(i);
                		int indexF=0;
            	    	for(int j=0;j< parents.length;j++){
            	    		if(st.get(parents[j])) indexF |= (1<<j);
            			}
            	    	
                		long resu = elementGroupFunction [indexF];		
            			int index=i+num_groups;
            			 statearray[statearrayIndex[index]]|= resu<<shift[index][0];
            			if(shift[index][1]!=0)
            				 statearray[statearrayIndex[index+1]]|=resu>>shift[index][1];		
            		}
            		
            		// The new state replaces st only after every group has read its parents.
            		st.clear();
            		st.or(StateBit.valueOf(statearray));
            		return 1;
             	}
    
    /**
     * Table step for lane num of the pre-drawn buffers at the current nextIndex; it neither
     * advances nextIndex nor masks the buffer in place, so repeated calls with the same num reuse
     * the same draws until nextIndex moves.
     */
    private int pbnNextStateSPARSELongArray_useGlobalRandom(StateBit st, int num)
  	      throws Exception {
             		int n=pbn.getN();
             		if(st.getN()!=(n)){
            			throw new Exception("State size does not coinside with the PBN!");
            		}
             		
            		long[] statearray=new long[sizeStateArray];
            		boolean perturbation=false;

            		//==Perturbation==//
            		int groupSize=pbn.getP_groupNum()-1;
            		int[] Mask = pbn.getP_Mask();
            		
            		for(int i=0;i<groupSize;i++) {
            			// Masks a local copy, so the stored draw stays as generateRandom left it.
            			int next=(P_next[nextIndex][num][i]&Mask[i]);
            			if(next!=0) {
            			perturbation=true;
            			//execute between the shift.
            			statearray[P_statearrayIndex[i]]|=((long)next<<P_shift[i][0]);
            			if(P_shift[i][1]!=0)
            				statearray[P_statearrayIndex[i+1]]|=((long)next>>P_shift[i][1]);//there may be overflow to the maximum
            			}
            		}
            		//the final remaining nodes.
            		int next =P_next[nextIndex][num][groupSize];
            		next=next&Mask[groupSize];
            		if(next!=0)  {
            			perturbation=true;
            			statearray[P_statearrayIndex[groupSize]]|=((long)next<<P_shift[groupSize][0]);
            			if(P_shift[groupSize][1]!=0)
            				statearray[P_statearrayIndex[groupSize+1]]|=((long)next>>P_shift[groupSize][1]);//there may be overflow to the maximum
            		}	
            		
            		if(perturbation){
            			st.xor(StateBit.valueOf(statearray));
            			return 1;
            		}
            		
            		if(ThreadLocalRandom.current().nextDouble()>noPerturbation){
            			return 0;
            		}
            	    
            	    for(int i=0;i<num_groups;i++){
            	    	
            	    	// The pre-drawn global index for this lane and group, used for both
            	    	// parents and table.
            	    	int indexF = F_next[nextIndex][num][i];
            			int[] parents=varGroup.get(indexF);

            	    	short[] elementGroupFunction = groupFunctionIndex.get(indexF);
            	    	indexF=0;
            	    	
            			for(int j=0;j< parents.length;j++){
            				if(st.get(parents[j])) indexF |= (1<<j);
            			}
            			
                		long resu = elementGroupFunction[indexF];
                		
            	    	statearray[statearrayIndex[i]]|= resu<<shift[i][0];
            			if(shift[i][1]!=0)
            				 statearray[statearrayIndex[i+1]]|=resu>>shift[i][1];
            	    }
            	    
            	    // One-function groups need no draw and are looked up from st's parent bits as
            	    // in the other table variants.
            	    for(int i=0;i<numOneFunctionGroup;i++) {
            			short[] elementGroupFunction=groupOneFunctionIndex.get(i);
                		int[] parents=varOneFunctionGroup.get(i);
                		int indexF=0;
            	    	for(int j=0;j< parents.length;j++){
            	    		if(st.get(parents[j])) indexF |= (1<<j);
            			}
            	    	
                		long resu = elementGroupFunction [indexF];		
            			int index=i+num_groups;
            			 statearray[statearrayIndex[index]]|= resu<<shift[index][0];
            			if(shift[index][1]!=0)
            				 statearray[statearrayIndex[index+1]]|=resu>>shift[index][1];		
            		}
            		// Replacing st after both loops keeps every lookup on the old state.
            		st.clear();
            		st.or(StateBit.valueOf(statearray));
            		return 1;
             	}
    
}
