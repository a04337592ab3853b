/*
 * Advances the states of a probabilistic Boolean network by one step, building each next state as
 * an array of longs in which every function group and every perturbation group owns a fixed run of
 * bits. setPara copies the grouped function tables, samplers and BDD handles from an OptimizePBN,
 * works out the slot and shift of every run, and pre-fills random-number buffers. A step first
 * XORs in any random perturbation bits. If none fired, it either leaves the state unchanged, with
 * probability 1 - noPerturbation, or evaluates one chosen function per group on the old state and
 * replaces the state with the packed results. setNumLeaves and setPara must both run before
 * stepping.
 */
package PBN;

import functionLib.Parameters;

import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import jdd.JDDNode;
import jdd.JDDPBN;
import jdd.JDDVars;

import simulator.AliasMethod;

public class BitSetEnginePara extends BitSetEngine
{
	/**
	 * Static, so every instance sees the value from the latest setNumLeaves call; it is used only
	 * as the exponent that gives noPerturbation.
	 */
	private static int numLeaves;
	/**
	 * Threshold for function evaluation: a step evaluates functions only when a uniform draw in
	 * [0,1) is not above this value. If setNumLeaves has not run, it stays 0.0, and almost every
	 * draw exceeds it, so steps return 0 without evaluating anything.
	 */
	private double noPerturbation;
	/**
	 * One table per group, indexed by the value a group function returns, holding the StateBit to
	 * OR into the next state; read only by pbnNextStateSPARSE.
	 */
	private static List<StateBit[]> groupState;
	/**
	 * Indexed by the global function row cumGroupCijSize[i] + draw. Each short[] maps the pattern
	 * of parent bits (bit l set when parent l is on) to the packed result bits of the whole group.
	 */
	private static List<short[]> groupFunctionIndex;
	/**
	 * Indexed the same way as groupFunctionIndex; entry l is the node whose value sets bit l of
	 * the lookup index.
	 */
	private static List<int[]> varGroup;		// All variables for group functions
	/**
	 * One sampler per function group. Its draw is a local choice that is offset by
	 * cumGroupCijSize[i] to give the global row.
	 */
	private static List<AliasMethod> amList;
	private int num_groups;
	/**
	 * Number of function choices per group; the prefix sums in cumGroupCijSize turn local choices
	 * into global rows.
	 */
	private static int[] groupCijSize;
	/**
	 * Prefix sums of groupCijSize with a leading 0, length num_groups + 1; for example, sizes {4,
	 * 6} give {0, 4, 10}, so group 1 owns rows 4 to 9.
	 */
	private static int[] cumGroupCijSize;
	/**
	 * Node boundaries: group i covers nodes cumGroup[i] to cumGroup[i+1]-1, and nodes from
	 * cumGroup[num_groups] on belong to the one-function groups.
	 */
	private static int[] cumGroup;
	
	private int numOneFunction = 0;
	/**
	 * Count of one-function groups, laid out in bits right after the function groups; setPara
	 * replaces this and the two widths below with the values from OptimizePBN.
	 */
	private int numOneFunctionGroup = 0;
	private int sizeOneFunctionGroup = Parameters.SIZE_ONE_FUNCTION_GROUP;
	/**
	 * Bit width of the final one-function group, which may be narrower or wider than the others.
	 */
	private int sizeLastFunctionGroup = 10;
	private static List<int[]> varOneFunctionGroup;		// All oneFunctions are considered as a function of one group function
	private static List<short[]> groupOneFunctionIndex;		// Each row represents a group; the value means the function index
	/**
	 * StateBit tables for the one-function groups, indexed by their table output; read only by
	 * pbnNextStateSPARSE.
	 */
	private static List<StateBit[]> groupOneFunctionState;
	/**
	 * When 0, pbnNextState(StateBit) and the two _old step methods route to the table-based
	 * versions; when 1, setPara initialises the JDDPBN store and the BDD path is used.
	 */
	private int groupFunctionStore = 0;
	private static JDDVars groupFunctionBDD;			// BDDs of the group functions
	
	/**
	 * Example with P_GROUPSIZE 24: group 2 starts at bit 48, runs to bit 71, so P_shift[2] is {48,
	 * 16}, and its top 8 bits go to the next slot as next >> 16.
	 */
	private int[][] P_shift;					// [][0]: left Shift; [][1]: right Shift (if != 0)
	/**
	 * Slot (long index) in which each perturbation group starts; the extra final entry is the slot
	 * after the last group, read when that group spills over.
	 */
	private int[] P_statearrayIndex;
	
	private JDDNode cube;
	
	/**
	 * Depth of the pre-drawn random buffers; after this many steps they are refilled.
	 */
	private final int generateSteps = 100;
	/**
	 * Raw draws from the perturbation sampler; they are masked only when a step consumes them.
	 */
	private int[][][] P_next;	// [step][parallel state][perturbation group]
	/**
	 * Pre-drawn global function rows, already offset by cumGroupCijSize, so they index varGroup
	 * and groupFunctionIndex directly. One-function groups have one fixed table each and need no
	 * draw.
	 */
	private int[][][] F_next;
	/**
	 * Buffer cursor, incremented before each read: it reads rows 1 to 99, then resets to 0 and
	 * refills, so row 0 is read only after a refill.
	 */
	private int nextIndex = 0;
	private int numParallel = Parameters.NUM_PARALLEL;	// Number of states simulated in parallel
	
	/**
	 * Scratch next-state bits, one long array per parallel state; zeroed at the start of each
	 * parallel step so bits from the previous step cannot survive the OR operations.
	 */
	long[][] globalStatearray;
	/**
	 * Scratch StateBit of n bits, allocated in setPara.
	 */
	StateBit copystate;
	/**
	 * Per-state result flags returned by pbnNextState(StateBit[]). The same array object is
	 * returned on every call, so callers see it overwritten by the next step.
	 */
	int[] para;
	
	/**
	 * One BDD variable per one-function group, read by index in pbnNextState(StateBit).
	 */
	private static JDDVars oneFunctionBDD;

	public BitSetEnginePara(PBN_2 pbn)
	{
		// Only stores the network; the bit layout and buffers stay empty until setPara runs.
		super(pbn);
	}
	
    /**
     * Set the number of leaves
     */
    public void setNumLeaves(int numLeaves)
    {
    	// The field is static, so assigning it through this changes it for all instances.
    	this.numLeaves = numLeaves;
    	// The chance that none of numLeaves independent items is perturbed; for example, p = 0.01
    	// and numLeaves = 3 give 0.99^3 = 0.970299.
    	this.noPerturbation = Math.pow((1.0 - pbn.getPerturbation()), numLeaves);
    }

	/**
	 * Left empty because setPara builds the state-array layout instead.
	 */
	@Override
	public void initialiseStateArray()
	{
	}
	
