package extra;

import functionLib.StatUtil;

/** Verify the heuristic is as expected, in the case when state depends on the previous state
 */

public class VerifyHeuristicTwostate {
	public static double function(double n0, double crs){
		double result=2*crs*Math.pow(n0, 3)+6*crs*n0*n0+(6*crs-1)*n0+2*crs+1;
		return result;
	}
	
	public static void main(String[] args){
		//verify crs value
		double confidence=0.95, precision=0.001;
		// For 0.95 confidence the quantile is taken at 0.975.
		double invPhi= StatUtil.getInvCDF(0.5*(1+confidence), false);
		double crs = (precision*precision)/Math.pow(invPhi, 2);
		System.out.println(crs);
		
		// Needs crs below 1/8, else n0 is infinite or negative.
		double n0=1.0/(1.0-8*crs);
		System.out.println(n0);
		System.out.println(function(1000, crs));
	}
}
