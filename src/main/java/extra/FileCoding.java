/*
 * Turns the text output of model-checking and sampling runs on Boolean network models into
 * tab-separated tables, and rewrites or generates model, property and parameter files. Most public
 * methods are independent batch jobs: each lists a folder or opens one file, scans lines for fixed
 * marker phrases, takes values from fixed token positions after splitting, and writes rows or
 * files. processNotParentheses, addNot and processNotNot call one another to push negation through
 * Boolean expression strings. The methods share no fields, so all state lives in locals.
 * MCMASToGra expects node names in n_<index> form, which is the form that replaceMCMASNodeName and
 * convertToNumberCoding write.
 */
package extra;

import cern.colt.bitvector.BitVector;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class FileCoding {

	// tabulate PBN result files; GPU runs go to a separate "_gpu.txt" file
	public void solveGPU(String input, String output) throws IOException {
		BufferedReader reader = null;
		PrintWriter pw = new PrintWriter(new OutputStreamWriter(
				new FileOutputStream(output)), true);
		// The GPU table's name is the output name with the suffix appended, not a replaced
		// extension; for example, an output of res.txt gives res.txt_gpu.txt. Both writers
		// autoflush on println, so each finished row reaches its file at once.
		PrintWriter pw1 = new PrintWriter(new OutputStreamWriter(
				new FileOutputStream(output + "_gpu.txt")), true);
		File f = null;
		f = new File(input);
		File[] files = f.listFiles();
		String tempString;
		int index = -1;
		boolean ts = false;
		String[] str;
		// Separate counters number the GPU rows and the other rows, so both tables start at 0.
		int id1 = 0;
		int id = 0;
		// Files are taken in the order listFiles returns them, which the platform does not promise
		// to be sorted, so row numbers follow that order.
		for (int i = 0; i < files.length; i++) {
			if (files[i].isFile()) {
				String name = files[i].getName();
				if (!name.contains("PBN"))
					continue;
				reader = new BufferedReader(new FileReader(files[i]));
				// GPU runs take this branch and end with continue, so the CPU parsing below only
				// ever sees files without -GPU in the name.
				if (name.contains("-GPU")) {
					ts = false;
					pw1.print(id1 + "\t");
					id1++;
					pw1.print(name + "\t");
					while ((tempString = reader.readLine()) != null) {
						// The checks run in this order, and the first one that matches ends the
						// handling of the line, so a line holding several marker phrases
						// contributes only its first.
						if (tempString.contains("It's density")) {
							// Splitting on a single tab or space character gives one token per
							// separator, so the token positions assume single separators. The last
							// character of the density token is dropped before it is printed.
							str = tempString.split("[\t ]");
							pw1.print(str[6].substring(0, str[6].length() - 1) + "\t");
							continue;
						}
						if (tempString.contains("Its density")) {
							str = tempString.split("[\t ]");
							pw1.print(str[9].substring(0, str[9].length() - 1) + "\t");
							continue;
						}
						if (tempString.contains("Precision")) {
							str = tempString.split("[\t ]");
							pw1.print(str[1] + "\t");
							continue;
						}
						if (tempString.contains("Sample size")) {
							str = tempString.split("[\t ]");
							pw1.print(str[2] + "\t");
							continue;
						}
						if (tempString.contains("Probability")) {
							str = tempString.split("[\t ]");
							pw1.print(str[1] + "\t");
							continue;
						}
						// Checked before the bare GPU test, so a total-time line that also
						// mentions GPU is printed once, as token 3, and not again as token 2.
						if (tempString.contains("Total time cost")) {
							str = tempString.split("[\t ]");
							pw1.print(str[3] + "\t");
						    continue;
						}
						// Any other line containing GPU adds its token 2, so several such lines
						// add several columns to the row.
						if (tempString.contains("GPU")) {
							str = tempString.split("[\t ]");
							pw1.print(str[2] + "\t");
						}
					}
					// The row ends after the file's last line, so files with fewer matching lines
					// give shorter rows.
					pw1.println();
					continue;
				}
				ts = true;
				pw.print(id + "\t");
				id++;
				pw.print(name + "\t");
				while ((tempString = reader.readLine()) != null) {
					if (tempString.contains("It's density")) {
						str = tempString.split("[\t ]");
						pw.print(str[6].substring(0, str[6].length() - 1) + "\t");
						continue;
					}
					if (tempString.contains("Its density")) {
						str = tempString.split("[\t ]");
						pw.print(str[9].substring(0, str[9].length() - 1) + "\t");
						continue;
					}
					if (tempString.contains("Precision")) {
						str = tempString.split("[\t ]");
						pw.print(str[1] + "\t");
						continue;
					}
					if (tempString.contains("Sample size")) {
						str = tempString.split("[\t ]");
						pw.print(str[2] + "\t");
						continue;
					}
					if (tempString.contains("Probability")) {
						str = tempString.split("[\t ]");
						pw.print(str[1] + "\t");
						continue;
					}
					// CPU rows take one time from the CPU time cost line (token 3). Another comes
					// from lines that begin with Time cost (token 2); lines that merely contain
					// that phrase in another case do not match.
					if (tempString.contains("CPU time cost")) {
						str = tempString.split("[\t ]");
						pw.print(str[3] + "\t");
					    continue;
					}
					if (tempString.startsWith("Time cost")) {
						str = tempString.split("[\t ]");
						pw.print(str[2] + "\t");
					}
				}
				pw.println();
			}
		}
		pw.close();
		pw1.close();
	}
	
	/**
	 * Builds one row per model key from PBN result files. Files with Tsout in the name fill the
	 * first block of columns and all other files fill the second, so a key seen in both kinds of
	 * file gets both blocks on one row. Rows appear in the order keys are first met in the folder
	 * listing.
	 */
	public void solveTwostateResult(String input, String output)
			throws IOException {
		BufferedReader reader = null;
		PrintWriter pw = new PrintWriter(new OutputStreamWriter(
				new FileOutputStream(output)), true);
		File f = null;
		f = new File(input);
		File[] files = f.listFiles();
		String tempString;
		// names, tsRe and skRe are parallel lists: position p holds a key and its two result
		// fragments. Every add to names is therefore matched by exactly one add to each of the
		// other two lists.
		List<String> names = new ArrayList<String>();
		List<String> tsRe = new ArrayList<String>();
		List<String> skRe = new ArrayList<String>();
		int index = -1;
		boolean ts = false;
		String[] str;
		for (int i = 0; i < files.length; i++) {
			if (files[i].isFile()) {
				String name = files[i].getName();
				if (!name.contains("PBN"))
					continue;
				reader = new BufferedReader(new FileReader(files[i]));
				if(name.contains("Tsout")) ts = true;
				else ts = false;
				String re;
				// The key comes from the underscore-separated parts of the file name. For
				// PBN_x_0.5.txt the parts are PBN, x and 0.5.txt. The last part is split at dots,
				// and its second piece, 5, becomes 0.5, so the key is x, a tab, then 0.5.
				str = name.split("[_]");
				// Names containing this fixed marker carry four key parts before the number; these
				// are joined back with underscores, and the number then sits in part 5.
				if(name.contains("20160520")) {
					re = str[1] + "_" + str[2] + "_" + str[3] + "_" + str[4];
					str = str[5].split("[.]");
				} else {
					re = str[1];
					str = str[2].split("[.]");
				}
				// The numeric part is rebuilt as 0. followed by the piece after the first dot of
				// that part.
				re += "\t0." + str[1];
				// index keeps the key's existing position, or -1 when the key is new; this decides
				// below whether the fragment is appended or replaced.
				if ((index = names.indexOf(re)) == -1)  {
					names.add(re);
				} 
				// The fragment is reset to a two-tab placeholder. A Sample size line replaces it
				// entirely, and later lines append to it.
				re = "\t\t";
				while ((tempString = reader.readLine()) != null) {
					if (tempString.contains("Probability")) {
						str = tempString.split("[ \t]");
						re += "\t" + str[1]; 
						continue;
					}
					// Sample size overwrites rather than appends, so it must come before
					// Probability in the file or the probability is lost. A full fragment reads
					// tab, size, tab, probability, tab, seconds.
					if (tempString.contains("Sample size")) {
						str = tempString.split("[ \t]");
						re = "\t" + str[2];
						continue;
					}
					// The time is the text of token 3 before its first s, so 12.5s gives 12.5.
					// Reading stops here, so lines after the CPU time are ignored.
					if (tempString.contains("CPU time cost")) {
						str = tempString.split("[ \t]");
						re += "\t" + str[3].split("[s]")[0]; 
						break;
					}
					// When a model-loading line mentions d1 while the file name mentions d2 or d3,
					// a shell rm command for that file is printed to standard output; nothing is
					// deleted here.
					if (tempString.contains("Start loading model")&&tempString.contains("d1")
							&&(name.contains("d2")||name.contains("d3"))) {
						System.out.println("rm " + name);
					}
				}
				// A new key appends its fragment to one list and a two-tab placeholder to the
				// other, which keeps the lists aligned. A known key replaces the fragment at its
				// position, so a later file of the same kind for the same key wins.
				if(ts) {
					if(index == -1) {
						tsRe.add(re);
						skRe.add("\t\t");
					} else {
						tsRe.remove(index);
						tsRe.add(index, re);
					}
				} else {
					if(index == -1) {
						skRe.add(re);
						tsRe.add("\t\t");
					} else {
						skRe.remove(index);
						skRe.add(index, re);
					}
				}
			}
		}
		// Each output row is the key, the Tsout fragment and the other fragment, joined with no
		// extra separator because each fragment starts with its own tab.
		for(int i = 0; i < names.size(); i++) {
			pw.println(names.get(i) + tsRe.get(i) + skRe.get(i));
		}
		pw.close();
	}
	
	/**
	 * Reads an ISPL model whose variables are named n_<index> and writes its dependency graph: the
	 * node count, the edge count, then one parent-child pair per line. The variable line tracks
	 * the position in the file: before the first Vars, inside the Vars block (counting nodes),
	 * between the blocks, then inside Evolution, where each assignment gives the parents of its
	 * target node.
	 */
	public void MCMASToGra(String input, String output) throws IOException {
		BufferedReader reader = null;
		reader = new BufferedReader(new FileReader(input));
		PrintWriter pw = new PrintWriter(new OutputStreamWriter(
				new FileOutputStream(output)), true);
		String tempString;
		int line = 0;
		int numNodes = 0;
		int index = 0;
		String[] spl;
		String[] spl2;
		// arrows holds, for node i, the distinct indices that appear on the right side of node i's
		// update rules. It gets one empty list per boolean declaration.
		List<List> arrows = new ArrayList<List>();
		while ((tempString = reader.readLine()) != null) {
			// State 0 waits for the opening Vars line; nothing before it is parsed.
			if(line == 0) {
				if(tempString.contains("Vars")) {
					line = 1;
					continue;
				}
				continue;
			} else if(line == 1) {
				// The second line containing Vars is taken as the end of the block, so a
				// declaration line must not itself contain that word.
				if(tempString.contains("Vars")) {
					line = 2;
					continue;
				}
				// Each occurrence of boolean on a line adds one node. The word is replaced so that
				// the while loop counts every occurrence, so a line with two declarations adds two
				// nodes. Nodes are numbered in declaration order, which must match the n_<index>
				// numbers used later.
				if(tempString.contains("boolean")) {
					while(tempString.contains("boolean")) {
						tempString = tempString.replaceFirst("boolean", "BOO");
						numNodes++;
						List<Integer> element = new ArrayList<Integer>();
						arrows.add(element);
					}
				}
				continue;
			} else if(line == 2) {
				// Everything between the end of Vars and the first Evolution line is skipped.
				if(tempString.contains("Evolution")) {
					line = 3;
					continue;
				} else continue;
			} 
			//line == 3
			if(tempString.contains("Evolution")) break;
			
			// Inside Evolution, the next line holding Evolution ends parsing, so the block's
			// closing line must contain that word.
			tempString = tempString.trim();
			// Splitting on =, space, parentheses and semicolon leaves the target as token 0,
			// followed by operands, keywords and empty strings. For n_3=true if (n_1 and n_2); the
			// tokens are n_3, true, if, an empty token, n_1, and, n_2.
			spl = tempString.split("[= ();]");
			spl2 = spl[0].split("_");
			// The number after the first underscore is the target's node index. A target beyond
			// the declared nodes throws IndexOutOfBoundsException.
			int child = Integer.parseInt(spl2[1]);
			List<Integer> element = arrows.get(child);
			// Connectives, constants, if and empty tokens are skipped. Any other token must have
			// an integer after its first underscore, or parseInt throws. Each parent is stored
			// once per target, so a parent used in several rules still adds only one edge.
			for(int i = 1; i < spl.length; i++) {
				spl[i] = spl[i].trim();
				if(spl[i].equals("")) continue;
				if(spl[i].equals("and")) continue;
				if(spl[i].equals("or")) continue;
				if(spl[i].equalsIgnoreCase("true")) continue;
				if(spl[i].equalsIgnoreCase("false")) continue;
				if(spl[i].equalsIgnoreCase("if")) continue;
				spl2 = spl[i].split("_");
				index = Integer.parseInt(spl2[1]);
				if(!element.contains(index)) element.add(index);
			}
		}
		reader.close();
		// Edges are counted first because their total is printed before the edge lines.
		int numEdge = 0;
		for(int i = 0; i < arrows.size(); i++) {
			List<Integer> element = arrows.get(i);
			numEdge += element.size();
		}
		pw.println(numNodes);
		pw.println(numEdge);
		// Edges are grouped by target in node order, each written as parent then target; the
		// example above gives 1 3 and 2 3.
		for(int i = 0; i < arrows.size(); i++) {
			List<Integer> element = arrows.get(i);
			for(int j = 0; j < element.size(); j++)
				pw.println(element.get(j) + " " + i);
		}
		pw.close();
	}
	
	/**
	 * Compares attractor states reported by two tools for the node list in label. States from a
	 * fixed MCMAS output file and from every file in a fixed genYsis folder become boolean arrays
	 * with one entry per label, and both sets are dumped as T/F strings. The states are then
	 * matched exactly, and states on either side with no match are printed.
	 */
	public void compareAttractor() throws IOException{
		// label fixes the column order of a state: position j in every state array is the node
		// named label[j]. genYsis gene names are matched against these names case-insensitively.
		String[] label={"housekeeping", "FASL_2", "IL_1", "TNF", "UV", "UV_2", "FASL", 
				"Glucagon", "Insulin", "smac_mimetics", "T2RL", "AdCy", "Apaf_1", 
				"apopto", "apoptosis", "A20", "Bad", "Bad_14_3_3", "Bax", "Bcl_xl", 
				"Bid", "BIR1_2", "c_IAP", "c_IAP_2", "CAD", "cAMP", "complex1", 
				"comp1_IKKa", "cyt_c", "C3a_c_IAP", "C3ap20", "C3ap20_2", "C3a_XIAP", 
				"C8a_2", "C8a_comp2", "C8a_DISCa", "C8a_DISCa_2", "C8a_FLIP", "C9a", 
				"DISCa", "DISCa_2", "ERK1o2", "FADD", "FAS", "FAS_2", "FLIP", "FLIP_2", 
				"gelsolin", "GR", "Grb2_SOS", "GSK_3", "I_kBb", "ICAD", "IKKdeact", 
				"IR", "IRS", "IRS_P", "IRS_P2", "JNK", "MEK", "NIK", "P", "Pak1", 
				"PARP", "PDK1", "PKA", "PKB", "PKC", "PIP3", "PI3K", "proC8", 
				"P14_3_3", "p38", "Rac", "Raf", "Ras", "RIP", "RIP_deubi", "Shc", 
				"smac", "smac_XIAP", "tBid", "TNFR_1", "TRADD", "TRAF2", "T2R", 
				"XIAP", "XIAP_2", "IKKa", "I_kBa", "I_kBe", "complex2", "NF_kB", "C8a", 
				"C3ap17", "C3ap17_2", "C6"};
		String[] spl;
		String tempString;
		List<boolean[]> mcmas = new ArrayList<boolean[]>();
		List<boolean[]> genYsis = new ArrayList<boolean[]>();
		boolean[] state;
		boolean[] state1, state2, state3, state4;
		
		BufferedReader reader = null;
		reader = new BufferedReader(new FileReader("result/apoptosis/mcmas.txt"));
		// Every line containing M.n is one state, and nodes not named on that line stay false.
		while ((tempString = reader.readLine()) != null) {
			if(tempString.contains("M.n")){
				state = new boolean[97];
				// The index and the value must be adjacent tokens after M.n. With M.n_12=true the
				// tokens are M.n, 12 and true, so position 12 is set. Any value token that does
				// not contain true counts as false.
				spl = tempString.split("[ =_]");
				for(int i = 0; i < spl.length; i++) {
					if(spl[i].contains("M.n")){
						i++;
						int index = Integer.parseInt(spl[i]);
						i++;
						if(spl[i].contains("true")) {
							state[index] = true;
						} else {
							state[index] = false;
						}
					}
				}
				
				mcmas.add(state);
			}
		}
		// The first MCMAS state is echoed to the console; this throws if the file held no state
		// line.
		state = mcmas.get(0);
		for(int i = 0; i< state.length; i++) {
			System.out.print(state[i] + "\t");
		}
		PrintWriter pw = new PrintWriter(new OutputStreamWriter(
				new FileOutputStream("mcmasRe.txt")), true);
		// mcmasRe.txt gets one line per state, with one T or F per node in label order.
		for(int i = 0; i < mcmas.size(); i++) {
			state = mcmas.get(i);
			for(int j = 0; j < state.length; j++) {
				if(state[j]) {
					pw.print("T");
				} else {
					pw.print("F");
				}
			}
			pw.println();
		}
		pw.close();
		System.out.println();
			
		File f = null;
		String inputFileFolder = "result/apoptosis/genYsis_2";
		f = new File(inputFileFolder);
		File[] files = f.listFiles();
		boolean start = false;
		state1 = null;
		state2 = null;
		state3 = null;
		state4 = null;
		boolean case2 = false;
		
		// Each genYsis file adds four states to the list, appended once the file has been read.
		for (int i = 0; i < files.length; i++) {
			if (files[i].isFile()) {
				reader = new BufferedReader(new FileReader(files[i]));
				start = false;
				while ((tempString = reader.readLine()) != null) {
					// The header's last character gives the number of state columns. 4 means four
					// independent states; 2 means two attractor columns that are expanded into
					// four states. Any other ending is reported and the file is abandoned.
					if (tempString.startsWith("Gene Name/State No.")) {
						if(tempString.charAt(tempString.length()-1) == '4') {
							// Fresh arrays are made for each header, so states already added to
							// genYsis from earlier files are not overwritten.
							start = true;
							state1 = new boolean[97];
							state2 = new boolean[97];
							state3 = new boolean[97];
							state4 = new boolean[97];
							case2 = false;
						} else if(tempString.charAt(tempString.length()-1) == '2') {
							start = true;
							state1 = new boolean[97];
							state2 = new boolean[97];
							state3 = new boolean[97];
							state4 = new boolean[97];
							case2 = true;
						} else {
							System.out.println(tempString + "\t" + files[i].getName());
							break;
						}
						continue;
					}
					if (start) {
						StringTokenizer st = new StringTokenizer(
								tempString);
						// Only lines whose first token names a label are read. The search over
						// label stops at the first case-insensitive match, and lines naming no
						// node are ignored.
						String tmp = st.nextToken();
						for(int j = 0; j < label.length; j++){
							if(label[j].equalsIgnoreCase(tmp)) {
								// In the two-column form each column becomes a pair of states. A 1
								// sets both true and a 0 sets both false; any other value sets the
								// first true and the second false. A gene reading 1 and 2
								// therefore gives true, true, true, false across state1 to state4.
								if(case2) {
									tmp = st.nextToken();
									if (Integer.parseInt(tmp) == 1) {
										state1[j] = true;
										state2[j] = true;
									} else if (Integer.parseInt(tmp) == 0) {
										state1[j] = false;
										state2[j] = false;
									} else {
										state1[j] = true;
										state2[j] = false;
									}
									tmp = st.nextToken();
									if (Integer.parseInt(tmp) == 1) {
										state3[j] = true;
										state4[j] = true;
									} else if (Integer.parseInt(tmp) == 0) {
										state3[j] = false;
										state4[j] = false;
									} else {
										state3[j] = true;
										state4[j] = false;
									}									
								} else {
									// In the four-column form, a value of 1 sets the node true in
									// that state and every other value sets it false.
									tmp = st.nextToken();
									if (Integer.parseInt(tmp) == 1) {
										state1[j] = true;
									} else {
										state1[j] = false;
									}
									tmp = st.nextToken();
									if (Integer.parseInt(tmp) == 1) {
										state2[j] = true;
									} else {
										state2[j] = false;
									}
									tmp = st.nextToken();
									if (Integer.parseInt(tmp) == 1) {
										state3[j] = true;
									} else {
										state3[j] = false;
									}
									tmp = st.nextToken();
									if (Integer.parseInt(tmp) == 1) {
										state4[j] = true;
									} else {
										state4[j] = false;
									}
								}
								break;
							}
						}
					} 
				}
				// All four states are added whether or not every node got a value; nodes not named
				// in the file remain false.
				genYsis.add(state1);
				genYsis.add(state2);
				genYsis.add(state3);
				genYsis.add(state4);
			}
		}
		state1 = genYsis.get(0);
		for(int i = 0; i< state1.length; i++) {
			System.out.print(state1[i] + "\t");
		}
		pw = new PrintWriter(new OutputStreamWriter(
				new FileOutputStream("genYsisRe.txt")), true);
		for(int i = 0; i < genYsis.size(); i++) {
			state = genYsis.get(i);
			for(int j = 0; j < state.length; j++) {
				if(state[j]) {
					pw.print("T");
				} else {
					pw.print("F");
				}
			}
			pw.println();
		}
		pw.close();
		System.out.println();
		// Prints both list sizes. The index arrays below have fixed lengths, and the reporting
		// loops read the lists at every array position, so those lengths must match these counts.
		System.out.println(mcmas.size() + "\t" + genYsis.size());
		int[] mcmasIndex = new int[8896];
		int[] genYsisIndex = new int[9088];
		// Both arrays start at -1, meaning unmatched. The first loop covers the shared length and
		// the second the tail of the longer array.
		for(int i = 0; i < mcmasIndex.length; i++) {
			mcmasIndex[i] = -1;
			genYsisIndex[i] = -1;
		}
		for(int i = mcmasIndex.length; i < genYsisIndex.length; i++) {
			genYsisIndex[i] = -1;
		}
		boolean found = true;
		// Each genYsis state is compared over every node with each MCMAS state not yet claimed.
		// The inner loop does not stop at a match, so one genYsis state claims every equal
		// unclaimed MCMAS state and keeps the last as its partner, while each MCMAS state is
		// claimed at most once.
		for(int i = 0; i < genYsis.size(); i++) {
			state1 = genYsis.get(i);
			for(int j = 0; j < mcmas.size(); j++) {
				if(mcmasIndex[j] != -1) continue;
				state2 = mcmas.get(j);
				found = true;
				for(int k = 0; k < 97; k++) {
					if(state1[k] != state2[k]) {
						found = false;
						break;
					}
				}
				if(found) {
					mcmasIndex[j] = i;
					genYsisIndex[i] = j;
				}
			}
		}
		// Unclaimed states are printed with their index and node values so the two sides can be
		// compared by hand.
		for(int i = 0; i < mcmasIndex.length; i++) {
			if(mcmasIndex[i] == -1) {
				System.out.print("mcmas index " + i + ": ");
				state1 = mcmas.get(i);
				for(int j = 0; j < 97; j++){
					System.out.print(state1[j] + "\t");	
				}
				System.out.println();
			}
		}
		for(int i = 0; i < genYsisIndex.length; i++) {
			if(genYsisIndex[i] == -1) {
				System.out.print("genYsis index " + i + ": ");
				state1 = genYsis.get(i);
				for(int j = 0; j < 97; j++){
					System.out.print(state1[j] + "\t");	
				}
				System.out.println();
			}
		}
	}
	
	/**
	 * Rewrites an ISPL file so that each node name from the built-in label list becomes
	 * n_<position>. Lines that hold a section keyword are left untouched.
	 */
	public void replaceMCMASNodeName(String inputFileName, String outputFile) throws IOException {
		String[] label = {"housekeeping", "FASL_2", "IL_1", "TNF", "UV", "UV_2", "FASL", 
				"Glucagon", "Insulin", "smac_mimetics", "T2RL", "AdCy", "Apaf_1", 
				"apopto", "apoptosis", "A20", "Bad", "Bad_14_3_3", "Bax", "Bcl_xl", 
				"Bid", "BIR1_2", "c_IAP", "c_IAP_2", "CAD", "cAMP", "complex1", 
				"comp1_IKKa", "cyt_c", "C3a_c_IAP", "C3ap20", "C3ap20_2", "C3a_XIAP", 
				"C8a_2", "C8a_comp2", "C8a_DISCa", "C8a_DISCa_2", "C8a_FLIP", "C9a", 
				"DISCa", "DISCa_2", "ERK1o2", "FADD", "FAS", "FAS_2", "FLIP", "FLIP_2", 
				"gelsolin", "GR", "Grb2_SOS", "GSK_3", "I_kBb", "ICAD", "IKKdeact", 
				"IR", "IRS", "IRS_P", "IRS_P2", "JNK", "MEK", "NIK", "P", "Pak1", 
				"PARP", "PDK1", "PKA", "PKB", "PKC", "PIP3", "PI3K", "proC8", 
				"P14_3_3", "p38", "Rac", "Raf", "Ras", "RIP", "RIP_deubi", "Shc", 
				"smac", "smac_XIAP", "tBid", "TNFR_1", "TRADD", "TRAF2", "T2R", 
				"XIAP", "XIAP_2", "IKKa", "I_kBa", "I_kBe", "complex2", "NF_kB", "C8a", 
				"C3ap17", "C3ap17_2", "C6"};
		// order is a permutation of label positions and sets the replacement order. Any name that
		// contains another name is moved ahead of it, so the longer name is replaced first and the
		// shorter one cannot rewrite part of it.
		int[] order = new int[97];
		for(int i = 0; i < order.length; i++) order[i] = i;
		for(int i = 0; i < order.length; i++) {
			for(int j = i + 1; j < order.length; j++) {
				// When a later name contains the current one, the two positions swap and i steps
				// back so the new occupant of i is checked again. For example, UV at 4 and UV_2 at
				// 5 swap, so UV_2 is replaced before UV. Names must be distinct, because equal
				// names contain each other and would swap on every pass.
				if(label[order[j]].contains(label[order[i]])) {
					order[i] = order[i] ^ order[j]; // x=x^y;
					order[j] = order[i] ^ order[j]; // y=x^y;
					order[i] = order[i] ^ order[j]; // x=x^y;
					i--;
					break;
				}
			}
		}
		// The final order is printed as position and name for checking.
		for(int i = 0; i < order.length; i++) {
			System.out.println(order[i] + "\t" + label[order[i]]);
		}
		
		// A line containing any of these words anywhere, including end inside a longer word, is
		// copied unchanged, so names on such lines keep their text.
		String[] keywords = { "Semantics", "Agent", "Vars", "end", "Actions", "Protocol", 
				"Evolution", "Evaluation", "InitStates", "Formulae"};
		boolean notDone = true;
		String tempString;
		BufferedReader reader = null;
		reader = new BufferedReader(new FileReader(inputFileName));
		PrintWriter pw = new PrintWriter(new OutputStreamWriter(
				new FileOutputStream(outputFile)), true);
		while ((tempString = reader.readLine()) != null) {
			notDone = true;
			for (int i = 0; i < keywords.length; i++) {
				if (tempString.contains(keywords[i])) {
					pw.println(tempString);
					notDone = false;
					break;
				}
			}
			if (notDone) {
				// Replacement runs in the computed order, and each name is replaced everywhere in
				// the line, including inside longer identifiers that are not in the list.
				for (int i = 0; i < order.length; i++) {
					tempString = tempString.replace(label[order[i]],
							"n_" + order[i]);
				}
				pw.println(tempString);
			}
		}
		reader.close();
		pw.close();
	}
	
	/**
	 * Does the same renaming as replaceMCMASNodeName, but takes the names from the input itself.
	 * The file is read twice: first to collect the text before the colon on each line between the
	 * first two Vars lines, then to rewrite it.
	 */
	public void convertToNumberCoding(String inputFileName, String outputFile) throws IOException {
		List<String> labelList = new ArrayList<String>();
		String tempString;
		BufferedReader reader = null;
		reader = new BufferedReader(new FileReader(inputFileName));
		boolean start = false;
		while ((tempString = reader.readLine()) != null) {
			// The first Vars line opens the list and the next one closes it. Each line in between
			// must contain a name before a colon.
			if(!start && tempString.contains("Vars")) {
				start = true;
				continue;
			}
			if(!start) continue;
			if(tempString.contains("Vars")) break;
			tempString = tempString.trim();
			String[] spl = tempString.split("[:]");
			// The name is the trimmed line up to its first colon, kept as is, so any spaces before
			// the colon stay part of the name.
			labelList.add(spl[0]);
		}
		reader.close();
		String[] label = new String[labelList.size()];
		for(int i = 0; i < label.length; i++) {
			label[i] = labelList.get(i);
		}
		// Uses the same containment-first ordering as replaceMCMASNodeName. Names read from the
		// file must be distinct for the swapping to end.
		int[] order = new int[label.length];
		for(int i = 0; i < order.length; i++) order[i] = i;
		for(int i = 0; i < order.length; i++) {
			for(int j = i + 1; j < order.length; j++) {
				if(label[order[j]].contains(label[order[i]])) {
					order[i] = order[i] ^ order[j]; // x=x^y;
					order[j] = order[i] ^ order[j]; // y=x^y;
					order[i] = order[i] ^ order[j]; // x=x^y;
					i--;
					break;
				}
			}
		}
		for(int i = 0; i < order.length; i++) {
			System.out.println(order[i] + "\t" + label[order[i]]);
		}
		
		String[] keywords = { "Semantics", "Agent", "Vars", "end", "Actions", "Protocol", 
				"Evolution", "Evaluation", "InitStates", "Formulae"};
		boolean notDone = true;
		PrintWriter pw = new PrintWriter(new OutputStreamWriter(
				new FileOutputStream(outputFile)), true);
		// A new reader starts the second pass from the first line.
		reader = new BufferedReader(new FileReader(inputFileName));
		while ((tempString = reader.readLine()) != null) {
			notDone = true;
			for (int i = 0; i < keywords.length; i++) {
				if (tempString.contains(keywords[i])) {
					pw.println(tempString);
					notDone = false;
					break;
				}
			}
			if (notDone) {
				// Each name is replaced by n_ and its position in the Vars block, so the third
				// declared variable becomes n_2.
				for (int i = 0; i < order.length; i++) {
					tempString = tempString.replace(label[order[i]],
							"n_" + order[i]);
				}
				pw.println(tempString);
			}
		}
		reader.close();
		pw.close();
	}
	
	/**
	 * Writes one ISPL file per allowed combination of truth values for the given variables, each a
	 * copy of the template with its initial-state line replaced. Combination i is the binary form
	 * of i, padded to args.length digits, with the first digit going to args[0].
	 */
	public void generateApoptosisInitial(String fileName, String inputFileName, String[] args) throws Exception {
		String tempString;
		String before = "";
		String end = "";
		int numArgs = args.length;
		// There are 2^numArgs combinations. At least seven arguments are needed, because the
		// filters below read digit 6.
		int totalFiles = (int)Math.pow(2, numArgs);

		BufferedReader reader = null;
		reader = new BufferedReader(new FileReader(inputFileName));
		// before keeps every template line up to and including the first one containing
		// InitStates.
		while ((tempString = reader.readLine()) != null) {
			before += tempString + "\n";
			if(tempString.contains("InitStates")) break;
		}
		// The line right after InitStates is dropped, and end keeps everything after it; the
		// generated line takes the dropped line's place.
		reader.readLine();
		while ((tempString = reader.readLine()) != null) {
			end += tempString + "\n";
		}
		reader.close();
		String sixteenZeroes = "00000000000000000";
		for(int i = 0; i < totalFiles; i++) {
			// toBinaryString gives no leading zeros, so zeros from the constant are prefixed up to
			// numArgs digits; numArgs cannot exceed the constant's length. With 7 arguments, i=5
			// gives 101, padded to 0000101.
			String re = Integer.toBinaryString(i);
			if(re.length() < numArgs) {
				re = sixteenZeroes.substring(0,numArgs-re.length()) + re;
			}
			
			// A combination is skipped when digit 0 is false, when digits 1 and 6 are both true,
			// or when digits 4 and 5 are both true. With 7 arguments, 1000000 (i=64) is written
			// and 1100001 (i=97) is skipped.
			if(re.charAt(0) == '0') continue;
			if(re.charAt(1) == '1' && re.charAt(6) == '1') continue;
			if(re.charAt(4) == '1' && re.charAt(5) == '1') continue;
			
			// Files are named by the unpadded number i, so the numbering has gaps where
			// combinations were skipped.
			File outfile = new File(fileName + "_" + i + ".ispl");
			PrintWriter pw = new PrintWriter(new OutputStreamWriter(
					new FileOutputStream(outfile)), true);
			// before already ends in a newline, so println leaves a blank line ahead of the
			// generated line.
			pw.println(before);
			pw.print("\t");
			// Each argument is printed directly before its value with nothing in between, so an
			// argument must carry its own joining text. Values are separated by spaces, and the
			// line ends with a semicolon.
			for(int j = 0; j < numArgs; j++) {
				pw.print(args[j]);
				if(re.charAt(j) == '0') pw.print("false ");
				else pw.print("true ");
			}
			pw.println(";");
			pw.println(end);
			pw.close();
		}
		
		
	}
	
	/**
	 * Turns one log file into rows of a model name followed by sample size and point value pairs.
	 * A PBN line names the model: consecutive runs of the same model extend the current row, and a
	 * different model starts a new one.
	 */
	public void solve(String fileName, String outFileName) throws Exception {
		File file = new File(fileName);
		// The absolute path is printed only when the file exists; a missing file still fails at
		// the FileReader below.
		if (file.exists()) {
			System.out.println(file.getAbsolutePath());
		}
		BufferedReader reader = null;
		reader = new BufferedReader(new FileReader(file));
		String tempString = null;
		int line = 0;
		int flag = 0; // 0: no run; 1: run but no no answer
		String model = null;
		String property = null;
		String preModel = null;

		long sampleSize = 0;
		File outfile = new File(outFileName);
		PrintWriter pw = new PrintWriter(new OutputStreamWriter(
				new FileOutputStream(outfile)), true);
		while ((tempString = reader.readLine()) != null) {
			line++;
			// Model and property come from cutting fixed-length prefixes off space-separated
			// tokens 3 and 5.
			if (tempString.startsWith("PBN")) {
				String[] spl = tempString.split(" ");
				model = spl[3].substring(16);
				property = spl[5].substring(6);
				// Only a change of model starts a new output line, so the output begins with an
				// empty line before the first model.
				if(preModel != null && preModel.equals(model)) {
					flag = 1;
				} else pw.print("\n" + model);
				preModel = model;
				continue;
			}
			// The sample size is the line's last token, and flag 2 records that a size is waiting
			// for its point value.
			if (tempString.startsWith("Avg. sample")) {
				String[] spl = tempString.split("[\t ]");
				sampleSize = Long.parseLong(spl[spl.length - 1]);
				flag = 2;
				continue;
			}
			// A point line must follow a sample line. flag becomes 3 once the pair is written, so
			// a second point line without a new sample line throws an Exception naming the current
			// line number.
			if (tempString.startsWith("Avg. point")) {
				if (flag != 2)
					throw new Exception("Error happens in line " + line);
				String[] spl = tempString.split("[\t ]");
				double distribution = Double.parseDouble(spl[spl.length - 1]);
				flag = 3;
				pw.print("\t" + sampleSize + "\t" + distribution);
			}
		}
		pw.close();
	}
	
	/**
	 * Echoes the input file to standard output. Lines that start with % after trimming are
	 * skipped, and a line containing a single quote is cut down to the text between its first and
	 * second quotes. The output file is created empty and closed with nothing written to it.
	 */
	public void optPBNtoMcmas(String fileName, String outFileName) throws Exception {
		File file = new File(fileName);
		if (file.exists()) {
			System.out.println(file.getAbsolutePath());
		}
		BufferedReader reader = null;
		reader = new BufferedReader(new FileReader(file));
		String tempString = null;
		int line = 0;
		int flag = 0; // 0: no run; 1: run but no no answer
		String model = null;
		String property = null;
		String preModel = null;

		long sampleSize = 0;
		File outfile = new File(outFileName);
		PrintWriter pw = new PrintWriter(new OutputStreamWriter(
				new FileOutputStream(outfile)), true);
		List<String> model1 = new ArrayList<String>();
		
		while ((tempString = reader.readLine()) != null) {
			line++;
			if(tempString.trim().startsWith("%")) continue;
			// With a quote present, piece 1 is the text after the first quote, so x='a&b' prints
			// a&b. A line without quotes splits into a single piece and prints whole.
			String[] spl = tempString.split("'");
			if(spl.length > 1) tempString = spl[1];
			System.out.println(tempString);
		}
		pw.close();
	}
	
	/**
	 * Pushes negations into parenthesised groups. After double negations are removed, the first ~(
	 * group is replaced by addNot of its contents, and the method calls itself until no ~(
	 * remains.
	 */
	public String processNotParentheses(String str) throws Exception {
		str = processNotNot(str);
		// Only the first ~( is handled per call; later ones are reached by the recursive call on
		// the rewritten string.
		int start = str.indexOf("~(");
		if(start == -1) return str;
		// Finds the matching close: while another ( opens before the current ), both searches move
		// on one step. For ~(a&(b|c)) the first ) at index 8 has a ( at 4 before it, so the close
		// moves to index 9, the true match.
		int firstRight = str.indexOf(")", start);
		int firstLeft = str.indexOf("(", start + 2);
		while (firstLeft != -1 && firstLeft < firstRight) {
			firstRight = str.indexOf(")", firstRight + 1);
			firstLeft = str.indexOf("(", firstLeft + 1);
		}
		// An unclosed group throws an Exception quoting the string.
		if (firstRight == -1)
			throw new Exception("Illegal expression for string: " + str);
		// The three branches differ in whether text exists before or after the group; the text
		// before a group that ends the string is kept too.
		if(start > 0 && firstRight + 1< str.length())
			str = str.substring(0, start) + addNot(str.substring(start + 2, firstRight)) + str.substring(firstRight + 1);
		else if(firstRight + 1< str.length())
			str = addNot(str.substring(start + 2, firstRight)) + str.substring(firstRight + 1);
		else str = str.substring(0, start) + addNot(str.substring(start + 2, firstRight));
		// addNot can return ~ in front of a plain parenthesised group. The recursive call finds
		// that new ~( and pushes the negation one level further in, until only names carry ~.
		return processNotParentheses(str);
	}
	
	/**
	 * Returns the negation of an expression by De Morgan's rule, working left to right. Each
	 * operand gets ~ in front, each | becomes & and each & becomes |. A parenthesised operand is
	 * negated whole as ~( ... ), and processNotParentheses pushes that negation inside later.
	 */
	public String addNot(String str) throws Exception{
		// Nested ~( groups in the input are resolved first, so the scan below only meets plain
		// parentheses.
		str = processNotParentheses(str);
		String re= "";
		int kor, kand, kp, k;
		boolean and = true;
		// str holds the unread rest of the expression; null marks that the last group ended the
		// input.
		while(str != null) {
			and = true;
			// k is the position of the first operator. and is true when that operator is |, which
			// is emitted as &, and false when it is &, which is emitted as |.
			kor = str.indexOf("|");
			kand =  str.indexOf("&");
			k = kor;
			// When no operator is left, the remaining text is one operand, negated and returned.
			// For a|b&c the result is ~a&~b|~c.
			if(kand == -1 && kor == -1) {
				re += "~" + str;
				return re;
			} else if (kor == -1){
				k = kand;
				and = false;
			} else if (kand != -1) {
				if(k > kand) {
					k = kand;
					and = false;
				}
			} 
			kp = str.indexOf("(");
			// Operands that come before the next ( are handled here one at a time with the same
			// operator swap, until the next operator is at or after the parenthesis.
			while(kp != -1 && k < kp) {
				re += "~" + str.substring(0, k);
				if(and) {
					re += "&";
				} else re += "|";
				str = str.substring(k + 1, str.length());
				and = true;
				kor = str.indexOf("|");
				kand =  str.indexOf("&");
				k = kor;
				if(kand == -1 && kor == -1) {
					re += "~" + str;
					return re;
				} else if (kor == -1){
					k = kand;
					and = false;
				} else if (kand != -1) {
					if(k > kand) {
						k = kand;
						and = false;
					}
				} 
				kp = str.indexOf("(");
			}
			
			if(kp != -1) {
				// The group's close is found with the same nested scan as in
				// processNotParentheses, and the whole group, parentheses included, gets one ~ in
				// front.
				int firstRight = str.indexOf(")", kp);
				int firstLeft = str.indexOf("(", kp + 1);
				while (firstLeft != -1 && firstLeft < firstRight) {
					firstRight = str.indexOf(")", firstRight + 1);
					firstLeft = str.indexOf("(", firstLeft + 1);
				}
				if (firstRight == -1)
					throw new Exception("Illegal expression for string: " + str);
				
				re = re + "~" + str.substring(kp, firstRight + 1);
				
				// The character right after ) is taken as the operator: | becomes &, anything else
				// becomes |, and both it and ) are skipped. With (a|b)&c the output so far is
				// ~(a|b)|, and c remains.
				if(str.length() > firstRight + 1) {
					if(str.substring(firstRight + 1, firstRight + 2).equals("|")) {
						re += "&";
					} else re += "|";
					str = str.substring(firstRight + 2);
				} else str = null;
			} else {
				and = true;
				kor = str.indexOf("|");
				kand =  str.indexOf("&");
				k = kor;
				if(kand == -1 && kor == -1) {
					re += "~" + str;
					return re;
				} else if (kor == -1){
					k = kand;
					and = false;
				} else if (kand != -1) {
					if(k > kand) {
						k = kand;
						and = false;
					}
				}
				re += "~" + str.substring(0, k);
				if(and) {
					re += "&";
				} else re += "|";
				str = str.substring(k + 1, str.length());
			}
		}
		return re;
	}
	
	/**
	 * Removes every ~~ pair after trimming, by splitting on it and joining the pieces. For ~~~a
	 * the pieces are an empty string and ~a, giving ~a, so an odd run of ~ keeps one.
	 */
	public String processNotNot(String str) {
		str = str.trim();
		String[] spl = str.split("~~");
		String re = "";
		for(int i = 0; i < spl.length; i++) {
			re += spl[i];
		}
		return re;
	}
	
	public void getCijFromFile() throws IOException {
		String prefix = "model/PBN_96_6_";
		BufferedReader reader = null;
		File outfile = new File("outCij.txt");
		PrintWriter pw = new PrintWriter(new OutputStreamWriter(
				new FileOutputStream(outfile)), true);
		for(int i = 1; i < 101; i++) {
			String modelFileName = prefix + i + ".txt";
			File file = new File(modelFileName);
			reader = new BufferedReader(new FileReader(file));
			int count = 0;
			while(count < 309) {
				reader.readLine();
				count++;
			}
			pw.println(reader.readLine());
			reader.close();
		}
		pw.close();
	}
	
	/**
	 * Tabulates the self-loop attractors found in each result file. A header row of node names
	 * comes from the first file with a nonzero self-loop count. Each file then adds a row with its
	 * name, the initial-state number from its model path, the count, and the true/false values on
	 * the state line that follows.
	 */
	public void solveAttractor(String inputFileFolder, String outputFileName) throws Exception {
		BufferedReader reader = null;
		File f = null;
		String tempString;
		f = new File(inputFileFolder);
		File[] files = f.listFiles();
		PrintWriter pw = new PrintWriter(new OutputStreamWriter(
				new FileOutputStream(outputFileName)), true);
		String[] spl;
		boolean first = true;
		for (int i = 0; i < files.length; i++) {
			if (files[i].isFile()) {
				// The header pass reads the file on its own reader, and the same file is read
				// again below for its data row.
				if(first) {
					first = false;
					reader = new BufferedReader(new FileReader(files[i]));
					pw.print("fileName\tnum\t");
					while ((tempString = reader.readLine()) != null) {
						if(tempString.contains("number of states in selfloops =")) {
							spl = tempString.split("=");
							// The count is the text after =, compared exactly with 0. When it is 0
							// the header says no attractor and first is set again, so the next
							// file also prints a header.
							if(!spl[1].equals("0")) {
								tempString = reader.readLine();
								// The names are the tokens left after splitting on =, space and
								// parentheses and dropping true, false and and. Empty tokens from
								// adjacent separators are still printed as empty columns.
								spl = tempString.split("[= ()]");
								for(int j = 0; j < spl.length; j++) {
									if(spl[j].equalsIgnoreCase("false") || spl[j].equalsIgnoreCase("true") 
											|| spl[j].equalsIgnoreCase("and")) {
										continue;
									}
									pw.print(spl[j] + "\t");
								}
							} else {
								pw.print("no attractor");
								first = true;
							}
							pw.println();
							break;
						}
					}
					reader.close();
				}
				
				reader = new BufferedReader(new FileReader(files[i]));
				while ((tempString = reader.readLine()) != null) {
					// Splitting the model path on underscore, dot and space gives model/PBN, 96
					// and initial, then the initial-state number as token 3.
					if(tempString.startsWith("model/PBN_96_initial_")) {
						spl = tempString.split("[_. ]");
						pw.print(files[i].getName() + "\t" + spl[3] + "\t");
						continue;
					}
					if(tempString.contains("number of states in selfloops =")) {
						spl = tempString.split("[=]");
						pw.print(spl[1] + "\t");
						// State values are taken in line order, so each column lines up with its
						// header name only when both lines list the nodes in the same order.
						if(!spl[1].equals("0")) {
							tempString = reader.readLine();
							spl = tempString.split("[= ()]");
							for(int j = 0; j < spl.length; j++) {
								if(spl[j].equalsIgnoreCase("false")) {
									pw.print("false\t");
								} else if(spl[j].equalsIgnoreCase("true")) {
									pw.print("true\t");
								}
							}
						}
						pw.println();
						break;
					}
				}
				reader.close();
			}
		}
		pw.close();
	}
	
	/**
	 * Like solveAttractor, but lists every attractor state. Self-loop states and the states of
	 * each simple loop get one row each, and a loop's first row carries the file name, model index
	 * and state count. Files are skipped until one yields a header.
	 */
	public void solveMultipleAttractor(String inputFileFolder, String outputFileName) throws Exception {
		BufferedReader reader = null;
		File f = null;
		String tempString;
		f = new File(inputFileFolder);
		File[] files = f.listFiles();
		PrintWriter pw = new PrintWriter(new OutputStreamWriter(
				new FileOutputStream(outputFileName)), true);
		String[] spl;
		boolean first = true;
		String header = "";
		for (int i = 0; i < files.length; i++) {
			if (files[i].isFile()) {
				if(first) {
					reader = new BufferedReader(new FileReader(files[i]));
					while ((tempString = reader.readLine()) != null) {
						// A nonzero self-loop count takes the header from the next state line,
						// dropping empty tokens and the words true, false and and. A zero count
						// keeps reading the same file for a simple loop line.
						if(tempString.contains("number of states in selfloops =")) {
							spl = tempString.split("=");
							if(!spl[1].trim().equals("0")) {
								pw.print("fileName\tindex\t# states in attractor\t");
								tempString = reader.readLine();
								spl = tempString.split("[= ()]");
								for(int j = 0; j < spl.length; j++) {
									if(spl[j].trim().equalsIgnoreCase("") || spl[j].equalsIgnoreCase("false") || spl[j].equalsIgnoreCase("true") 
											|| spl[j].equalsIgnoreCase("and")) {
										continue;
									}
									pw.print(spl[j] + "\t");
								}
							} else {
								continue;
							}
							first = false;
							pw.println();
							break;
						}
						// The first simple loop line can also give the header. first is cleared
						// whatever the count, so the header row ends even when it only says no
						// attractor.
						if(tempString.contains("number of states in simple loop 0 =")) {
							pw.print("fileName\tindex\t# states in attractor\t");
							spl = tempString.split("=");
							if(!spl[1].startsWith("0")) {
								tempString = reader.readLine();
								spl = tempString.split("[= ()]");
								for(int j = 0; j < spl.length; j++) {
									if(spl[j].equalsIgnoreCase("false") || spl[j].equalsIgnoreCase("true") 
											|| spl[j].equalsIgnoreCase("and") || spl[j].equalsIgnoreCase("or")) {
										continue;
									}
									pw.print(spl[j] + "\t");
								}
							} else {
								pw.print("no attractor");
								first = true;
							}
							pw.println();
							first = false;
							break;
						}
					}
					reader.close();
				}
				
				// Until some file has given a header, files are not tabulated.
				if(first) continue;
				reader = new BufferedReader(new FileReader(files[i]));
				while ((tempString = reader.readLine()) != null) {
					// The model index is token 4 of the model path split on underscore, dot and
					// space.
					if(tempString.startsWith("model/")) {
						spl = tempString.split("[_. ]");
						header = files[i].getName() + "\t" + spl[4] + "\t";
						continue;
					}
					if(tempString.contains("number of states in selfloops =")) {
						spl = tempString.split("[=]");
						// Each following line is one self-loop state. The file header is printed
						// before the first one only, and every row begins with 1 as that
						// attractor's size.
						int numSelf = Integer.parseInt(spl[1].trim());
						for(int j = 0; j < numSelf; j++) {
							if(j == 0) pw.print(header); 
							tempString = reader.readLine();
							spl = tempString.split("[= ()]");
							pw.print("1\t");
							for(int k = 0; k < spl.length; k++) {
								if(spl[k].equalsIgnoreCase("false")) {
									pw.print("false\t");
								} else if(spl[k].equalsIgnoreCase("true")) {
									pw.print("true\t");
								}
							}
							pw.println();
						}
						continue;
					}
					// Per-loop lines are used, not the total line. After splitting on = and space
					// the count sits in token 12. The first state row carries the header and
					// count, and later rows print three placeholder columns so the values stay
					// aligned; a count of 3 gives one full row and two indented rows.
					if(tempString.contains("number of states in simple loop")&&!tempString.contains("total")) {
						spl = tempString.split("[= ]");
						int numSelf = Integer.parseInt(spl[12].trim());
						for(int j = 0; j < numSelf; j++) {
							if(j == 0) pw.print(header + numSelf + "\t"); 
							else pw.print(" \t \t \t");
							tempString = reader.readLine();
							spl = tempString.split("[= ()]");
							for(int k = 0; k < spl.length; k++) {
								if(spl[k].equalsIgnoreCase("false")) {
									pw.print("false\t");
								} else if(spl[k].equalsIgnoreCase("true")) {
									pw.print("true\t");
								}
							}
							pw.println();
						}
					}
				}
				reader.close();
			}
		}
		pw.close();
	}
	
	/**
	 * Same as solveMultipleAttractor, for logs that report simple SCCs instead of simple loops;
	 * the per-SCC count is token 10 after splitting on = and space.
	 */
	public void solveMultipleAttractor2(String inputFileFolder, String outputFileName) throws Exception {
		BufferedReader reader = null;
		File f = null;
		String tempString;
		f = new File(inputFileFolder);
		File[] files = f.listFiles();
		PrintWriter pw = new PrintWriter(new OutputStreamWriter(
				new FileOutputStream(outputFileName)), true);
		String[] spl;
		boolean first = true;
		String header = "";
		for (int i = 0; i < files.length; i++) {
			if (files[i].isFile()) {
				if(first) {
					reader = new BufferedReader(new FileReader(files[i]));
					while ((tempString = reader.readLine()) != null) {
						if(tempString.contains("number of states in selfloops =")) {
							spl = tempString.split("=");
							if(!spl[1].trim().equals("0")) {
								pw.print("fileName\tindex\t# states in attractor\t");
								tempString = reader.readLine();
								spl = tempString.split("[= ()]");
								for(int j = 0; j < spl.length; j++) {
									if(spl[j].trim().equalsIgnoreCase("") || spl[j].equalsIgnoreCase("false") || spl[j].equalsIgnoreCase("true") 
											|| spl[j].equalsIgnoreCase("and")) {
										continue;
									}
									pw.print(spl[j] + "\t");
								}
							} else {
								continue;
							}
							first = false;
							pw.println();
							break;
						}
						// An SCC line with a nonzero count supplies the header. With a zero count
						// reading continues through the file, and a file that never gives a header
						// is not tabulated.
						if(tempString.contains("number of states in simple SCCs =")) {
							spl = tempString.split("=");
							if(!spl[1].trim().equals("0")) {
								pw.print("fileName\tindex\t# states in attractor\t");
								tempString = reader.readLine();
								spl = tempString.split("[= ()]");
								for(int j = 0; j < spl.length; j++) {
									if(spl[j].equalsIgnoreCase("false") || spl[j].equalsIgnoreCase("true") 
											|| spl[j].equalsIgnoreCase("and") || spl[j].equalsIgnoreCase("or")) {
										continue;
									}
									pw.print(spl[j] + "\t");
								}
								pw.println();
								first = false;
								break;
							}
						}
					}
					reader.close();
				}
				
				if(first) continue;
				reader = new BufferedReader(new FileReader(files[i]));
				while ((tempString = reader.readLine()) != null) {
					if(tempString.startsWith("model/")) {
						spl = tempString.split("[_. ]");
						header = files[i].getName() + "\t" + spl[4] + "\t";
						continue;
					}
					if(tempString.contains("number of states in selfloops =")) {
						spl = tempString.split("[=]");
						int numSelf = Integer.parseInt(spl[1].trim());
						for(int j = 0; j < numSelf; j++) {
							if(j == 0) pw.print(header); 
							tempString = reader.readLine();
							spl = tempString.split("[= ()]");
							pw.print("1\t");
							for(int k = 0; k < spl.length; k++) {
								if(spl[k].equalsIgnoreCase("false")) {
									pw.print("false\t");
								} else if(spl[k].equalsIgnoreCase("true")) {
									pw.print("true\t");
								}
							}
							pw.println();
						}
						continue;
					}
					// There is no exclusion of a total line here: every line containing the phrase
					// is read as a count, followed by that many state lines.
					if(tempString.contains("number of states in simple SCCs")) {
						spl = tempString.split("[= ]");
						int numSelf = Integer.parseInt(spl[10].trim());
						for(int j = 0; j < numSelf; j++) {
							if(j == 0) pw.print(header + numSelf + "\t"); 
							else pw.print(" \t \t \t");
							tempString = reader.readLine();
							spl = tempString.split("[= ()]");
							for(int k = 0; k < spl.length; k++) {
								if(spl[k].equalsIgnoreCase("false")) {
									pw.print("false\t");
								} else if(spl[k].equalsIgnoreCase("true")) {
									pw.print("true\t");
								}
							}
							pw.println();
						}
					}
				}
				reader.close();
			}
		}
		pw.close();
	}
	
	/**
	 * Tabulates bottom SCCs from asynchronous runs. The first find bottom scc line in any file
	 * gives the header from the state line after it. After that, every such line in each file is
	 * read as a count (token 6 when split on single spaces), followed by that many state lines.
	 */
	public void solveMultipleAttractor_asyn(String inputFileFolder, String outputFileName) throws Exception {
		BufferedReader reader = null;
		File f = null;
		String tempString;
		f = new File(inputFileFolder);
		File[] files = f.listFiles();
		PrintWriter pw = new PrintWriter(new OutputStreamWriter(
				new FileOutputStream(outputFileName)), true);
		String[] spl;
		boolean first = true;
		String header = "";
		for (int i = 0; i < files.length; i++) {
			if (files[i].isFile()) {
				if(first) {
					reader = new BufferedReader(new FileReader(files[i]));
					while ((tempString = reader.readLine()) != null) {
						if(tempString.contains("find bottom scc")) {
							pw.print("fileName\tindex\t# states in attractor\t");
							tempString = reader.readLine();
							spl = tempString.split("[= ()]");
							for(int j = 0; j < spl.length; j++) {
								if(spl[j].trim().equalsIgnoreCase("") || spl[j].equalsIgnoreCase("false") || spl[j].equalsIgnoreCase("true") 
										|| spl[j].equalsIgnoreCase("and") || spl[j].equalsIgnoreCase("or")) {
									continue;
								}
								pw.print(spl[j] + "\t");
							}
							first = false;
							pw.println();
							break;
						}
					}
					reader.close();
				}
				
				if(first) continue;
				reader = new BufferedReader(new FileReader(files[i]));
				while ((tempString = reader.readLine()) != null) {
					if(tempString.startsWith("model/")) {
						spl = tempString.split("[_. ]");
						// Here the model index is token 5 of the model path.
						header = files[i].getName() + "\t" + spl[5] + "\t";
						continue;
					}
					if(tempString.contains("find bottom scc")) {
						spl = tempString.split("[ ]");
						int numSelf = Integer.parseInt(spl[6].trim());
						for(int j = 0; j < numSelf; j++) {
							// The first row carries the header and count; later rows are indented
							// by three placeholder columns.
							if(j == 0) pw.print(header + numSelf + "\t"); 
							else pw.print(" \t \t \t");
							tempString = reader.readLine();
							spl = tempString.split("[= ()]");
							for(int k = 0; k < spl.length; k++) {
								if(spl[k].equalsIgnoreCase("false")) {
									pw.print("false\t");
								} else if(spl[k].equalsIgnoreCase("true")) {
									pw.print("true\t");
								}
							}
							pw.println();
						}
					}
				}
				reader.close();
			}
		}
		pw.close();
	}
	
	
	/**
	 * Collects Skart and two-state results for six node counts and two precisions into an 18 by 4
	 * table. Rows come in threes per node count. Columns are Skart and two-state at 0.0050, then
	 * Skart and two-state at 5.0E-4.
	 */
	public void solve2(String inputFileFolder, String outputFile) throws IOException{
		double[][] result = new double[18][4]; 
		BufferedReader reader = null;
		File f = null;
		String tempString = null;
		String model = null;
		f = new File(inputFileFolder);
		File[] files = f.listFiles();
		PrintWriter pw = new PrintWriter(new OutputStreamWriter(
				new FileOutputStream(outputFile)), true);
		String[] spl;
		// loop is never reset, so only the first Finish line across all files prints a model name,
		// the text from character 25 on.
		int loop = 1;   //first step
		int index1 = 0, index2 = 0; 
		for (int i = 0; i < files.length; i++) {
			// Every entry of the folder is opened, so the folder must hold only files.
			reader = new BufferedReader(new FileReader(files[i]));
			while ((tempString = reader.readLine()) != null) {
				if(loop == 1 && tempString.startsWith("Finish")) {
					loop = 2;
					model = tempString.substring(25);
					pw.println(model);continue;
				}
				// A precision line picks the column pair, and its Node= prefix picks the row
				// block. A node count not listed keeps the previous block.
				if(tempString.contains("precision=0.0050")){
					index2 = 0;
					if(tempString.startsWith("Node=15")) index1 = 0;
					else if(tempString.startsWith("Node=20")) index1 = 1;
					else if(tempString.startsWith("Node=30")) index1 = 2;
					else if(tempString.startsWith("Node=50")) index1 = 3;
					else if(tempString.startsWith("Node=80")) index1 = 4;
					else if(tempString.startsWith("Node=100")) index1 = 5;
					continue;
				}
				// After Skart result:, one line is skipped and the next gives token 3 for row 3n.
				// The following line gives token 2 for row 3n+1. Two more are skipped, and the
				// next gives token 4 for row 3n+2. If the file ends partway through, the remaining
				// cells stay 0.
				if(tempString.contains("Skart result:")){
					tempString = reader.readLine();
					tempString = reader.readLine();
					if(tempString == null) break;
					spl = tempString.split("[\t ]");
					result[index1*3][index2] = Double.parseDouble(spl[3]);
					tempString = reader.readLine();
					if(tempString == null) break;
					spl = tempString.split("[\t ]");
					result[index1*3+1][index2] = Double.parseDouble(spl[2]);
					tempString = reader.readLine();
					tempString = reader.readLine();
					tempString = reader.readLine(); 
					if(tempString == null) break;
					spl = tempString.split("[\t ]");
					result[index1*3+2][index2] = Double.parseDouble(spl[4]);
					continue;
				}
				// Two state result: skips two lines, then three consecutive lines give tokens 3, 2
				// and 4 for rows 3n to 3n+2 in the odd column. For example, Node=30 at 5.0E-4
				// fills rows 6 to 8 of column 3.
				if(tempString.contains("Two state result:")){
					tempString = reader.readLine();
					tempString = reader.readLine();
					tempString = reader.readLine();
					if(tempString == null) break;
					spl = tempString.split("[\t ]");
					result[index1*3][index2+1] = Double.parseDouble(spl[3]);
					tempString = reader.readLine();
					if(tempString == null) break;
					spl = tempString.split("[\t ]");
					result[index1*3+1][index2+1] = Double.parseDouble(spl[2]);
					tempString = reader.readLine();
					if(tempString == null) break;
					spl = tempString.split("[\t ]");
					result[index1*3+2][index2+1] = Double.parseDouble(spl[4]);
					continue;
				}
				if(tempString.contains("precision=5.0E-4")){
					index2 = 2;
					if(tempString.startsWith("Node=15")) index1 = 0;
					else if(tempString.startsWith("Node=20")) index1 = 1;
					else if(tempString.startsWith("Node=30")) index1 = 2;
					else if(tempString.startsWith("Node=50")) index1 = 3;
					else if(tempString.startsWith("Node=80")) index1 = 4;
					else if(tempString.startsWith("Node=100")) index1 = 5;
					continue;
				}
			}
		}
		// Rows are printed with a blank line after every third row, giving one group per node
		// count.
		for(int i = 0;i < 18; i++){
			for(int j = 0; j < 4; j++){
				pw.print(result[i][j]+"\t");
			}
			pw.println();
			if((i+1)%3 == 0) pw.println();
		}
		pw.close();
	}
	
	/**
	 * Fills a 9 by 72 table from parallel run logs. Row 0 holds the two-state method, and rows 1
	 * to 8 the Gelman method at chain counts 2, 5, 10, 20, 30, 40, 60 and 80. Columns come in
	 * blocks of four (value, sample size, time, time per sample), one block per node count and
	 * density pair.
	 */
	public void solveParallel(String inputFileFolder, String outputFile) throws Exception{
		double[][] result = new double[9][72]; 
		BufferedReader reader = null;
		File f = null;
		String tempString = null;
		int[] numNode = {80,100,200,500,1000,2000};
		int[] numChain = {2,5,10,20,40,60,80};
		f = new File(inputFileFolder);
		File[] files = f.listFiles();
		PrintWriter pw = new PrintWriter(new OutputStreamWriter(
				new FileOutputStream(outputFile)), true);
		String[] spl;
		String model = null;
		int loop = 1;   //first step
		int index1 = 0, index2 = 0; 
		int row1 = 0, row2= 0;
		for (int i = 0; i < files.length; i++) {
			if(!files[i].isFile()) continue;
			reader = new BufferedReader(new FileReader(files[i])); //for each file
			// loop is reset for each file. State 1 waits for a method header; state 2 reads that
			// run's values until its final line returns it to 1.
			loop = 1;
			while ((tempString = reader.readLine()) != null) {
				if(loop == 1 && tempString.startsWith("Run the Gelman method")) {
					loop = 2;
					// The header splits on hyphen, underscore and space. Token 9 is the node
					// count, mapped to 0 to 5, and token 11 is the density.
					spl = tempString.split("[-_ ]");
					switch(Integer.parseInt(spl[9])){
					case 80:
						row1 = 0; break;
					case 100:
						row1 = 1; break;
					case 200:
						row1 = 2; break;
					case 500:
						row1 = 3; break;
					case 1000:
						row1 = 4; break;
					case 2000:
						row1 = 5; break;
					default:
						throw new Exception("errow in " + spl); 
					}
					// sparse gives 0, between gives 1 and any other word gives 2. Six node counts
					// times three densities times four fields use the 72 columns exactly.
					if(spl[11].equalsIgnoreCase("sparse")){
						row2 = 0;continue;
					} else if(spl[11].equalsIgnoreCase("between")){
						row2 = 1; continue;
					} else {
						row2 = 2; continue;
					} 
				}
				// An m= line gives the chain count in token 1 and the sample size in token 15; a
				// count not in the list throws.
				if(loop == 2 && tempString.contains("m=")) {
					spl = tempString.split("[=, ]");
					switch(Integer.parseInt(spl[1])){
					case 2:
						index1 = 1; break;
					case 5:
						index1 = 2; break;
					case 10:
						index1 = 3; break;
					case 20:
						index1 = 4; break;
					case 30:
						index1 = 5;break;
					case 40:
						index1 = 6; break;	
					case 60:
						index1 = 7; break;
					case 80:
						index1 = 8; break;	
					default:
						throw new Exception("errow in " + spl); 
					}
					// The column base is row1*12 + row2*4. Node count 500 (row1 3) with between
					// (row2 1) gives base 40, so its sample size goes to column 41.
					result[index1][row1*12 + row2*4 + 1] = Double.parseDouble(spl[15]);
					continue;
				}
				// The precision line gives the value (token 4) and the time (token 8 with its
				// trailing s removed). Field 3 is the time divided by the sample size stored from
				// the m= line, so the m= line must come first; dividing doubles by a zero size
				// gives Infinity or NaN instead of throwing.
				if(loop == 2 && tempString.startsWith("precision=")) {
					spl = tempString.split("[=, ]");
					result[index1][row1*12 + row2*4] = Double.parseDouble(spl[4]);
					spl = spl[8].split("s");
					result[index1][row1*12 + row2*4 +2] = Double.parseDouble(spl[0]);
					result[index1][row1*12 + row2*4 + 3] = result[index1][row1*12 + row2*4 +2] 
							/ result[index1][row1*12 + row2*4 + 1];
					loop = 1;continue;
				}
				// Two-state headers put the node count at token 13 and the density at token 15 of
				// the same split.
				if(loop == 1 && tempString.startsWith("Performing the two state Markov chain approach")){
					loop = 2;
					spl = tempString.split("[-_ ]");
					switch(Integer.parseInt(spl[13])){
					case 80:
						row1 = 0; break;
					case 100:
						row1 = 1; break;
					case 200:
						row1 = 2; break;
					case 500:
						row1 = 3; break;
					case 1000:
						row1 = 4; break;
					case 2000:
						row1 = 5; break;
					default:
						throw new Exception("errow in " + spl); 
					}
					if(spl[15].equalsIgnoreCase("sparse")){
						row2 = 0;continue;
					} else if(spl[15].equalsIgnoreCase("between")){
						row2 = 1; continue;
					} else {
						row2 = 2; continue;
					} 
				}
				// The two-state block is read as three consecutive lines: sample size (token 2),
				// value (token 1) and time (token 3 up to its s), all written to row 0.
				if(loop == 2 && tempString.startsWith("Sample size")){
					spl = tempString.split("[\t ]");
					result[0][row1*12 + row2*4 + 1] = Double.parseDouble(spl[2]);
					tempString = reader.readLine();
					spl = tempString.split("[\t ]");
					result[0][row1*12 + row2*4] = Double.parseDouble(spl[1]);
					tempString = reader.readLine();
					spl = tempString.split("[\t ]");
					spl = spl[3].split("[s]");
					result[0][row1*12 + row2*4 +2] = Double.parseDouble(spl[0]);
					result[0][row1*12 + row2*4 + 3] = result[0][row1*12 + row2*4 +2] 
							/ result[0][row1*12 + row2*4 + 1];
					loop = 1;continue;
				}
			}
		}
		for(int i = 0;i < 9; i++){
			for(int j = 0; j < 72; j++){
				pw.print(result[i][j]+"\t");
			}
			pw.println();
		}
		pw.close();
	}

	/**
	 * Uses the same table layout as solveParallel for Skart runs: row 0 for the serial Skart
	 * method and rows 1 to 8 for the parallel version by chain count. Parallel runs stay in state
	 * 2 until the chain count is known and then use state 3 for their values; serial runs go
	 * straight to state 3.
	 */
	public void solveParallelSkart(String inputFileFolder, String outputFile) throws Exception{
		double[][] result = new double[9][72]; 
		BufferedReader reader = null;
		File f = null;
		String tempString = null;
		int[] numNode = {80,100,200,500,1000,2000};
		int[] numChain = {2,5,10,20,40,60,80};
		f = new File(inputFileFolder);
		File[] files = f.listFiles();
		PrintWriter pw = new PrintWriter(new OutputStreamWriter(
				new FileOutputStream(outputFile)), true);
		String[] spl;
		String model = null;
		int loop = 1;   //first step
		int index1 = 0, index2 = 0; 
		int row1 = 0, row2= 0;
		for (int i = 0; i < files.length; i++) {
			if(!files[i].isFile()) continue;
			reader = new BufferedReader(new FileReader(files[i])); //for each file
			loop = 1;
			while ((tempString = reader.readLine()) != null) {
				if(loop == 1 && tempString.startsWith("Performing the Skart method (parallel version)")) {
					loop = 2;
					spl = tempString.split("[-_ ]");
					switch(Integer.parseInt(spl[13])){
					case 80:
						row1 = 0; break;
					case 100:
						row1 = 1; break;
					case 200:
						row1 = 2; break;
					case 500:
						row1 = 3; break;
					case 1000:
						row1 = 4; break;
					case 2000:
						row1 = 5; break;
					default:
						throw new Exception("errow in " + spl); 
					}
					// Densities are matched by prefix here, and an unknown word throws instead of
					// defaulting.
					if(spl[15].startsWith("sparse")){
						row2 = 0;continue;
					} else if(spl[15].startsWith("between")){
						row2 = 1; continue;
					}  else if(spl[15].startsWith("dense")){
						row2 = 2; continue;
					} else throw new Exception("Illegal values");
				}
				// The chain count is the line's last token.
				if(loop == 2 && tempString.contains("number of chains=")) {
					spl = tempString.split("[=, ]");
					switch(Integer.parseInt(spl[spl.length - 1])){
					case 2:
						index1 = 1; break;
					case 5:
						index1 = 2; break;
					case 10:
						index1 = 3; break;
					case 20:
						index1 = 4; break;
					case 30:
						index1 = 5;break;
					case 40:
						index1 = 6; break;	
					case 60:
						index1 = 7; break;
					case 80:
						index1 = 8; break;	
					default:
						throw new Exception("errow in " + spl); 
					}
					loop = 3;
					continue;
				}
				// In state 3 the average value, sample size and time lines fill fields 0, 1 and 2
				// of the current cell. The time line also computes field 3 and ends the block, so
				// it must come last.
				if(loop == 3 && tempString.startsWith("the average value")) {
					spl = tempString.split("[\t ]");
					result[index1][row1*12 + row2*4] = Double.parseDouble(spl[3]);
					continue;
				}
				if(loop == 3 && tempString.startsWith("the sample size")) {
					spl = tempString.split("[\t ]");
					result[index1][row1*12 + row2*4 + 1] = Double.parseDouble(spl[4]);
					continue;
				}
				if(loop == 3 && tempString.startsWith("the time cost")) {
					spl = tempString.split("[\t ]");
					result[index1][row1*12 + row2*4 + 2] = Double.parseDouble(spl[4]);
					result[index1][row1*12 + row2*4 + 3] = result[index1][row1*12 + row2*4 +2] 
							/ result[index1][row1*12 + row2*4 + 1];
					loop = 1;continue;
				}
				// A serial header selects the row-0 block, with the node count at token 10 and the
				// density at token 12.
				if(loop == 1 && tempString.startsWith("Performing the Skart method on")){
					loop = 3;
					spl = tempString.split("[-_ ]");
					switch(Integer.parseInt(spl[10])){
					case 80:
						row1 = 0; break;
					case 100:
						row1 = 1; break;
					case 200:
						row1 = 2; break;
					case 500:
						row1 = 3; break;
					case 1000:
						row1 = 4; break;
					case 2000:
						row1 = 5; break;
					default:
						throw new Exception("errow in " + spl); 
					}
					if(spl[12].startsWith("sparse")){
						row2 = 0;continue;
					} else if(spl[12].startsWith("between")){
						row2 = 1; continue;
					}  else if(spl[12].startsWith("dense")){
						row2 = 2; continue;
					} else throw new Exception("Illegal values");
				}
				// Serial results are read as sample size (token 2), then value (token 1), then one
				// skipped line, then time (token 3 up to its s), always into row 0.
				if(loop == 3 && tempString.startsWith("Sample size")){
					spl = tempString.split("[\t ]");
					result[0][row1*12 + row2*4 + 1] = Double.parseDouble(spl[2]);
					tempString = reader.readLine();
					spl = tempString.split("[\t ]");
					result[0][row1*12 + row2*4] = Double.parseDouble(spl[1]);
					tempString = reader.readLine();
					tempString = reader.readLine();
					spl = tempString.split("[\t ]");
					spl = spl[3].split("[s]");
					result[0][row1*12 + row2*4 +2] = Double.parseDouble(spl[0]);
					result[0][row1*12 + row2*4 + 3] = result[0][row1*12 + row2*4 +2] 
							/ result[0][row1*12 + row2*4 + 1];
					loop = 1;continue;
				}
			}
		}
		for(int i = 0;i < 9; i++){
			for(int j = 0; j < 72; j++){
				pw.print(result[i][j]+"\t");
			}
			pw.println();
		}
		pw.close();
	}
	
	//compare Skart and two-state result
	public void solve3(String inputFileFolder, String outputFile) throws IOException{
		int outputFileNum = 10;
		int outputRowNum = 55;
		int outputColumnNum = 12;
		double[][][] result = new double[outputRowNum][outputColumnNum][outputFileNum]; 
		BufferedReader reader = null;
		File f = null;
		String tempString = null;

		f = new File(inputFileFolder);
		File[] files = f.listFiles();
		// pw[k] receives table k, so file suffix _k.out matches model suffix -(k+1).txt.
		PrintWriter[] pw = new PrintWriter[outputFileNum];
		for(int i = 0; i < outputFileNum; i++) {
			pw[i] = new PrintWriter(new OutputStreamWriter(
					new FileOutputStream(outputFile+"_"+i+".out")), true);
		}
		
		String[] spl;
		String model = null;
		int loop = 1;   //first step
		int index1 = -1, index2 = -1, index3 = -1; 
		for (int i = 0; i < files.length; i++) {
			reader = new BufferedReader(new FileReader(files[i]));
			while ((tempString = reader.readLine()) != null) {
				if(tempString.startsWith("test PBN")) {
					// The suffix test is exact, so -1.txt does not match -10.txt. An unknown
					// suffix is reported and the rest of that file is skipped.
					if(tempString.endsWith("-1.txt")) {
						index3 = 0;
					} else if(tempString.endsWith("-2.txt")) {
						index3 = 1;
					} else if(tempString.endsWith("-3.txt")) {
						index3 = 2;
					} else if(tempString.endsWith("-4.txt")) {
						index3 = 3;
					} else if(tempString.endsWith("-5.txt")) {
						index3 = 4;
					} else if(tempString.endsWith("-6.txt")) {
						index3 = 5;
					} else if(tempString.endsWith("-7.txt")) {
						index3 = 6;
					} else if(tempString.endsWith("-8.txt")) {
						index3 = 7;
					} else if(tempString.endsWith("-9.txt")) {
						index3 = 8;
					} else if(tempString.endsWith("-10.txt")) {
						index3 = 9;
					} else {
						System.out.println("Error in determining output file number. Processing file name: " + files[i].getName());
						break;
					}
					loop = 2;
					continue;
				}
				
				// A precision line sets the even Skart column (0, 2 and so on up to 10), and the
				// Node= prefix sets the five-row block. The comma after the number keeps Node=15
				// from matching Node=1500 and Node=100 from matching Node=1000.
				if(tempString.contains("precision=0.01")){
					index2 = 0;
					if(tempString.startsWith("Node=15,")) index1 = 0;
					else if(tempString.startsWith("Node=20,")) index1 = 1;
					else if(tempString.startsWith("Node=30,")) index1 = 2;
					else if(tempString.startsWith("Node=50,")) index1 = 3;
					else if(tempString.startsWith("Node=80,")) index1 = 4;
					else if(tempString.startsWith("Node=100,")) index1 = 5;
					else if(tempString.startsWith("Node=200,")) index1 = 6;
					else if(tempString.startsWith("Node=300,")) index1 = 7;
					else if(tempString.startsWith("Node=500,")) index1 = 8;
					else if(tempString.startsWith("Node=1000,")) index1 = 9;
					else if(tempString.startsWith("Node=1500,")) index1 = 10;
					continue;
				}
				if(tempString.contains("precision=0.0050")){
					index2 = 2;
					if(tempString.startsWith("Node=15,")) index1 = 0;
					else if(tempString.startsWith("Node=20,")) index1 = 1;
					else if(tempString.startsWith("Node=30,")) index1 = 2;
					else if(tempString.startsWith("Node=50,")) index1 = 3;
					else if(tempString.startsWith("Node=80,")) index1 = 4;
					else if(tempString.startsWith("Node=100,")) index1 = 5;
					else if(tempString.startsWith("Node=200,")) index1 = 6;
					else if(tempString.startsWith("Node=300,")) index1 = 7;
					else if(tempString.startsWith("Node=500,")) index1 = 8;
					else if(tempString.startsWith("Node=1000,")) index1 = 9;
					else if(tempString.startsWith("Node=1500,")) index1 = 10;
					continue;
				}
				if(tempString.contains("precision=0.0010")){
					index2 = 4;
					if(tempString.startsWith("Node=15,")) index1 = 0;
					else if(tempString.startsWith("Node=20,")) index1 = 1;
					else if(tempString.startsWith("Node=30,")) index1 = 2;
					else if(tempString.startsWith("Node=50,")) index1 = 3;
					else if(tempString.startsWith("Node=80,")) index1 = 4;
					else if(tempString.startsWith("Node=100,")) index1 = 5;
					else if(tempString.startsWith("Node=200,")) index1 = 6;
					else if(tempString.startsWith("Node=300,")) index1 = 7;
					else if(tempString.startsWith("Node=500,")) index1 = 8;
					else if(tempString.startsWith("Node=1000,")) index1 = 9;
					else if(tempString.startsWith("Node=1500,")) index1 = 10;
					continue;
				}
				if(tempString.contains("precision=5.0E-4")){
					index2 = 6;
					if(tempString.startsWith("Node=15,")) index1 = 0;
					else if(tempString.startsWith("Node=20,")) index1 = 1;
					else if(tempString.startsWith("Node=30,")) index1 = 2;
					else if(tempString.startsWith("Node=50,")) index1 = 3;
					else if(tempString.startsWith("Node=80,")) index1 = 4;
					else if(tempString.startsWith("Node=100,")) index1 = 5;
					else if(tempString.startsWith("Node=200,")) index1 = 6;
					else if(tempString.startsWith("Node=300,")) index1 = 7;
					else if(tempString.startsWith("Node=500,")) index1 = 8;
					else if(tempString.startsWith("Node=1000,")) index1 = 9;
					else if(tempString.startsWith("Node=1500,")) index1 = 10;
					continue;
				}
				if(tempString.contains("precision=1.0E-4")){
					index2 = 8;
					if(tempString.startsWith("Node=15,")) index1 = 0;
					else if(tempString.startsWith("Node=20,")) index1 = 1;
					else if(tempString.startsWith("Node=30,")) index1 = 2;
					else if(tempString.startsWith("Node=50,")) index1 = 3;
					else if(tempString.startsWith("Node=80,")) index1 = 4;
					else if(tempString.startsWith("Node=100,")) index1 = 5;
					else if(tempString.startsWith("Node=200,")) index1 = 6;
					else if(tempString.startsWith("Node=300,")) index1 = 7;
					else if(tempString.startsWith("Node=500,")) index1 = 8;
					else if(tempString.startsWith("Node=1000,")) index1 = 9;
					else if(tempString.startsWith("Node=1500,")) index1 = 10;
					continue;
				}
				if(tempString.contains("precision=5.0E-5")){
					index2 = 10;
					if(tempString.startsWith("Node=15,")) index1 = 0;
					else if(tempString.startsWith("Node=20,")) index1 = 1;
					else if(tempString.startsWith("Node=30,")) index1 = 2;
					else if(tempString.startsWith("Node=50,")) index1 = 3;
					else if(tempString.startsWith("Node=80,")) index1 = 4;
					else if(tempString.startsWith("Node=100,")) index1 = 5;
					else if(tempString.startsWith("Node=200,")) index1 = 6;
					else if(tempString.startsWith("Node=300,")) index1 = 7;
					else if(tempString.startsWith("Node=500,")) index1 = 8;
					else if(tempString.startsWith("Node=1000,")) index1 = 9;
					else if(tempString.startsWith("Node=1500,")) index1 = 10;
					continue;
				}
				if(tempString.contains("Skart result:")){
					// A missing index is only reported; the store below then uses -1 and throws
					// ArrayIndexOutOfBoundsException.
					if(index1 == -1 || index2 == -1 ||index3 == -1) {
						System.out.println("Error happens in file " + files[i].getName());
					}
					reader.readLine();
					tempString = reader.readLine();
					if(tempString == null) break;
					spl = tempString.split("[\t ]");
					result[index1*5][index2][index3] = Double.parseDouble(spl[3]);
					tempString = reader.readLine();
					if(tempString == null) break;
					spl = tempString.split("[\t ]");
					result[index1*5+1][index2][index3] = Double.parseDouble(spl[2]);
					tempString = reader.readLine();
					tempString = reader.readLine();
					tempString = reader.readLine(); 
					if(tempString == null) break;
					spl = tempString.split("[\t ]");
					result[index1*5+2][index2][index3] = Double.parseDouble(spl[4]);
					tempString = reader.readLine(); 
					tempString = reader.readLine(); 
					if(tempString == null) break;
					spl = tempString.split("[\t ]");
					result[index1*5+3][index2][index3] = Double.parseDouble(spl[3]);
					tempString = reader.readLine(); 
					if(tempString == null) break;
					spl = tempString.split("[\t ]");
					result[index1*5+4][index2][index3] = Double.parseDouble(spl[3]);
					continue;
				}
				if(tempString.contains("Two state result:")){
					tempString = reader.readLine();
					tempString = reader.readLine();
					tempString = reader.readLine();
					if(tempString == null) break;
					spl = tempString.split("[\t ]");
					result[index1*5][index2+1][index3] = Double.parseDouble(spl[3]);
					tempString = reader.readLine();
					if(tempString == null) break;
					spl = tempString.split("[\t ]");
					result[index1*5+1][index2+1][index3] = Double.parseDouble(spl[2]);
					tempString = reader.readLine();
					if(tempString == null) break;
					spl = tempString.split("[\t ]");
					result[index1*5+2][index2+1][index3] = Double.parseDouble(spl[4]);
					tempString = reader.readLine(); 
					tempString = reader.readLine(); 
					if(tempString == null) break;
					spl = tempString.split("[\t ]");
					result[index1*5+3][index2+1][index3] = Double.parseDouble(spl[2]);
					continue;
				}
			}
		}
		// Each table has a blank line after every five rows, one group per node count. For
		// example, Node=80 at 1.0E-4 for model 3 puts its Skart value in row 20, column 8 of table
		// 2.
		for(int k = 0; k < outputFileNum; k++) {
			for(int i = 0;i < outputRowNum; i++){
				for(int j = 0; j < outputColumnNum; j++){
					pw[k].print(result[i][j][k]+"\t");
				}
				pw[k].println();
				if((i+1)%5 == 0) pw[k].println();
			}
			pw[k].close();
		}
	}
	
	/**
	 * Like solve3, but the tables are split by density (dense, between, sparse) taken from the
	 * Finish loading line. There are nine node counts up to 500 and a sixth precision of 8.0E-5.
	 * It also writes a flat summary file with one line per density, node count and precision.
	 */
	public void solve4(String inputFileFolder, String outputFile, boolean twostatebetter) throws Exception{
		int outputFileNum = 3;
		int outputRowNum = 45;
		int outputColumnNum = 12;
		double[][][] result = new double[outputRowNum][outputColumnNum][outputFileNum]; 
		BufferedReader reader = null;
		File f = null;
		String tempString = null;
		boolean ignore = false;

		f = new File(inputFileFolder);
		File[] files = f.listFiles();
		PrintWriter[] pw = new PrintWriter[outputFileNum];
		for(int i = 0; i < outputFileNum; i++) {
			pw[i] = new PrintWriter(new OutputStreamWriter(
					new FileOutputStream(outputFile+"_"+i+".out")), true);
		}
		PrintWriter pwmc = new PrintWriter(new OutputStreamWriter(
				new FileOutputStream(outputFile+"_mc.out")), true);
		
		String[] spl;
		String model = null;
		int loop = 1;   //first step
		int index1 = -1, index2 = -1, index3 = -1; 
		for (int i = 0; i < files.length; i++) {
			reader = new BufferedReader(new FileReader(files[i]));
			while ((tempString = reader.readLine()) != null) {
				// Each Finish loading line begins a new model and clears ignore. An unrecognised
				// density is reported and the rest of that file is skipped.
				if(tempString.startsWith("Finish loading")) {
					ignore = false;
					if(tempString.contains("-dense")) {
						index3 = 0;
					} else if(tempString.contains("-between")) {
						index3 = 1;
					} else if(tempString.contains("-sparse")) {
						index3 = 2;
					} else {
						System.out.println("Error in determining output file number. Processing file name: " + files[i].getName());
						break;
					}
					loop = 2;
					continue;
				}
				
				if(tempString.contains("precision=0.01")){
					index2 = 0;
					// An unlisted node count throws here, whereas solve3 keeps the previous block.
					if(tempString.startsWith("Node=15,")) index1 = 0;
					else if(tempString.startsWith("Node=30,")) index1 = 1;
					else if(tempString.startsWith("Node=80,")) index1 = 2;
					else if(tempString.startsWith("Node=100,")) index1 = 3;
					else if(tempString.startsWith("Node=150,")) index1 = 4;
					else if(tempString.startsWith("Node=200,")) index1 = 5;
					else if(tempString.startsWith("Node=300,")) index1 = 6;
					else if(tempString.startsWith("Node=400,")) index1 = 7;
					else if(tempString.startsWith("Node=500,")) index1 = 8;
					else throw new Exception("index1 cannot be determined!");
					continue;
				}
				if(tempString.contains("precision=0.0050")){
					index2 = 2;
					if(tempString.startsWith("Node=15,")) index1 = 0;
					else if(tempString.startsWith("Node=30,")) index1 = 1;
					else if(tempString.startsWith("Node=80,")) index1 = 2;
					else if(tempString.startsWith("Node=100,")) index1 = 3;
					else if(tempString.startsWith("Node=150,")) index1 = 4;
					else if(tempString.startsWith("Node=200,")) index1 = 5;
					else if(tempString.startsWith("Node=300,")) index1 = 6;
					else if(tempString.startsWith("Node=400,")) index1 = 7;
					else if(tempString.startsWith("Node=500,")) index1 = 8;
					else throw new Exception("index1 cannot be determined!");
					continue;
				}
				if(tempString.contains("precision=0.0010")){
					index2 = 4;
					if(tempString.startsWith("Node=15,")) index1 = 0;
					else if(tempString.startsWith("Node=30,")) index1 = 1;
					else if(tempString.startsWith("Node=80,")) index1 = 2;
					else if(tempString.startsWith("Node=100,")) index1 = 3;
					else if(tempString.startsWith("Node=150,")) index1 = 4;
					else if(tempString.startsWith("Node=200,")) index1 = 5;
					else if(tempString.startsWith("Node=300,")) index1 = 6;
					else if(tempString.startsWith("Node=400,")) index1 = 7;
					else if(tempString.startsWith("Node=500,")) index1 = 8;
					else throw new Exception("index1 cannot be determined!");
					continue;
				}
				if(tempString.contains("precision=5.0E-4")){
					index2 = 6;
					if(tempString.startsWith("Node=15,")) index1 = 0;
					else if(tempString.startsWith("Node=30,")) index1 = 1;
					else if(tempString.startsWith("Node=80,")) index1 = 2;
					else if(tempString.startsWith("Node=100,")) index1 = 3;
					else if(tempString.startsWith("Node=150,")) index1 = 4;
					else if(tempString.startsWith("Node=200,")) index1 = 5;
					else if(tempString.startsWith("Node=300,")) index1 = 6;
					else if(tempString.startsWith("Node=400,")) index1 = 7;
					else if(tempString.startsWith("Node=500,")) index1 = 8;
					else throw new Exception("index1 cannot be determined!");
					continue;
				}
				if(tempString.contains("precision=1.0E-4")){
					index2 = 8;
					if(tempString.startsWith("Node=15,")) index1 = 0;
					else if(tempString.startsWith("Node=30,")) index1 = 1;
					else if(tempString.startsWith("Node=80,")) index1 = 2;
					else if(tempString.startsWith("Node=100,")) index1 = 3;
					else if(tempString.startsWith("Node=150,")) index1 = 4;
					else if(tempString.startsWith("Node=200,")) index1 = 5;
					else if(tempString.startsWith("Node=300,")) index1 = 6;
					else if(tempString.startsWith("Node=400,")) index1 = 7;
					else if(tempString.startsWith("Node=500,")) index1 = 8;
					else throw new Exception("index1 cannot be determined!");
					continue;
				}
				if(tempString.contains("precision=8.0E-5")){
					index2 = 10;
					if(tempString.startsWith("Node=15,")) index1 = 0;
					else if(tempString.startsWith("Node=30,")) index1 = 1;
					else if(tempString.startsWith("Node=80,")) index1 = 2;
					else if(tempString.startsWith("Node=100,")) index1 = 3;
					else if(tempString.startsWith("Node=150,")) index1 = 4;
					else if(tempString.startsWith("Node=200,")) index1 = 5;
					else if(tempString.startsWith("Node=300,")) index1 = 6;
					else if(tempString.startsWith("Node=400,")) index1 = 7;
					else if(tempString.startsWith("Node=500,")) index1 = 8;
					else throw new Exception("index1 cannot be determined!");
					continue;
				}
				// After a precision=0.5 line, result blocks are skipped until the next Finish
				// loading line; a later precision line does not clear ignore.
				if(tempString.contains("precision=0.5")){
					ignore = true;
					continue;
				}
				if(!ignore&&tempString.contains("Skart result:")){
					if(index1 == -1 || index2 == -1 ||index3 == -1) {
						System.out.println("Error happens in file " + files[i].getName());
					}
					reader.readLine();
					tempString = reader.readLine();
					if(tempString == null) break;
					spl = tempString.split("[\t ]");
					result[index1*5][index2][index3] = Double.parseDouble(spl[3]);
					tempString = reader.readLine();
					if(tempString == null) break;
					spl = tempString.split("[\t ]");
					result[index1*5+1][index2][index3] = Double.parseDouble(spl[2]);
					tempString = reader.readLine();
					tempString = reader.readLine();
					tempString = reader.readLine(); 
					if(tempString == null) break;
					spl = tempString.split("[\t ]");
					result[index1*5+2][index2][index3] = Double.parseDouble(spl[4]);
					tempString = reader.readLine(); 
					tempString = reader.readLine(); 
					if(tempString == null) break;
					spl = tempString.split("[\t ]");
					result[index1*5+3][index2][index3] = Double.parseDouble(spl[3]);
					tempString = reader.readLine(); 
					if(tempString == null) break;
					spl = tempString.split("[\t ]");
					result[index1*5+4][index2][index3] = Double.parseDouble(spl[3]);
					continue;
				}
				if(!ignore && tempString.contains("Two state result:")){
					tempString = reader.readLine();
					tempString = reader.readLine();
					tempString = reader.readLine();
					if(tempString == null) break;
					spl = tempString.split("[\t ]");
					result[index1*5][index2+1][index3] = Double.parseDouble(spl[3]);
					tempString = reader.readLine();
					if(tempString == null) break;
					spl = tempString.split("[\t ]");
					result[index1*5+1][index2+1][index3] = Double.parseDouble(spl[2]);
					tempString = reader.readLine();
					if(tempString == null) break;
					spl = tempString.split("[\t ]");
					result[index1*5+2][index2+1][index3] = Double.parseDouble(spl[4]);
					tempString = reader.readLine(); 
					tempString = reader.readLine(); 
					if(tempString == null) break;
					spl = tempString.split("[\t ]");
					result[index1*5+3][index2+1][index3] = Double.parseDouble(spl[2]);
					continue;
				}
			}
		}
		for(int k = 0; k < outputFileNum; k++) {
			for(int i = 0;i < outputRowNum; i++){
				for(int j = 0; j < outputColumnNum; j++){
					pw[k].print(result[i][j][k]+"\t");
				}
				pw[k].println();
				if((i+1)%5 == 0) pw[k].println();
			}
			pw[k].close();
		}
		
		// Summary: table k maps to density 0.9, 0.5 or 0.1, each block of five rows to its node
		// count, and each column pair to its precision.
		double nodeNum = 0, precision = 0, density = 0;
		double LARGE = 1.1, DIFF = 10;
		for(int k = 0; k < outputFileNum; k++) {
			switch(k) {
			case 0: 
				density = 0.9; break;
			case 1:
				density = 0.5; break;
			case 2:
				density = 0.1; break;
			default:
				break;
			}
			for(int i = 0;i < outputRowNum; i+=5){
				switch(i/5){
				case 0:
					nodeNum = 15; break;
				case 1:
					nodeNum = 30; break;
				case 2:
					nodeNum = 80; break;
				case 3:
					nodeNum = 100; break;
				case 4:
					nodeNum = 150; break;
				case 5:
					nodeNum = 200; break;
				case 6:
					nodeNum = 300; break;
				case 7:
					nodeNum = 400; break;
				case 8:
					nodeNum = 500; break;
				default:
					break;
				}
				for(int j = 0; j < outputColumnNum; j+=2){
					switch(j/2){
					case 0:
						precision = 0.01; break;
					case 1:
						precision = 0.005; break;
					case 2:
						precision = 0.001; break;
					case 3:
						precision = 0.0005; break;
					case 4:
						precision = 0.0001; break;
					case 5:
						precision = 0.00008; break;
					default:
						break;
					}
					// The printed probability is the mean of row 5n+1 in the Skart and two-state
					// columns, followed by both row 5n+2 values. For example, density 0.5 (k 1),
					// 30 nodes (rows 5 to 9) and precision 0.001 (columns 2 and 3) average
					// result[6][2][1] and result[6][3][1].
					double probability = (result[i+1][j][k] + result[i+1][j+1][k])/2;
					pwmc.println(nodeNum +"\t" + precision + "\t" + probability + "\t" + density + "\t" + result[i+2][j][k] + "\t" + result[i+2][j+1][k]);
				}
			}
		}
		pwmc.close();
	}

	/**
	 * Same as solve4 for eight node counts from 15 to 2000, giving 40 rows per table.
	 */
	public void solve5(String inputFileFolder, String outputFile, boolean twostatebetter) throws Exception{
		int outputFileNum = 3;
		int outputRowNum = 40;
		int outputColumnNum = 12;
		double[][][] result = new double[outputRowNum][outputColumnNum][outputFileNum]; 
		BufferedReader reader = null;
		File f = null;
		String tempString = null;
		boolean ignore = false;

		f = new File(inputFileFolder);
		File[] files = f.listFiles();
		PrintWriter[] pw = new PrintWriter[outputFileNum];
		for(int i = 0; i < outputFileNum; i++) {
			pw[i] = new PrintWriter(new OutputStreamWriter(
					new FileOutputStream(outputFile+"_"+i+".out")), true);
		}
		PrintWriter pwmc = new PrintWriter(new OutputStreamWriter(
				new FileOutputStream(outputFile+"_mc.out")), true);
		
		String[] spl;
		String model = null;
		int loop = 1;   //first step
		int index1 = -1, index2 = -1, index3 = -1; 
		for (int i = 0; i < files.length; i++) {
			reader = new BufferedReader(new FileReader(files[i]));
			while ((tempString = reader.readLine()) != null) {
				if(tempString.startsWith("Finish loading")) {
					ignore = false;
					if(tempString.contains("-dense")) {
						index3 = 0;
					} else if(tempString.contains("-between")) {
						index3 = 1;
					} else if(tempString.contains("-sparse")) {
						index3 = 2;
					} else {
						System.out.println("Error in determining output file number. Processing file name: " + files[i].getName());
						break;
					}
					loop = 2;
					continue;
				}
				
				if(tempString.contains("precision=0.01")){
					index2 = 0;
					// The node list here is 15, 30, 80, 100, 200, 500, 1000 and 2000, and the
					// summary switch below must list the same counts in the same order.
					if(tempString.startsWith("Node=15,")) index1 = 0;
					else if(tempString.startsWith("Node=30,")) index1 = 1;
					else if(tempString.startsWith("Node=80,")) index1 = 2;
					else if(tempString.startsWith("Node=100,")) index1 = 3;
					else if(tempString.startsWith("Node=200,")) index1 = 4;
					else if(tempString.startsWith("Node=500,")) index1 = 5;
					else if(tempString.startsWith("Node=1000,")) index1 = 6;
					else if(tempString.startsWith("Node=2000,")) index1 = 7;
					else throw new Exception("index1 cannot be determined!");
					continue;
				}
				if(tempString.contains("precision=0.0050")){
					index2 = 2;
					if(tempString.startsWith("Node=15,")) index1 = 0;
					else if(tempString.startsWith("Node=30,")) index1 = 1;
					else if(tempString.startsWith("Node=80,")) index1 = 2;
					else if(tempString.startsWith("Node=100,")) index1 = 3;
					else if(tempString.startsWith("Node=200,")) index1 = 4;
					else if(tempString.startsWith("Node=500,")) index1 = 5;
					else if(tempString.startsWith("Node=1000,")) index1 = 6;
					else if(tempString.startsWith("Node=2000,")) index1 = 7;
					else throw new Exception("index1 cannot be determined!");
					continue;
				}
				if(tempString.contains("precision=0.0010")){
					index2 = 4;
					if(tempString.startsWith("Node=15,")) index1 = 0;
					else if(tempString.startsWith("Node=30,")) index1 = 1;
					else if(tempString.startsWith("Node=80,")) index1 = 2;
					else if(tempString.startsWith("Node=100,")) index1 = 3;
					else if(tempString.startsWith("Node=200,")) index1 = 4;
					else if(tempString.startsWith("Node=500,")) index1 = 5;
					else if(tempString.startsWith("Node=1000,")) index1 = 6;
					else if(tempString.startsWith("Node=2000,")) index1 = 7;
					else throw new Exception("index1 cannot be determined!");
					continue;
				}
				if(tempString.contains("precision=5.0E-4")){
					index2 = 6;
					if(tempString.startsWith("Node=15,")) index1 = 0;
					else if(tempString.startsWith("Node=30,")) index1 = 1;
					else if(tempString.startsWith("Node=80,")) index1 = 2;
					else if(tempString.startsWith("Node=100,")) index1 = 3;
					else if(tempString.startsWith("Node=200,")) index1 = 4;
					else if(tempString.startsWith("Node=500,")) index1 = 5;
					else if(tempString.startsWith("Node=1000,")) index1 = 6;
					else if(tempString.startsWith("Node=2000,")) index1 = 7;
					else throw new Exception("index1 cannot be determined!");
					continue;
				}
				if(tempString.contains("precision=1.0E-4")){
					index2 = 8;
					if(tempString.startsWith("Node=15,")) index1 = 0;
					else if(tempString.startsWith("Node=30,")) index1 = 1;
					else if(tempString.startsWith("Node=80,")) index1 = 2;
					else if(tempString.startsWith("Node=100,")) index1 = 3;
					else if(tempString.startsWith("Node=200,")) index1 = 4;
					else if(tempString.startsWith("Node=500,")) index1 = 5;
					else if(tempString.startsWith("Node=1000,")) index1 = 6;
					else if(tempString.startsWith("Node=2000,")) index1 = 7;
					else throw new Exception("index1 cannot be determined!");
					continue;
				}
				if(tempString.contains("precision=8.0E-5")){
					index2 = 10;
					if(tempString.startsWith("Node=15,")) index1 = 0;
					else if(tempString.startsWith("Node=30,")) index1 = 1;
					else if(tempString.startsWith("Node=80,")) index1 = 2;
					else if(tempString.startsWith("Node=100,")) index1 = 3;
					else if(tempString.startsWith("Node=200,")) index1 = 4;
					else if(tempString.startsWith("Node=500,")) index1 = 5;
					else if(tempString.startsWith("Node=1000,")) index1 = 6;
					else if(tempString.startsWith("Node=2000,")) index1 = 7;
					else throw new Exception("index1 cannot be determined!");
					continue;
				}
				if(tempString.contains("precision=0.5")){
					ignore = true;
					continue;
				}
				if(!ignore&&tempString.contains("Skart result:")){
					if(index1 == -1 || index2 == -1 ||index3 == -1) {
						System.out.println("Error happens in file " + files[i].getName());
					}
					reader.readLine();
					tempString = reader.readLine();
					if(tempString == null) break;
					spl = tempString.split("[\t ]");
					result[index1*5][index2][index3] = Double.parseDouble(spl[3]);
					tempString = reader.readLine();
					if(tempString == null) break;
					spl = tempString.split("[\t ]");
					result[index1*5+1][index2][index3] = Double.parseDouble(spl[2]);
					tempString = reader.readLine();
					tempString = reader.readLine();
					tempString = reader.readLine(); 
					if(tempString == null) break;
					spl = tempString.split("[\t ]");
					result[index1*5+2][index2][index3] = Double.parseDouble(spl[4]);
					tempString = reader.readLine(); 
					tempString = reader.readLine(); 
					if(tempString == null) break;
					spl = tempString.split("[\t ]");
					result[index1*5+3][index2][index3] = Double.parseDouble(spl[3]);
					tempString = reader.readLine(); 
					if(tempString == null) break;
					spl = tempString.split("[\t ]");
					result[index1*5+4][index2][index3] = Double.parseDouble(spl[3]);
					continue;
				}
				if(!ignore && tempString.contains("Two state result:")){
					tempString = reader.readLine();
					tempString = reader.readLine();
					tempString = reader.readLine();
					if(tempString == null) break;
					spl = tempString.split("[\t ]");
					result[index1*5][index2+1][index3] = Double.parseDouble(spl[3]);
					tempString = reader.readLine();
					if(tempString == null) break;
					spl = tempString.split("[\t ]");
					result[index1*5+1][index2+1][index3] = Double.parseDouble(spl[2]);
					tempString = reader.readLine();
					if(tempString == null) break;
					spl = tempString.split("[\t ]");
					result[index1*5+2][index2+1][index3] = Double.parseDouble(spl[4]);
					tempString = reader.readLine(); 
					tempString = reader.readLine(); 
					if(tempString == null) break;
					spl = tempString.split("[\t ]");
					result[index1*5+3][index2+1][index3] = Double.parseDouble(spl[2]);
					continue;
				}
			}
		}
		for(int k = 0; k < outputFileNum; k++) {
			for(int i = 0;i < outputRowNum; i++){
				for(int j = 0; j < outputColumnNum; j++){
					pw[k].print(result[i][j][k]+"\t");
				}
				pw[k].println();
				if((i+1)%5 == 0) pw[k].println();
			}
			pw[k].close();
		}
		
		double nodeNum = 0, precision = 0, density = 0;
		double LARGE = 1.1, DIFF = 10;
		for(int k = 0; k < outputFileNum; k++) {
			switch(k) {
			case 0: 
				density = 0.9; break;
			case 1:
				density = 0.5; break;
			case 2:
				density = 0.1; break;
			default:
				break;
			}
			for(int i = 0;i < outputRowNum; i+=5){
				switch(i/5){
				case 0:
					nodeNum = 15; break;
				case 1:
					nodeNum = 30; break;
				case 2:
					nodeNum = 80; break;
				case 3:
					nodeNum = 100; break;
				case 4:
					nodeNum = 200; break;
				case 5:
					nodeNum = 500; break;
				case 6:
					nodeNum = 1000; break;
				case 7:
					nodeNum = 2000; break;
				default:
					break;
				}
				for(int j = 0; j < outputColumnNum; j+=2){
					switch(j/2){
					case 0:
						precision = 0.01; break;
					case 1:
						precision = 0.005; break;
					case 2:
						precision = 0.001; break;
					case 3:
						precision = 0.0005; break;
					case 4:
						precision = 0.0001; break;
					case 5:
						precision = 0.00008; break;
					default:
						break;
					}
					// For example, 1000 nodes is block 6, rows 30 to 34, so its probability
					// averages row 31 of the two columns and its last two values come from row 32.
					double probability = (result[i+1][j][k] + result[i+1][j+1][k])/2;
					pwmc.println(nodeNum +"\t" + precision + "\t" + probability + "\t" + density + "\t" + result[i+2][j][k] + "\t" + result[i+2][j+1][k]);
				}
			}
		}
		pwmc.close();
	}
	
	/**
	 * Same as solve4 for ten node counts from 15 to 2000 and seven precisions, giving 50 by 14
	 * tables; the seventh precision, 5.0E-5, uses columns 12 and 13.
	 */
	public void solve6(String inputFileFolder, String outputFile, boolean twostatebetter) throws Exception{
		int outputFileNum = 3;
		int outputRowNum = 50;
		int outputColumnNum = 14;
		double[][][] result = new double[outputRowNum][outputColumnNum][outputFileNum]; 
		BufferedReader reader = null;
		File f = null;
		String tempString = null;
		boolean ignore = false;

		f = new File(inputFileFolder);
		File[] files = f.listFiles();
		PrintWriter[] pw = new PrintWriter[outputFileNum];
		for(int i = 0; i < outputFileNum; i++) {
			pw[i] = new PrintWriter(new OutputStreamWriter(
					new FileOutputStream(outputFile+"_"+i+".out")), true);
		}
		PrintWriter pwmc = new PrintWriter(new OutputStreamWriter(
				new FileOutputStream(outputFile+"_mc.out")), true);
		
		String[] spl;
		String model = null;
		int loop = 1;   //first step
		int index1 = -1, index2 = -1, index3 = -1; 
		for (int i = 0; i < files.length; i++) {
			reader = new BufferedReader(new FileReader(files[i]));
			while ((tempString = reader.readLine()) != null) {
				if(tempString.startsWith("Finish loading")) {
					ignore = false;
					if(tempString.contains("-dense")) {
						index3 = 0;
					} else if(tempString.contains("-between")) {
						index3 = 1;
					} else if(tempString.contains("-sparse")) {
						index3 = 2;
					} else {
						System.out.println("Error in determining output file number. Processing file name: " + files[i].getName());
						break;
					}
					loop = 2;
					continue;
				}
				
				if(tempString.contains("precision=0.01")){
					index2 = 0;
					if(tempString.startsWith("Node=15,")) index1 = 0;
					else if(tempString.startsWith("Node=20,")) index1 = 1;
					else if(tempString.startsWith("Node=30,")) index1 = 2;
					else if(tempString.startsWith("Node=50,")) index1 = 3;
					else if(tempString.startsWith("Node=80,")) index1 = 4;
					else if(tempString.startsWith("Node=100,")) index1 = 5;
					else if(tempString.startsWith("Node=200,")) index1 = 6;
					else if(tempString.startsWith("Node=500,")) index1 = 7;
					else if(tempString.startsWith("Node=1000,")) index1 = 8;
					else if(tempString.startsWith("Node=2000,")) index1 = 9;
					else throw new Exception("index1 cannot be determined!");
					continue;
				}
				if(tempString.contains("precision=0.0050")){
					index2 = 2;
					if(tempString.startsWith("Node=15,")) index1 = 0;
					else if(tempString.startsWith("Node=20,")) index1 = 1;
					else if(tempString.startsWith("Node=30,")) index1 = 2;
					else if(tempString.startsWith("Node=50,")) index1 = 3;
					else if(tempString.startsWith("Node=80,")) index1 = 4;
					else if(tempString.startsWith("Node=100,")) index1 = 5;
					else if(tempString.startsWith("Node=200,")) index1 = 6;
					else if(tempString.startsWith("Node=500,")) index1 = 7;
					else if(tempString.startsWith("Node=1000,")) index1 = 8;
					else if(tempString.startsWith("Node=2000,")) index1 = 9;
					else throw new Exception("index1 cannot be determined!");
					continue;
				}
				if(tempString.contains("precision=0.0010")){
					index2 = 4;
					if(tempString.startsWith("Node=15,")) index1 = 0;
					else if(tempString.startsWith("Node=20,")) index1 = 1;
					else if(tempString.startsWith("Node=30,")) index1 = 2;
					else if(tempString.startsWith("Node=50,")) index1 = 3;
					else if(tempString.startsWith("Node=80,")) index1 = 4;
					else if(tempString.startsWith("Node=100,")) index1 = 5;
					else if(tempString.startsWith("Node=200,")) index1 = 6;
					else if(tempString.startsWith("Node=500,")) index1 = 7;
					else if(tempString.startsWith("Node=1000,")) index1 = 8;
					else if(tempString.startsWith("Node=2000,")) index1 = 9;
					else throw new Exception("index1 cannot be determined!");
					continue;
				}
				if(tempString.contains("precision=5.0E-4")){
					index2 = 6;
					if(tempString.startsWith("Node=15,")) index1 = 0;
					else if(tempString.startsWith("Node=20,")) index1 = 1;
					else if(tempString.startsWith("Node=30,")) index1 = 2;
					else if(tempString.startsWith("Node=50,")) index1 = 3;
					else if(tempString.startsWith("Node=80,")) index1 = 4;
					else if(tempString.startsWith("Node=100,")) index1 = 5;
					else if(tempString.startsWith("Node=200,")) index1 = 6;
					else if(tempString.startsWith("Node=500,")) index1 = 7;
					else if(tempString.startsWith("Node=1000,")) index1 = 8;
					else if(tempString.startsWith("Node=2000,")) index1 = 9;
					else throw new Exception("index1 cannot be determined!");
					continue;
				}
				if(tempString.contains("precision=1.0E-4")){
					index2 = 8;
					if(tempString.startsWith("Node=15,")) index1 = 0;
					else if(tempString.startsWith("Node=20,")) index1 = 1;
					else if(tempString.startsWith("Node=30,")) index1 = 2;
					else if(tempString.startsWith("Node=50,")) index1 = 3;
					else if(tempString.startsWith("Node=80,")) index1 = 4;
					else if(tempString.startsWith("Node=100,")) index1 = 5;
					else if(tempString.startsWith("Node=200,")) index1 = 6;
					else if(tempString.startsWith("Node=500,")) index1 = 7;
					else if(tempString.startsWith("Node=1000,")) index1 = 8;
					else if(tempString.startsWith("Node=2000,")) index1 = 9;
					else throw new Exception("index1 cannot be determined!");
					continue;
				}
				if(tempString.contains("precision=8.0E-5")){
					index2 = 10;
					if(tempString.startsWith("Node=15,")) index1 = 0;
					else if(tempString.startsWith("Node=20,")) index1 = 1;
					else if(tempString.startsWith("Node=30,")) index1 = 2;
					else if(tempString.startsWith("Node=50,")) index1 = 3;
					else if(tempString.startsWith("Node=80,")) index1 = 4;
					else if(tempString.startsWith("Node=100,")) index1 = 5;
					else if(tempString.startsWith("Node=200,")) index1 = 6;
					else if(tempString.startsWith("Node=500,")) index1 = 7;
					else if(tempString.startsWith("Node=1000,")) index1 = 8;
					else if(tempString.startsWith("Node=2000,")) index1 = 9;
					else throw new Exception("index1 cannot be determined!");
					continue;
				}
				// Matched on its full text, so 5.0E-5 and 8.0E-5 each land in their own column
				// pair.
				if(tempString.contains("precision=5.0E-5")){
					index2 = 12;
					if(tempString.startsWith("Node=15,")) index1 = 0;
					else if(tempString.startsWith("Node=20,")) index1 = 1;
					else if(tempString.startsWith("Node=30,")) index1 = 2;
					else if(tempString.startsWith("Node=50,")) index1 = 3;
					else if(tempString.startsWith("Node=80,")) index1 = 4;
					else if(tempString.startsWith("Node=100,")) index1 = 5;
					else if(tempString.startsWith("Node=200,")) index1 = 6;
					else if(tempString.startsWith("Node=500,")) index1 = 7;
					else if(tempString.startsWith("Node=1000,")) index1 = 8;
					else if(tempString.startsWith("Node=2000,")) index1 = 9;
					else throw new Exception("index1 cannot be determined!");
					continue;
				}
				if(tempString.contains("precision=0.5")){
					ignore = true;
					continue;
				}
				if(!ignore&&tempString.contains("Skart result:")){
					if(index1 == -1 || index2 == -1 ||index3 == -1) {
						System.out.println("Error happens in file " + files[i].getName());
					}
					reader.readLine();
					tempString = reader.readLine();
					if(tempString == null) break;
					spl = tempString.split("[\t ]");
					result[index1*5][index2][index3] = Double.parseDouble(spl[3]);
					tempString = reader.readLine();
					if(tempString == null) break;
					spl = tempString.split("[\t ]");
					result[index1*5+1][index2][index3] = Double.parseDouble(spl[2]);
					tempString = reader.readLine();
					tempString = reader.readLine();
					tempString = reader.readLine(); 
					if(tempString == null) break;
					spl = tempString.split("[\t ]");
					result[index1*5+2][index2][index3] = Double.parseDouble(spl[4]);
					tempString = reader.readLine(); 
					tempString = reader.readLine(); 
					if(tempString == null) break;
					spl = tempString.split("[\t ]");
					result[index1*5+3][index2][index3] = Double.parseDouble(spl[3]);
					tempString = reader.readLine(); 
					if(tempString == null) break;
					spl = tempString.split("[\t ]");
					result[index1*5+4][index2][index3] = Double.parseDouble(spl[3]);
					continue;
				}
				if(!ignore && tempString.contains("Two state result:")){
					tempString = reader.readLine();
					tempString = reader.readLine();
					tempString = reader.readLine();
					if(tempString == null) break;
					spl = tempString.split("[\t ]");
					result[index1*5][index2+1][index3] = Double.parseDouble(spl[3]);
					tempString = reader.readLine();
					if(tempString == null) break;
					spl = tempString.split("[\t ]");
					result[index1*5+1][index2+1][index3] = Double.parseDouble(spl[2]);
					tempString = reader.readLine();
					if(tempString == null) break;
					spl = tempString.split("[\t ]");
					result[index1*5+2][index2+1][index3] = Double.parseDouble(spl[4]);
					tempString = reader.readLine(); 
					tempString = reader.readLine(); 
					if(tempString == null) break;
					spl = tempString.split("[\t ]");
					result[index1*5+3][index2+1][index3] = Double.parseDouble(spl[2]);
					continue;
				}
			}
		}
		for(int k = 0; k < outputFileNum; k++) {
			for(int i = 0;i < outputRowNum; i++){
				for(int j = 0; j < outputColumnNum; j++){
					pw[k].print(result[i][j][k]+"\t");
				}
				pw[k].println();
				if((i+1)%5 == 0) pw[k].println();
			}
			pw[k].close();
		}
		
		double nodeNum = 0, precision = 0, density = 0;
		double LARGE = 1.1, DIFF = 10;
		for(int k = 0; k < outputFileNum; k++) {
			switch(k) {
			case 0: 
				density = 0.9; break;
			case 1:
				density = 0.5; break;
			case 2:
				density = 0.1; break;
			default:
				break;
			}
			for(int i = 0;i < outputRowNum; i+=5){
				switch(i/5){
				case 0:
					nodeNum = 15; break;
				case 1:
					nodeNum = 20; break;
				case 2:
					nodeNum = 30; break;
				case 3:
					nodeNum = 50; break;
				case 4:
					nodeNum = 80; break;
				case 5:
					nodeNum = 100; break;
				case 6:
					nodeNum = 200; break;
				case 7:
					nodeNum = 500; break;
				case 8:
					nodeNum = 1000; break;
				case 9:
					nodeNum = 2000; break;
				default:
					break;
				}
				for(int j = 0; j < outputColumnNum; j+=2){
					switch(j/2){
					case 0:
						precision = 0.01; break;
					case 1:
						precision = 0.005; break;
					case 2:
						precision = 0.001; break;
					case 3:
						precision = 0.0005; break;
					case 4:
						precision = 0.0001; break;
					case 5:
						precision = 0.00008; break;
					// The seventh precision pair, columns 12 and 13, is filled only in this
					// variant.
					case 6:
						precision = 0.00005; break;
					default:
						break;
					}
					double probability = (result[i+1][j][k] + result[i+1][j+1][k])/2;
					pwmc.println(nodeNum +"\t" + precision + "\t" + probability + "\t" + density + "\t" + result[i+2][j][k] + "\t" + result[i+2][j+1][k]);
				}
			}
		}
		pwmc.close();
	}

	/**
	 * Writes one row per run from logs whose runs start with a PBN node96 test line. The row holds
	 * the test line's tokens, then precision, sample size, point value and selection probability
	 * as they appear, and the Cpu time cost line ends it.
	 */
	public void solvePBN96(String inputFileFolder, String outputFileName) throws Exception{
		BufferedReader reader = null;
		File f = null;
		String tempString = null;
		f = new File(inputFileFolder);
		File[] files = f.listFiles();
		PrintWriter pw = new PrintWriter(new OutputStreamWriter(
				new FileOutputStream(outputFileName)), true);
		// lineDone is false while a row is open. A new test line with a row still open throws, and
		// any value line outside a row throws, so each run must end with its time line.
		boolean lineDone = true;
		for (int i = 0; i < files.length; i++) {
			if (files[i].isFile()) {
				reader = new BufferedReader(new FileReader(files[i]));
				while ((tempString = reader.readLine()) != null) {
					if(tempString.startsWith("PBN node96 test")) {
						if(!lineDone) throw new Exception("Not finishing the previous line.");
						lineDone = false;
						// Split on tab, = and space, tokens 4 and 7 of the test line go first in
						// the row.
						String[] spl = tempString.split("[\t= ]");
						pw.print(spl[4] + "\t" + spl[7] + "\t");
						continue;
					}
					if(tempString.startsWith("Finish loading PBN model")) {
						continue;
					} else if(tempString.startsWith("precision=")) {
						if(lineDone)throw new Exception("Error in determine precision."); 
						String[] spl = tempString.split("[\t=, ]");
						pw.print(spl[1] + "\t");
						continue;
					} else if(tempString.startsWith("Avg. sample size")) {
						if(lineDone)throw new Exception("Error in determine sample size."); 
						String[] spl = tempString.split("[\t= ]");
						pw.print(spl[3] + "\t");
						continue;
					} else if(tempString.startsWith("Avg. point")) {
						if(lineDone)throw new Exception("Error in determine point."); 
						String[] spl = tempString.split("[\t= ]");
						pw.print(spl[2] + "\t");
						continue;
					} else if(tempString.startsWith("Cpu time cost")) {
						if(lineDone)throw new Exception("Error in determine time cost."); 
						String[] spl = tempString.split("[\t= ]");
						// println ends the row, and with autoflush on, the row reaches the file at
						// this point.
						pw.println(spl[3] + "\t");
						lineDone = true;
						continue;
					} else if(tempString.startsWith("The selection probability of N")) {
						if(lineDone)throw new Exception("Error in determine selection probability."); 
						String[] spl = tempString.split("[\t= ]");
						pw.print(spl[8] + "\t");
						continue;
					} 
				}
				// A file that ends inside a row gets its line closed here, so the next file starts
				// a fresh row.
				if(!lineDone) {
					pw.println();
					lineDone = true;
				}
			}
		}
	}
	
	/**
	 * Same row format as solvePBN96, but a row opens at the Finish loading PBN model line.
	 */
	public void solvePBN96_2(String inputFileFolder, String outputFileName) throws Exception{
		BufferedReader reader = null;
		File f = null;
		String tempString = null;
		f = new File(inputFileFolder);
		File[] files = f.listFiles();
		PrintWriter pw = new PrintWriter(new OutputStreamWriter(
				new FileOutputStream(outputFileName)), true);
		String[][] output = new String[160][6];
		String[] spl;
		boolean lineDone = true;
		for (int i = 0; i < files.length; i++) {
			if (files[i].isFile()) {
				reader = new BufferedReader(new FileReader(files[i]));
				while ((tempString = reader.readLine()) != null) {
					if(tempString.startsWith("Finish loading PBN model")) {
						if(!lineDone) throw new Exception("Not finishing the previous line.");
						lineDone = false;
						spl = tempString.split("[\t= ]");
						// When the loading line has more than six tokens, its tokens 5 and 8 name
						// the row; otherwise the first two hyphen-separated parts of the file name
						// do.
						if(spl.length > 6)
							pw.print(spl[5] + "\t" + spl[8] + "\t");
						else {
							spl = files[i].getName().split("-");
							pw.print(spl[0] + "\t" + spl[1] + "\t");
						}
						continue;
					} 
					if(tempString.startsWith("precision=")) {
						if(lineDone)throw new Exception("Error in determine precision."); 
						spl = tempString.split("[\t=, ]");
						pw.print(spl[1] + "\t");
						continue;
					} 
					if(tempString.startsWith("Avg. sample size")) {
						if(lineDone)throw new Exception("Error in determine sample size."); 
						spl = tempString.split("[\t= ]");
						pw.print(spl[3] + "\t");
						continue;
					} 
					if(tempString.startsWith("Avg. point")) {
						if(lineDone)throw new Exception("Error in determine point."); 
						spl = tempString.split("[\t= ]");
						pw.print(spl[2] + "\t");
						continue;
					} 
					if(tempString.startsWith("Cpu time cost")) {
						if(lineDone)throw new Exception("Error in determine time cost."); 
						spl = tempString.split("[\t= ]");
						pw.println(spl[3] + "\t");
						lineDone = true;
						continue;
					} 
					if(tempString.startsWith("The selection probability of N")) {
						if(lineDone)throw new Exception("Error in determine selection probability."); 
						spl = tempString.split("[\t= ]");
						pw.print(spl[8] + "\t");
						continue;
					} 
				}
				if(!lineDone) {
					pw.println();
					lineDone = true;
				}
			}
		}
	}
	
	/**
	 * Writes one line per property result: the model token from the test line, a property label
	 * built from the property number, the next line copied whole, and the time from the latest
	 * Total time cost line.
	 */
	public void solvePBN96_parallel(String inputFileFolder, String outputFileName) throws Exception{
		BufferedReader reader = null;
		File f = null;
		String tempString = null;
		f = new File(inputFileFolder);
		File[] files = f.listFiles();
		PrintWriter pw = new PrintWriter(new OutputStreamWriter(
				new FileOutputStream(outputFileName)), true);
		String[][] output = new String[160][6];
		String[] spl;
		boolean lineDone = true;
		String timecost = null;
		String model = null;
		String property = null;
		for (int i = 0; i < files.length; i++) {
			if (files[i].isFile()) {
				reader = new BufferedReader(new FileReader(files[i]));
				while ((tempString = reader.readLine()) != null) {
					if(tempString.startsWith("PBN node96 test")) {
						if(!lineDone) throw new Exception("Not finishing the previous line.");
						lineDone = false;
						spl = tempString.split("[\t= ]");
						model = spl[4];
						pw.print(spl[4] + "\t");
						continue;
					} 
					// The time is only stored here and is printed with each following property, so
					// it must appear before the property lines it belongs to.
					if(tempString.startsWith("Total time cost")) {
						spl = tempString.split("[ ]");
						timecost = spl[3];
						continue;
					} 
					// The property number is token 1 after splitting on colon and space, and the
					// line after it is printed unchanged.
					if(tempString.startsWith("Property ")) {
						spl = tempString.split("[: ]");
						pw.print("property_96_3_all_" + spl[1] + "\t");
						property = spl[1];
					    tempString = reader.readLine();
					    spl = tempString.split("[\t=, ]");
					    pw.println(tempString + "\t" + timecost);
					    // Property 7 closes the model's group. Any other property starts the next
					    // line with the model name again, ready for the next property.
					    if(property.equals("7")) {
					    	lineDone = true;
					    	continue;
					    } else {
					    	 pw.print(model + "\t");
					    	 continue;
					    }
					} 
				}
			}
		}
	}
	
	/**
	 * Fills a 32-row table of MCMAS timings. Each model line picks a row from its node count, max
	 * and dis parts, and a column from its method word. Later lines of the same run fill that
	 * row's counts and time.
	 */
	public void solveMcmas(String inputFileFolder, String outputFileName) throws Exception{
		BufferedReader reader = null;
		File f = null;
		String tempString = null;
		f = new File(inputFileFolder);
		File[] files = f.listFiles();
		PrintWriter pw = new PrintWriter(new OutputStreamWriter(
				new FileOutputStream(outputFileName)), true);
		boolean lineDone = true;
		double[][] results = new double[32][4];
		int[][] statesNum = new int[32][2];
		int times1 = 0, times2, times3, row = 0, column = 0;
		String[] spl;
		for (int i = 0; i < files.length; i++) {
			reader = new BufferedReader(new FileReader(files[i]));
			while ((tempString = reader.readLine()) != null) {
				if (tempString.startsWith("model/")) {
					// The path splits on whitespace, dot, underscore and hyphen. Token 1 is the
					// node count, mapped to 0 to 7; token 3 is max2 or something else; token 4 is
					// dis1 or something else. An unlisted node count keeps the previous value.
					spl = tempString.split("[\\s\\._-]");
					if (spl[1].equals("50"))
						times1 = 0;
					else if (spl[1].equals("60"))
						times1 = 1;
					else if (spl[1].equals("70"))
						times1 = 2;
					else if (spl[1].equals("80"))
						times1 = 3;
					else if (spl[1].equals("90"))
						times1 = 4;
					else if (spl[1].equals("100"))
						times1 = 5;
					else if (spl[1].equals("150"))
						times1 = 6;
					else if (spl[1].equals("200"))
						times1 = 7;
					
					if (spl[3].equals("max2")) {
						times2 = 0;
					} else {
						times2 = 1;
					}
					if (spl[4].equals("dis1")) {
						times3 = 0;
					} else {
						times3 = 1;
					}
					// The row is times1*4 + times2*2 + times3, so each node count owns four rows.
					// Node count 70 with max2 and a dis other than dis1 gives row 2*4+0+1 = 9.
					row = times1 * 4 + times2 * 2 + times3;
					// The method word in token 5 picks the time column: ispl 0, withorder 1,
					// heuristic1 2, force 3. Other words keep the previous column.
					if(spl[5].equals("force")) {
						column = 3;
						continue;
					} else if(spl[5].equals("ispl")) {
						column = 0;
						continue;
					} else if(spl[5].equals("withorder")) {
						column = 1;
						continue;
					} else if(spl[5].equals("heuristic1")) {
						column = 2;
						continue;
					}else continue;
				}
				if (tempString.contains("number of states in selfloops =")) {
					spl = tempString.split("[ ]");
					// The self-loop count is parsed as a double and truncated, so a value written
					// as 12.0 is accepted.
					statesNum[row][0] = (int)(Double.parseDouble(spl[spl.length - 1]));
					continue;
				}
				if (tempString.contains(" number of simple loops")) {
					spl = tempString.split("[ ]");
					statesNum[row][1] = Integer.parseInt(spl[spl.length - 1]);
					continue;
				}
				if (tempString.startsWith("execution time")) {
					spl = tempString.split("[ ]");
					// The time goes to the column chosen by the last model line, so every
					// execution time line belongs to the run announced before it.
					results[row][column] = Double.parseDouble(spl[spl.length - 1]);
					continue;
				}
			}
	
		}
		// Output rows give self-loop states, simple loops, then the four method times. The counts
		// are the last ones read for that row, whichever method wrote them.
		for(int i = 0; i < 32; i++) {
			pw.println(statesNum[i][0]+"\t"+statesNum[i][1]+"\t"+results[i][0]+"\t"+results[i][1]+"\t"
					+results[i][2]+"\t"+results[i][3]);
		}
		pw.println();
	}
	
	//direct output
	public void solveMcmasDirectOutput(String inputFileFolder, String outputFileName) throws Exception{
		BufferedReader reader = null;
		File f = null;
		String tempString = null;
		f = new File(inputFileFolder);
		File[] files = f.listFiles();
		PrintWriter pw = new PrintWriter(new OutputStreamWriter(
				new FileOutputStream(outputFileName)), true);
		boolean lineDone = true;
		double[][] results = new double[32][4];
		int[][] statesNum = new int[32][2];
		int times1 = 0, row = 0, column = 0;
		String[] spl;
		pw.println("fileName\tmodelName\tselfloopState\tsimpleLoops\tTime");
		for (int i = 0; i < files.length; i++) {
			if(!files[i].getName().endsWith(".gen")) continue;
			pw.print(files[i].getName() + "\t");
			reader = new BufferedReader(new FileReader(files[i]));
			while ((tempString = reader.readLine()) != null) {
				if (tempString.startsWith("model/")) {
					spl = tempString.split("[ ]");
					pw.print(spl[0] + "\t");
					continue;
				}
				if (tempString.contains("number of states in selfloops =")) {
					spl = tempString.split("[=]");
					pw.print(spl[1] + "\t");
					continue;
				}
				if (tempString.contains(" number of simple loops")) {
					spl = tempString.split("[=]");
					pw.print(spl[1] + "\t");
					continue;
				}
				if (tempString.startsWith("execution time")) {
					spl = tempString.split("[=]");
					// The time is printed without a trailing tab and normally ends the row.
					pw.print(spl[1]);
					continue;
				}
			}
			pw.println();
			
		}
	}
	
	/**
	 * Merges .gen results for the same model across method variants into one row: name, self-loop
	 * count, simple loop or SCC count, then the times of the plain, withorder, force and
	 * heuristic1 runs. Rows appear in the order models are first met.
	 */
	public void solveMcmasDirectOutput_2(String inputFileFolder, String outputFileName) throws Exception{
		BufferedReader reader = null;
		File f = null;
		String tempString = null;
		f = new File(inputFileFolder);
		File[] files = f.listFiles();
		PrintWriter pw = new PrintWriter(new OutputStreamWriter(
				new FileOutputStream(outputFileName)), true);
		List<String[]> output = new ArrayList<String[]>();
		boolean lineDone = true;
		double[][] results = new double[32][4];
		int[][] statesNum = new int[32][2];
		int times1 = 0, row = 0, column = 0;
		String[] spl;
		String name = null;
		String[] tmp = null;
		int index = 0;
		int count = 4;
		pw.println("modelName\tselfloopState\tsimpleLoops\tTime\tWithOrder\tForce\tHeuristic1");
		for (int i = 0; i < files.length; i++) {
			if(!files[i].getName().endsWith(".gen")) continue;
			reader = new BufferedReader(new FileReader(files[i]));
			boolean found;
			while ((tempString = reader.readLine()) != null) {
				if (tempString.startsWith("model/")) {
					// For BN-Expression models the line splits on space and hyphen. The name
					// rebuilds parts 0, 2 and 3 around -Expression and adds part 4 after a dot
					// when present; part 1 names the variant.
					if(tempString.contains("BN-Expression")) {
						spl = tempString.split("[ -]");
						name = spl[0] + "-Expression" + "-" + spl[2] + "-" + spl[3];
						if(spl.length > 4) name += "." + spl[4];
						if(spl[1].toLowerCase().contains("withorder")) index = 1;
						else if(spl[1].toLowerCase().contains("force")) index = 2;
						else if(spl[1].toLowerCase().contains("heuristic1")) index = 3;
						else index = 0;
					} else if(tempString.contains("PBN")) {
						// Inside brackets, space-hyphen-dot is a range from space to dot. This
						// splits on space, dot, hyphen and every punctuation character between
						// them, such as comma, plus and parentheses.
						spl = tempString.split("[ -.]");
						name = spl[0] + "-" + spl[1] + "-" + spl[2] + "-" + spl[3];
						count = 4;
						// Parts after the fourth are appended without separators until one names a
						// variant, so extra name parts stay in the key.
						while(spl.length > count && !spl[count].contains("ispl")&&!spl[count].contains("withorder")&&!spl[count].contains("force")&&!spl[count].contains("heuristic1")) {
							name += spl[count];
							count++;
						}
						// The variant is read from the whole line. Index 0 is the plain run and
						// maps to column 3; withorder maps to 4, force to 5 and heuristic1 to 6.
						if(tempString.toLowerCase().contains("withorder")) index = 1;
						else if(tempString.toLowerCase().contains("force")) index = 2;
						else if(tempString.toLowerCase().contains("heuristic1")) index = 3;
						else index = 0;
					}
					found = false;
					for(String[] element: output) {
						// Rows match when either name starts with the other, so a name that is a
						// prefix of another shares its row.
						if(element[0].startsWith(name) || name.startsWith(element[0])) {
							found = true;
							tmp = element;
							break;
						}
					}
					if(!found) {
						String[] ele = new String[7];
						ele[0] = name;
						output.add(ele);
						tmp = ele;
					}
					continue;
				}
				
				if (tempString.contains("number of states in selfloops =")) {
					spl = tempString.split("[=]");
					// The first count seen for a row is kept. A later variant reporting a
					// different count prints Error with the name and variant index.
					if(tmp[1] == null || tmp[1].equals("")) {
						tmp[1] = spl[1];
					} else {
						if(!tmp[1].equals(spl[1])) {
							System.out.println("Error " + name+"\t"+index);
						}
					}
					continue;
				}
				
				if (tempString.contains("number of states in simple SCCs")||tempString.contains("number of simple loops")) {
					spl = tempString.split("[=]");
					if(tmp[2] == null || tmp[2].equals("")) {
						tmp[2] = spl[1];
					} else {
						if(!tmp[2].equals(spl[1])) {
							System.out.println("Error " + name+"\t"+index);
						}
					}
					continue;
				}
				if (tempString.startsWith("execution time")) {
					spl = tempString.split("[=]");
					// tmp must already point at a row, so a count or time line before any model
					// line throws NullPointerException.
					tmp[index + 3] = spl[1];
					continue;
				}
			}
		}
		// Cells never filled print as null through string concatenation.
		for(String[] element: output) {
			pw.println(element[0]+"\t"+element[1]+"\t"+element[2]+"\t"+element[3]
					+"\t"+element[4]+"\t"+element[5]+"\t"+element[6]+"\t");
		}
	}
	
	/**
	 * Fills a 32-row table of genYsis user times, using the same row scheme as solveMcmas. The
	 * first attractor line names the model, and the next line starting with user gives its time.
	 */
	public void solveGenYsis(String inputFileFolder, String outputFileName) throws Exception{
		BufferedReader reader = null;
		File f = null;
		String tempString = null;
		f = new File(inputFileFolder);
		File[] files = f.listFiles();
		PrintWriter pw = new PrintWriter(new OutputStreamWriter(
				new FileOutputStream(outputFileName)), true);
		boolean lineDone = false;
		String[][] results = new String[32][2];
		String[] spl;
		String name = null;
		int times1 = 0, row = 0, column = 0;
		
		for (int i = 0; i < files.length; i++) {
			reader = new BufferedReader(new FileReader(files[i]));
			while ((tempString = reader.readLine()) != null) {
				if(tempString.contains("States of the attractor 1")) {
					// Token 12 after splitting on whitespace and slash is taken as the model name.
					// Its hyphen and underscore parts carry the node count (part 1), max (part 3)
					// and dis (part 4).
					spl = tempString.split("[\\s/]");
					name = spl[12];
					lineDone = true;
					spl = spl[12].split("[-_]");
					if (spl[1].equals("50"))
						times1 = 0;
					else if (spl[1].equals("60"))
						times1 = 1;
					else if (spl[1].equals("70"))
						times1 = 2;
					else if (spl[1].equals("80"))
						times1 = 3;
					else if (spl[1].equals("90"))
						times1 = 4;
					else if (spl[1].equals("100"))
						times1 = 5;
					else if (spl[1].equals("150"))
						times1 = 6;
					else if (spl[1].equals("200"))
						times1 = 7;
					
					int times2;
					if (spl[3].equals("max2")) {
						times2 = 0;
					} else {
						times2 = 1;
					}
					int times3;
					if (spl[4].equals("dis1")) {
						times3 = 0;
					} else {
						times3 = 1;
					}
					row = times1 * 4 + times2 * 2 + times3;
					continue;
				}
				// Only the first user line after an attractor header is used; lineDone then
				// clears, so later ones are ignored.
				if(lineDone&&tempString.startsWith("user")) {
					lineDone = false;
					spl = tempString.split("[\\s\t]");
					results[row][1] = spl[1];
					results[row][0] = name;
				}
				
			}
		}
		// Rows never filled print null in both cells.
		for(int i = 0; i < 32; i++) {
			pw.println(results[i][0]+"\t"+results[i][1]);
		}
		pw.println();
	}
	//direct output
	public void solveGenYsisDirectOutput(String inputFileFolder, String outputFileName) throws Exception{
		BufferedReader reader = null;
		File f = null;
		String tempString = null;
		f = new File(inputFileFolder);
		File[] files = f.listFiles();
		PrintWriter pw = new PrintWriter(new OutputStreamWriter(
				new FileOutputStream(outputFileName)), true);
		boolean lineDone = false;
		String[][] results = new String[32][2];
		String[] spl;
		String name = null;
		int times1 = 0, row = 0, column = 0;
		
		for (int i = 0; i < files.length; i++) {
			if(!files[i].getName().endsWith("ysis2")) continue;
			reader = new BufferedReader(new FileReader(files[i]));
			while ((tempString = reader.readLine()) != null) {
				// lineDone carries over between files, so an attractor line is taken only after
				// the previous one has been followed by a user line.
				if(!lineDone && tempString.contains("States of the attractor")) {
					lineDone = true;
					spl = tempString.split("[ ]");
					pw.print(spl[spl.length-1] + "\t");
					continue;
				}
				if(lineDone&&tempString.startsWith("user")) {
					lineDone = false;
					spl = tempString.split("[\t]");
					pw.print(spl[1] + "\t");
					continue;
				}
				
			}
			pw.println();
		}
	}
	
	/**
	 * For each file ending in ysis2, prints the last token of each line containing -p 1 -f,
	 * together with the latest user time seen in that file, or timeout when none came before it.
	 */
	public void solveGenYsisDirectOutput_2(String inputFileFolder, String outputFileName) throws Exception{
		BufferedReader reader = null;
		File f = null;
		String tempString = null;
		f = new File(inputFileFolder);
		File[] files = f.listFiles();
		PrintWriter pw = new PrintWriter(new OutputStreamWriter(
				new FileOutputStream(outputFileName)), true);
		boolean lineDone = false;
		String[][] results = new String[32][2];
		String[] spl;
		String name = null;
		int times1 = 0, row = 0, column = 0;
		String time = "";
		for (int i = 0; i < files.length; i++) {
			if(!files[i].getName().endsWith("ysis2")) continue;
			time  = "timeout";
			reader = new BufferedReader(new FileReader(files[i]));
			while ((tempString = reader.readLine()) != null) {
				// The time printed is whatever was stored when this line is met, so a user line
				// that follows the command line does not reach the output.
				if(tempString.contains("-p 1 -f")) {
					spl = tempString.split("[ ]");
					pw.print(spl[spl.length-1] + "\t" + time);
					continue;
				}
				if(tempString.contains("user")) {
					// The time is the text before the first u, so 0.52user 0.01system gives 0.52.
					spl = tempString.split("[u]");
					time = spl[0];
				    continue;
				}
				
			}
			pw.println();
		}
	}
	
	/**
	 * Concatenates into one output file every file named exactly key that sits one level down, in
	 * the subfolders of inputfolder. Files directly in inputfolder and deeper levels are not read,
	 * and the order follows the folder listings.
	 */
	public void combine(String inputfolder, String outputname, String key) throws IOException {
		BufferedReader reader = null;
		File f = null;
		String tempString;
		f = new File(inputfolder);
		File[] files = f.listFiles();
		PrintWriter pw = new PrintWriter(new OutputStreamWriter(
				new FileOutputStream(outputname)), true);
		for(File file : files) {
			if(!file.isDirectory()) continue;
			for(File innerfile : file.listFiles()) {
				if(!innerfile.getName().equals(key)) continue;
				reader = new BufferedReader(new FileReader(innerfile));
				while ((tempString = reader.readLine()) != null) {
					pw.println(tempString);
				}
			}
		}
		pw.close();
	}
	
	
	/**
	 * Writes 2^size files, one per subset of node indices 0 to size-1. File i lists on its first
	 * line the indices of the bits set in i and on its second line the other indices, with -1
	 * standing for an empty list.
	 */
	public void generateProperty(int size, String outputname) throws FileNotFoundException {
		BitVector bt = new BitVector(size);
		String firstline = null;
		String secondline = null;
		long max = (long)Math.pow(2, size);
		for(long i = 0; i < max; i++) {
			PrintWriter pw = new PrintWriter(new OutputStreamWriter(
					new FileOutputStream(outputname + "_" + i)), true);
			// The low size bits of i are copied to positions 0 to size-1, so bit j of i is node j.
			// With size 3 and i 5 (binary 101), the first line is 0 2 and the second line is 1.
			bt.putLongFromTo(i, 0, size - 1);
			firstline = "";
			secondline ="";
			for(int j = 0; j < size; j++) {
				if(bt.get(j)) {
					firstline += j + " ";
				} else {
					secondline += j + " ";
				}
			}
			// i 0 has no set bits, so its first line is -1; the last i has all bits set, so its
			// second line is -1.
			if(firstline.equals("")) firstline = "-1";
			if(secondline.equals("")) secondline = "-1";
			pw.println(firstline);
			pw.println(secondline);
			pw.close();
		}
	}
	
	/**
	 * Builds a table of average sample sizes by model number and initial state, plus each model's
	 * point value, for up to 1024 of each. Every folder entry is read, and both numbers must be
	 * below 1024.
	 */
	public void solveIntial(String inputFileFolder, String outputname) throws IOException {
		long[][] result = new long[1024][1024];
		double[] dis = new double[1024];
		BufferedReader reader = null;
		File f = null;
		String tempString;
		f = new File(inputFileFolder);
		File[] files = f.listFiles();
		PrintWriter pw = new PrintWriter(new OutputStreamWriter(
				new FileOutputStream(outputname)), true);
		String[] spl;
		int index1 = 0, index2 = 0;
		for (int i = 0; i < files.length; i++) {
			reader = new BufferedReader(new FileReader(files[i]));
			while ((tempString = reader.readLine()) != null) {
				if (tempString.startsWith("Finish loading PBN model.")) {
					spl = tempString.split(" ");
					// The model number is the part after the first underscore of space-separated
					// token 6 of the loading line.
					spl = spl[6].split("_");
					index1 = Integer.parseInt(spl[1]);
					continue;
				}
				if(tempString.startsWith("initial state=")) {
					spl = tempString.split("=");
					// Each run's initial state is the integer after =, and the sample size line
					// that follows is stored under the current model and state.
					index2 = Integer.parseInt(spl[1]);
					continue;
				}
				if(tempString.startsWith("Avg. sample size")) {
					spl = tempString.split("[\t ]");
					// Long.parseLong throws on a sample size written with a fraction, such as
					// 12.5.
					result[index1][index2] = Long.parseLong(spl[3]);
					continue;
				}
				if(tempString.startsWith("Avg. point")) {
					spl = tempString.split("[\t ]");
					// One point value is kept per model, and a later run of the same model
					// overwrites it.
					dis[index1] = Double.parseDouble(spl[2]);
					continue;
				}
			}
		}
		// The first output line holds the point values by model. Each following line is one
		// initial state listing sample sizes across models, so the stored table is printed
		// transposed.
		for(int i = 0; i < 1024; i++) {
			pw.print(dis[i] + "\t");
		}
		pw.println();
		for(int i = 0; i < 1024; i++) {
			for(int j = 0; j < 1024; j++) {
				pw.print(result[j][i] + "\t");
			}
			pw.println();
		}
		pw.close();
	}
	
	/**
	 * Same as the fixed-size version, with both dimensions 2^nodenumber; for example, 10 gives
	 * 1024, matching the other overload.
	 */
	public void solveIntial(String inputFileFolder, String outputname, int nodenumber) throws IOException {
		int num = (int)Math.pow(2, nodenumber);
		long[][] result = new long[num][num];
		double[] dis = new double[num];
		BufferedReader reader = null;
		File f = null;
		String tempString;
		f = new File(inputFileFolder);
		File[] files = f.listFiles();
		PrintWriter pw = new PrintWriter(new OutputStreamWriter(
				new FileOutputStream(outputname)), true);
		String[] spl;
		int index1 = 0, index2 = 0;
		for (int i = 0; i < files.length; i++) {
			reader = new BufferedReader(new FileReader(files[i]));
			while ((tempString = reader.readLine()) != null) {
				if (tempString.startsWith("Finish loading PBN model.")) {
					spl = tempString.split(" ");
					spl = spl[6].split("_");
					index1 = Integer.parseInt(spl[1]);
					continue;
				}
				if(tempString.startsWith("initial state=")) {
					spl = tempString.split("=");
					index2 = Integer.parseInt(spl[1]);
					continue;
				}
				if(tempString.startsWith("Avg. sample size")) {
					spl = tempString.split("[\t ]");
					result[index1][index2] = Long.parseLong(spl[3]);
					continue;
				}
				if(tempString.startsWith("Avg. point")) {
					spl = tempString.split("[\t ]");
					dis[index1] = Double.parseDouble(spl[2]);
					continue;
				}
			}
		}
		for(int i = 0; i < num; i++) {
			pw.print(dis[i] + "\t");
		}
		pw.println();
		for(int i = 0; i < num; i++) {
			for(int j = 0; j < num; j++) {
				pw.print(result[j][i] + "\t");
			}
			pw.println();
		}
		pw.close();
	}
	
	
	/**
	 * For each line starting with The Gelman full, prints its space-separated tokens 7 and 9, then
	 * tokens 2, 3 and 5 of the next line, as one row.
	 */
	public void solveGelman(String inputFileFolder, String outputname) throws NumberFormatException, IOException {
		BufferedReader reader = null;
		File f = null;
		String tempString;
		f = new File(inputFileFolder);
		File[] files = f.listFiles();
		PrintWriter pw = new PrintWriter(new OutputStreamWriter(
				new FileOutputStream(outputname)), true);
		String[] spl;
		for (int i = 0; i < files.length; i++) {
			reader = new BufferedReader(new FileReader(files[i]));
			while ((tempString = reader.readLine()) != null) {
				if (tempString.startsWith("The Gelman full")) {
					spl = tempString.split(" ");
					pw.print(spl[7] + "\t" + spl[9] + "\t");
					tempString = reader.readLine();
					spl = tempString.split(" ");
					pw.println(spl[2] + "\t" + spl[3] + "\t" + spl[5] + "\t");
					continue;
				}
			}
		}
		pw.close();
	}
	
	/**
	 * Writes the same subsets as generateProperty(int, String), with the node count also in the
	 * file name, as outputname_nodeNumber_i.
	 */
	public void generateProperty(String outputname, int nodeNumber) throws NumberFormatException, IOException {
		BitVector bv = new BitVector(nodeNumber);
		for(int i = 0; i <Math.pow(2, nodeNumber); i++)
		{
			PrintWriter pw=new PrintWriter(new OutputStreamWriter(new FileOutputStream(outputname + "_" + nodeNumber + "_" + i)),true);
			   // Clearing first makes each file depend only on the bits of i.
			   bv.clear();
			   bv.putLongFromTo(i, 0, nodeNumber - 1);
			   String tempString = "";
			   String tempString2 = "";
			   for (int j = 0; j < nodeNumber; j++) {
			    if (bv.get(j)) 
			    	tempString += j + " ";
			    else
			    	tempString2 += j + " ";
			   }
			   // The == tests compare with the interned empty literal the variables started with.
			   // Concatenation of non-constant strings makes a new object, so the tests are true
			   // exactly when nothing was appended. Both can be empty only when the loop over
			   // nodes does not run.
			   if(tempString == "" && tempString2 == "") System.out.println("Error");
			   if(tempString == "") tempString = "-1";
			   if(tempString2 == "") tempString2 = "-1";
			   pw.println(tempString);
			   pw.println(tempString2);
			   pw.close();
			 }  
	}
	
	/**
	 * Writes one argument line per run. For each value in m and each property index below 2^num,
	 * it writes a line naming the model and property files built from num. With num 5 this is 32
	 * lines per m value, 224 in all, grouped by m value.
	 */
	public void generatePara (String name, int num, int iterations) throws FileNotFoundException {
		PrintWriter pw = new PrintWriter(new OutputStreamWriter(
				new FileOutputStream(name)), true);
		int[] m = {5, 10, 15, 20, 30, 50, 100};
		for(int j = 0; j < m.length; j++)
			for(int i = 0; i < Math.pow(2, num); i++) {
				pw.println("-tsge model/PBN_vegelman_" + num + ".txt 0.001 0.95 property/property_" + num+"_" + i + " "
						+ iterations+" "+ m[j]);
			}
		pw.close();
	}
	
	/**
	 * Like generatePara, but covers model sizes 5 to 10 in one file, with the property path placed
	 * before the precision. Each m value gives 2^5 + ... + 2^10 = 2016 lines, so 14112 in all.
	 */
	public void generatePara2 (String name, int iterations) throws FileNotFoundException {
		PrintWriter pw = new PrintWriter(new OutputStreamWriter(
				new FileOutputStream(name)), true);
		int[] m = {5, 10, 15, 20, 30, 50, 100};
		for(int k =0; k < m.length; k++)
			for(int j = 5; j < 11; j++)
				for(int i = 0; i < Math.pow(2, j); i++) {
					pw.println("-venbs model/PBN_vegelman_" + j + ".txt property/property_" + j+"_" + i + " 0.001 "
							+ iterations+" "+ m[k]);
				}

		pw.close();
	}
	/**
	 * Runs one tabulation on fixed relative paths and prints any failure as a stack trace. The
	 * output file lies inside the folder being read, but the folder is listed before the writer
	 * opens the file, so on a rerun the earlier out.txt is listed yet already emptied and adds no
	 * rows.
	 */
	public static void main(String[] args) {
		try {
			new FileCoding().solveMultipleAttractor_asyn("result/asynchronous/apoptosis", 
					"result/asynchronous/apoptosis/out.txt");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