    /**
     * Must run before any step method: it fills every layout table, the random buffers and, if
     * requested, the JDD store. Many of the fields it writes are static, so they are shared with
     * other instances.
     */
    public void setPara(OptimizePBN opt)
    {
    	groupState = opt.getGroupState();
    	groupFunctionIndex = opt.getGroupFunctionIndex();
    	groupFunctionStore = opt.getGroupFunctionStore();
    	varGroup = opt.getVarGroup();
    	amList = opt.getAmList();
    	num_groups = opt.getNumGroups();
    	groupCijSize = opt.getGroupCijSize();
    	
		// With no group sizes, the prefix-sum table is not rebuilt and keeps its previous value.
		if(groupCijSize != null)
		{
	    	// Example: groupCijSize {2, 3, 4} gives cumGroupCijSize {0, 2, 5, 9}.
	    	cumGroupCijSize = new int[groupCijSize.length + 1];
	    	cumGroupCijSize[0] = 0;
	        for (int i = 1; i < cumGroupCijSize.length; i++)
	        	cumGroupCijSize[i] = cumGroupCijSize[i - 1] 
		        		+ groupCijSize[i - 1];
		}
    	cumGroup = opt.getCumGroup();
    	numOneFunctionGroup = opt.getNumOneFunctionGroup();
    	sizeOneFunctionGroup = opt.getSizeOneFunctionGroup();
    	sizeLastFunctionGroup = opt.getSizeLastFunctionGroup();
    	varOneFunctionGroup = opt.getVarOneFunctionGroup();
    	groupOneFunctionIndex = opt.getGroupOneFunctionIndex();
    	groupOneFunctionState = opt.getGroupOneFunctionState();
    	groupFunctionBDD = opt.getGroupFunctionBDD();
    	oneFunctionBDD = opt.oneFunctionBDD;
    	// Number of longs needed for n bits; for example, n = 70 gives 2, and the top 58 bits of
    	// the second long stay unused.
    	sizeStateArray = (int) Math.ceil(pbn.getN() / 64.0);	// Maybe one state is stored in a long and 64 bits are not all used
    	
    	//********************************
    	// From here, set the functions and parameters
    	// 		(1) shift and statearrayIndex for combining
    	// 		(2) initialise the random state array sets
    	//********************************
		shift = new int[num_groups + numOneFunctionGroup][2];
		statearrayIndex = new int[num_groups + numOneFunctionGroup + 1]; 	// the last one is traversal to the end
		int index = 0;
		int sum = 0;
		int count64 = 0;
		// Function groups are packed contiguously in node order. sum counts the bits used in the
		// current long, count64 counts the longs already filled, and index is the current slot.
		// Example: widths 40 and 30 give group 0 slot 0 with shift 0. Group 1 makes sum 70, so it
		// gets slot 0 with shift[1] = {40, 24}: its low 24 bits land at bits 40 to 63, and result
		// >> 24 puts its top 6 bits at bits 0 to 5 of slot 1.
		for (int i = 0; i < num_groups; i++)
		{
			sum += (cumGroup[i + 1] - cumGroup[i]);
			// The group crosses into the next long; after subtracting 64, sum is the number of
			// bits that spill over, and shift[i][1] is the count of bits that still fit.
			if (sum > 64)
			{
				sum -= 64;
				statearrayIndex[i] = index;
				// Offset of the group's first node within the current long.
				shift[i][0] = cumGroup[i] - count64 * 64;
				shift[i][1] = (cumGroup[i + 1] - cumGroup[i]) - sum;
				count64++;
				index++;
			}
			else if (sum == 64)
			{
				sum -= 64;
				statearrayIndex[i] = index;
				shift[i][0] = cumGroup[i] - count64 * 64;
				count64++;
				index++;
			}
			else
			{
				statearrayIndex[i] = index;
				shift[i][0] = cumGroup[i] - count64 * 64;
				shift[i][1] = 0;					// The group fits in one long, nothing spills into the next
			}
		}
		// First bit after the function groups, where the one-function groups begin; with no
		// cumGroup they start at bit 0.
		int begin = 0;
		if (cumGroup == null)
			begin = 0;
		else
			begin = cumGroup[num_groups];
		// Same packing rule for all but the last one-function group, each sizeOneFunctionGroup
		// bits wide; group i starts at begin + i * sizeOneFunctionGroup.
		for (int i = 0; i < numOneFunctionGroup - 1; i++)
		{
			sum += sizeOneFunctionGroup;
			if (sum > 64)
			{
				sum -= 64;
				statearrayIndex[i + num_groups] = index;
				shift[i + num_groups][0] = begin + i * sizeOneFunctionGroup - count64 * 64;
				shift[i + num_groups][1] = sizeOneFunctionGroup - sum;
				count64++;
				index++;
			}
			else if (sum == 64)
			{
				sum -= 64;
				statearrayIndex[i + num_groups] = index;
				shift[i + num_groups][0] = begin + i * sizeOneFunctionGroup - count64 * 64;
				count64++;
				index++;
			}
			else
			{
				statearrayIndex[i + num_groups] = index;
				shift[i + num_groups][0] = begin + i * sizeOneFunctionGroup - count64 * 64;
			}
		}
		// The final one-function group is handled apart because its width is
		// sizeLastFunctionGroup.
		sum += sizeLastFunctionGroup;
		// Row of the final one-function group in shift and statearrayIndex.
		int i = numOneFunctionGroup - 1 + num_groups;
		if (sum > 64)
		{
			sum -= 64;
			statearrayIndex[i] = index;
			shift[i][0] = begin + (i - num_groups) * sizeOneFunctionGroup - count64 * 64;
			shift[i][1] = sizeLastFunctionGroup - sum;
			count64++;
			index++;
		}
		else if (sum == 64)
		{
			sum -= 64;
			statearrayIndex[i] = index;
			shift[i][0] = begin + (i - num_groups) * sizeOneFunctionGroup - count64 * 64;
			count64++;
			index++;
		}
		else
		{
			statearrayIndex[i] = index;
			shift[i][0] = begin + (i - num_groups) * sizeOneFunctionGroup - count64 * 64;
		}
		// Extra entry read as the slot after the final group when that group spills over.
		statearrayIndex[i + 1] = index;
		
		// For smart perturbation
		P_shift = new int[pbn.getP_groupNum()][2];
		P_statearrayIndex = new int[pbn.getP_groupNum() + 1];
		sum = 0;									// Perturbation group size
		index = 0;									// Long array
		for (i = 0; i < pbn.getP_groupNum() - 1; i++)
		{
			// sum again counts bits used in the current long, and index is the slot.
			sum += Parameters.P_GROUPSIZE;
			P_shift[i][0] = (i * Parameters.P_GROUPSIZE) % 64;
			P_statearrayIndex[i] = index;
			// Crossing a boundary: the spill count moves into sum, and P_shift[i][1] becomes the
			// number of bits kept in the current slot, which is also the right shift for the
			// spilled part.
			if (sum > 64)
			{
				sum -= 64;
				P_shift[i][1] = Parameters.P_GROUPSIZE - sum;
				index++;
			}
			else if (sum == 64)
			{
				sum -= 64;
				P_shift[i][1] = 0;
				index++;
			}
			else
				P_shift[i][1] = 0;
		}
		// The last perturbation group has its own size.
		sum += pbn.getP_lastSize();
		P_shift[i][0] = (i * Parameters.P_GROUPSIZE) % 64;
		P_statearrayIndex[i] = index;
		if (sum > 64)
		{
			sum -= 64;
			P_shift[i][1] = pbn.getP_lastSize() - sum;
			index++;
		}
		else if (sum == 64)
		{
			sum -= 64;
			P_shift[i][1] = 0;
			index++;
		}
		else
			P_shift[i][1] = 0;
		// Extra entry used when the last perturbation group spills over.
		P_statearrayIndex[pbn.getP_groupNum()] = index;
		
		// Allocate memory for the random numbers
		P_next = new int[generateSteps][numParallel][pbn.getP_groupNum()];
		F_next = new int[generateSteps][numParallel][num_groups];
		
		// Scratch arrays for the parallel step, sized once here and reused on every call.
		globalStatearray = new long[numParallel][sizeStateArray];
		copystate = new StateBit(pbn.getN());
		para = new int[numParallel];
	
		//********************************
		// Initialise the JDD store of the group functions
		if (opt.getGroupFunctionStore() == 1)
		{
			JDDPBN.initialiseJDD(num_groups, numOneFunctionGroup, groupFunctionBDD, oneFunctionBDD, cumGroupCijSize);
			// Passes the same bit layout to JDDPBN.
			JDDPBN.initialiseStateArray(shift, statearrayIndex);
		}
		// Fills both buffers now so that the first step finds draws ready.
		generateRandom();
    }
    
	/**
	 * Generate states for a PBN::StateBit
	 * StateBit can always cope with any state number
	 * 1-p: the probability that all functions are not perturbed
	 *  p: the probability that at least one function is perturbed and below is the values for each function
	 * 	   (same probability 1 - p^(1/n))
	 *     (if it is not a real external perturbation, use random selection of functions to be calculated)
	 * 	 	(There is at least one bit flip when there is a perturbation)
	 * @param st the state to be updated
	 */
	public int pbnNextStateBack(StateBit st)throws Exception
	{
		int n = pbn.getN();
		// The state must have exactly one bit per node, or the bit layout would not match it.
		if(st.getN() != n)
			throw new Exception("State size does not coinside with the PBN!");
		
		boolean perturbation = false;
		
		//******************************** Parallel perturbation
		int groupSize = pbn.getP_groupNum() - 1;
		int firstSize = (int)Math.pow(2, pbn.getP_firstSize());
		int[] Mask = pbn.getP_Mask();
		List<StateBit[]> sts = pbn.getSts();
		AliasMethod am = pbn.getPAm();
		int next;
		for (int i = 0; i < groupSize; i++)
		{
			// The mask keeps only the bits of group i's table range; a nonzero value selects which
			// precomputed flip pattern in sts.get(i) to XOR into the state.
			next = am.next() & Mask[i];
			if (next != 0)
			{
				perturbation = true;
            	StateBit[] stsElement = sts.get(i);
        		st.xor(stsElement[next]);
			}
		}
		{
			next = am.next();
			next = next & Mask[groupSize];
			if (next != 0)
			{
				perturbation = true;
            	StateBit[] stsElement = sts.get(groupSize);
        		st.xor(stsElement[next]);
			}
		}
		// A perturbation replaces function evaluation for this step.
		if (perturbation)
			return 1;
		//******************************** Parallel perturbation end
	
		//******************************** No parallel perturbation, calucate functions
		if (ThreadLocalRandom.current().nextDouble() > noPerturbation) // one must be perturbed
		{
			return 0;
		}
		// Every node must read the previous step's values; without the copy, node i would see
		// nodes below i that were already updated.
		StateBit copySt = (StateBit)st.clone();
		
		generateAlias();
        // cumNf[i] is the global index of node i's first function, so cumNf[i] + draw selects the
        // chosen function of node i.
        int[] cumNf = pbn.buildCumNf();
        int fIndex;
		// Each node draws its own function independently here, with no grouping.
		for (int i = 0; i < n; i++)
		{
			fIndex = aliasMethodList.get(i).next();
			fIndex = cumNf[i] + fIndex;
			st.set(i, pbn.getNextNodeValue(fIndex, copySt));
		}
		return 1;
	}

