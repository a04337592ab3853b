/*
 * Times one parallel run of Simulate three times in a row, then times a single-thread loop doing
 * the same total number of random draws. The single-thread loop is used as a baseline for
 * fork/join overhead. "-core n" sets how many single-index leaf tasks run, and "-length n" sets
 * the total draws per round.
 */
package extra;

import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ThreadLocalRandom;

public class TestParallel {
	//computation heavy simulation, measure the parallelism overhead 
	public static void main(String[] args){
		ForkJoinPool pool = new ForkJoinPool();
		int length=400000;
		int size=1;
		if (args != null && args.length > 0) {
            for (int i=0; i<args.length; i++) {
            	if(args[i].equals("-core")){
            		i++;
                    size = Integer.parseInt(args[i]);
                 }
            	else if(args[i].equals("-length")){
            		i++;
                    length = Integer.parseInt(args[i]);           
            	}
            }
        }
		// With "-core 4", size becomes 3, so the root task covers indices 0..3.
		size--;//since it starts from minIndex=0
		
		Simulate parallelSimulate = new Simulate(0, size, null, length);//v is initialized at parallelSimulate.initial method		
        // reinitialize clears the task's completed state so the same object can be run by the pool
        // again. Without it, a repeated invoke would return at once without computing.
        parallelSimulate.reinitialize();
        // Each leaf gets length/(size+1) draws per round, for example 400000 split over 4 cores
        // gives 100000 each. initial also restores the maxIndex that compute lowered and allocates
        // v.
        parallelSimulate.initial(length/(size+1), size);
        // measure execution time
     	long time = System.nanoTime();
        pool.invoke(parallelSimulate);
        System.out.println("Running "+ (size+1) + " cores, time: " + (System.nanoTime()-time)/1000000000.0);
        
        parallelSimulate.reinitialize();
        parallelSimulate.initial(length/(size+1), size);
     	time = System.nanoTime();
		pool.invoke(parallelSimulate);	
		System.out.println("Running "+ (size+1) + " cores, time: " + (System.nanoTime()-time)/1000000000.0);

		parallelSimulate.reinitialize();
        parallelSimulate.initial(length/(size+1), size);
     	time = System.nanoTime();
		pool.invoke(parallelSimulate);		
		System.out.println("Running "+ (size+1) + " cores, time: " + (System.nanoTime()-time)/1000000000.0);

		
    	TestParallel ts = new TestParallel();
		time = System.nanoTime();		
		// Runs the full length in one thread with the same 1000 rounds as the parallel runs.
		ts.sequential(length);
 		System.out.println("Running sequential, time: " + (System.nanoTime()-time)/1000000000.0);

	}
	
    public void sequential(int length) {
    	double local=0;
    	for(int j=0; j<1000; j++){
	        for(int i=0; i<length; i++)
	        	local+= ThreadLocalRandom.current().nextDouble();
    	}            
    }	
}
