/*
 * Scores a swarm position by writing its values into the selection probabilities (cij) of chosen
 * nodes in every PBN. It then estimates the steady-state probability of each property with the
 * chosen estimator and returns the mean squared weighted difference from the measured values.
 * Setup runs in order: PBNs first, then setParameterIndices(String), which builds cumPositionIndex
 * and the start position, then setProperties(String), which fills the per-PBN lists, and then
 * setMiviMex, which creates the estimator. Scoring changes the PBN objects and the last and best
 * fitted lists. For that reason clone gives each copy its own PBN copies, fitted lists and
 * estimator, while measurement data, weights and the index arrays stay shared.
 */
package garviZa.particleSwarm.estiPBN;

import PBN.BitSetPBN;
import PBN.Property;

import functionLib.Parameters;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import garviZa.particleSwarm.FitnessFunction;

import miviMex.GelmanFullStateParallel;
import miviMex.MiviMex;
import miviMex.TwoStateBitSet;
import miviMex.TwoStateMultiProperty;
import miviMex.TwostateMultiPropertyParallel;

import userInterface.AssaLog;

/**
 * Fitness function comparing the steady-state probabilities of properties of the PBNs
 * with measured data.
 *
 */
public class PBNFitnessFunction extends FitnessFunction {
	
	/**
	 * One list per PBN; entry i belongs to properties[pbn].get(i) and weight[pbn].get(i).
	 */
	private List<Double>[] measurementData;
	/**
	 * Steady-state values from the most recent squareMean call, in property order.
	 */
	private List<Double>[] lastFittedData;
	/**
	 * Copy of lastFittedData taken whenever a call improves bestFit.
	 */
	private List<Double>[] bestFittedData;
	private double bestFit;
	
	/**
	 * Holds the cij values of the first PBN at first, and later the array last passed to
	 * squareMean.
	 */
	private double[] lastPosition;
	
	private List<Double>[] weight;
	
	//The properties used to measure the model, one list per PBN.
	private List<Property>[] properties;

	//Each member of the list holds the index of a node to be fitted and the number of its
	//probabilities to be fitted. No need for last index as it is = 1 - other indices.
	private List<int[]> parameterIndices;
	
	//Indices used to identify the cumulative position in a particle.
	private int[] cumPositionIndex;
	
	/**
	 * Only 0 is scored; any other value makes evaluate return 0.
	 */
	private int evaluateMethod;
	
	private MiviMex ts = null;
	private AssaLog assalog = null;
	/**
	 * Estimator code; 2 and 3 evaluate all properties in one run, and every other code runs once
	 * per property.
	 */
	private int miviMex;
	
	private double precision;
	private double confidence;
	private int additionalPara;
	
	private List<BitSetPBN> pbns;
	
	/**
	 * @throws Exception 
	 * 
	 */
	public PBNFitnessFunction() throws Exception {
		// Always throws, since every evaluation logs through an AssaLog.
		throw new Exception("set log file please!");
	}
	
	/**
	 * 
	 */
	public PBNFitnessFunction(AssaLog assalog) {
		this.assalog = assalog;
	}
	
	public void setMeasurementData(List<Double> mesureData[]) {
		this.measurementData = mesureData;
	}

	public void setCumPositionIndex(int[] cijIndices) {
		this.cumPositionIndex = cijIndices;
	}

	public void setLastPosition(double[] lastPosition) {
		this.lastPosition = lastPosition;
	}
	
	public void setBestFittedData(List<Double> fittedData[]) {
		this.bestFittedData = fittedData;
	}
	public void setLastFittedData(List<Double> fittedData[]) {
		this.lastFittedData = fittedData;
	}
	
	/**
	 * 
	 * @param weight
	 */
	public void setWeight(List<Double> weight[]) {
		this.weight = weight;
	}
	
	/**
	 * @param properties the properties to set
	 */
	public void setProperties(List<Property> properties[]) {
		this.properties = properties;
	}
	
