package PBN;

import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import simulator.AliasMethod;

public class BitSetEngineBDD extends BitSetEngine{

    public BitSetEngineBDD(PBN_2 pbn) {
        super(pbn);
    }

    /**
     * A simple simulator using local alias tables only.
     * @param st
     * @return
     * @throws Exception
     */
    public int pbnNextState(StateBit st) throws Exception{
        int nodeNum = pbn.getN();

        if (st.getN() != nodeNum) {
            throw new Exception("State size does not coinside with the PBN!");
        }

        // Reuses the field copySt as the snapshot, so one engine must not step two states at once.
        copySt.clear();
        copySt.or(st);

        boolean perturbation = false;

        List<Integer> npNode = pbn.npNode();

        /**
         * whether perturbation occurs on each node
         */
        int start = 0;
        // Nodes listed in npNode are skipped and never perturbed; any flip ends the step.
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
        //use alias method
        int[] cumNf = pbn.buildCumNf();
        int indexCij = 0;
        // Always uses the local tables, which exist only when global mode stayed disabled (the
        // default); every node reads the pre-step snapshot.
        for (int i = 0; i < nodeNum; i++) {
            AliasMethod alias = aliasMethodList.get(i);
            indexCij = alias.next();
            st.set(i,pbn.getNextNodeValue(cumNf[i] + indexCij, copySt));
        }
        return 1;
    }


}
