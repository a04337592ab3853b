package extra;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

/**
 * Convert a BNS specification to MCMAS specifications
 * Generate *_newinitial.ispl file, a copy of the .ispl file with a replaced InitStates section. 
 */
public class BNSToMCMAS {
	
	/**
	 * Variable names indexed by bit position. Once set, generateNames leaves them as they are.
	 */
	private String[] names;
	private boolean selfLoopDetected= false;
	
	public boolean getDetected(){
		return selfLoopDetected;
	}
	
	public void setNames(List<String> names) {
		this.names = new String[names.size()];
		for (int i = 0; i < names.size(); i++)
			this.names[i] = names.get(i);
	}

	public void setNames(String[] names) {
		this.names = names;
	}
	
	/**
	 * Does nothing if names are already set, so the first state line read fixes the names. For
	 * example, length 3 gives n_0, n_1, n_2.
	 */
	public void generateNames(int length) {
		if (names != null)
			return;
		names = new String[length];
		for (int i = 0; i < length; i++) {
			names[i] = "n_" + i;
		}
	}

	/**
	 * Read BNS file, generate new initial statement and write it into a copy of the .ispl file
	 */
	public void readAndConvert(String bnsSource, String mcmasSource) {
		File f = null;
		
		f = new File(bnsSource);
		BufferedReader reader = null;

		// States of the current attractor in file order; bit i is set when column i of the line is
		// '1'.
		List<BitSet> states = new ArrayList<BitSet>();
		Boolean toAdd= true;
		int numStates=0, stateLength=0;
		
		//store initial statement for each attractor
		List<String> initialState= new ArrayList<String>();

		try {
			reader = new BufferedReader(new FileReader(f));

			String tempString = null;

			while ((tempString = reader.readLine()) != null) {
				// An Attractor line closes the states gathered since the previous one. Each
				// becomes a clause that is false exactly on that state or pair, so joining the
				// clauses with "and" excludes every attractor state. States still gathered when
				// the count line is reached are not converted.
				if(tempString.contains("Attractor")){
					if(toAdd){
						//singleton attractor
						if(states.size()==1){
							BitSet bs=states.get(0);
							String str="(";
							for(int i=0; i<stateLength; i++){
								if(bs.get(i))
									str+="M."+names[i]+"=false or ";
								else
									str+="M."+names[i]+"=true or ";									
							}
							// Drops the trailing "or " and leaves a space before ")".
							str=str.substring(0, str.length()-3);
							str+=")";
							initialState.add(str);
						}
						
						//group attractor
						for(int j=1; j<states.size(); j++){
							// Consecutive states were checked to differ in one bit, and that bit
							// is left out, so the clause excludes both states. E.g. 010 then 011:
							// bit 2 is dropped, giving (M.n_0=true or M.n_1=false ).
							BitSet bs=states.get(j), tmp= (BitSet) bs.clone();
							tmp.xor(states.get(j-1));
							int setIndex=tmp.nextSetBit(0);
							
							String str="(";
							for(int i=0; i<stateLength; i++){
								if(setIndex==i)
									continue;
								else{
									if(bs.get(i))
										str+="M."+names[i]+"=false or ";
									else
										str+="M."+names[i]+"=true or ";									
								}								
							}
							str=str.substring(0, str.length()-3);
							str+=")";
							initialState.add(str);
						}
					}
					toAdd= true;
					states.clear();
				}
				else if(tempString.contains("The number of attractors")){//finish BNS file reading
					// The sixth space-separated token must be an integer, else
					// NumberFormatException ends the method.
					numStates= Integer.parseInt(tempString.split(" ")[5]);			
					break;
				}
				else if(tempString.equals("") || tempString.contains("s"))
					continue;				
				else if(toAdd){//only read when toAdd is true
					// Empty lines and any line containing "s" are skipped before this, so a state
					// line is a run of 0/1 characters; any character other than '1' counts as 0.
					stateLength= tempString.trim().length();
					generateNames(stateLength);
					BitSet bs= new BitSet(stateLength);
					for(int i=0; i<stateLength; i++)
						if(tempString.charAt(i)=='1')
							bs.set(i);
					if(!states.isEmpty()){
						BitSet tmp= (BitSet) bs.clone();
						tmp.xor(states.get(states.size()-1));
						// A group whose states do not change one bit at a time is dropped, and
						// toAdd stays false until the next Attractor line, so its later lines are
						// not read.
						if(tmp.cardinality()!=1)//skip current group if it is not attractor
							toAdd= false;
					}
					states.add(bs);
				}				
			}//end of BNS file reading
			reader.close();
			
			//construct the new initial state predicate built from initialState list
			String newStr="";
			for(int i=0; i<initialState.size()-1; i++)				
				newStr+= initialState.get(i)+" and ";
			// With no clauses, newStr stays empty and InitStates is written with an empty
			// predicate.
			if(initialState.size()>0)
				newStr+= initialState.get(initialState.size()-1);			
			
			//change mcmas InitStates, use "and" to combine all initial statements in the list
			reader= new BufferedReader(new FileReader(mcmasSource));
			PrintWriter pw = new PrintWriter(new OutputStreamWriter(new FileOutputStream(mcmasSource+"_newinitial.ispl")), true);
			boolean toPrint=true;
			while((tempString=reader.readLine())!=null){
				// Lines from InitStates up to the end marker are replaced; the "end InitStates"
				// line itself is printed because toPrint is reset before the print check.
				if(tempString.trim().startsWith("InitStates")){
					pw.println("InitStates");
					pw.print(newStr);
					pw.println(";");
					toPrint= false;
				}					
				else if(tempString.trim().startsWith("end InitStates"))
					toPrint= true;
				if(toPrint)
					pw.println(tempString);
			}			
			pw.close();
			
			reader.close();
		} catch (FileNotFoundException e1) {
			// Errors are only printed, and a partly written output file may remain.
			e1.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Read BNS file, generate new initial statement and write it into a copy of the .ispl file
	 */
	public String readAndConvert2(String bnsSource, String mcmasSource) {
		String newStr="";
		
		File f = null;
		
		f = new File(bnsSource);
		BufferedReader reader = null;

		List<BitSet> states = new ArrayList<BitSet>();
		Boolean toAdd= true;
		int numStates=0, stateLength=0;
		
		//store initial statement for each attractor
		List<String> initialState= new ArrayList<String>();

		try {
			reader = new BufferedReader(new FileReader(f));

			String tempString = null;

			while ((tempString = reader.readLine()) != null) {
				// Same parsing as readAndConvert, but each clause is a conjunction true exactly on
				// the attractor state, and clauses are joined with "or", so the initial states are
				// the attractor states; for a pair the flipped bit is left free.
				if(tempString.contains("Attractor")){
					if(toAdd){
						//singleton attractor
						if(states.size()==1){
							BitSet bs=states.get(0);
							String str="(";
							for(int i=0; i<stateLength; i++){
								if(bs.get(i))
									str+="M."+names[i]+"=true and ";
								else
									str+="M."+names[i]+"=false and ";									
							}
							// Drops the trailing "and " and leaves a space before ")".
							str=str.substring(0, str.length()-4);
							str+=")";
							initialState.add(str);
						}
						
						//group attractor
						for(int j=1; j<states.size(); j++){
							BitSet bs=states.get(j), tmp= (BitSet) bs.clone();
							tmp.xor(states.get(j-1));
							int setIndex=tmp.nextSetBit(0);
							
							String str="(";
							for(int i=0; i<stateLength; i++){
								if(setIndex==i)
									continue;
								else{
									if(bs.get(i))
										str+="M."+names[i]+"=true and ";
									else
										str+="M."+names[i]+"=false and ";									
								}								
							}
							str=str.substring(0, str.length()-4);
							str+=")";
							initialState.add(str);
						}
					}
					toAdd= true;
					states.clear();
				}
				else if(tempString.contains("The number of attractors")){//finish BNS file reading
					numStates= Integer.parseInt(tempString.split(" ")[5]);			
					break;
				}
				else if(tempString.equals("") || tempString.contains("s"))
					continue;				
				else if(toAdd){//only read when toAdd is true
					stateLength= tempString.trim().length();
					generateNames(stateLength);
					BitSet bs= new BitSet(stateLength);
					for(int i=0; i<stateLength; i++)
						if(tempString.charAt(i)=='1')
							bs.set(i);
					if(!states.isEmpty()){
						BitSet tmp= (BitSet) bs.clone();
						tmp.xor(states.get(states.size()-1));
						if(tmp.cardinality()!=1)//skip current group if it is not attractor
							toAdd= false;
					}
					states.add(bs);
				}				
			}//end of BNS file reading
			reader.close();
			
			//construct the new initial state predicate built from initialState list
			for(int i=0; i<initialState.size()-1; i++)				
				newStr+= initialState.get(i)+" or ";
			if(initialState.size()>0)
				newStr+= initialState.get(initialState.size()-1);			
			
			//change mcmas InitStates, use "or" to combine all initial statements in the list
			reader= new BufferedReader(new FileReader(mcmasSource));
			PrintWriter pw = new PrintWriter(new OutputStreamWriter(new FileOutputStream(mcmasSource+"_newinitial2.ispl")), true);
			
			boolean toPrint=true;
			while((tempString=reader.readLine())!=null){
				if(tempString.trim().startsWith("InitStates")){
					pw.println("InitStates");

					// With no clause the predicate is a tautology on names[0], so every state
					// stays initial and selfLoopDetected is false.
					if(newStr==null || newStr.equals("")){
						pw.print("M."+names[0]+"="+"true"+" or "+"M."+names[0]+"="+"false");
						selfLoopDetected=false; //no additional initial states added, no self loop
					}
					else{
						pw.print(newStr);
						selfLoopDetected=true;
					}
					
					pw.println(";");
					toPrint= false;
				}					
				else if(tempString.trim().startsWith("end InitStates"))
					toPrint= true;
				if(toPrint)
					pw.println(tempString);
			}			
			pw.close();
			
			reader.close();
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// Empty when no clause was built.
		return newStr;
	}

	public static void main(String[] args) {
		int i=0;
		// args[0] picks the mode: "-a" uses readAndConvert, any other value readAndConvert2.
		// args[1] is the BNS file and args[2] the ISPL file.
		if(args[i].equals("-a")){			
			BNSToMCMAS mcmas = new BNSToMCMAS();		
			i++;
			String s = args[i];
			i++;
			mcmas.readAndConvert(s, args[i]);
		}
		else{			
			BNSToMCMAS mcmas = new BNSToMCMAS();		
			i++;
			String s = args[i];	
			i++;
			mcmas.readAndConvert2(s, args[i]);
		}
	}
}