	/**
	 * 
	 * @param method can be "0,1,2,...". The digitals represent different methods.
	 */
	public void setEvaluateMethod(int method) {
		this.evaluateMethod = method;
	}

	/**
	 * @throws Exception 
	 * 
	 */
	public void setMiviMex() throws Exception {
		setMiviMex(0.001, 0.95);
	}
	
	/**
	 * 
	 * @param precision
	 * @param confidence
	 * @throws Exception 
	 */
	public void setMiviMex(double precision, double confidence) throws Exception {
		setMiviMex(precision, confidence, 0, 0);
	}

	/**
	 * 
	 * @param precision
	 * @param confidence
	 * @param method
	 * @param additionalPara additional parameter for some method. For 2, it is # of threads allowed
	 * @throws Exception 
	 */
	public void setMiviMex(double precision, double confidence, int method, int additionalPara) throws Exception {
		// The estimator receives precision and confidence in this order.
		double parameters[] = {precision, confidence};
		this.confidence = confidence;
		this.precision = precision;
		this.additionalPara = additionalPara;
		
		this.miviMex = method;

		String output = "Method used for computing steady-state probability: ";
		switch(method) {
		case 0: ts = new TwoStateBitSet(assalog, precision, confidence, Parameters.epsilon, 1);
					output += "two-state Markov chain approach.";break;
		case 1: ts = new GelmanFullStateParallel(null, assalog);
					output += "two-state Markov chain approach parallel version.";break;
		case 2: ts = new TwostateMultiPropertyParallel(null, assalog);
					output += "two-state Markov chain approach parallel multiple properties version.";
			// A zero extra parameter means one thread per available processor.
			if(additionalPara != 0) {
				((TwostateMultiPropertyParallel)ts).setM(additionalPara);
			} else {
				((TwostateMultiPropertyParallel)ts).setM(Runtime.getRuntime().availableProcessors());
			}
			break;
		case 3: ts = new TwoStateMultiProperty(assalog);
					output += "two-state Markov chain approach multiple properties version.";break;
		// Unknown codes build the same estimator as 0, and squareMean also treats them as
		// single-property methods.
		default: ts = new TwoStateBitSet(assalog, precision, confidence, Parameters.epsilon, 1);
					output += "two-state Markov chain approach.";break;
		}									
		
		output += "\nprecision is " + precision + ", confidence level is " + confidence + ".";
		assalog.println(output);
		ts.setParameters(parameters);
		// The estimator's own output is turned off because it runs on every evaluation.
		ts.setEnableOutput(false);
	}
	
	
	/**
	 * @param pbns the pbns to set
	 */
	public void setPBNs(List<BitSetPBN> pbns) {
		this.pbns = pbns;
	}

	public List<int[]> getParameterIndices() {
		return parameterIndices;
	}

	public int[] getCumPositionIndex() {
		return cumPositionIndex;
	}

	public List<Double>[] getLastFittedData() {
		return lastFittedData;
	}

	public List<Double>[] getBestFittedData() {
		return bestFittedData;
	}
	
	public double getBestFit() {
		return bestFit;
	}
	
	public List<Double>[] getMeasurementData() {
		return measurementData;
	}
	
	public double[] getLastPostion() {
		return lastPosition;
	}
	