	/**
	 * Generate states for a PBN::StateBit
	 * StateBit can always cope with any state number
	 * 1-p: the probability that all functions are not perturbed
	 *  p: the probability that at least one function is perturbed and below is the values for each function
	 * 	   (same probability 1 - p^(1/n))
	 *     (if it is not a real external perturbation, use random selection of functions to be calculated)
	 * 	 	(There is at least one bit flip when there is a perturbation)
	 * @param st the state to be updated
	 */
	public int pbnNextStatePara1(StateBit st)throws Exception
	{
		int n = pbn.getN();
		if(st.getN() != n)
			throw new Exception("State size does not coinside with the PBN!");
		
		boolean perturbation = false;
		
		//******************************** Parallel perturbation
		int groupSize = pbn.getP_groupNum() - 1;
		int firstSize = (int)Math.pow(2, pbn.getP_firstSize());
		int[] Mask = pbn.getP_Mask();
		List<StateBit[]> sts = pbn.getSts();
		AliasMethod am = pbn.getPAm();
		int next;
		for (int i = 0; i < groupSize; i++)
		{
			next = am.next() & Mask[i];
			if (next != 0)
			{
				perturbation = true;
            	StateBit[] stsElement = sts.get(i);
        		st.xor(stsElement[next]);
			}
		}
		{
			next = am.next();
			next = next & Mask[groupSize];
			if (next != 0)
			{
				perturbation = true;
            	StateBit[] stsElement = sts.get(groupSize);
        		st.xor(stsElement[next]);
			}
		}
		if (perturbation)
			return 1;
		//******************************** Parallel perturbation end
	
		//******************************** No parallel perturbation, calucate functions
		if (ThreadLocalRandom.current().nextDouble() > noPerturbation) // one must be perturbed
		{
			return 0;
		}
		// The copy holds the old values, because st is cleared and rebuilt below.
		StateBit copySt = (StateBit)st.clone();
		st.clear();
		
		generateAlias();
        int[] cumNf = pbn.buildCumNf();
        int fIndex, indexF, total, nextIndex;
        
        // Each group draws one combined index that is decoded in mixed radix, with node j's radix
        // being its function count. Example: two nodes with 2 and 3 functions give total 6; draw 4
        // yields 4 / 3 = 1 with remainder 1, then 1 / 1 = 1, so both nodes take their function 1.
        for (int i = 0; i < num_groups; i++)
        {
			am = amList.get(i);
			indexF = am.next();
			// Total number of combined choices for the group, the product of its nodes' function
			// counts.
			total = cumGroupCijSize[i + 1] - cumGroupCijSize[i];
			// Decode the combined group index into one function index per node
			for (int j = cumGroup[i]; j < cumGroup[i + 1]; j++)
			{
				total /= pbn.getNf()[j];
				nextIndex = indexF / total;
				indexF %= total;
				st.set(j, pbn.getNextNodeValue(cumNf[j] + nextIndex, copySt));
			}
		}
		
		// Nodes outside the function groups still draw one function each from their own sampler.
		for (int i = cumGroup[num_groups]; i < n; i++)
		{
			fIndex = aliasMethodList.get(i).next();
			fIndex = cumNf[i] + fIndex;
			st.set(i, pbn.getNextNodeValue(fIndex, copySt));
		}
		
		return 1;
	}

	/**
	 * Pre-generate random numbers to improve the performance
	 */
	private void generateRandom() 
	{
        // Perturbation draws are stored unmasked; each step applies Mask itself.
        AliasMethod am = pbn.getPAm();
        for (int i = 0; i < generateSteps; i++)
    		for (int k = 0; k < numParallel; k++)
    			for (int j = 0; j < pbn.getP_groupNum(); j++)
    				P_next[i][k][j] = am.next();

        // Sampler j is drained in step order, so the buffered rows follow the same sequence as
        // live draws would.
        for (int j = 0; j < num_groups; j++) 
        {
			am = amList.get(j);
	        for (int i = 0; i < generateSteps; i++)
	        	for (int k = 0; k < numParallel; k++)
	        		F_next[i][k][j] = am.next() + cumGroupCijSize[j];
        }
	}
	
	/**
	 * Store as parameters in a long array (store some groups)
	 */
	public int pbnNextState_newOld(StateBit st)throws Exception
	{
		// Without the BDD store, the table-based version does the whole step.
		if (groupFunctionStore == 0)
			return pbnNextStateSPARSELongArray(st);
		int n = pbn.getN();
		if (st.getN() != n)
			throw new Exception("State size does not coinside with the PBN!");
		// Starts all zero and first collects the perturbation flip bits.
		long[] statearray = new long[sizeStateArray];
		
		boolean perturbation = false;
		
		//******************************** Parallel perturbation
		int groupSize = pbn.getP_groupNum() - 1;
		int[] Mask = pbn.getP_Mask();
		AliasMethod am = pbn.getPAm();
		// All draws are taken first and then applied, so the sampler is used in the same order
		// whatever the masks yield.
		int next[] = new int[groupSize + 1];
		for (int i = 0; i < groupSize; i++)
			next[i] = am.next() & Mask[i];
		for (int i = 0; i < groupSize; i++)
			if (next[i] != 0)
			{
				perturbation = true;
				// The masked draw is itself the bit pattern to flip, placed at its group offset;
				// when P_shift[i][1] is set, its high bits continue at the bottom of the next
				// long.
				statearray[P_statearrayIndex[i]] = 
						statearray[P_statearrayIndex[i]] | ((long)next[i] << P_shift[i][0]);
				if (P_shift[i][1] != 0)
					statearray[P_statearrayIndex[i + 1]] = 
					statearray[P_statearrayIndex[i + 1]] | ((long)next[i] >> P_shift[i][1]);
			}
		next[groupSize] = am.next() & Mask[groupSize];
		if (next[groupSize] != 0)
		{
			perturbation = true;
			statearray[P_statearrayIndex[groupSize]] = 
					statearray[P_statearrayIndex[groupSize]] | ((long)next[groupSize] << P_shift[groupSize][0]);
			if (P_shift[groupSize][1] != 0)
				statearray[P_statearrayIndex[groupSize + 1]] = 
				statearray[P_statearrayIndex[groupSize + 1]] | ((long)next[groupSize] >> P_shift[groupSize][1]);
		}
		if (perturbation)
		{
			// XOR flips exactly the perturbation bits and keeps every other node.
			st.xor(StateBit.valueOf(statearray));
			return 1;
		}
		//******************************** Parallel perturbation end
	
		//******************************** No parallel perturbation, calucate functions
		if (ThreadLocalRandom.current().nextDouble() > noPerturbation)
		{
			return 0;
		}
        // Snapshot of the old state handed to the BDD evaluator.
        long[] state = st.toLongArray();
        // calucate functions
        long resu;
        int fIndex, indexF;
        int[] parents;
        short[] elementGroupFunction;
        for (int i = 0; i < num_groups; i++)
        {
        	// Randomly choose a function
			am = amList.get(i);
			// Global row = group offset + local draw; for example, cumGroupCijSize[1] = 4 and a
			// draw of 2 give BDD variable 6.
			fIndex =  cumGroupCijSize[i] + am.next();
			// The result holds the group's next bits, which are packed at the group's offset.
			resu = JDDPBN.GetValue(groupFunctionBDD.getVar(fIndex), state);
			
			statearray[statearrayIndex[i]] = statearray[statearrayIndex[i]] | (resu << shift[i][0]);
			if (shift[i][1] != 0)
				statearray[statearrayIndex[i + 1]] = statearray[statearrayIndex[i + 1]] | (resu >> shift[i][1]);
        }
        // One-function groups have one fixed table each, so no draw is needed. Parent values form
        // the lookup index: parents {5, 9} with node 5 on and node 9 off give index 1.
        for (int i = 0; i < numOneFunctionGroup; i++)
        {
        	elementGroupFunction = groupOneFunctionIndex.get(i);
        	parents = varOneFunctionGroup.get(i);
        	indexF = 0;
	        for(int j = 0; j < parents.length; j++)
	        {
	        	if (st.get(parents[j]))
	        		indexF |= 1 << j;
	        }
    		resu = elementGroupFunction[indexF];
    		fIndex = i + num_groups;
			statearray[statearrayIndex[fIndex]] = statearray[statearrayIndex[fIndex]] | (resu << shift[fIndex][0]);
			if (shift[fIndex][1] != 0)
				statearray[statearrayIndex[fIndex + 1]] = statearray[statearrayIndex[fIndex + 1]] | (resu >> shift[fIndex][1]);
        }
		// st is replaced, not merged, because statearray holds every group's new bits.
		st.clear();
		st.or(StateBit.valueOf(statearray));
		return 1;
	}
	
