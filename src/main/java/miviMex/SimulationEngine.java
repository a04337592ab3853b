package miviMex;

import PBN.StateBit;

/**
 * Contract for engines that advance a state by n steps, in `StateBit` or generic object form, with
 * access to a `MiviMex` instance.
 */
public abstract class SimulationEngine {
	public MiviMex sm;
	
	public SimulationEngine(){}
	
	public abstract StateBit simulate(int n, StateBit state) throws Exception;
	public abstract StateBit simulate(long n, StateBit state) throws Exception;
	
	public abstract Object simulate(int n, Object state) throws Exception;
	public abstract Object simulate(long n, Object state) throws Exception;
}