	/**
	 * Reads one node index per line, and node sizes come from the first PBN. A non-numeric line
	 * throws NumberFormatException.
	 */
	public void setParameterIndices(String parameterFile) throws Exception {
		if(pbns == null) {
			throw new Exception("PBNs are not defined. Please define PBNs before set parameters of PSO.");
		}
		
		String line = "";
		parameterIndices = new ArrayList<int[]>();
		assalog.println("\nAssigning the nodes which are to be fitted.");
		
		InputStreamReader reader = new InputStreamReader(new FileInputStream(parameterFile));
		BufferedReader br = new BufferedReader(reader);
		
		int[] nf = pbns.get(0).getNf();
		while((line = br.readLine()) != null) {
			int nodeIndex = Integer.parseInt(line);
			int[] indices = new int[2];//the first is the node index. the second is the number of parameters need to be fitted.
			indices[0] = nodeIndex;
			// The last probability of a node is 1 minus the others, so a node with 3 functions
			// contributes 2 fitted values.
			indices[1] = nf[nodeIndex] - 1;
			parameterIndices.add(indices);
		}
		
		cumPositionIndex = new int[parameterIndices.size() + 1];
		
		cumPositionIndex[0] = 0;
		for(int i = 1; i < parameterIndices.size() + 1; i++) {
			// Prefix sums mark each node's slice of the position; for example, nodes with 3 and 4
			// functions give [0, 2, 5], so node 1 uses positions 2 to 4.
			cumPositionIndex[i] = cumPositionIndex[i - 1] + parameterIndices.get(i - 1)[1];
		}
		
		lastPosition = new double[cumPositionIndex[cumPositionIndex.length - 1]];
		List<double[]> cijs = pbns.get(0).getCij();
		int count = 0;
		for(int i = 0; i < parameterIndices.size(); i++) {
			double[] cijElement = cijs.get(parameterIndices.get(i)[0]);
			// Stops one short to skip the derived last probability, matching the slice lengths.
			for(int j = 0; j < cijElement.length - 1; j++) {
				lastPosition[count] = cijElement[j];
				count++;
			}
		}
		
		br.close();
		assalog.println("Finish assigning the nodes which are to be fitted.");
	}
	
	/**
	 * Does not recompute cumPositionIndex, so callers must set it too, as clone does.
	 */
	public void setParameterIndices(List<int[]> indices) {
		this.parameterIndices = indices;
	}
	
	/**
	 * Fills the per-PBN properties, measurements and weights from a block-structured text file.
	 */
	public void setProperties(String propertyFile) throws Exception {
		
		String line = "";
		int pbnIndex = 0;

		assalog.println("\nAssigning measurement data for fitting.");
		if(pbns == null) {
			throw new Exception("Please set PBNs first!");
		}
		//initialize everything
		measurementData = new ArrayList[pbns.size()];
		lastFittedData = new ArrayList[pbns.size()];
		bestFittedData = new ArrayList[pbns.size()];
		// bestFit starts at the worst value for the direction, so the first evaluation always
		// counts as an improvement.
		if(maximize) {
			bestFit = 0;
		} else
			bestFit = Double.MAX_VALUE;
		weight = new ArrayList[pbns.size()];
		properties = new ArrayList[pbns.size()];
		
		
		InputStreamReader reader = new InputStreamReader(new FileInputStream(propertyFile));
		BufferedReader br = new BufferedReader(reader);
		
		for(int i = 0; i < pbns.size(); i++) {
			measurementData[i] = new ArrayList<Double>();
			lastFittedData[i] = new ArrayList<Double>();
			bestFittedData[i] = new ArrayList<Double>();
			weight[i] = new ArrayList<Double>();
			
			properties[i] = new ArrayList<Property>();
		}
		
		// Each block is a line of positive indices, a line of negative indices, the measured value
		// and then the weight; "//" lines are skipped throughout, and blank lines between blocks.
		while((line = br.readLine()) != null) {
			if(line.startsWith("//") || line.trim().isEmpty()) {
				continue;
			}
			//different pbn case.
			if(line.trim().toLowerCase().startsWith("pbnindex")) {
				StringTokenizer token = new StringTokenizer(line, "=");
				token.nextToken();
				pbnIndex = Integer.parseInt(token.nextToken());
				continue;
			}
			
			
			
			List<Integer> positiveIndex = new ArrayList<Integer>();
			List<Integer> negativeIndex = new ArrayList<Integer>();
			StringTokenizer tokenP = new StringTokenizer(line, " ");
			while(tokenP.hasMoreTokens()) {
				int value = Integer.parseInt(tokenP.nextToken());
				// Negative numbers are dropped, so a line holding only negatives yields an empty
				// index list.
				if(value >=0){
					positiveIndex.add(value);
				}
			}

			while((line = br.readLine()).startsWith("//")) {};
			StringTokenizer tokenN = new StringTokenizer(line, " ");
						
			while(tokenN.hasMoreTokens()) {
				int value = Integer.parseInt(tokenN.nextToken());
				if(value >=0){
					negativeIndex.add(value);
				}
			}
			
			Property property = new Property();
			property.setExpressions(positiveIndex, negativeIndex);
			properties[pbnIndex].add(property);
			
			
			//read measured data
			while((line = br.readLine()).startsWith("//")) {}
			measurementData[pbnIndex].add(Double.parseDouble(line));
			
			//read weight
			while((line = br.readLine()).startsWith("//")) {}
			weight[pbnIndex].add(Double.parseDouble(line));
			
			// Placeholders keep the fitted lists the same length as the measurements before any
			// evaluation.
			lastFittedData[pbnIndex].add(0d);
			bestFittedData[pbnIndex].add(0d);
		}
		br.close();
		assalog.println("Finish assigning measurement data for fitting.");
	}
	
