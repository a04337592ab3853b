package PBN;

import cern.colt.bitvector.BitVector;

import functionLib.RandomProvider;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import simulator.AliasMethod;
import simulator.ObjectAliasMethod;

/**
 * This class is used to represent state using by bit set and computing engine
 * based on weight matrix.
 */
public class BitSetEngine extends Engine{


    // Alias Method related statistics and parameters
    protected boolean aliasGenerated;  // whether the Alias Method should be generated. True means generated.

    // Global Alias Method related statistics and parameters
    private boolean globalCij; // whether the global Alias Method space should be generated. True means generated
    /**
     * Upper bound on the number of joint events (product of all Nf) for which one global table is
     * built.
     */
    private final int maxCijLength = 10000000;// maximum size of global CijNF.
    private int multiFun; //Multiplication opterator of Nf
    private int ySize;  // Size for global Y set for describing a global eventID
    /**
     * Prefix sums of bit widths: node i's choice occupies bits ycij[i] to ycij[i+1]-1 of a global
     * event code.
     */
    private int[] ycij;// Y_eventID for a global eventID which orders the order of concatenated y_i^cij
    private boolean ySizeCalculated; // whether the maximum length of binary code for all events has been calculated
    private ObjectAliasMethod globalAliasmethod;
    private boolean disableGlobalcij;

    private boolean lock;


    // variables used in AliasMethod
    protected StateBit copySt; // reusable copy of the state

    // variables used to store state in int array.
    protected int[] statearrayIndex;
    protected int[][] shift;
    protected int sizeStateArray;

    /**
     * Construct a computing engine based on PBN simulation using bitset alias method
     */
    public BitSetEngine(PBN_2 pbn){
        this.pbn = (BitSetPBN)pbn;
        this.aliasGenerated= false;
        this.aliasMethodList= new ArrayList<>();
        this.random = RandomProvider.getInstance().getRandom();
        this.globalCij = false;
        // Global tables are off by default; setdisableGlobalcij(false) must be called before the
        // first generateAlias, because the mode is decided only once.
        disableGlobalcij = true;
        copySt = new StateBit(pbn.getN());
        initialiseStateArray();
    }

    /**
     * Initialise state array index for copySt indicate which one element of the array should this bit located for Integer
     * array representation of State
     */
    public void initialiseStateArray(){
        statearrayIndex = new int[pbn.getN()];
        shift = new int[pbn.getN()][2];

        //indicate element position in the state representing integer array
        for (int i=0;i<pbn.getN();i++){
            // Bit i of the state sits in long word i/64 at offset i%64, so node 70 maps to word 1,
            // bit 6, and 130 nodes need 3 words.
            statearrayIndex[i] = i/64;
            shift[i][0] = i%64;
        }
        sizeStateArray = (int)Math.ceil(pbn.getN()/64.0);
    }


    public void setdisableGlobalcij(boolean dis){
        disableGlobalcij = dis;
    }

    /**
     * Determine whether the global alias method should be used.
     * True means global alias method, otherwise local alias method will be used.
     * @return True means global alias method, otherwise local alias method will be used.
     */
    private boolean determinGlobalCij(){
        if(disableGlobalcij){
            globalCij = false;
            return globalCij;
        }

        int[] nf = pbn.getNf();
        // Joint event count, for example Nf {2,3,4} gives 24 events, which allows the global
        // table.
        multiFun = 1;

        for (int i =0; i<nf.length;i++){
            multiFun *= nf[i];
            // The bound is checked after each factor, so the product stops growing once it passes
            // the limit.
            if(multiFun>maxCijLength){
                globalCij = false;
                return globalCij;
            }
        }

        globalCij = true;
        return globalCij;
    }