    /*
     * Advances numParallel states at once using the pre-generated random numbers.
     * Returns one flag per state: 1 means updated, 0 means not updated.
     */
    public int[] pbnNextState(StateBit[] sts)
    {
    	// The cursor advances before use and refills the buffers on wrap.
    	nextIndex++;
        if (nextIndex == generateSteps)
        {
            nextIndex = 0;
            generateRandom();
        }
    	// Per state: set when perturbed, and later also when the state is to be left unchanged, so
    	// the later phases skip it.
    	boolean[] perturbation = new boolean[numParallel];
    	//******************************** Parallel perturbation
    	int groupSize = pbn.getP_groupNum() - 1;
    	int[] Mask = pbn.getP_Mask();
    	// initialise: otherwise the old info blocks new info
    	for (int i = 0; i < numParallel; i++)
    		for (int j = 0; j < sizeStateArray; j++)
    			globalStatearray[i][j] = 0;

    	for (int j = 0; j < numParallel; j++)
    	{
	    	for (int i = 0; i < groupSize; i++)
			{
			    // The masked value is written back into the buffer; a zero result means group i is
			    // not perturbed for state j.
			    P_next[nextIndex][j][i] = P_next[nextIndex][j][i] & Mask[i];
			    if (P_next[nextIndex][j][i] != 0)
				{
					perturbation[j] = true;
					globalStatearray[j][P_statearrayIndex[i]] = 
	        			globalStatearray[j][P_statearrayIndex[i]] | ((long)P_next[nextIndex][j][i] << P_shift[i][0]);
				}
				// The spill runs outside the nonzero test, but a zero draw ORs in nothing.
				if (P_shift[i][1] != 0)
					globalStatearray[j][P_statearrayIndex[i + 1]] = 
					globalStatearray[j][P_statearrayIndex[i + 1]] | ((long)P_next[nextIndex][j][i] >> P_shift[i][1]);
			}
			P_next[nextIndex][j][groupSize] = P_next[nextIndex][j][groupSize] & Mask[groupSize];
			if (P_next[nextIndex][j][groupSize] != 0)
			{
				perturbation[j] = true;
				globalStatearray[j][P_statearrayIndex[groupSize]] = 
					globalStatearray[j][P_statearrayIndex[groupSize]] | ((long)P_next[nextIndex][j][groupSize] << P_shift[groupSize][0]);
				if (P_shift[groupSize][1] != 0)
					globalStatearray[j][P_statearrayIndex[groupSize + 1]] = 
					globalStatearray[j][P_statearrayIndex[groupSize + 1]] | ((long)P_next[nextIndex][j][groupSize] >> P_shift[groupSize][1]);
			}
    	}
		// Three outcomes per state: perturbed, skipped (flag 0), or function evaluation (flag 1).
		for (int j = 0; j < numParallel; j++)
		{
			if (perturbation[j])
			{
				// there is a perturbation
				sts[j].xor(StateBit.valueOf(globalStatearray[j]));
				para[j] = 1;	// 1 means successful
			}
			else
			{
				if (ThreadLocalRandom.current().nextDouble() > noPerturbation)
				{
					para[j] = 0;	// 0 means not updated
					// Marking the state as handled keeps it out of the one-function phase and the
					// final rebuild.
					perturbation[j] = true;	// leave this state unchanged
				}
				else
				{
					//******************************** No Parallel perturbation, calucate functions
			        // use the function
					para[j] = 1;	// 1 means successful
					// Parents are read from sts[j] itself, which still holds the old state because
					// it is only overwritten after all results are packed.
					for (int i = 0; i < num_groups; i++)
			        {
						// The buffered row already includes cumGroupCijSize, so it indexes
						// varGroup directly.
						int indexF = F_next[nextIndex][j][i];
			        	int[] parents = varGroup.get(indexF);
				        int indexF1 = 0;
				        for(int l = 0; l < parents.length; l++)
				        {
				        	if (sts[j].get(parents[l]))
				        		indexF1 |= 1 << l;
				        }
	
				        short[] elementGroupFunction = groupFunctionIndex.get(indexF);
						long resu = elementGroupFunction[indexF1];
						globalStatearray[j][statearrayIndex[i]] = globalStatearray[j][statearrayIndex[i]] | (resu << shift[i][0]);
						if (shift[i][1] != 0)
							globalStatearray[j][statearrayIndex[i + 1]] = globalStatearray[j][statearrayIndex[i + 1]] | (resu >> shift[i][1]);
			        }
				}
			}
		}
		// One-function tables are looked up once per group and applied to every state still
		// awaiting evaluation.
		for (int i = 0; i < numOneFunctionGroup; i++)
        {
        	short[] elementGroupFunction = groupOneFunctionIndex.get(i);
        	int[] parents = varOneFunctionGroup.get(i);
        	int indexF;
    		int fIndex = i + num_groups;
	        for (int k = 0; k < numParallel; k++)
	        {
				if (!perturbation[k])
				{
					indexF = 0;
			        for(int j = 0; j < parents.length; j++)
			        {
			        	if (sts[k].get(parents[j]))
			        		indexF |= 1 << j;
			        }
		    		long resu = elementGroupFunction[indexF];
					globalStatearray[k][statearrayIndex[fIndex]] = globalStatearray[k][statearrayIndex[fIndex]] | (resu << shift[fIndex][0]);
					if (shift[fIndex][1] != 0)
						globalStatearray[k][statearrayIndex[fIndex + 1]] = globalStatearray[k][statearrayIndex[fIndex + 1]] | (resu >> shift[fIndex][1]);
				}
	        }
        }
		//********************************
		for (int i = 0; i < numParallel; i++)
		{
			if (!perturbation[i])
			{
				sts[i].clear();
				// Use the calculated state
				sts[i].or(StateBit.valueOf(globalStatearray[i]));
			}
		}
        // Returns the shared para field.
        return para;
    }

    
    /*
     * Advances numParallel states at once using the pre-generated random numbers.
     * Returns one flag per state: 1 means updated, 0 means not updated.
     */
    public int[] pbnNextState_oldWrongFunction(StateBit[] sts)
    {
    	// Runs the same sequence as pbnNextState(StateBit[]): advance the cursor, mask the
    	// buffered perturbations, then evaluate or skip per state.
    	nextIndex++;
        if (nextIndex == generateSteps)
        {
            nextIndex = 0;
            generateRandom();
        }
    	boolean[] perturbation = new boolean[numParallel];
    	//******************************** Parallel perturbation
    	int groupSize = pbn.getP_groupNum() - 1;
    	int[] Mask = pbn.getP_Mask();
    	// initialise: otherwise the old info blocks new info
    	for (int i = 0; i < numParallel; i++)
    		for (int j = 0; j < sizeStateArray; j++)
    			globalStatearray[i][j] = 0;

    	for (int j = 0; j < numParallel; j++)
    	{
	    	for (int i = 0; i < groupSize; i++)
			{
			    // The masked draw is stored back, so a later read of this row sees the masked
			    // value.
			    P_next[nextIndex][j][i] = P_next[nextIndex][j][i] & Mask[i];
			    if (P_next[nextIndex][j][i] != 0)
				{
					perturbation[j] = true;
					globalStatearray[j][P_statearrayIndex[i]] = 
	        			globalStatearray[j][P_statearrayIndex[i]] | ((long)P_next[nextIndex][j][i] << P_shift[i][0]);
				}
				if (P_shift[i][1] != 0)
					globalStatearray[j][P_statearrayIndex[i + 1]] = 
					globalStatearray[j][P_statearrayIndex[i + 1]] | ((long)P_next[nextIndex][j][i] >> P_shift[i][1]);
			}
			P_next[nextIndex][j][groupSize] = P_next[nextIndex][j][groupSize] & Mask[groupSize];
			if (P_next[nextIndex][j][groupSize] != 0)
			{
				perturbation[j] = true;
				globalStatearray[j][P_statearrayIndex[groupSize]] = 
					globalStatearray[j][P_statearrayIndex[groupSize]] | ((long)P_next[nextIndex][j][groupSize] << P_shift[groupSize][0]);
				if (P_shift[groupSize][1] != 0)
					globalStatearray[j][P_statearrayIndex[groupSize + 1]] = 
					globalStatearray[j][P_statearrayIndex[groupSize + 1]] | ((long)P_next[nextIndex][j][groupSize] >> P_shift[groupSize][1]);
			}
    	}
		for (int j = 0; j < numParallel; j++)
		{
			if (perturbation[j])
			{
				// there is a perturbation
				sts[j].xor(StateBit.valueOf(globalStatearray[j]));
				para[j] = 1;	// 1 means successful
			}
			else
			{
				// A state with no perturbation is left unchanged with probability 1 -
				// noPerturbation.
				if (ThreadLocalRandom.current().nextDouble() > noPerturbation)
				{
					para[j] = 0;	// 0 means not updated
					perturbation[j] = true;	// leave this state unchanged
				}
				else
				{
					//******************************** No Parallel perturbation, calucate functions
			        // use the function
					para[j] = 1;	// 1 means successful
					for (int i = 0; i < num_groups; i++)
			        {
						// Global function row for group i of state j, taken from the buffer.
						int indexF = F_next[nextIndex][j][i];
			        	int[] parents = varGroup.get(indexF);
				        int indexF1 = 0;
				        for(int l = 0; l < parents.length; l++)
				        {
				        	if (sts[j].get(parents[l]))
				        		indexF1 |= 1 << l;
				        }
	
				        short[] elementGroupFunction = groupFunctionIndex.get(indexF);
						long resu = elementGroupFunction[indexF1];
						globalStatearray[j][statearrayIndex[i]] = globalStatearray[j][statearrayIndex[i]] | (resu << shift[i][0]);
						if (shift[i][1] != 0)
							globalStatearray[j][statearrayIndex[i + 1]] = globalStatearray[j][statearrayIndex[i + 1]] | (resu >> shift[i][1]);
			        }
				}
			}
		}
		// Group tables are hoisted out of the loop over parallel states.
		for (int i = 0; i < numOneFunctionGroup; i++)
        {
        	short[] elementGroupFunction = groupOneFunctionIndex.get(i);
        	int[] parents = varOneFunctionGroup.get(i);
        	int index;
    		int fIndex = i + num_groups;
	        for (int k = 0; k < numParallel; k++)
	        {
				if (!perturbation[k])
				{
					index = 0;
			        for(int j = 0; j < parents.length; j++)
			        {
			        	if (sts[k].get(parents[j]))
			        		index |= 1 << j;
			        }
		    		long resu = elementGroupFunction[index];
					globalStatearray[k][statearrayIndex[fIndex]] = globalStatearray[k][statearrayIndex[fIndex]] | (resu << shift[fIndex][0]);
					if (shift[fIndex][1] != 0)
						globalStatearray[k][statearrayIndex[fIndex + 1]] = globalStatearray[k][statearrayIndex[fIndex + 1]] | (resu >> shift[fIndex][1]);
				}
	        }
        }
		//********************************
		for (int i = 0; i < numParallel; i++)
		{
			if (!perturbation[i])
			{
				sts[i].clear();
				// Use the calculated state
				sts[i].or(StateBit.valueOf(globalStatearray[i]));
			}
		}
        return para;
    }
    
