/*
 * Loads one or more PBN models from files and fits chosen node selection probabilities by particle
 * swarm optimisation. It then prints, for each model, the measured property values next to the
 * best fitted ones. The fitness function must get its PBNs before the parameter and property files
 * are read, because both readers throw when no PBNs are set. The parameter file fixes the particle
 * dimension and the start position. The swarm then evolves for at most the given number of
 * iterations, each particle's log writer is closed, and the results are printed.
 */
package garviZa.particleSwarm.estiPBN;

import PBN.BitSetPBN;
import PBN.BitSetPBNIO;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import garviZa.particleSwarm.PBNSwarm;
import garviZa.particleSwarm.PBNSwarmParallel;
import garviZa.particleSwarm.Particle;

import userInterface.AssaConsoleLog;
import userInterface.AssaLog;

/**
 * This class contains a main entry for estimating the parameters of PBNs with particle swarm optimisation.
 */

public class Estimate {
	
	/**
	 * The loop stops early once the swarm's best fitness falls below this value, so at 0.0 an
	 * early stop needs a fitness below zero.
	 */
	private double stopThreshold = 0.0;
	private boolean dynamicPrecisions;
	
	private AssaLog assalog;
	
	
	/**
	 * 
	 */
	public Estimate(AssaLog assalog) {
		this.assalog = assalog;
	}
	
	
	public void setStopThreshold(double threshold) {
		stopThreshold = threshold;
	}
	
	/**
	 * 
	 * @param fileName contains the file names of the PBNs provided
	 * @param parameterFile contains the indices of the parameters to be fitted
	 * @param propertyFile contains the properties to be measured.
	 * @param evaluateMethod indicates the method used to evaluate the fitness of a particular position in the continuous space.
	 * @param numberParticles number of particles used
	 * @param numberIterations number of iterations
	 */
	public void run(
			String fileName[],
			String parameterFile, 
			String propertyFile, 
			double precision, 
			double confidence, 
			int miviMex, 
			int m, 
			boolean parallel,
			int evaluateMethod, 
			int numberParticles, 
			int numberIterations, 
			int startPolicy, 
			boolean adaptive) throws Exception {
		assalog.println("Parameter esimation is called. Loading models now.");
		List<BitSetPBN> pbns = new ArrayList<BitSetPBN>();
		BitSetPBNIO io = new BitSetPBNIO(assalog);
		for(int i = 0; i < fileName.length; i++) {
			BitSetPBN pbn = io.loadPBN(fileName[i]);
			pbns.add(pbn);
		}
		
		PBNFitnessFunction fitnessFunction = new PBNFitnessFunction(assalog);
		fitnessFunction.setEvaluateMethod(evaluateMethod);
		fitnessFunction.setPBNs(pbns);
		
		fitnessFunction.setParameterIndices(parameterFile);
		fitnessFunction.setProperties(propertyFile);
		// The method code picks the steady-state estimator, and m is passed on as its extra
		// parameter, which is the thread count for method 2.
		fitnessFunction.setMiviMex(precision, confidence, miviMex, m);
		fitnessFunction.setMaximize(false);
		
		// The last cumulative index is the total number of fitted probabilities; for example,
		// nodes with 3 and 2 functions give indices [0, 2, 3] and a dimension of 3.
		PBNParticle particle = new PBNParticle(fitnessFunction.getCumPositionIndex()
				[fitnessFunction.getCumPositionIndex().length - 1]);
		
		// The template starts at the probabilities read from the first PBN.
		particle.setPosition(fitnessFunction.getLastPostion());
		
		
		PBNSwarm swarm;
		if(parallel) {
			swarm = new PBNSwarmParallel(numberParticles, particle, fitnessFunction, m, adaptive);
		} else {
			swarm = new PBNSwarm(numberParticles, particle, fitnessFunction, adaptive);
		}
		// Positions are held in [0, 1] because each coordinate is a selection probability.
		swarm.setInertia(0.95);
		
		swarm.setMaxPosition(1.0);
		swarm.setMinPosition(0.0);
		
		swarm.setMaxMinVelocity(0.5);

		// The swarm must be initialised before the start policy can overwrite positions.
		swarm.init();
		
		// Policy 0 keeps the positions from init, and policy 1 seeds them from the model's current
		// probabilities; 2 and any other value change nothing.
		switch(startPolicy) {
		case 0:
			//do nothing.
			break;
		case 1:
			//take the original particle as starting position.
			swarm.initialPosition(fitnessFunction.getLastPostion());
			break;
		case 2:
			
		}

		
		
		long start = System.nanoTime();
		for(int i = 0; i < numberIterations; i++) {
			assalog.println("Starting iteration " + i + "...");
			swarm.evolve();
			assalog.println(swarm.toStringStats());
			if(stopThreshold > swarm.getBestFitness()) {
				break;
			}
		}
		
		//close the FileWriter
		Particle[] particles = swarm.getParticles();
		// Each particle holds an open PrintWriter from its construction, so it is closed here once
		// evolution is over.
		for(int i = 0; i < swarm.getNumberOfParticles(); i++) {
			((PBNParticle)particles[i]).closePW();
		}
		
		start = System.nanoTime() - start;
		// The reported iteration count is derived as evaluations divided by particles, not taken
		// from the loop counter.
		assalog.println("Finish estimation. " + "Total number of iterations: " + (swarm.getNumberOfEvaliations()/swarm.getNumberOfParticles()) + ". "
				+ "Time cost: " + (start / 1e9) + " s.");
		
		
		// Index i in both arrays is the model loaded from fileName[i].
		List<Double>[] bestFittedData = swarm.getBestFittedData();
		List<Double>[] measurementData = fitnessFunction.getMeasurementData();
		DecimalFormat df = new DecimalFormat();
		df.setMaximumFractionDigits(8);
		df.setMinimumFractionDigits(8);
		for(int i = 0; i < bestFittedData.length; i++) {
			assalog.println("\nModel " + i + ":");
			assalog.print("measured:\t");
			for(int j = 0; j < measurementData[i].size(); j++) {
				assalog.print(df.format(measurementData[i].get(j)) + "\t");
				
			}
			assalog.print("\nfitted:  \t");
			for(int j = 0; j < bestFittedData[i].size(); j++) {
				assalog.print(df.format(bestFittedData[i].get(j)) + "\t");
			}
			assalog.println();
		}
		
	}
	
	public void run(String config) {
	}
	
	/**
	 * @param args
	 */
	public static void main(String[] args) {
		// Demo entry that logs to the console and uses fixed file names.
		Estimate est = new Estimate(new AssaConsoleLog());
		long start = System.currentTimeMillis();
		
		
		String[] fileName = new String[1];

		
		fileName[0] = "PBN_50.txt";
		
		String parameterFile = "parameters.txt";
		String propertyFile = "properties.txt";

		
		try {
			// The arguments are precision 0.01, confidence 0.95, estimator 0, m = 2, serial swarm,
			// evaluate method 0, 10 particles, 10 iterations, start policy 0 and adaptive on.
			est.run(fileName, parameterFile, propertyFile, 0.01, 0.95, 0, 2, false, 0, 10, 10, 0, true);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	

}