    /**
     * Compute one step forward state transition of the PBN, which has been associated with this engine, using global alias method
     * @param st
     * @throws Exception
     */
    public void pbnNextStateGlobal(StateBit st) throws Exception{
        int nodeNum = pbn.getN();

        if (st.getN() != nodeNum) {
            throw new Exception("State size does not coinside with the PBN!");
        }

        boolean perturbation = false;

        /**
         * whether perturbation occurs on each node
         */
        List<Integer> npNode = pbn.npNode();

        int start = 0;
        for (int element:npNode) {
            for (int i=start; i<element;i++){
                // Nodes listed in npNode are skipped and never perturbed; every other visited node
                // flips with probability getPerturbation().
                if(pbn.getPerturbation()>ThreadLocalRandom.current().nextDouble()){
                    st.flip(i);
                    perturbation = true;
                }
            }
            start = element+1;
        }

        // A perturbation replaces the whole step: no node is updated by its functions.
        if(perturbation)//state changes due to perturbation
            return;

        // Synchronous update: every node reads this snapshot, so nodes set earlier in the loop do
        // not affect later ones in the same step.
        StateBit copySt = (StateBit) st.clone();

        /**
         * generate a list of Cij normally for the state vector.
         */
        generateAlias();

        /**
         * see if each node should be changed
         */
        if (!globalCij) {//use alias method
            int[] cumNf = pbn.buildCumNf();
            for (int i = 0; i < nodeNum; i++) {
                // cumNf gives the offset of node i's first function, so a local choice of 2 at
                // offset 5 evaluates function 7.
                st.set(i,pbn.getNextNodeValue(cumNf[i] + aliasMethodList.get(i).next(), copySt));
            }
            return;
        }

        /**
         * use global alias method
         */
        pbnNextStateGlobal(st, copySt);
    }

    /**
     * Compute the next state and store it into state vector.
     * @param st
     * @return
     * @throws Exception
     */
    public int pbnNextState(StateBit st) throws Exception{
        int nodeNum = pbn.getN();

        if (st.getN() != nodeNum) {
            throw new Exception("State size does not coinside with the PBN!");
        }

        // The snapshot is taken before perturbation, and every function in the step reads it
        // instead of the partly updated st.
        StateBit copySt = (StateBit) st.clone();

        boolean perturbation = false;

        List<Integer> npNode = pbn.npNode();

        /**
         * whether perturbation occurs on each node
         */
        int start = 0;
        for (int element : npNode) {
            for (int i = start; i < element; i++) {
                if (pbn.getPerturbation() > ThreadLocalRandom.current().nextDouble()) {
                    st.flip(i);
                    perturbation = true;
                }
            }
            start = element + 1;
        }

        if (perturbation) {//state changes due to perturbation
            return 1;
        }

        /**
         * generate a list of Cij normally for the state vector.
         */
        generateAlias();

        /**
         * see if each node should be changed
         */
        if (!globalCij) {//use alias method
            int[] cumNf = pbn.buildCumNf();
            int indexCij = 0;
            for (int i = 0; i < nodeNum; i++) {
                AliasMethod alias = aliasMethodList.get(i);
                indexCij = alias.next();
                st.set(i,pbn.getNextNodeValue(cumNf[i] + indexCij, copySt));
            }
            return 1;
        }

        /**
         * use global alias method
         */
        pbnNextStateGlobal(st, copySt);
        return 1;
    }

    /**
     * A version that builds the next state in a long array before storing it into the state vector.
     * @param st
     * @return
     * @throws Exception
     */
    public int pbnNextState_New(StateBit st) throws Exception{
        int nodeNum = pbn.getN();

        if (st.getN() != nodeNum) {
            throw new Exception("State size does not coinside with the PBN!");
        }

        // Reuses the field copySt instead of cloning, so this method must not run concurrently on
        // one engine.
        copySt.clear();
        copySt.or(st);
        long[] statearray = new long[sizeStateArray];


        boolean perturbation = false;

        List<Integer> npNode = pbn.npNode();

        /**
         * whether perturbation occurs on each node
         */
        int start = 0;
        for (int element : npNode) {
            for (int i = start; i < element; i++) {
                if (pbn.getPerturbation() > ThreadLocalRandom.current().nextDouble()) {
                    st.flip(i);
                    perturbation = true;
                }
            }
            start = element + 1;
        }

        if (perturbation) {//state changes due to perturbation
            return 1;
        }

        /**
         * generate a list of Cij normally for the state vector.
         */
        generateAlias();

        /**
         * see if each node should be changed
         */
        if (!globalCij) {//use alias method
            int[] cumNf = pbn.buildCumNf();
            int indexCij = 0;
            AliasMethod alias;
            for (int i = 0; i < nodeNum; i++) {
                alias = aliasMethodList.get(i);
                indexCij = alias.next();
                if(pbn.getNextNodeValue(cumNf[i] + indexCij, copySt)) {
                    // Sets bit i%64 of word i/64; BitSet.valueOf reads words in that same
                    // little-endian order, so bit i of the result is node i.
                    statearray[statearrayIndex[i]] = statearray[statearrayIndex[i]] | (1L << shift[i][0]) ;
                }
            }

            // st is rebuilt entirely from the packed words, so nodes whose function gives false
            // end up cleared.
            st.clear();
            st.or(BitSet.valueOf(statearray));
            return 1;
        }

        /**
         * use global alias method
         */
        pbnNextStateGlobal(st, copySt);
        return 1;
    }