	/**
	 * Generate states for a PBN::StateBit
	 * StateBit can always cope with any state number
	 * 1-p: the probability that all functions are not perturbed
	 *  p: the probability that at least one function is perturbed and below is the values for each function
	 * 	   (same probability 1 - p^(1/n))
	 *     (if it is not a real external perturbation, use random selection of functions to be calculated)
	 * 	 	(There is at least one bit flip when there is a perturbation)
	 * @param st the state to be updated
	 */
	@Override
	public int pbnNextState(StateBit st)throws Exception
	{
		// Without the BDD store, group functions are drawn live from the samplers and evaluated
		// from the tables.
		if (groupFunctionStore == 0)
			return pbnNextStateSPARSELongArray_noPreRandom(st);
    	// The single-state path uses only column 0 of each buffer row.
    	nextIndex++;
        if (nextIndex == generateSteps)
        {
            nextIndex = 0;
            generateRandom();
        }
		int n = pbn.getN();
		if (st.getN() != n)
			throw new Exception("State size does not coinside with the PBN!");
		
		long[] statearray = new long[sizeStateArray];

		boolean perturbation = false;
		
		//******************************** Parallel perturbation
		int groupSize = pbn.getP_groupNum() - 1;
		int[] Mask = pbn.getP_Mask();
		for (int i = 0; i < groupSize; i++)
		{
			// The masked value is stored back into the buffer and then placed at group i's bit
			// offset.
			P_next[nextIndex][0][i] = P_next[nextIndex][0][i] & Mask[i];
			if (P_next[nextIndex][0][i] != 0)
			{
				perturbation = true;
				statearray[P_statearrayIndex[i]] = 
        			statearray[P_statearrayIndex[i]] | ((long)P_next[nextIndex][0][i] << P_shift[i][0]);
				if (P_shift[i][1] != 0)
					statearray[P_statearrayIndex[i + 1]] = 
					statearray[P_statearrayIndex[i + 1]] | ((long)P_next[nextIndex][0][i] >> P_shift[i][1]);
			}
		}
		{
			P_next[nextIndex][0][groupSize] = P_next[nextIndex][0][groupSize] & Mask[groupSize];
			if (P_next[nextIndex][0][groupSize] != 0)
			{
				perturbation = true;
				statearray[P_statearrayIndex[groupSize]] = 
					statearray[P_statearrayIndex[groupSize]] | ((long)P_next[nextIndex][0][groupSize] << P_shift[groupSize][0]);
				if (P_shift[groupSize][1] != 0)
					statearray[P_statearrayIndex[groupSize + 1]] = 
					statearray[P_statearrayIndex[groupSize + 1]] | ((long)P_next[nextIndex][0][groupSize] >> P_shift[groupSize][1]);
			}
		}
		// Any perturbation bit ends the step with an XOR.
		if (perturbation)
		{
			// there is a perturbation
			st.xor(StateBit.valueOf(statearray));
			return 1;
		}
		//******************************** Parallel perturbation end
	
		//******************************** No parallel perturbation, calucate functions
		if (ThreadLocalRandom.current().nextDouble() > noPerturbation) // one must be perturbed
		{
			return 0;
		}
        // calucate functions
        long resu;
        int fIndex;

        // Snapshot of the old state for the BDD evaluator; st itself is replaced only after all
        // groups are computed.
        long[] state = st.toLongArray();
        for (int i = 0; i < num_groups; i++)
        {
			// Buffered rows already carry the group offset.
			fIndex = F_next[nextIndex][0][i];
			resu = JDDPBN.GetValue(groupFunctionBDD.getVar(fIndex), state);
			statearray[statearrayIndex[i]] = statearray[statearrayIndex[i]] | (resu << shift[i][0]);
			if (shift[i][1] != 0)
				statearray[statearrayIndex[i + 1]] = statearray[statearrayIndex[i + 1]] | (resu >> shift[i][1]);
        }
        // One-function groups use BDD variable i directly, because each has exactly one function.
        for (int i = 0; i < numOneFunctionGroup; i++)
        {
        	int indexF = i;
    		resu = JDDPBN.GetValue(oneFunctionBDD.getVar(indexF), state);
    		int index = i + num_groups;
    		statearray[statearrayIndex[index]] = statearray[statearrayIndex[index]] | (resu << shift[index][0]);
			if (shift[index][1] != 0)
				statearray[statearrayIndex[index + 1]] = statearray[statearrayIndex[index + 1]] | (resu >> shift[index][1]);
        }

		// Replace st with the packed results of all groups.
		st.clear();
		st.or(StateBit.valueOf(statearray));
		return 1;
	}
	
