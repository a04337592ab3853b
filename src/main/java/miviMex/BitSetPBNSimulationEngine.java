package miviMex;

import PBN.BitSetEngine;
import PBN.BitSetPBN;
import PBN.StateBit;

/**
 * Simulates a PBN step by step with a BitSetEngine and reports every new state to the MiviMex
 * (updateTransition). Several chains may be simulated at once.
 */
public class BitSetPBNSimulationEngine extends SimulationEngine {
	private BitSetPBN pbn;
	private BitSetEngine engine;

	public BitSetPBNSimulationEngine(BitSetPBN pbn, MiviMex sm) {
		this.pbn = pbn;
		this.sm = sm;
		engine = new BitSetEngine(pbn);
	}

	/**
	 * Whether one alias table over all nodes' function choices may be used (false allows it).
	 */
	public synchronized void setDisableGlobalAlias(boolean disable) {
		// A fresh engine takes the setting, so it applies from the next generateAlias in prepared.
		engine = new BitSetEngine(pbn);
		engine.setdisableGlobalcij(disable);
	}

	/**
	 * Synchronized so that parallel chains sharing this object never build the alias tables at the
	 * same time or while the engine is being replaced; stepping runs outside the lock.
	 */
	private synchronized BitSetEngine prepared() {
		engine.generateAlias();
		return engine;
	}

	/**
	 * Runs n steps from state, reporting each new state with the chain index.
	 */
	public StateBit simulate(long n, StateBit state, int chain) throws Exception {
		BitSetEngine e = prepared();
		for (long i = 0; i < n; i++) {
			// The same state object is stepped, reported and returned, so each step must advance
			// it in place.
			e.pbnNextState(state);
			sm.updateTransition(state, chain);
		}
		return state;
	}

	public StateBit simulate(int n, StateBit state, int chain) throws Exception {
		return simulate((long) n, state, chain);
	}

	public StateBit simulate(int n, StateBit state) throws Exception {
		return simulate((long) n, state, 0);
	}

	public StateBit simulate(long n, StateBit state) throws Exception {
		return simulate(n, state, 0);
	}

	public Object simulate(int n, Object state) throws Exception {
		return simulate((long) n, (StateBit) state, 0);
	}

	public Object simulate(long n, Object state) throws Exception {
		return simulate(n, (StateBit) state, 0);
	}
}