    /**
     * Compute the next state and store it into state vector, with or without perturbation.
     * @param st The state vector
     * @param enablePerturbation
     */
    public void pbnNextState(StateBit st, boolean enablePerturbation) throws Exception{
        int nodeNum = pbn.getN();

        if (st.getN() != nodeNum) {
            throw new Exception("State size does not coinside with the PBN!");
        }

        StateBit copySt = (StateBit) st.clone();

        // With perturbation enabled this delegates fully; the snapshot above is used only on the
        // unperturbed path.
        if(enablePerturbation){
            pbnNextState(st);
        } else{
            generateAlias();
            if (!globalCij) {//use alias method
                int[] cumNf = pbn.buildCumNf();
                int indexCij = 0;
                for (int i = 0; i < nodeNum; i++) {
                    indexCij = aliasMethodList.get(i).next();
                    st.set(i, pbn.getNextNodeValue(cumNf[i] + indexCij, copySt));
                }
                return;
            }

            pbnNextStateGlobal(st, copySt);
        }
    }

    /**
     * Initial version for 64 bit states. Still under construction.
     * @param st
     * @param random
     * @throws Exception
     */
    public void pbnNextStepState(StateBit st, double random) throws Exception{

        int nodeNum = pbn.getN();

        if ((nodeNum>63)){
            throw new Exception("Nodes number exceed the maximum value 63!");
        }

        st.getLongFromTo(0,nodeNum);

    }


    /**
     *
     * @param st
     * @param event
     * @throws Exception
     */
    public List<Integer> pbnNextEventState(StateBit st, double[] event) throws Exception{
        int nodeNum = pbn.getN();

        if (st.getN() != nodeNum) {
            throw new Exception("State size does not coinside with the PBN!");
        }

        List<Integer> result = new ArrayList<>();

        StateBit copySt = (StateBit) st.clone();

        boolean perturbation = false;

        //the first nodeNum event values decide perturbation of each node
        for(int i=0;i<nodeNum;i++) {
            // Layout of event: entries 0..nodeNum-1 decide perturbation, then two values per node
            // drive that node's alias draw, so at least 3*nodeNum values are needed. npNode is not
            // consulted here.
            if (pbn.getPerturbation() > event[i]) {
                st.flip(i);
                perturbation = true;
                result.add(i);
            }
        }

        if (perturbation) {//state changes due to perturbation
            // Result encoding: flipped node indices followed by 1, or nodeNum global function
            // indices followed by 0; the other pbnNextEventState replays this list.
            result.add(1);
            return result;
        }

        /**
         * generate a list of Cij normally for the state vector.
         */
        generateAlias();

        if(globalCij){
            // Replay needs a function index per node, which only local tables provide.
            throw new Exception("Only local alias table is allowed! Please restart using local alias table.");
        }

        /**
         * see if each node should be changed
         */
        int tmp;
        int[] cumNf = pbn.buildCumNf();
        int indexCij = 0;
        for (int i = 0; i < nodeNum; i++) {
            indexCij = aliasMethodList.get(i).next(event[nodeNum+2*i],event[nodeNum+2*i+1]);
            tmp = cumNf[i] + indexCij;
            result.add(tmp);
                st.set(i,pbn.getNextNodeValue(tmp, copySt));
        }
        result.add(0);

        return result;
    }

    public void pbnNextEventState(StateBit st, List<Integer> index) throws Exception{
        int nodeNum = pbn.getN();

        if (st.getN() != nodeNum) {
            throw new Exception("State size does not coinside with the PBN!");
        }

        // The last entry is the flag: 1 means the earlier entries are nodes to flip, otherwise the
        // first nodeNum entries are function indices.
        if (index.get(index.size() - 1) == 1) {//state changes due to perturbation

            for (int i =0; i<index.size() - 1; i++) {
                st.flip(index.get(i));
            }
            return;
        }

        StateBit copySt = (StateBit) st.clone();

        for (int i = 0; i < nodeNum; i++) {
            st.set(i, pbn.getNextNodeValue(index.get(i), copySt));
        }
        return;
    }




