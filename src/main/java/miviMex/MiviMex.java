/*
 * Declares the shared contract for the simulation back-ends. Each one is bound to an `AssaLog` and
 * a `PBN_2` network, takes parameters and target properties, and returns results from `run`.
 * Several setters here ignore their argument and keep no state, and the two-argument `run` returns
 * null unless a subclass overrides it.
 */
package miviMex;

import PBN.PBN_2;
import PBN.Property;
import PBN.StateBit;

import functionLib.AssaException;

import java.util.List;

import userInterface.AssaLog;

public abstract class MiviMex {
	protected boolean enableOutput;
	protected String instanceName;
	protected AssaLog assalog;
	protected PBN_2 pbn;
	
	public MiviMex(AssaLog a){
		assalog = a;
	}
	
	
	public abstract void updateTransition(StateBit state, int x);
	public abstract double[] run(PBN_2 pbn) throws Exception;
	
	public abstract void setInstanceName();
	
	public void setPBN(PBN_2 pbn){
		this.pbn = pbn;
	}
	
	public double[][] run(PBN_2 pbn, boolean multiple) throws Exception{
		return null;
	}

	public void setEnableOutput(boolean b) {
		;
	}
	
	public abstract void setParameters(double[] param) throws Exception;
	public abstract void setExpressions(List<Property> exps) throws AssaException;


	public String getInstanceName() {		
		return instanceName;
	}

	public void setLogFile(String logfile) {
		;
	}

	public abstract String getLogFile();


	public void setDisableGlobalAlias(boolean b) {
		;
	}
}
