/*
 * Holds a network whose fields come from a model converted to bit sets, and evaluates node
 * functions through that model's decision diagrams. One JDD variable per node is created by
 * initialiseJDD, eagerly in the size constructor and lazily on first evaluation, and released by
 * closeJDD. getNextNodeValueBDD encodes the inputs of one function as a cube and restricts the
 * model's diagram with it.
 */
package PBN;

import functionLib.AssaException;

import jdd.JDD;
import jdd.JDDNode;
import jdd.JDDVars;

import parser.Model;

public class BDDPBN extends BitSetPBN{
    private Model model;
    private boolean JDDinitialised = false;
    private JDDVars vars;
    private JDDNode cube;

    public BDDPBN(int n) {
        super(n);
        initialiseJDD();
    }

    /**
     * Builds a temporary bit-set network from the model, then copies its sizes, functions,
     * perturbation rate, probabilities and non-perturbed node list into this one.
     */
    public BDDPBN(Model model){
        BitSetPBN pbn = null;
        try {
            pbn = model.convertToBitSetPBN();
        } catch (AssaException e) {
            e.printStackTrace();
        }
        this.setN(pbn.getN());
        this.setNf(pbn.getNf());
        this.setNv(pbn.getNv());
        this.setPerturbation(pbn.getPerturbation());
        this.setF(pbn.getF());
        this.setvarF(pbn.getVarF());
        this.setCij(pbn.getCij());
        this.setModel(model);
        this.setNpNode(pbn.npNode());
        pbn = null;
    }

    public void setModel(Model model){
        this.model = model;
    }

    public Model getModel(){
        return model;
    }

    public void initialiseJDD(){
        vars = new JDDVars();
        // Variable i stands for node i, matching the state bit indices used when building cubes.
        for (int i=0; i< n; i++){
            vars.addVar(JDD.Var(i));
        }
        JDDinitialised = true;
    }

    public void closeJDD(){
        if (vars != null) {
            vars.derefAll();
        }
        JDDinitialised = false;
    }

    public boolean getNextNodeValueBDD(int indexVarF, StateBit currentState){
        if (JDDinitialised==false)
            initialiseJDD();

        int[] elementVarFInt = this.varFInt.get(indexVarF);

        cube = null;
        // The cube has one literal per input: the variable when its bit is set, its negation
        // otherwise. With inputs {2,5}, bit 2 set and bit 5 clear, it is x2 AND NOT x5.
        if (currentState.get(elementVarFInt[0])) {
            cube = JDD.Var(elementVarFInt[0]);
        } else {
            cube = JDD.Not(JDD.Var(elementVarFInt[0]));
        }

        for (int i = 1; i < elementVarFInt.length; i++) {
            if (currentState.get(elementVarFInt[i])) {
                cube = JDD.And(cube, JDD.Var(elementVarFInt[i]));
            } else {
                cube = JDD.And(cube, JDD.Not(JDD.Var(elementVarFInt[i])));
            }
        }

        JDDNode function = this.model.getBDDFunctions().getVar(indexVarF);
        // Restrict takes over the references it is given, so the stored function gets an extra
        // reference to outlive the call.
        JDD.Ref(function);

        cube = JDD.Restrict(function, cube);

        // With every input fixed, the restricted diagram is a constant, and above 0.5 reads a 1 as
        // true.
        boolean res = (cube.getValue() > 0.5);

        JDD.Deref(cube);

        return res;
    }

    public PBN_2 copy(){
        try {
            // Builds a fresh network from the model, holding this network's truth tables as they
            // are now; returns null when conversion fails.
            BDDPBN copy = this.model.convertToBDDPBN();
            for (int f = 0; f < F.size(); f++)
                copy.F.set(f, F.get(f).clone());
            return copy;
        } catch (AssaException e) {
            e.printStackTrace();
        }
        return null;
    }

}