    /**
     * This function is used to evaluate next state using global alias method.
     * @param st : the state vector to update.
     * @param copySt: copy of the current state.
     * @throws Exception
     */
    private void pbnNextStateGlobal(StateBit st, StateBit copySt) throws Exception {
        // One joint draw gives the local choice of every node, in node order.
        List<Integer> select = globalAliasmethod.next();
        int nodeNum = pbn.getN();
        int[] cumNf = pbn.buildCumNf();

        for (int i=0; i< nodeNum; i++){
            st.set(i, pbn.getNextNodeValue(cumNf[i]+ select.get(i), copySt));
        }
    }


    /**
     * Generate the Alias table for each local Cij when global method is not used.
     * This function ensures that an alias table will not be generated again and again when future state transition.
     */
    public void generateAlias(){

        if(aliasGenerated)
            return;

        if(determinGlobalCij()){
            generateGlobalAlias();
            return;
        }

        for (int i = 0; i < pbn.getN(); i++) {
            int non_zero =  ((BitSetPBN)pbn).getCij().get(i).length;
            int[] y = new int[non_zero];
            double[] probabilities = new double[non_zero];
            for (int j = 0; j < non_zero; j++) {
                y[j] = j;
                probabilities[j] = ((BitSetPBN)pbn).getCij().get(i)[j];
            }
            AliasMethod aliasmethod = new AliasMethod(probabilities,random,y);
            aliasMethodList.add(aliasmethod);
        }
        aliasGenerated = true;
    }


    /**
     * Generate the Global Alias method for the whole Cij of the PBN.
     */
    private void generateGlobalAlias(){
        double[] probabilities = new double[multiFun];
        List<Integer>[] y = new ArrayList[multiFun];
        BitVector b = new BitVector(calculateYSize());
        for (int j=0;j<multiFun;j++){
            // The event number j is read as setProbabilities numbers its slots: mixed radix over Nf,
            // the last node varying fastest. With Nf {2,4}, j=5 gives node 0 choice 1 and node 1
            // choice 1.
            y[j] = new ArrayList<>();
            int rest = j;
            for (int i=pbn.getN()-1;i>=0;i--){
                y[j].add(0, rest % pbn.getNf()[i]);
                rest /= pbn.getNf()[i];
            }
        }
        // Fills all multiFun probabilities, each the product of one Cij entry per node.
        setProbabilities(0,0,1,probabilities,b);
        globalAliasmethod = new ObjectAliasMethod(probabilities,random,y);
        aliasGenerated = true;
    }



    /**
     * Set the probabilities parameters of every node.
     * @param i
     * @param index
     * @param multi
     * @param probabilities
     * @param b
     * @return
     */
    private int setProbabilities(int i, int index, double multi, double[] probabilities, BitVector b){
        // Recursion over nodes, with the product of chosen probabilities carried in multi; returns
        // the next free slot. For Nf {2,3}, slot k0*3+k1 holds c0[k0]*c1[k1], with the last node
        // varying fastest.
        double[] cijElement = ((BitSetPBN)pbn).getCij().get(i);
        int k;
        if(i<pbn.getN()-1){
            for (k = 0; k < pbn.getNf()[i]; ++k) {
                b.putLongFromTo(k, ycij[i], ycij[i+1]-1);
                index = setProbabilities(i + 1, index, multi*cijElement[k], probabilities, b);
            }
            return index;
        }
        for (k = 0; k < pbn.getNf()[i]; ++k) {
            b.putLongFromTo(k, ycij[i], ycij[i+1]-1);
            probabilities[index] = multi*cijElement[k];
            index++;
        }
        return index;
    }

    /**
     * Determine the number of digits representing the eventID if all cij and conseously Nf is represented by the same Nf for different j
     * @return
     */
    private int calculateYSize(){
        // Computed once and cached together with ycij.
        if(ySizeCalculated){
            return ySize;
        }
        int[] nf = pbn.getNf();
        int length=0;

        ycij = new int[pbn.getN()+1];
        ycij[0]=0;
        for (int i=0; i<nf.length;i++) {
            // Bits needed for nf[i] choices; for Nf {2,3,1} the widths are 1, 2 and 0, giving ycij
            // {0,1,3,3} and ySize 3.
            ycij[i+1] = (int)Math.ceil(Math.log(nf[i]) / Math.log(2));
            if(Math.pow(2,ycij[i+1]-1)>nf[i]){
                ycij[i+1]= ycij[i+1]-1;
            }
            length = length+(ycij[i+1]);
            ycij[i+1]=length;
        }
        ySize = length;
        ySizeCalculated = true;
        return length;
    }
}