	/**			old
	 * Store as parameters in a long array (store some groups)
	 */
	public int pbnNextState_old(StateBit st)throws Exception
	{
		// Without the BDD store, the table-based step runs instead.
		if (groupFunctionStore == 0)
			return pbnNextStateSPARSELongArray(st);
		int n = pbn.getN();
		if (st.getN() != n)
			throw new Exception("State size does not coinside with the PBN!");
		long[] statearray = new long[sizeStateArray];
		
		boolean perturbation = false;
		
		//******************************** Parallel perturbation
		int groupSize = pbn.getP_groupNum() - 1;
		int[] Mask = pbn.getP_Mask();
		AliasMethod am = pbn.getPAm();
    	
		// Draws come straight from the sampler here, not from the buffers.
		int next;
		for (int i = 0; i < groupSize; i++)
		{
			next = am.next() & Mask[i];
			if (next != 0)
			{
				perturbation = true;
				
				statearray[P_statearrayIndex[i]] = 
        			statearray[P_statearrayIndex[i]] | ((long)next << P_shift[i][0]);
				if (P_shift[i][1] != 0)
					statearray[P_statearrayIndex[i + 1]] = 
					statearray[P_statearrayIndex[i + 1]] | ((long)next >> P_shift[i][1]);
			}
		}
		{
			next = am.next();
			next = next & Mask[groupSize];
			if (next != 0)
			{
				perturbation = true;
				statearray[P_statearrayIndex[groupSize]] = 
					statearray[P_statearrayIndex[groupSize]] | ((long)next << P_shift[groupSize][0]);
				if (P_shift[groupSize][1] != 0)
					statearray[P_statearrayIndex[groupSize + 1]] = 
					statearray[P_statearrayIndex[groupSize + 1]] | ((long)next >> P_shift[groupSize][1]);
			}
		}
		if (perturbation)
		{
			st.xor(StateBit.valueOf(statearray));
			return 1;
		}
		//******************************** Parallel perturbation end
	
		//******************************** No parallel perturbation, calucate functions
		if (ThreadLocalRandom.current().nextDouble() > noPerturbation)
		{
			return 0;
		}
        // use the function
		long[] state = st.toLongArray();
        for(int i = 0; i < num_groups; i++)
		{
        	am = amList.get(i);
			// Live draw offset by the group's prefix sum to give the global BDD variable.
			int indexF = cumGroupCijSize[i] + am.next();
			long resu = JDDPBN.GetValue(groupFunctionBDD.getVar(indexF), state);
			statearray[statearrayIndex[i]] = statearray[statearrayIndex[i]] | (resu << shift[i][0]);
			if (shift[i][1] != 0)
				statearray[statearrayIndex[i + 1]] = statearray[statearrayIndex[i + 1]] | (resu >> shift[i][1]);
		}
		// One-function groups are looked up in tables here rather than in BDDs.
		for (int i = 0; i < numOneFunctionGroup; i++)
        {
        	short[] elementGroupFunction = groupOneFunctionIndex.get(i);
        	int[] parents = varOneFunctionGroup.get(i);
        	int indexF = 0;
	        for(int j = 0; j < parents.length; j++)
	        {
	        	if (st.get(parents[j]))
	        		indexF |= 1 << j;
	        }
    		long resu = elementGroupFunction[indexF];
    		int index = i + num_groups;
    		statearray[statearrayIndex[index]] = statearray[statearrayIndex[index]] | (resu << shift[index][0]);
			if (shift[index][1] != 0)
				statearray[statearrayIndex[index + 1]] = statearray[statearrayIndex[index + 1]] | (resu >> shift[index][1]);
        }

		// All results are in statearray, so st is cleared and refilled from it.
		st.clear();
		st.or(StateBit.valueOf(statearray));
		return 1;
	}

	/**
	 * Combine the group results as StateBit (all functions)
	 */
	@SuppressWarnings("unused")
	private int pbnNextStateSPARSE(StateBit st)throws Exception
	{
		int n = pbn.getN();
		if (st.getN() != n)
			throw new Exception("State size does not coinside with the PBN!");
		// Collects the perturbation bits; the function phase below builds st from StateBit tables
		// instead.
		long[] statearray = new long[sizeStateArray];

		boolean perturbation = false;
		
		//******************************** Parallel perturbation
		int groupSize = pbn.getP_groupNum() - 1;
		int[] Mask = pbn.getP_Mask();
		AliasMethod am = pbn.getPAm();
		int next;
		for (int i = 0; i < groupSize; i++)
		{
			next = am.next() & Mask[i];
			if (next != 0)
			{
				perturbation = true;
				statearray[P_statearrayIndex[i]] = 
        			statearray[P_statearrayIndex[i]] | ((long)next << P_shift[i][0]);
				if (P_shift[i][1] != 0)
					statearray[P_statearrayIndex[i + 1]] = 
					statearray[P_statearrayIndex[i + 1]] | ((long)next >> P_shift[i][1]);
			}
		}
		{
			next = am.next();
			next = next & Mask[groupSize];
			if (next != 0)
			{
				perturbation = true;
				statearray[P_statearrayIndex[groupSize]] = 
					statearray[P_statearrayIndex[groupSize]] | ((long)next << P_shift[groupSize][0]);
				if (P_shift[groupSize][1] != 0)
					statearray[P_statearrayIndex[groupSize + 1]] = 
					statearray[P_statearrayIndex[groupSize + 1]] | ((long)next >> P_shift[groupSize][1]);
			}
		}
		// A perturbation step flips the chosen bits and returns.
		if (perturbation)
		{
			st.xor(StateBit.valueOf(statearray));
			return 1;
		}
		//******************************** Parallel perturbation end
	
		//******************************** No parallel perturbation, calucate functions
		if (ThreadLocalRandom.current().nextDouble() > noPerturbation)
			return 0;
		// Read the parents from a copy, st is rebuilt from the group results
		copySt.clear();
		// Clear plus XOR copies st, so parent lookups below see the old values.
		copySt.xor(st);
		st.clear();
		// For each group, the parent index picks a table output, and that output picks a
		// precomputed StateBit that is ORed into st.
		for (int i = 0; i < num_groups; i++)
		{
			am = amList.get(i);
			int indexF = cumGroupCijSize[i] + am.next();
			int[] parents = varGroup.get(indexF);
			short[] elementGroupFunction = groupFunctionIndex.get(indexF);
			indexF = 0;
	        for(int j = 0; j < parents.length; j++)
	        {
	        	if (copySt.get(parents[j]))
	        		indexF |= 1 << j;
	        }
			// The table output is reused as the row into groupState.
			indexF = elementGroupFunction[indexF];
			StateBit result = groupState.get(i)[indexF];
			st.or(result);
		}

		// One-function groups follow the same two-level lookup with their own tables.
		for (int i = 0; i < numOneFunctionGroup; i++)
        {
        	short[] elementGroupFunction = groupOneFunctionIndex.get(i);
        	int[] parents = varOneFunctionGroup.get(i);
        	int indexF = 0;
	        for(int j = 0; j < parents.length; j++)
	        {
	        	if (copySt.get(parents[j]))
	        		indexF |= 1 << j;
	        }
			indexF = elementGroupFunction[indexF];
			StateBit result = groupOneFunctionState.get(i)[indexF];
			st.or(result);
        }
		return 1;
	}

