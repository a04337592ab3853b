/*
 * Sums random doubles in parallel, writing one result into a shared array slot for each index from
 * minIndex to maxIndex. A task covering more than one index splits off its last index as a
 * single-index task and keeps the rest, so every leaf ends up covering one index. Each leaf adds
 * 1000 × length draws and stores the total in v[maxIndex].
 */
package extra;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.util.concurrent.RecursiveAction;
import java.util.concurrent.ThreadLocalRandom;

public class Simulate extends RecursiveAction{int minIndex;
int maxIndex;
int length;
double[] v;

public Simulate(int minIndex, int maxIndex, double[] v, int length){
	setMinIndex(minIndex);
	setMaxIndex(maxIndex);
	this.v=v;
	this.length=length;
}
public void initial(int length, int maxIndex){
	this.length=length;
	this.maxIndex=maxIndex;
	v= new double[maxIndex-minIndex+1];
}

public void setMinIndex(int minIndex){
	this.minIndex=minIndex;
}
public void setMaxIndex(int maxIndex){
	this.maxIndex=maxIndex;
}
@Override
protected void compute(){
	if(maxIndex-minIndex<=0){//sequential
		ThreadMXBean thread = ManagementFactory.getThreadMXBean();
		long cpu = thread.getCurrentThreadCpuTime();
		double local=0;
		for(int j=0; j<1000; j++){
	        for(int i=0; i<length; i++)
	        	local+= ThreadLocalRandom.current().nextDouble();
		}
		cpu= thread.getCurrentThreadCpuTime()-cpu;
		v[maxIndex]=local;
	}
	else{//split off the last index as its own task
		// compute lowers maxIndex on this task itself. For example, range 0..3 splits into tasks
		// 0..2 and 3..3, so the root must be reset through initial before it is reused.
		maxIndex=maxIndex-1;
		invokeAll(new Simulate(minIndex, maxIndex, v, length), new Simulate(maxIndex+1, maxIndex+1, v, length));
	}
}
}