	/**
	 * Warning: bestFittedData, bestFit are also set during this calculation.
	 * @param position
	 * @return
	 * @throws Exception 
	 */
	public double squareMean(double position[]) throws Exception {
		///the steady state probabilities corresponding to different measurements.
		double steadys[]=null;
		double sum = 0;
		double fitness = 0;
		int divisor = 0;
		
		List<Property> tmpProperty = new ArrayList<Property>();
		// Each PBN gets the same position written into its own cij lists, because one position is
		// shared by all models.
		for(int index = 0; index < pbns.size(); index++) {
			//assign values
			List<double[]> cij = pbns.get(index).getCij();
			for(int i = 0; i < parameterIndices.size(); i++) {
				double[] cijElement = cij.get(parameterIndices.get(i)[0]);
				sum = 0;
				for(int j = 0; j < cijElement.length - 1; j++) {
					// For example, a node with 3 functions and the slice [0.2, 0.5] ends as [0.2,
					// 0.5, 0.3].
					cijElement[j] = position[cumPositionIndex[i] + j];
					sum += cijElement[j];
				}
				//last one is (1 - other probabilities)
				cijElement[cijElement.length - 1] = 1 - sum;
			}
			
			
			if(miviMex != 2 && miviMex != 3) {
				//single property methods: one run per property
				steadys = new double[properties[index].size()];
				for(int i = 0; i < steadys.length; i++) {
					tmpProperty.clear();
					tmpProperty.add(properties[index].get(i));
					ts.setExpressions(tmpProperty);
					// Each single-property run returns one value, and element 0 is taken.
					steadys[i] = ts.run(pbns.get(index))[0];
				}
			} else {
				//multiple property method: all properties in one run
				tmpProperty.clear();
				for(Property e:properties[index]) {
					tmpProperty.add(e);
				}
				ts.setExpressions(tmpProperty);
				// The multi-property run returns one value per property in the same order, so
				// steadys lines up with measurementData and weight.
				steadys = ts.run(pbns.get(index), true)[0];
			}
			
			sum = 0;
			lastFittedData[index].clear();
			for(int i = 0; i < steadys.length; i++) {
				// For example, weight 2, steady 0.3 and measured 0.25 give tmp = 0.1, which adds
				// 0.01 to the sum.
				double tmp = (weight[index].get(i) * (steadys[i] - measurementData[index].get(i)));
				sum += (tmp * tmp);
				lastFittedData[index].add(steadys[i]);
			}
			// The divisor counts every property of every PBN, so fitness is the mean over all of
			// them.
			divisor += steadys.length;
			fitness += sum;
		}
		
		
		// With no properties at all the fitness is 0 rather than a division by zero.
		if(divisor == 0) {
			fitness = 0;
		} else
			fitness /= divisor;
		
		// Stores the reference itself, so a later change to the caller's array shows up here.
		lastPosition = position;
		if(isBetterThan(bestFit, fitness)) {
			bestFit = fitness;
			for(int index = 0; index < pbns.size(); index++) {
				// Values are copied instead of sharing the list, because lastFittedData is cleared
				// on the next call.
				bestFittedData[index].clear();
				for(int i = 0; i < lastFittedData[index].size(); i++) {
					bestFittedData[index].add(lastFittedData[index].get(i));
				}
			}
			return fitness;
		} else
			return fitness;
	}

