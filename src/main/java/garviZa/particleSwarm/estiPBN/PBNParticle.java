package garviZa.particleSwarm.estiPBN;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

import garviZa.particleSwarm.Particle;

/**
 * This class is build to check if the sum of probabilities of transition functions with the same gene are larger than
 * 1 or not. The positions are normalised only when their summation is more than 1.
 */
public class PBNParticle extends Particle {

	/**
	 * The int constructor stores its dimension here, so the no-arg constructor builds particles of
	 * the last size used.
	 */
	private static int dimension = 0;
	
	private PrintWriter pw;
	/**
	 * 
	 */
	public PBNParticle() {
		super(dimension);

		SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd-HHmm");
		// Each particle appends to its own file, named from the current minute and its hash code.
		String outputName = "PSO"+df.format(new Date()) + this.hashCode()+ ".txt";
		try {
			pw = new PrintWriter(new FileWriter(outputName, true));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 
	 * @param dimension
	 */
	public PBNParticle(int dimension) {
		super(dimension);
		this.dimension = dimension;
		
		SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd-HHmm");
		String outputName = "PSO"+df.format(new Date()) + this.hashCode()+ ".txt";
		try {
			pw = new PrintWriter(new FileWriter(outputName, true));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public void closePW() {
		pw.close();
	}
	
	/**
	 * 
	 * @param indexCij
	 * @param indexFunction
	 */
	public void applyMoreConstraints(int[] indexCij, int indexFunction) {
		if(indexCij != null) {
			pw.print(hashCode()+"\t");
			for(int i = 0; i < indexCij.length - 1; i++) {
				double sum = 0;
				for(int j = indexCij[i]; j < indexCij[i + 1]; j++) {
					sum += position[j];
				}
				if(sum > 1) {
					for(int j = indexCij[i]; j < indexCij[i + 1]; j++) {
						pw.print((position[j]-velocity[j]-position[j]/sum) + "\t");
						position[j] /= sum;
						
					}
				} else {
					for(int j = indexCij[i]; j < indexCij[i + 1]; j++) {
						pw.print((velocity[j]) + "\t");
						
					}
				}
			}
			pw.println();
		}
	}
}
