package PBN;

import functionLib.RandomProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import simulator.AliasMethod;

/**
 * This class is used to asynchronous computing engine based on weight matrix.
 */
public class AsynchEngine extends Engine{
    /**
     * Once true, generateAlias returns at once, so the tables are built only once and later
     * changes to Cij are not picked up.
     */
    protected boolean aliasGenerated;//whether the Alias Method should be generated. True means generated.
    private boolean lock;


    // reusable copy of the state
    protected StateBit copySt;

    // variables used to store state in int array.
    protected int[] statearrayIndex;
    protected int[][] shift;
    protected int sizeStateArray;

    /**
     * Construct a computing engine based on PBN simulation using bitset alias method
     */
    public AsynchEngine(PBN_2 pbn){
        // The cast requires a BitSetPBN; any other PBN_2 fails here with a ClassCastException.
        this.pbn = (BitSetPBN)pbn;
        this.aliasGenerated= false;
        this.aliasMethodList= new ArrayList<>();
        this.random = RandomProvider.getInstance().getRandom();
        copySt = new StateBit(pbn.getN());
        initialiseStateArray();
    }

    /**
     * Initialise state array index to improve performance of building integer array representation of state
     */
    public void initialiseStateArray(){
        statearrayIndex = new int[pbn.getN()];
        shift = new int[pbn.getN()][2];

        for (int i=0;i<pbn.getN();i++){
            // Bit i of the state sits in long word i/64 at offset i%64, so node 70 maps to word 1,
            // bit 6, and 130 nodes need 3 words.
            statearrayIndex[i] = i/64;
            shift[i][0] = i%64;
        }
        sizeStateArray = (int)Math.ceil(pbn.getN()/64.0);
    }


    /**
     * Compute the next state and store it into state vector.
     * Asynchronous update scheme is used here.
     * @param st
     * @return
     * @throws Exception
     */
    public int pbnNextState(StateBit st) throws Exception{
        int nodeNum = pbn.getN();

        if (st.getN() != nodeNum) {
            throw new Exception("State size does not coinside with the PBN!");
        }

        // The local clone shadows the field copySt and is the state the chosen node's function
        // reads.
        StateBit copySt = (StateBit) st.clone();

        boolean perturbation = false;

        List<Integer> npNode = pbn.npNode();

        /**
         * whether perturbation occurs on each node
         */
        int start = 0;
        // Indices listed in npNode are skipped, so those nodes are never perturbed; every other
        // visited node flips with probability getPerturbation().
        for (int element : npNode) {
            for (int i = start; i < element; i++) {
                if (pbn.getPerturbation() > ThreadLocalRandom.current().nextDouble()) {
                    st.flip(i);
                    perturbation = true;
                }
            }
            start = element + 1;
        }

        // Any flip ends the step, so no node is updated by its functions in the same call.
        if (perturbation) {//state changes due to perturbation
            return 1;
        }

        /**
         * generate a list of Cij normally for the state vector.
         */
        generateAlias();

        /**
         * choose and update one node
         */

        int[] cumNf = pbn.buildCumNf();
        // Asynchronous scheme: exactly one node, chosen uniformly, is updated per step and all
        // others keep their value.
        int nodeToUpdate = ThreadLocalRandom.current().nextInt(nodeNum);
        AliasMethod alias = this.aliasMethodList.get(nodeToUpdate);
        int indexCij = alias.next();
        // cumNf gives the offset of the node's first function, so a local choice of 2 at offset 5
        // evaluates function 7.
        st.set(nodeToUpdate,pbn.getNextNodeValue(cumNf[nodeToUpdate] + indexCij, copySt));
        return 1;
    }

    /**
     * Generate the Alias table for each local Cij.
     * This function ensures that an alias table will not be generated again and again when future state transition.
     */
    public void generateAlias(){

        if(aliasGenerated)
            return;

        for (int i = 0; i < pbn.getN(); i++) {
            int non_zero =  ((BitSetPBN)pbn).getCij().get(i).length;
            int[] y = new int[non_zero];
            double[] probabilities = new double[non_zero];
            for (int j = 0; j < non_zero; j++) {
                // Outcome j of the table stands for the j-th Cij entry of node i.
                y[j] = j;
                probabilities[j] = ((BitSetPBN)pbn).getCij().get(i)[j];
            }
            AliasMethod aliasmethod = new AliasMethod(probabilities,random,y);
            aliasMethodList.add(aliasmethod);
        }
        aliasGenerated = true;
    }
}