	/**
	 * Store as parameters in a long array (all functions)
	 */
	private int pbnNextStateSPARSELongArray_new(StateBit st)throws Exception
	{
		// Cursor advance and refill as in the other buffered steps.
		nextIndex++;
        if (nextIndex == generateSteps)
        {
            nextIndex = 0;
            generateRandom();
        }
		int n = pbn.getN();
		if (st.getN() != n)
			throw new Exception("State size does not coinside with the PBN!");

		// One flag per parallel column, although st receives only column 0.
		boolean[] perturbation = new boolean[numParallel];
		
		//******************************** Parallel perturbation
		int groupSize = pbn.getP_groupNum() - 1;
		int[] Mask = pbn.getP_Mask();

    	// Clears every column before the OR operations.
    	for (int i = 0; i < numParallel; i++)
    		for (int j = 0; j < sizeStateArray; j++)
    			globalStatearray[i][j] = 0;   	

	   	// Group-major loop: each perturbation group is masked for every column in turn.
	   	for (int i = 0; i < groupSize; i++)
	   	{
	   		for (int j = 0; j < numParallel; j++)
	   		{
		   		 P_next[nextIndex][j][i] = P_next[nextIndex][j][i] & Mask[i];
		         if (P_next[nextIndex][j][i] != 0)
		         {
		        	 perturbation[j] = true;
		        	 
		        	 globalStatearray[j][P_statearrayIndex[i]] = 
			        			globalStatearray[j][P_statearrayIndex[i]] | ((long)P_next[nextIndex][j][i] << P_shift[i][0]);
		        	 if (P_shift[i][1] != 0)
		        		 globalStatearray[j][P_statearrayIndex[i + 1]] = 
		        		 	globalStatearray[j][P_statearrayIndex[i + 1]] | ((long)P_next[nextIndex][j][i] >> P_shift[i][1]);
		         }
	   		}
	   	}
        P_next[nextIndex][0][groupSize] = P_next[nextIndex][0][groupSize] & Mask[groupSize];
        for (int j = 0; j < numParallel; j++)
        {
	        if (P_next[nextIndex][0][groupSize] != 0)
	        {
	        	perturbation[j] = true;
	        	 
	        	 globalStatearray[j][P_statearrayIndex[groupSize]] = 
	        			globalStatearray[j][P_statearrayIndex[groupSize]] | ((long)P_next[nextIndex][0][groupSize] << P_shift[groupSize][1]);
	        	 if (P_shift[groupSize][1] != 0)
	        		 globalStatearray[j][P_statearrayIndex[groupSize + 1]] = 
	        		 	globalStatearray[j][P_statearrayIndex[groupSize + 1]] | ((long)P_next[nextIndex][j][groupSize] >> P_shift[groupSize][1]);
	        }
        }
        // Only column 0's flag decides whether st is perturbed; the other columns' bits are XORed
        // into copystate.
        if (perturbation[0])
		{
			for (int j = 1; j < numParallel; j++)
			{
				copystate.xor(StateBit.valueOf(globalStatearray[j]));
			}
			
			st.xor(StateBit.valueOf(globalStatearray[0]));
			return 1;
		}
	
		// Same skip rule as the other steps: return 0 with probability 1 - noPerturbation.
		if (ThreadLocalRandom.current().nextDouble() > noPerturbation)
			return 0;
        
		// Results are computed for every column from the same parent values in st, each column
		// with its own buffered function row.
		for (int i = 0; i < num_groups; i++)
        {
			for (int k = 0; k < numParallel; k++)
			{
				int indexF = F_next[nextIndex][k][i];
				int[] parents = varGroup.get(indexF);
		        int indexF1 = 0;
		        for(int j = 0; j < parents.length; j++)
		        {
		        	if (st.get(parents[j]))
		        		indexF1 |= 1 << j;
		        }
		        short[] elementGroupFunction = groupFunctionIndex.get(indexF);
				long resu = elementGroupFunction[indexF1];

				globalStatearray[k][statearrayIndex[i]] = globalStatearray[k][statearrayIndex[i]] | (resu << shift[i][0]);
				if (shift[i][1] != 0)
					globalStatearray[k][statearrayIndex[i + 1]] = globalStatearray[k][statearrayIndex[i + 1]] | (resu >> shift[i][1]);
			}
    	}
		// One-function groups give the same result for every column, since all columns read st.
		for (int i = 0; i < numOneFunctionGroup; i++)
        {
	        short[] elementGroupFunction = groupOneFunctionIndex.get(i);
        	int[] parents = varOneFunctionGroup.get(i);
			for (int k = 0; k < numParallel; k++)
			{
		        int indexF = 0;
		        for(int j = 0; j < parents.length; j++)
		        {
		        	if (st.get(parents[j]))
		        		indexF |= 1 << j;
		        }
	    		long resu = elementGroupFunction[indexF];
	    		int index = i + num_groups;
	    		globalStatearray[k][statearrayIndex[index]] = globalStatearray[k][statearrayIndex[index]] | (resu << shift[index][0]);
				if (shift[index][1] != 0)
					globalStatearray[k][statearrayIndex[index + 1]] = globalStatearray[k][statearrayIndex[index + 1]] | (resu >> shift[index][1]);
			}
        }
        // Only column 0 is written back to st.
        st.clear();
        st.or(StateBit.valueOf(globalStatearray[0]));
		return 1;
	}

	/**
	 * Store as parameters in a long array (all functions)
	 */
	private int pbnNextStateSPARSELongArray(StateBit st)throws Exception
	{
		// Cursor advance and refill; this path reads column 0 of each buffer row.
		nextIndex++;
        if (nextIndex == generateSteps)
        {
            nextIndex = 0;
            generateRandom();
        }
		int n = pbn.getN();
		if (st.getN() != n)
			throw new Exception("State size does not coinside with the PBN!");
		// A new array per call, so it starts zeroed.
		long[] statearray = new long[sizeStateArray];

		boolean perturbation = false;
		
		//******************************** Parallel perturbation
		int groupSize = pbn.getP_groupNum() - 1;
		int[] Mask = pbn.getP_Mask();
		for (int i = 0; i < groupSize; i++)
		{
			// Mask and store back, as in the other buffered steps.
			P_next[nextIndex][0][i] = P_next[nextIndex][0][i] & Mask[i];
			if (P_next[nextIndex][0][i] != 0)
			{
				perturbation = true;
				statearray[P_statearrayIndex[i]] = 
        			statearray[P_statearrayIndex[i]] | ((long)P_next[nextIndex][0][i] << P_shift[i][0]);
				if (P_shift[i][1] != 0)
					statearray[P_statearrayIndex[i + 1]] = 
					statearray[P_statearrayIndex[i + 1]] | ((long)P_next[nextIndex][0][i] >> P_shift[i][1]);
			}
		}
		{
			P_next[nextIndex][0][groupSize] = P_next[nextIndex][0][groupSize] & Mask[groupSize];
			if (P_next[nextIndex][0][groupSize] != 0)
			{
				perturbation = true;
				statearray[P_statearrayIndex[groupSize]] = 
					statearray[P_statearrayIndex[groupSize]] | ((long)P_next[nextIndex][0][groupSize] << P_shift[groupSize][0]);
				if (P_shift[groupSize][1] != 0)
					statearray[P_statearrayIndex[groupSize + 1]] = 
					statearray[P_statearrayIndex[groupSize + 1]] | ((long)P_next[nextIndex][0][groupSize] >> P_shift[groupSize][1]);
			}
		}
		// A perturbation ends the step with an XOR.
		if (perturbation)
		{
			st.xor(StateBit.valueOf(statearray));
			return 1;
		}
	
		// Skip with probability 1 - noPerturbation and return 0.
		if (ThreadLocalRandom.current().nextDouble() > noPerturbation)
			return 0;
		
        int fIndex, indexF;
		// Each group's buffered global row gives its parent list and lookup table; the parent
		// bits, read from the unmodified st, form the table index.
		for (int i = 0; i < num_groups; i++)
        {
			fIndex = F_next[nextIndex][0][i];
        	int[] parents = varGroup.get(fIndex);
	        indexF = 0;
	        for(int l = 0; l < parents.length; l++)
	        {
	        	if (st.get(parents[l]))
	        		indexF |= 1 << l;
	        }
	        short[] elementGroupFunction = groupFunctionIndex.get(fIndex);
			// Packed group bits, placed at the group's offset and spilled if needed.
			long result = elementGroupFunction[indexF];
			statearray[statearrayIndex[i]] = statearray[statearrayIndex[i]] | (result << shift[i][0]);
			if (shift[i][1] != 0)
				statearray[statearrayIndex[i + 1]] = statearray[statearrayIndex[i + 1]] | (result >> shift[i][1]);
		}

		// One-function groups occupy rows num_groups and up of the layout tables.
		for (int i = 0; i < numOneFunctionGroup; i++)
        {
        	short[] elementGroupFunction = groupOneFunctionIndex.get(i);
        	int[] parents = varOneFunctionGroup.get(i);
	        indexF = 0;
	        for(int j = 0; j < parents.length; j++)
	        {
	        	if (st.get(parents[j]))
	        		indexF |= 1 << j;
	        }
    		long result = elementGroupFunction[indexF];
    		
    		statearray[statearrayIndex[i + num_groups]] = statearray[statearrayIndex[i + num_groups]] | (result << shift[i + num_groups][0]);
			if (shift[i + num_groups][1] != 0)
				statearray[statearrayIndex[i + num_groups + 1]] 
						= statearray[statearrayIndex[i + num_groups + 1]] | (result >> shift[i + num_groups][1]);
        }
        //********************************
		st.clear();
		st.or(StateBit.valueOf(statearray));
		return 1;
	}
	