	@Override
	public double evaluate(double[] position) {
		double result = 0d;
		switch(evaluateMethod) {
		// Only method 0 is evaluated; other methods return 0. An exception gives the worst fitness,
		// as bestFit starts with.
		case 0: try {
			result = squareMean(position);
		} catch (Exception e) {
			assalog.println("Error happens when evaluating a position: " + e.getLocalizedMessage());
			e.printStackTrace();
			result = maximize ? 0 : Double.MAX_VALUE;
		} break;
		default: break;
		}
		return result;
	}
	
	public void setBestFit(double bestFit) {
		this.bestFit = bestFit;
	}

	/* (non-Javadoc)
	 * @see garviZa.particleSwarm.FitnessFunction#clone()
	 */
	@Override
	public PBNFitnessFunction clone() throws CloneNotSupportedException {
		// Builds a copy for separate use, such as a parallel swarm evaluating at the same time.
		PBNFitnessFunction fitnessFunction = null;

		fitnessFunction = new PBNFitnessFunction(assalog);
		fitnessFunction.setEvaluateMethod(evaluateMethod);
		// A clone evaluates on its own copies, since squareMean writes positions into the cij.
		List<BitSetPBN> pbns = new ArrayList<BitSetPBN>();
		for(BitSetPBN pbn : this.pbns) {
			// Each clone writes into its own cij lists, so the originals are left as they are.
			pbns.add((BitSetPBN) pbn.copy());
		}
		fitnessFunction.setPBNs(pbns);
		// The measurement data, parameter indices, cumulative indices and weights are shared by
		// reference with the original.
		fitnessFunction.setMeasurementData(measurementData);
		fitnessFunction.setParameterIndices(parameterIndices);
		fitnessFunction.setCumPositionIndex(cumPositionIndex);
		double[] lastPosition = this.lastPosition.clone();
		fitnessFunction.setLastPosition(lastPosition);
		List<Double>[] bestFittedData = new ArrayList[this.bestFittedData.length];
		List<Double>[] lastFittedData = new ArrayList[this.lastFittedData.length];
		for(int i = 0; i < this.bestFittedData.length; i++) {
			bestFittedData[i] = new ArrayList<Double>();
			for(double tmp:this.bestFittedData[i]) {
				bestFittedData[i].add(tmp);
			}
			lastFittedData[i] = new ArrayList<Double>();
			for(double tmp:this.lastFittedData[i]) {
				lastFittedData[i].add(tmp);
			}
		}

		fitnessFunction.setBestFittedData(bestFittedData);
		fitnessFunction.setLastFittedData(lastFittedData);
		
		// New lists are made, but the Property objects inside them are shared.
		List<Property>[] properties = new ArrayList[this.properties.length];
		for(int i = 0; i < this.properties.length; i++) {
			properties[i] = new ArrayList<Property>();
			for(Property p: this.properties[i]) {
				properties[i].add(p);
			}
		}
		fitnessFunction.setProperties(properties);
		try {
			// A new estimator is built from the stored settings, so clones do not share the
			// original one. An exception is printed and leaves the clone with no estimator.
			fitnessFunction.setMiviMex(this.precision, this.confidence, this.miviMex, this.additionalPara);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// A clone always minimises, whatever the original was set to.
		fitnessFunction.setMaximize(false);
		
		fitnessFunction.setBestFit(bestFit);
		fitnessFunction.setWeight(weight);
		
		return fitnessFunction;
	}
}