	/**			old
	 * Store as parameters in a long array (all functions)
	 */
	private int pbnNextStateSPARSELongArray_noPreRandom(StateBit st)throws Exception
	{
		// Live-draw version: uses neither nextIndex nor the buffers.
		int n = pbn.getN();
		if (st.getN() != n)
			throw new Exception("State size does not coinside with the PBN!");
		// New arrays are zeroed by Java, so the loop below only restates that.
		long[] statearray = new long[sizeStateArray];
		for (int i = 0; i < sizeStateArray; i++)
			statearray[i] = 0;

		boolean perturbation = false;
		
		//******************************** Parallel perturbation
		int groupSize = pbn.getP_groupNum() - 1;
		int[] Mask = pbn.getP_Mask();
		// The perturbation sampler is drawn once per group, in group order.
		AliasMethod am = pbn.getPAm();
		int next;
		for (int i = 0; i < groupSize; i++)
		{
			next = am.next() & Mask[i];
			if (next != 0)
			{
				perturbation = true;
				statearray[P_statearrayIndex[i]] = 
        			statearray[P_statearrayIndex[i]] | ((long)next << P_shift[i][0]);
				if (P_shift[i][1] != 0)
					statearray[P_statearrayIndex[i + 1]] = 
					statearray[P_statearrayIndex[i + 1]] | ((long)next >> P_shift[i][1]);
			}
		}
		{
			next = am.next();
			next = next & Mask[groupSize];
			if (next != 0)
			{
				perturbation = true;
				statearray[P_statearrayIndex[groupSize]] = 
					statearray[P_statearrayIndex[groupSize]] | ((long)next << P_shift[groupSize][0]);
				if (P_shift[groupSize][1] != 0)
					statearray[P_statearrayIndex[groupSize + 1]] = 
					statearray[P_statearrayIndex[groupSize + 1]] | ((long)next >> P_shift[groupSize][1]);
			}
		}
		// A perturbation ends the step with an XOR.
		if (perturbation)
		{
			st.xor(StateBit.valueOf(statearray));
			return 1;
		}
		//******************************** Parallel perturbation end
	
		//******************************** No parallel perturbation, calucate functions
		if (ThreadLocalRandom.current().nextDouble() > noPerturbation)
		{
			return 0;
		}
        // use the function
		for (int i = 0; i < num_groups; i++)
        {
			// A live draw from group i's sampler, offset by cumGroupCijSize[i] to get the global
			// row.
			am = amList.get(i);
			int  indexF = cumGroupCijSize[i] + am.next();
			int[] parents = varGroup.get(indexF);
			short[] elementGroupFunction = groupFunctionIndex.get(indexF);
	        // indexF is reused: from here on it is the parent-bit pattern, not the row.
	        indexF = 0;
	        for(int j = 0; j < parents.length; j++)
	        {
	        	if (st.get(parents[j]))
	        		indexF |= 1 << j;
	        }
			long resu = elementGroupFunction[indexF];
			
			statearray[statearrayIndex[i]] = statearray[statearrayIndex[i]] | (resu << shift[i][0]);
			if (shift[i][1] != 0)
				statearray[statearrayIndex[i + 1]] = statearray[statearrayIndex[i + 1]] | (resu >> shift[i][1]);
        }
        
        // One-function groups use fixed tables, so no draw is needed.
        for (int i = 0; i < numOneFunctionGroup; i++)
        {
        	short[] elementGroupFunction = groupOneFunctionIndex.get(i);
        	int[] parents = varOneFunctionGroup.get(i);
        	int indexF = 0;
	        for(int j = 0; j < parents.length; j++)
	        {
	        	if (st.get(parents[j]))
	        		indexF |= 1 << j;
	        }
    		long resu = elementGroupFunction[indexF];
    		int index = i + num_groups;
    		statearray[statearrayIndex[index]] = statearray[statearrayIndex[index]] | (resu << shift[index][0]);
			if (shift[index][1] != 0)
				statearray[statearrayIndex[index + 1]] 
						= statearray[statearrayIndex[index + 1]] | (resu >> shift[index][1]);
        }

		// Rebuild st from the packed results.
		st.clear();
		st.or(StateBit.valueOf(statearray));
		return 1;
	}

	/**
	 * Store as parameters in a long array (all functions)
	 * Not used
	 */
	@SuppressWarnings("unused")
	private int pbnNextStateSPARSELongArray_useGlobalRandom(StateBit st, int num)throws Exception
	{
		// Reads buffer column num at the current cursor without advancing it; the caller must pick
		// a valid column and manage nextIndex.
		int n = pbn.getN();
		if (st.getN() != n)
			throw new Exception("State size does not coinside with the PBN!");
		long[] statearray = new long[sizeStateArray];

		boolean perturbation = false;
		
		//******************************** Parallel perturbation
		int groupSize = pbn.getP_groupNum() - 1;
		int[] Mask = pbn.getP_Mask();
		int next;
		for (int i = 0; i < groupSize; i++)
		{
			// Masks a copy, leaving the buffered draw unmasked.
			next = P_next[nextIndex][num][i] & Mask[i];
			if (next != 0)
			{
				perturbation = true;
				statearray[P_statearrayIndex[i]] = 
        			statearray[P_statearrayIndex[i]] | ((long)next << P_shift[i][0]);
				if (P_shift[i][1] != 1)
					statearray[P_statearrayIndex[i + 1]] = 
					statearray[P_statearrayIndex[i + 1]] | ((long)next >> P_shift[i][1]);
			}
		}
		{
			next = P_next[nextIndex][num][groupSize];
			next = next & Mask[groupSize];
			if (next != 0)
			{
				perturbation = true;
				statearray[P_statearrayIndex[groupSize]] = 
					statearray[P_statearrayIndex[groupSize]] | ((long)next << P_shift[groupSize][0]);
				if (P_shift[groupSize][1] != 1)
					statearray[P_statearrayIndex[groupSize + 1]] = 
					statearray[P_statearrayIndex[groupSize + 1]] | ((long)next >> P_shift[groupSize][1]);
			}
		}
		if (perturbation)
		{
			st.xor(StateBit.valueOf(statearray));
			return 1;
		}
		//******************************** Parallel perturbation end
	
		if (ThreadLocalRandom.current().nextDouble() > noPerturbation)
			return 0;
        // use the function
		int indexF, indexR;
		for (int i = 0; i < num_groups; i++)
        {
			// Buffered global row for group i in column num.
			indexF = F_next[nextIndex][num][i];
        	int[] parents = varGroup.get(indexF);
	        indexR = 0;
	        for(int l = 0; l < parents.length; l++)
	        {
	        	if (st.get(parents[l]))
	        		indexR |= 1 << l;
	        }
	        short[] elementGroupFunction = groupFunctionIndex.get(indexF);
			long resu = elementGroupFunction[indexR];
			statearray[statearrayIndex[i]] = statearray[statearrayIndex[i]] | (resu << shift[i][0]);
			if (shift[i][1] != 0)
				statearray[statearrayIndex[i + 1]] = statearray[statearrayIndex[i + 1]] | (resu >> shift[i][1]);
        }
        
        // One-function groups are looked up from the unmodified st.
        for (int i = 0; i < numOneFunctionGroup; i++)
        {
        	short[] elementGroupFunction = groupOneFunctionIndex.get(i);
        	int[] parents = varOneFunctionGroup.get(i);
        	indexF = 0;
	        for(int j = 0; j < parents.length; j++)
	        {
	        	if (st.get(parents[j]))
	        		indexF |= 1 << j;
	        }
    		long resu = elementGroupFunction[indexF];
    		int index = i + num_groups;
    		statearray[statearrayIndex[index]] = statearray[statearrayIndex[index]] | (resu << shift[index][0]);
			if (shift[index][1] != 0)
				statearray[statearrayIndex[index + 1]] 
						= statearray[statearrayIndex[index + 1]] | (resu >> shift[index][1]);
        }

		// Replace st with the packed results.
		st.clear();
		st.or(StateBit.valueOf(statearray));
		return 1;
	}
}
