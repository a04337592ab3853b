/*
 * Runs the external MCMAS checker on a Boolean network model in pieces and then on the whole
 * model. run loads or receives an ISPL model and its dependency graph, and splits the graph into
 * strongly connected components with TarjanBlock. exportMCMAS rewrites the model into smaller ISPL
 * files listed in middleMCMAS. computeInitialState runs MCMAS on each file and parses the loop
 * states it prints into one Boolean formula. exportFinialMCMAS writes that formula into the
 * InitStates section of a copy of the full model, which MCMAS checks last. Setters must come
 * before run, because run reads and changes the leaf flags, useBNS and finalSuffix.
 */
package attractor;

import PBN.BitSetPBN;
import PBN.BitSetPBNIO;

import SCC.Digraph;
import SCC.In;
import SCC.TarjanBlock;

import extra.BNSToMCMAS;
import extra.FileCoding;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

import userInterface.AssaConsoleLog;
import userInterface.AssaLog;

/**
 * One instance handles one model. Its fields hold the input paths, the four command lists, the
 * leaf options and the intermediate file names made during run. A second run would prefix
 * finalSuffix again and rebuild middleMCMAS from scratch.
 */
public class DetectAsynch {
	private AssaLog assalog;
	/**
	 * Grows during run. "_re" is prepended when merging, then exportMCMAS prepends "_" and a
	 * millisecond time T, giving for example "_T_re_finial.ispl". The final model is written to
	 * mcmasFile plus this suffix.
	 */
	private String finalSuffix = "_finial.ispl";// final output file suffix

	// define a threshold for ignoring some huge components for efficiency
	private int MAX_NUM_STATE = 5000;

	// MCMAS path
	private String MCMAS_PATH = null;
	// BNS path
	private String BNS_PATH = null;
	// class TarjanBlock
	private TarjanBlock block;
	// names of the divided MCMAS files
	private List<String> middleMCMAS;
	// input file can be null
	private String inputFile;
	// input graph file, can be null
	private String graphFile;
	// input mcmas file
	private String mcmasFile;
	// MCMAS command line paramters
	private List<String> MCMAScommand1, MCMAScommand2, MCMAScommand3;
	// BNS command line paramters
	private List<String> bns_command = new ArrayList<String>();
	// default command line paramters(1)
	private String[] default_command1 = { "-v", "3", "-d", "0", "-steadystates",
			"-asynbn", "-compositional", "-printloops", "-newpred" };
	// default command line paramters(2)
	private String[] default_command2 = { "-v", "3", "-d", "0", "-steadystates",
			"-asynbn", "-compositional", "-printloops", "-newpred", "-restrict" };
	// default command line paramters(3)
	private String[] default_command3 = { "-v", "3", "-d", "0", "-steadystates",
			"-asynbn", "-compositional", "-printloops", "-newpred" };
	// default BNS command line parameters
	private String[] defaultbns_command = new String[] {};
	private boolean rearrange;// merge option, changes the generated file names
	private boolean removeLeaves;// remove leaves or not
	private boolean removeFirstOrderLeaves;// remove first order leaves or not
	private boolean removeOrderedLeaves;// remove ordered leaves or not
	/**
	 * Node threshold for the per-SCC split. With no leaf option, exportMCMAS writes one file per
	 * SCC only if the node count minus the count returned by removingLeaves is at least this. For
	 * example, 30 nodes with 5 leaves give 25 and a split, while 22 nodes with 5 leaves give 17
	 * and the single leaf-free file.
	 */
	private int maxNonLeaves = 20;
	// use BNS for leaves reduction
	private boolean useBNS = false;
	// node ordering used when exporting pbn to mcmas files
	private int orderNodes = 0;
	// BitSetPBNIO
	private BitSetPBNIO exp;
	// BitSetPBN
	private BitSetPBN pbn;
	// nodes names in array
	private List<String> newNames;

	/**
	 * Starts from a network file, which run loads with BitSetPBNIO. mcmasFile stays null, so run
	 * derives the graph and ISPL files from the network. MCMAS_PATH is assigned before setCommand
	 * because element 0 of each MCMAS command list is that path.
	 */
	public DetectAsynch(String inputFile, String MCMAS_PATH) {
		this.inputFile = inputFile;
		this.MCMAS_PATH = MCMAS_PATH;
		MCMAScommand1 = new ArrayList<String>();
		MCMAScommand2 = new ArrayList<String>();
		MCMAScommand3 = new ArrayList<String>();

		this.setCommand(1, default_command1);
		this.setCommand(2, default_command2);
		this.setCommand(3, default_command3);
		initialLog();
	}

	/**
	 * Starts from an existing graph file and ISPL model. inputFile stays null, so run skips
	 * loading the network, and the leaf-free branch of exportMCMAS skips the BNS step.
	 */
	public DetectAsynch(String graphFile, String mcmasFile, String MCMAS_PATH) {
		MCMAScommand1 = new ArrayList<String>();
		MCMAScommand2 = new ArrayList<String>();
		MCMAScommand3 = new ArrayList<String>();
		this.mcmasFile = mcmasFile;
		this.graphFile = graphFile;
		this.MCMAS_PATH = MCMAS_PATH;
		// command
		this.setCommand(1, default_command1);
		this.setCommand(2, default_command2);
		this.setCommand(3, default_command3);
		initialLog();
	}

	/**
	 * This log is handed to BitSetPBNIO in run, so both constructors must create it before run is
	 * called.
	 */
	public void initialLog() {
		assalog = new AssaConsoleLog();
	}

	/**
	 * Rebuilds list 1, 2 or 3 as MCMAS_PATH followed by args, or list 4 as BNS_PATH followed by
	 * args. getMCMASProcess or callBNS appends the file to check later. Any other number changes
	 * no list. A repeated call replaces the earlier arguments rather than adding to them.
	 */
	public void setCommand(int commandnum, String[] args) {
		int i = 0;
		switch (commandnum) {
		case 1:
			this.MCMAScommand1.clear();
			this.MCMAScommand1.add(this.MCMAS_PATH);
			for (i = 0; i < args.length; i++) {
				this.MCMAScommand1.add(args[i]);
			}
			break;
		case 2:
			this.MCMAScommand2.clear();
			this.MCMAScommand2.add(this.MCMAS_PATH);
			for (i = 0; i < args.length; i++) {
				this.MCMAScommand2.add(args[i]);
			}
			break;
		case 3:
			this.MCMAScommand3.clear();
			this.MCMAScommand3.add(this.MCMAS_PATH);
			for (i = 0; i < args.length; i++) {
				this.MCMAScommand3.add(args[i]);
			}
			break;
		case 4:
			// Element 0 is BNS_PATH, so the path must be set before this call.
			this.bns_command.clear();
			this.bns_command.add(this.BNS_PATH);
			for (i = 0; i < args.length; i++) {
				this.bns_command.add(args[i]);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Read only in per-SCC mode of computeInitialState, where an SCC whose reported state count
	 * exceeds this value is skipped.
	 */
	public void setMaxNumState(int maxNumState) {
		MAX_NUM_STATE = maxNumState;
	}

	/**
	 * Same as the array form, for the argument lists that main collects between -cmd N and
	 * -endcmd.
	 */
	public void setCommand(int commandnum, List<String> args) {
		int i = 0;
		switch (commandnum) {
		case 1:
			this.MCMAScommand1.clear();
			this.MCMAScommand1.add(this.MCMAS_PATH);
			for (i = 0; i < args.size(); i++) {
				this.MCMAScommand1.add(args.get(i));
			}
			break;
		case 2:
			this.MCMAScommand2.clear();
			this.MCMAScommand2.add(this.MCMAS_PATH);
			for (i = 0; i < args.size(); i++) {
				this.MCMAScommand2.add(args.get(i));
			}
			break;
		case 3:
			this.MCMAScommand3.clear();
			this.MCMAScommand3.add(this.MCMAS_PATH);
			for (i = 0; i < args.size(); i++) {
				this.MCMAScommand3.add(args.get(i));
			}
			break;
		case 4:
			this.bns_command.clear();
			this.bns_command.add(this.BNS_PATH);
			for (i = 0; i < args.size(); i++) {
				this.bns_command.add(args.get(i));
			}
			break;
		default:
			break;
		}
	}

	public void setRemoveLeaves(boolean removeLeaves) {
		this.removeLeaves = removeLeaves;
	}

	public void setRemoveFOLeaves(boolean removeFirstOrderLeaves) {
		this.removeFirstOrderLeaves = removeFirstOrderLeaves;
	}

	public void setRemoveOrderedLeaves(boolean removeOrderedLeaves) {
		this.removeOrderedLeaves = removeOrderedLeaves;
	}

	public void setOrderNode(int orderNodes) {
		this.orderNodes = orderNodes;
	}

	/**
	 * Must come before setCommand(4, ...), which copies this path into element 0 of the BNS
	 * command.
	 */
	public void setBNSPATH(String path) {
		this.BNS_PATH = path;
	}
	/**
	 * split the model into parts, compute initial states for the parts and run
	 * MCMAS on the final model
	 */
	public void run(boolean rearrange, boolean largest) {
		// exportMCMAS reads this flag when naming per-SCC files, which then carry "_re_".
		this.rearrange = rearrange;
		if (rearrange)
			finalSuffix = "_re" + finalSuffix;
		this.exp = new BitSetPBNIO(assalog);
		// if the mcmasfile doesn't exist, construct it from the input file
		if (mcmasFile == null) {
			// Derived files sit next to the input. The graph goes to inputFile.gra, and the ISPL
			// name follows orderNodes: 0 gives inputFile.ispl and 1 gives
			// inputFile_withorder.ispl. Any value other than 0, 1 or 2 uses the plain exporter
			// under the .ispl name.
			this.graphFile = inputFile + ".gra";
			try {
				this.pbn = exp.loadPBN(inputFile);// load the pbn
				exp.exportPBNtoGraph(pbn, this.graphFile);
				switch (this.orderNodes) {
				case 0:// no node orders
					this.mcmasFile = inputFile + ".ispl";
					exp.exportPBNtoMCMASAsyn(pbn, this.mcmasFile);
					break;
				case 1:// with node orders
					this.mcmasFile = inputFile + "_withorder.ispl";
					exp.exportPBNtoMCMASWithOrder(pbn, this.mcmasFile);
					break;
				case 2:// heuristic order
					this.mcmasFile = inputFile + "_heuristic1.ispl";
					exp.exportPBNtoMCMASHeuristic1(pbn, this.mcmasFile);
					break;
				default:
					this.mcmasFile = inputFile + ".ispl";
					exp.exportPBNtoMCMAS(pbn, this.mcmasFile);
					break;
				}
			} catch (Exception e) {
				// A failed load or export is only printed, and run then goes on to read graphFile.
				e.printStackTrace();
			}
		}
		// The SCC structure built here is shared by every later step through block. exportMCMAS,
		// the loop readers and exportAssaWithoutLeaves all query it.
		this.block = new TarjanBlock(new Digraph(new In(this.graphFile)));
		this.block.checkExternalNodes();
		/** print SCCs */
		List<List> controlNodes = this.block.getControlnodes();
		List<List> SCCs = this.block.getSCCs();
		int i = 0;
		int maxID = 0;
		int maxSize = 0;
		// Prints each SCC's nodes, a dash, then its control nodes, one SCC per line, pairing the
		// two lists by index. The strict comparison keeps the first SCC of maximal size, so for
		// sizes 2, 4, 4 maxID is 1.
		for (i = 0; i < controlNodes.size(); i++) {
			List element = SCCs.get(i);
			if (maxSize < element.size()) {
				maxSize = element.size();
				maxID = i;
			}
			for (int w : (List<Integer>) element)
				System.out.print(w + " ");
			System.out.print("- ");
			element = controlNodes.get(i);
			for (int w : (List<Integer>) element)
				System.out.print(w + " ");
			System.out.println();
		}
		System.out.print("The max SCC contains " + maxSize
				+ " nodes, its ancestors are ");
		List<Integer> ancestors = block.getAncestors(maxID);
		for (int anc : ancestors)
			System.out.print(anc + " ");
		System.out.println();
		// The three steps must run in this order. exportMCMAS fills middleMCMAS and may switch
		// removeLeaves and useBNS, computeInitialState reads those, and exportFinialMCMAS needs
		// finalSuffix as exportMCMAS leaves it.
		try {
			// generate SCC seperated mcmas files
			String initialState1 = this.exportMCMAS(mcmasFile);
			// generate attractors for each part seperately
			String initialStates = computeInitialState(largest);
			// export the final MCMAS files with different initial states
			this.exportFinialMCMAS(initialStates, initialState1);
			// run MCMAS on the final file
			InputStream is = this.getMCMASProcess(51, mcmasFile + finalSuffix,
					false).getInputStream();
			// The final check is started with compositional false, which selects command 3. Its
			// standard output is echoed line by line.
			InputStreamReader isr = new InputStreamReader(is);
			BufferedReader br = new BufferedReader(isr);
			String line;
			while ((line = br.readLine()) != null) {
				System.out.println(line);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** export final MCMAS files with initial states */
	private void exportFinialMCMAS(String initialStates, String initialState1)
			throws IOException {
		// Copies mcmasFile line by line to mcmasFile plus finalSuffix, replacing only the
		// InitStates body. The body becomes the component states, then "or " and the BNS states
		// when both exist, or whichever one exists alone. It then ends with ";". When both are
		// empty, only ";" is written.
		BufferedReader reader = null;
		reader = new BufferedReader(new FileReader(this.mcmasFile));
		PrintWriter pw = new PrintWriter(new OutputStreamWriter(
				new FileOutputStream(this.mcmasFile + this.finalSuffix)), true);
		String tempString;
		while ((tempString = reader.readLine()) != null) {
			if (tempString.contains("InitStates")) {
				pw.println(tempString);
				if (initialStates != null && !initialStates.equals("")) {// states
																			// from
																			// the
																			// components
					pw.println(initialStates);
					if (initialState1 != null && !initialState1.equals("")) {// states
																				// from
																				// BNS
						pw.println("or " + initialState1);
					}
				} else {// no need to merge
					if (initialState1 != null && !initialState1.equals("")) {// states
																				// from
																				// BNS
						pw.println(initialState1);
					}
				}
				pw.println(";");
				// Skips the original condition line and copies the line after it. The original
				// condition must therefore take exactly one line after the header; a longer one
				// would be partly copied after the new ";".
				tempString = reader.readLine();
				tempString = reader.readLine();
				pw.println(tempString);
			} else
				pw.println(tempString);
		}
		pw.close();
		reader.close();
	}

	/** export the SCC separated MCMAS files */
	private String exportMCMAS(String inputFile) throws IOException {
		// Chooses one of four ways to split the given model, by the leaf flags and the node count,
		// and writes the pieces under names built from that path and a millisecond time.
		// middleMCMAS lists the pieces in the order computeInitialState runs them. The return
		// value is the state formula converted from BNS output, which stays empty unless the
		// leaf-free branch ran BNS.
		System.out.println("Generating SCC seperated MCMAS files...");
		int line = 0, index = 0;
		String tempString = "", initialState1 = "";
		BufferedReader reader = null;
		int i = 0, j = 0;
		// remove unknown leaves
		int numLeaves = this.block.removingLeaves();
		Digraph G = block.getG();
		long time = System.currentTimeMillis();
		this.finalSuffix = "_" + time + finalSuffix;
		/** ordered leaves are removed while encoding */
		if (this.removeOrderedLeaves) {
			// Every leaf mode sets removeLeaves. This makes computeInitialState treat its files as
			// leaf-free models rather than single SCCs, so all node values are kept.
			this.removeLeaves = true;
			List<Integer> leaves = new ArrayList<Integer>();
			this.middleMCMAS = new ArrayList<String>();
			// rewrite mcmas files
			for (i = 0; i < this.block.getOrderedLeaves().size(); i++) {
				// leaves is never cleared, so file i drops the union of ordered leaf groups 0
				// through i. With groups {4} and {5, 6}, file 0 drops node 4 and file 1 drops
				// nodes 4, 5 and 6.
				leaves.addAll(this.block.getOrderedLeaves().get(i));
				this.middleMCMAS.add(inputFile + "_" + time
						+ "_removeLeaves_" + i + ".ispl");
				line = 0;
				reader = new BufferedReader(new FileReader(inputFile));
				PrintWriter pw = new PrintWriter(new OutputStreamWriter(
						new FileOutputStream(this.middleMCMAS.get(i))), true);
				// A line-state machine over the ISPL layout. State 0 copies lines up to the Vars
				// header and declares every kept node there; 1 skips the old declarations up to
				// the closing Vars line; 2 copies up to the Evolution header; 3 keeps evolution
				// lines of kept nodes. State 4 copies through the Evaluation header, 5 replaces
				// its first entry, 6 drops the rest up to InitStates, and 7 drops all but the
				// closing InitStates line before adding a Formulae section.
				while ((tempString = reader.readLine()) != null) {
					if (line == 0) {
						pw.println(tempString);
						if (tempString.contains("Vars")) {
							for (j = 0; j < G.V(); j++)
								if (!leaves.contains(j)) {
									pw.println("		n_" + j + ": boolean;");
									// index ends as the highest kept node. The single proposition,
									// initial condition and AF formula written later all use it.
									index = j;
								}
							line = 1;
						}
					} else if (line == 1) {// read Vars
						if (tempString.contains("Vars")) {
							pw.println(tempString);
							line = 2;
						}
					} else if (line == 2) {// read Vars
						pw.println(tempString);
						if (tempString.contains("Evolution")) {
							line = 3;
						}
					} else if (line == 3) {// read Evolution
						// Splitting on '_' and '=' puts the node number second, so "n_5=..."
						// yields 5. A line without those characters, such as the closing Evolution
						// line, has one part and falls through to the next test.
						String[] split = tempString.split("[_=]");
						if (split.length > 1
								&& !leaves.contains(Integer.parseInt(split[1]
										.trim()))) {
							pw.println(tempString);
						} else if (tempString.contains("Evolution")) {
							line = 4;
							pw.println(tempString);
						}
					} else if (line == 4) {// read Evaluation
						pw.println(tempString);
						if (tempString.contains("Evaluation")) {
							line = 5;
						}
					} else if (line == 5) {// read Evaluation
						// The first original Evaluation entry is replaced by one proposition that
						// is true when node index is true.
						pw.println("		n_" + index + "_true if M.n_" + index
								+ "=true;");
						line = 6;
					} else if (line == 6) {// read lines before InitStates
						if (tempString.contains("InitStates")) {
							pw.println("end Evaluation");// add it again
							pw.println(tempString);
							// The condition allows node index either value, so it excludes no
							// state.
							pw.println("		M.n_" + index + "=true or M.n_"
									+ index + "=false;");
							line = 7;
						}
					} else if (line == 7) {// read lines after InitStates
						// Lines after the condition are dropped until the closing InitStates line.
						// The new Formulae section asks whether n_index_true is eventually
						// reached, and nothing the source had after that point is copied.
						if (tempString.contains("InitStates")) {
							pw.println(tempString);
							pw.println("\nFormulae");
							pw.println("AF n_" + index + "_true;");
							pw.println("end Formulae");
						}
					}
				}
				pw.close();
				reader.close();
			}
			// Works from the smallest model back. Each call runs MCMAS on file i, writes its loop
			// states as the initial states of file i-1, and deletes file i. With three files the
			// calls are (2, 1) then (1, 0), and only file 0 remains. Going downwards keeps the
			// lower indices valid after each removal.
			for (i = (this.block.getOrderedLeaves().size() - 1); i > 0; i--) {
				computeInitialStateLeaves(i, i - 1);
			}
		}
		/** first order leaves are removed while encoding */
		else if (this.removeFirstOrderLeaves) {
			// Writes two files: entry 0 drops only the first-order leaves, and entry 1 drops every
			// leaf. computeInitialStateLeaves then moves the loop states of entry 1 into entry 0.
			this.removeLeaves = true;
			List<Integer> leaves = this.block.getFirstOrderLeaves();
			this.middleMCMAS = new ArrayList<String>();
			// rewrite mcmas files
			this.middleMCMAS.add(inputFile + "_" + time + "_removeLeaves"
					+ ".ispl");
			line = 0;
			reader = new BufferedReader(new FileReader(inputFile));
			PrintWriter pw = new PrintWriter(new OutputStreamWriter(
					new FileOutputStream(this.middleMCMAS.get(0))), true);
			while ((tempString = reader.readLine()) != null) {
				if (line == 0) {
					pw.println(tempString);
					if (tempString.contains("Vars")) {
						for (i = 0; i < G.V(); i++)
							if (!leaves.contains(i)) {
								pw.println("		n_" + i + ": boolean;");
								index = i;
							}
						line = 1;
					}
				} else if (line == 1) {// read Vars
					if (tempString.contains("Vars")) {
						pw.println(tempString);
						line = 2;
					}
				} else if (line == 2) {// read Vars
					pw.println(tempString);
					if (tempString.contains("Evolution")) {
						line = 3;
					}
				} else if (line == 3) {// read Evolution
					String[] split = tempString.split("[_=]");
					if (split.length > 1
							&& !leaves.contains(Integer.parseInt(split[1]
									.trim()))) {
						pw.println(tempString);
					} else if (tempString.contains("Evolution")) {
						line = 4;
						pw.println(tempString);
					}
				} else if (line == 4) {// read Evaluation
					pw.println(tempString);
					if (tempString.contains("Evaluation")) {
						line = 5;
					}
				} else if (line == 5) {// read Evaluation
					pw.println("		n_" + index + "_true if M.n_" + index
							+ "=true;");
					line = 6;
				} else if (line == 6) {// read lines before InitStates
					if (tempString.contains("InitStates")) {
						pw.println("end Evaluation");// add it again
						pw.println(tempString);
						pw.println("		M.n_" + index + "=true or M.n_"
								+ index + "=false;");
						line = 7;
					}

				} else if (line == 7) {// read lines after InitStates
					if (tempString.contains("InitStates")) {
						pw.println(tempString);
						pw.println("\nFormulae");
						pw.println("AF n_" + index + "_true;");
						pw.println("end Formulae");
					}
				}
			}
			pw.close();
			reader.close();
			// remove all Leaves
			leaves = this.block.getLeaves();
			this.middleMCMAS.add(inputFile + "_" + time + "_removeALeaves"
					+ ".ispl");
			line = 0;
			reader = new BufferedReader(new FileReader(inputFile));
			pw = new PrintWriter(new OutputStreamWriter(new FileOutputStream(
					this.middleMCMAS.get(1))), true);
			while ((tempString = reader.readLine()) != null) {
				if (line == 0) {
					pw.println(tempString);
					if (tempString.contains("Vars")) {
						for (i = 0; i < G.V(); i++)
							if (!leaves.contains(i)) {
								pw.println("		n_" + i + ": boolean;");
								index = i;
							}
						line = 1;
					}
				} else if (line == 1) {// read Vars
					if (tempString.contains("Vars")) {
						pw.println(tempString);
						line = 2;
					}
				} else if (line == 2) {// read Vars
					pw.println(tempString);
					if (tempString.contains("Evolution")) {
						line = 3;
					}
				} else if (line == 3) {// read Evolution
					String[] split = tempString.split("[_=]");
					if (split.length > 1
							&& !leaves.contains(Integer.parseInt(split[1]
									.trim()))) {
						pw.println(tempString);
					} else if (tempString.contains("Evolution")) {
						line = 4;
						pw.println(tempString);
					}
				} else if (line == 4) {// read Evaluation
					pw.println(tempString);
					if (tempString.contains("Evaluation")) {
						line = 5;
					}
				} else if (line == 5) {// read Evaluation
					pw.println("		n_" + index + "_true if M.n_" + index
							+ "=true;");
					line = 6;
				} else if (line == 6) {// read lines before InitStates
					if (tempString.contains("InitStates")) {
						pw.println("end Evaluation");// add it again
						pw.println(tempString);
						pw.println("		M.n_" + index + "=true or M.n_"
								+ index + "=false;");
						line = 7;
					}

				} else if (line == 7) {// read lines after InitStates
					if (tempString.contains("InitStates")) {
						pw.println(tempString);
						pw.println("\nFormulae");
						pw.println("AF n_" + index + "_true;");
						pw.println("end Formulae");
					}
				}
			}
			pw.close();
			reader.close();
			computeInitialStateLeaves();
		} else if (!(this.removeLeaves)
				&& (block.getG().V() - numLeaves >= this.maxNonLeaves)) {
			// Per-SCC mode. File i declares the variables of SCC i and of its control nodes, but
			// keeps evolution lines only for nodes whose block.id equals i, so the control nodes'
			// evolution lines are left out.
			this.middleMCMAS = new ArrayList<String>();
			List<List> controlNodes = this.block.getControlnodes();
			List<List> SCCs = this.block.getSCCs();
			for (i = 0; i < this.block.getSCCs().size(); i++) {
				line = 0;
				reader = new BufferedReader(new FileReader(inputFile));
				// The file index still matches the SCC index in getSCCs, which computeInitialState
				// relies on.
				if (rearrange)
					this.middleMCMAS.add(inputFile + "_" + time + "_re_" + i
							+ ".ispl");
				else
					this.middleMCMAS
							.add(inputFile + "_" + time + "_" + i + ".ispl");
				PrintWriter pw = new PrintWriter(new OutputStreamWriter(
						new FileOutputStream(this.middleMCMAS.get(i))), true);
				while ((tempString = reader.readLine()) != null) {
					if (line == 0) {
						pw.println(tempString);
						if (tempString.contains("Vars"))
							line = 1;
					} else if (line == 1) {// read Vars
						if (tempString.contains("Vars")) {
							pw.println(tempString);
							line = 2;
						} else {// read Vars
							List<Integer> element = controlNodes.get(i);
							List<Integer> element1 = SCCs.get(i);
							// Declarations look like "n_7: boolean;", so after trimming, splitting
							// on '_' and ':' gives the node number second.
							String[] split = tempString.trim().split("[_:]");
							j = Integer.parseInt(split[1].trim());
							if (element.contains(j)
									|| element1.contains(j)) {
								pw.println(tempString);
								index = j;
							}
						}
					} else if (line == 2) {// read Vars
						pw.println(tempString);
						if (tempString.contains("Evolution")) {
							line = 3;
						}
					} else if (line == 3) {// read Evolution
						String[] split = tempString.split("[_=]");
						if (split.length > 1
								&& (block.id(Integer.parseInt(split[1].trim())) == i))
							pw.println(tempString);
						else if (tempString.contains("Evolution")) {
							line = 4;
							pw.println(tempString);
						}
					} else if (line == 4) {// read Evaluation
						pw.println(tempString);
						if (tempString.contains("Evaluation")) {
							line = 5;
						}
					} else if (line == 5) {// read Evaluation
						pw.println("		n_" + index + "_true if M.n_"
								+ index + "=true;");
						line = 6;
					} else if (line == 6) {// read lines before InitStates
						if (tempString.contains("InitStates")) {
							pw.println("end Evaluation");// add it again
							pw.println(tempString);
							pw.println("		M.n_" + index + "=true or M.n_"
									+ index + "=false;");
							line = 7;
						}
					} else if (line == 7) {// read lines after InitStates
						if (tempString.contains("InitStates")) {
							pw.println(tempString);
							pw.println("\nFormulae");
							pw.println("AF n_" + index + "_true;");
							pw.println("end Formulae");
						}
					}
				}
				pw.close();
				reader.close();
			}
		} else {// if leaves removed
			// Leaf-free mode, also taken when the per-SCC split would keep fewer than maxNonLeaves
			// non-leaf nodes. One file drops all leaves.
			List<Integer> leaves = this.block.getLeaves();
			this.removeLeaves = true;
			// rewrite mcmas files
			// remove all leaves
			this.middleMCMAS = new ArrayList<String>();
			this.middleMCMAS.add(inputFile + "_" + time + "_removeLeaves"
					+ ".ispl");
			line = 0;
			reader = new BufferedReader(new FileReader(inputFile));
			PrintWriter pw = new PrintWriter(new OutputStreamWriter(
					new FileOutputStream(this.middleMCMAS.get(0))), true);
			while ((tempString = reader.readLine()) != null) {
				if (line == 0) {
					pw.println(tempString);
					if (tempString.contains("Vars")) {
						for (i = 0; i < G.V(); i++)
							if (!leaves.contains(i)) {
								pw.println("		n_" + i + ": boolean;");
								index = i;
							}
						line = 1;
					}
				} else if (line == 1) {// read Vars
					if (tempString.contains("Vars")) {
						pw.println(tempString);
						line = 2;
					}
				} else if (line == 2) {// read Vars
					pw.println(tempString);
					if (tempString.contains("Evolution")) {
						line = 3;
					}
				} else if (line == 3) {// read Evolution
					String[] split = tempString.split("[_=]");
					if (split.length > 1
							&& !leaves.contains(Integer.parseInt(split[1]
									.trim()))) {
						pw.println(tempString);
					} else if (tempString.contains("Evolution")) {
						line = 4;
						pw.println(tempString);
					}
				} else if (line == 4) {// read Evaluation
					pw.println(tempString);
					if (tempString.contains("Evaluation")) {
						line = 5;
					}
				} else if (line == 5) {// read Evaluation
					pw.println("		n_" + index + "_true if M.n_" + index
							+ "=true;");
					line = 6;
				} else if (line == 6) {// read lines before InitStates
					if (tempString.contains("InitStates")) {
						pw.println("end Evaluation");// add it again
						pw.println(tempString);
						pw.println("		M.n_" + index + "=true or M.n_"
								+ index + "=false;");
						line = 7;
					}
				} else if (line == 7) {// read lines after InitStates
					if (tempString.contains("InitStates")) {
						pw.println(tempString);
						pw.println("\nFormulae");
						pw.println("AF n_" + index + "_true;");
						pw.println("end Formulae");
					}
				}
			}
			pw.close();
			reader.close();
			// BNS is used only when a network was loaded, since exportAssaWithoutLeaves reads pbn.
			// On the graph-and-model path inputFile is null and no BNS states are produced.
			if (this.inputFile != null) {
				// if this.inputFile exist, we can export the assa file
				exportAssaWithoutLeaves(this.inputFile);
				this.useBNS = true;
				// Unless command 4 was set, the BNS command is built from the defaults here, starting
				// with BNS_PATH as it is at this point.
				if (this.bns_command.isEmpty())
					this.setCommand(4, this.defaultbns_command);
				// BNS output is read to its end and saved as inputFile.cnet.out before the
				// converter reads that file.
				Process process = this
						.callBNS(this.inputFile + ".cnet");
				PrintWriter pw1 = new PrintWriter(this.inputFile + ".cnet.out");
				InputStream is = process.getInputStream();
				InputStreamReader isr = new InputStreamReader(is);
				BufferedReader br = new BufferedReader(isr);
				String line1;
				while ((line1 = br.readLine()) != null) {
					pw1.println(line1);
				}
				pw1.close();
				// newNames maps each node of the reduced network back to its original name n_i.
				// The BNS network numbers only the kept nodes, so those numbers differ from the
				// original ones.
				BNSToMCMAS converter = new BNSToMCMAS();
				converter.setNames(this.newNames);
				initialState1 = converter.readAndConvert2(
						this.inputFile + ".cnet" + ".out",
						this.middleMCMAS.get(0));
				// useBNS stays true only when the converter reports a detection. It makes
				// getMCMASProcess use command 2 for later compositional runs.
				if (!converter.getDetected())
					this.useBNS = false;
				// Later steps must run the file whose name adds "_newinitial2.ispl", so entry 0 is
				// replaced by that name.
				String name = this.middleMCMAS.get(0) + "_newinitial2.ispl";
				this.middleMCMAS.remove(0);
				this.middleMCMAS.add(0, name);
			}
		}
		System.out.println("Finish generating SCC seperated MCMAS files. "
				+ this.middleMCMAS.size() + " files are generated.");
		return initialState1;

	}

	/** export the network without leaves as a BNS file */
	private void exportAssaWithoutLeaves(String original) throws IOException {
		// Builds a smaller BitSetPBN with one node per non-leaf and exports it in BNS format to
		// original.cnet. leaves must be in ascending order, because the mapping and copying loops
		// walk it alongside the node index.
		List<Integer> leaves = this.block.getLeaves();
		BitSetPBN pbnNoleaves = new BitSetPBN(this.pbn.getN() - leaves.size());
		int[] nf = pbnNoleaves.getNf();
		List<Integer> nv = pbnNoleaves.getNv();
		List<Integer> originalNv = pbn.getNv();
		List<boolean[]> F = pbnNoleaves.getF();
		List<boolean[]> originalF = pbn.getF();
		List<BitSet> varF = pbnNoleaves.getVarF();
		List<int[]> originalVarFInt = pbn.getVarFInt();
		List<double[]> cij = pbnNoleaves.getCij();
		List<double[]> originalCij = pbn.getCij();

		int i, j;
		// compute nf array
		for (i = 0; i < nf.length; i++) {
			nf[i] = 1;
		}
		int previous = 0;
		int count = -1;
		// maps gives each original node its index among the kept nodes. With 5 nodes and leaves
		// [1, 3], nodes 0, 2 and 4 map to 0, 1 and 2. Each leaf takes the value of the kept node
		// before it, so maps is [0, 0, 1, 1, 2].
		int maps[] = new int[pbn.getN()];
		/** map each original node to its index in the network without leaves */
		int index = 0;
		for (i = 0; i < pbn.getN(); i++) {
			if (index < leaves.size() && i == leaves.get(index))
				index++;
			else
				count++;
			maps[i] = count;
		}
		previous = 0;
		this.newNames = new ArrayList<String>();
		for (int a : leaves) {
			// Copies the kept nodes lying between consecutive leaves. Each keeps its original
			// name, and its input set is rewritten through maps into reduced indices.
			for (i = previous; i < a; i++) {
				newNames.add("n_" + i);
				nv.add(originalNv.get(i));
				F.add(originalF.get(i));
				int[] varFIntElement = originalVarFInt.get(i);
				BitSet bt = new BitSet(nf.length);
				for (j = 0; j < varFIntElement.length; j++) {
					bt.set(maps[varFIntElement[j]]);
				}
				varF.add(bt);
				cij.add(originalCij.get(i));
			}
			previous = a + 1;
		}
		// Copies the kept nodes after the last leaf, or every node when leaves is empty.
		for (i = previous; i < pbn.getN(); i++) {
			newNames.add("n_" + i);
			nv.add(originalNv.get(i));
			F.add(originalF.get(i));
			int[] varFIntElement = originalVarFInt.get(i);
			BitSet bt = new BitSet(nf.length);
			for (j = 0; j < varFIntElement.length; j++) {
				bt.set(maps[varFIntElement[j]]);
			}
			varF.add(bt);
			cij.add(originalCij.get(i));
		}
		pbnNoleaves.setvarF(varF);
		this.exp.exportPBNtoBNS(pbnNoleaves, original + ".cnet");
	}

	/**
	 * compute the loop states of the model without any leaves and use them as
	 * initial states of the first file
	 */
	private void computeInitialStateLeaves() throws IOException {
		// Runs MCMAS on entry 1, the model without any leaf, and writes its loop states, as one
		// disjunction, into entry 0's initial condition. Both entries must exist, so this is only
		// called from the first-order branch of exportMCMAS.
		Process process = null;
		String initialState = "";
		String lineState = "";
		String fileState = "";
		boolean readState = false, two = true, ignore = false;
		fileState = "";
		two = true;
		System.out.println("Computing loops for component 0 ...");
		System.out.println("	Number of nodes in this component is "
				+ (this.block.getG().V() - this.block.getLeaves().size()) + ".");
		process = this.getMCMASProcess(this.block.getG().V()
				- this.block.getLeaves().size(), this.middleMCMAS.get(1), true);
		InputStream is = process.getInputStream();
		InputStreamReader isr = new InputStreamReader(is);
		BufferedReader br = new BufferedReader(isr);
		String line;
		int count = 0;
		ignore = false;
		while ((line = br.readLine()) != null) {
			if (line.contains("execution time")) {
				System.out.println(line);
			}
			// States are read from the lines after the first line containing "number of states
			// in", for as long as each trimmed line starts with "(".
			if (!readState && line.contains("number of states in")) {
				readState = true;
			} else if (readState) {
				// Each state becomes one line. The first opens with "((" and the others with "(",
				// and each "or" token closes the state with ") or ". Repeated lines are kept once.
				// Two states s1 and s2 give roughly "((s1 ) or \n(s2 ) or \n".
				if (line.trim().startsWith("(")) {
					if (!line.trim().endsWith("or"))
						line += " or ";
					String[] spl = line.split("[ ()]");
					if (two) {
						lineState += "((";
						two = false;
					} else
						lineState += "(";
					for (int j = 0; j < spl.length; j++) {
						if (spl[j].contains("or")) {
							lineState += ") " + spl[j] + " ";
						} else {
							lineState += spl[j] + " ";
						}
					}
					lineState += "\n";
					if (!fileState.contains(lineState)) {
						fileState += lineState;
						count++;
					}
					lineState = "";
				} else
					readState = false;
			}
		}
		br.close();
		isr.close();
		is.close();
		process.destroy();
		// Cutting five characters removes " or \n", and ") and \n" closes the outer parenthesis.
		// The next step cuts "and \n", so the example ends as "((s1 ) or \n(s2 )) ". With no
		// states found, the new condition is just ";".
		if (fileState.endsWith("or \n"))
			fileState = fileState.substring(0, fileState.length() - 5) + ") and \n";
		System.out.println("	" + count + " state(s) is/are added!");
		initialState += fileState;
		if (initialState.endsWith("and \n"))
			initialState = initialState.substring(0, initialState.length() - 5);
		// write the states as initial states of the first file
		BufferedReader reader = null;
		reader = new BufferedReader(new FileReader(this.middleMCMAS.get(0)));
		PrintWriter pw = new PrintWriter(new OutputStreamWriter(
				new FileOutputStream(this.middleMCMAS.get(0) + ".tmp")), true);
		String tempString;
		while ((tempString = reader.readLine()) != null) {
			if (tempString.contains("InitStates")) {
				pw.println(tempString);
				pw.println(initialState + ";");
				// The two reads skip the old one-line condition and copy the closing line, which
				// matches the layout exportMCMAS writes.
				tempString = reader.readLine();
				tempString = reader.readLine();
				pw.println(tempString);
			} else
				pw.println(tempString);
		}
		// Only the list entry of the leaf-free file is removed, which leaves entry 0 as the single
		// file for computeInitialState.
		this.middleMCMAS.remove(1);
		pw.close();
		reader.close();
		// The rewrite goes to a .tmp file first and then replaces entry 0's file.
		Path source = Paths.get(this.middleMCMAS.get(0) + ".tmp");
		Path target = Paths.get(this.middleMCMAS.get(0));
		Files.move(source, target, StandardCopyOption.REPLACE_EXISTING);
	}

	/**
	 * Same parsing as the one-argument form, used for ordered leaves. It checks entry sourceIndex,
	 * writes the states into entry targetIndex, and then deletes the source file and its list
	 * entry.
	 */
	private void computeInitialStateLeaves(int sourceIndex, int targetIndex)
			throws IOException {
		Process process = null;
		String initialState = "";
		String lineState = "";
		String fileState = "";
		boolean readState = false, two = true, ignore = false;
		// number of nodes
		List<List> ee = this.block.getOrderedLeaves();
		// The source model's node count is all nodes minus ordered leaf groups 0 through
		// sourceIndex, matching the union that file dropped.
		int num = this.block.getG().V();
		for (int i = 0; i <= sourceIndex; i++)
			num -= ee.get(i).size();
		fileState = "";
		two = true;
		System.out.println("Computing loops for component " + sourceIndex
				+ " ...");
		System.out.println("	Number of nodes in this component is " + num + ".");
		process = this.getMCMASProcess(num, this.middleMCMAS.get(sourceIndex),
				true);
		InputStream is = process.getInputStream();
		InputStreamReader isr = new InputStreamReader(is);
		BufferedReader br = new BufferedReader(isr);
		String line;
		int count = 0;
		ignore = false;
		while ((line = br.readLine()) != null) {
			if (line.contains("execution time")) {
				System.out.println(line);
			}
			if (!readState && line.contains("number of states in")) {
				readState = true;
			} else if (readState) {
				if (line.trim().startsWith("(")) {
					if (!line.trim().endsWith("or"))
						line += " or ";
					String[] spl = line.split("[ ()]");
					if (two) {
						lineState += "((";
						two = false;
					} else
						lineState += "(";
					for (int j = 0; j < spl.length; j++) {
						if (spl[j].contains("or")) {
							lineState += ") " + spl[j] + " ";
						} else {
							lineState += spl[j] + " ";
						}
					}
					lineState += "\n";
					if (!fileState.contains(lineState)) {
						fileState += lineState;
						count++;
					}
					lineState = "";
				} else
					readState = false;
			}
		}
		br.close();
		isr.close();
		is.close();
		process.destroy();
		if (fileState.endsWith("or \n"))
			fileState = fileState.substring(0, fileState.length() - 5) + ") and \n";
		System.out.println("	" + count + " state(s) is/are added!");
		initialState += fileState;
		if (initialState.endsWith("and \n"))
			initialState = initialState.substring(0, initialState.length() - 5);
		// write the states into the target file and remove the source file
		BufferedReader reader = null;
		reader = new BufferedReader(
				new FileReader(this.middleMCMAS.get(targetIndex)));
		PrintWriter pw = new PrintWriter(new OutputStreamWriter(
				new FileOutputStream(this.middleMCMAS.get(targetIndex) + ".tmp")),
				true);
		String tempString;
		while ((tempString = reader.readLine()) != null) {
			if (tempString.contains("InitStates")) {
				pw.println(tempString);
				pw.println(initialState + ";");
				tempString = reader.readLine();
				tempString = reader.readLine();
				pw.println(tempString);
			} else
				pw.println(tempString);
		}
		pw.close();
		reader.close();
		Path source = Paths.get(this.middleMCMAS.get(targetIndex) + ".tmp");
		Path target = Paths.get(this.middleMCMAS.get(targetIndex));
		Files.move(source, target, StandardCopyOption.REPLACE_EXISTING);
		target = Paths.get(this.middleMCMAS.get(sourceIndex));
		this.middleMCMAS.remove(sourceIndex);
		Files.deleteIfExists(target);
	}

	/**
	 * read each SCC of SCC separated files and compute initial states for each
	 * SCC
	 */
	private String computeInitialState() throws IOException {
		// Runs MCMAS on each file in middleMCMAS in order and joins each component's disjunction
		// of states with "and". Without leaf removal, entry i must be SCC i, and only the values
		// of that SCC's own nodes are kept.
		Process process = null;
		String initialState = "", lineState = "", fileState = "";
		boolean readState = false, two = true, ignore = false;
		int numNode = 0;
		for (int i = 0; i < this.middleMCMAS.size(); i++) {
			fileState = "";
			two = true;
			System.out.println("Computing loops for component " + i + " ...");
			// The node count is only printed. In the first-order mode it counts the nodes kept in
			// entry 0, the file left after computeInitialStateLeaves.
			if (this.removeOrderedLeaves) {
				numNode = block.getLeaves().size();
			} else if (this.removeFirstOrderLeaves) {
				numNode = this.block.getG().V()
						- this.block.getFirstOrderLeaves().size();
			} else if (this.removeLeaves)
				numNode = this.block.getG().V() - this.block.getLeaves().size();
			else
				numNode = this.block.getControlnodes().get(i).size()
						+ this.block.getSCCs().get(i).size();
			System.out
					.println("	Number of nodes in this component is " + numNode + ".");
			new Box(numNode);
			// Single-node SCCs are skipped only in per-SCC mode; leaf-free files always run.
			if (this.removeLeaves || (this.block.getSCCs().get(i).size() != 1)) {
				process = this.getMCMASProcess(numNode, this.middleMCMAS.get(i),
						true);
				InputStream is = process.getInputStream();
				InputStreamReader isr = new InputStreamReader(is);
				BufferedReader br = new BufferedReader(isr);
				String line;
				int count = 0;
				ignore = false;
				while ((line = br.readLine()) != null) {
					System.out.println(line);
					if (line.contains("execution time")) {
						System.out.println(line);
					}
					// This reader starts at the line containing "find bottom scc". In per-SCC
					// mode, the seventh space-separated word of that line is read as the state
					// count and compared with MAX_NUM_STATE. Breaking out stops reading the rest
					// of that output.
					if (!readState && line.contains("find bottom scc")) {
						String[] spl = line.split("[ ]");
						if (!this.removeLeaves
								&& Double.parseDouble(spl[6]) > this.MAX_NUM_STATE) {
							System.out.println("Too many attractor states ("
									+ spl[spl.length - 1] + ") detected. Ignore this SCC!");
							ignore = true;
							break;
						}
						readState = true;
					} else if (readState) {
						if (line.trim().startsWith("(")) {
							if (!line.trim().endsWith("or"))
								line += " or ";
							String[] spl = line.split("[ ()]");
							if (two) {
								lineState += "((";
								two = false;
							} else
								lineState += "(";
							// In per-SCC mode each kept token is an assignment to a node of SCC i,
							// followed by " and ". At "or", cutting five characters drops that
							// trailing " and " before the state is closed. For SCC {2, 3}, a state
							// that sets n_2, n_3 and n_7 keeps only n_2 and n_3.
							for (int j = 0; j < spl.length; j++) {
								if (spl[j].contains("or")) {
									if (!this.removeLeaves)
										lineState = lineState.substring(0, lineState.length() - 5);
									lineState += ") " + spl[j] + " ";
								} else {
									if (!this.removeLeaves) {
										List<Integer> element = this.block.getSCCs().get(i);
										for (int k = 0; k < element.size(); k++) {
											if (spl[j].contains("n_" + element.get(k) + "=")) {
												lineState += spl[j] + " and ";
											}
										}
									} else
										lineState += spl[j] + " ";
								}
							}
							lineState += "\n";
							// Lines that become equal once control-node values are dropped are
							// added once, so count counts distinct SCC states.
							if (!fileState.contains(lineState)) {
								fileState += lineState;
								count++;
							}
							lineState = "";
						} else
							readState = false;
					}
				}
				br.close();
				isr.close();
				is.close();
				process.destroy();
				// One component with no attractor states wipes out everything collected so far and
				// stops the loop, so the merged result is then empty. An ignored SCC adds nothing.
				if (!ignore && fileState.equals("")) {
					System.out
							.println("No attractor detected in this component after removing known ones!");
					initialState = "";
					break;
				}
				if (fileState.endsWith("or \n"))
					fileState = fileState.substring(0, fileState.length() - 5) + ") and \n";
				// A count of 2^|SCC| means every state of the SCC was listed, so the constraint
				// would not narrow anything and is dropped. For example, a 3-node SCC with 8
				// distinct lines adds nothing. A leaf-free model is not one SCC, so its states stay.
				if (!ignore && (this.removeLeaves
						|| count != (int) Math.pow(2, this.block.getSCCs().get(i).size()))) {
					System.out.println("	" + count + " state(s) is/are added!");
					initialState += fileState;
				}
			} else {
				System.out.println("	SCC too small, ignore it!");
			}
		}
		// Removes the "and \n" left after the last added component, so two components give
		// "((...)) and \n((...)) ".
		if (initialState.endsWith("and \n"))
			initialState = initialState.substring(0, initialState.length() - 5);
		return initialState;
	}

	/**
	 * With onlyLargest, checks just the first largest SCC and returns its states as a plain
	 * disjunction, without outer parentheses or duplicate removal. Otherwise it defers to the
	 * all-components version.
	 */
	private String computeInitialState(boolean onlyLargest) throws IOException {
		if (!onlyLargest)
			return computeInitialState();
		Process process = null;
		String initialState = "";
		boolean readState = false;
		int largest = 0;
		int i = 0;
		for (int index = 0; index < this.block.getSCCs().size(); index++) {
			// Picks the first SCC of maximal size; without leaves, its loops are read from the
			// one leaf-free file. A largest SCC of one node adds no condition.
			if (this.block.getSCCs().get(index).size() > largest) {
				largest = this.block.getSCCs().get(index).size();
				i = index;
			}
		}
		// An SCC of one node would add no constraint, so an empty condition is returned.
		if (largest == 1) {
			System.out.println("	SCC too small, ignore it!");
			return initialState;
		}
		System.out.println("Computing loops for SCC " + i + " ...");
		System.out.println("	Number of nodes in this SCC is "
				+ (this.block.getControlnodes().get(i).size() + this.block.getSCCs()
						.get(i).size()) + ".");
		// In a leaf mode middleMCMAS holds one file, so entry 0 is used instead of entry i.
		process = this.getMCMASProcess(this.block.getControlnodes().get(i).size()
				+ this.block.getSCCs().get(i).size(), this.middleMCMAS.get(this.removeLeaves ? 0 : i), true);
		InputStream is = process.getInputStream();
		InputStreamReader isr = new InputStreamReader(is);
		BufferedReader br = new BufferedReader(isr);
		String line;
		while ((line = br.readLine()) != null) {
			if (line.contains("execution time"))
				System.out.println(line);
			if (!readState && line.contains("number of states in")) {
				readState = true;
			} else if (readState) {
				if (line.trim().startsWith("(")) {
					if (!line.trim().endsWith("or"))
						line += " or ";
					String[] spl = line.split("[ ()]");
					// Each state opens with "(" and keeps only SCC i's assignments joined by " and
					// ". At "or", the trailing " and " is cut and the state closed, giving lines
					// such as "(n_2=true and n_3=false) or \n".
					initialState += "(";
					for (int j = 0; j < spl.length; j++) {
						if (!spl[j].contains("or")) {
							List<Integer> element = this.block.getSCCs().get(i);
							for (int k = 0; k < element.size(); k++) {
								if (spl[j].contains("n_" + element.get(k) + "=")) {
									initialState += spl[j] + " and ";
								}
							}
						} else {
							initialState = initialState.substring(0, initialState.length() - 5);
							initialState += ") " + spl[j] + " ";
						}
					}
					initialState += "\n";
				} else
					readState = false;
			}
		}
		br.close();
		isr.close();
		is.close();
		process.destroy();
		// The result ends with ") or \n". Cutting five characters leaves the last state's closing
		// ")".
		if (initialState.endsWith("or \n"))
			initialState = initialState.substring(0, initialState.length() - 5);
		return initialState;
	}

	/**
	 * The argument array is the chosen command list plus para as the last element, for example
	 * MCMAS_PATH, -v, 3, ..., -newpred, then the file for default command 1. Non-compositional
	 * runs use command 3. Compositional runs use command 2 when useBNS is set, and command 1
	 * otherwise. Callers read only the process's standard output.
	 */
	private Process getMCMASProcess(int size, String para, boolean compositional)
			throws IOException {
		Process process = null;
		if (compositional == false) {
			String[] pa = new String[this.MCMAScommand3.size() + 1];
			for (int i = 0; i < this.MCMAScommand3.size(); i++) {
				pa[i] = this.MCMAScommand3.get(i);
			}
			pa[this.MCMAScommand3.size()] = para;
			return (new ProcessBuilder(pa).start());
		} else {
			if (this.useBNS) {// no need to deal with leaves, we already removed
								// them.
				String[] pa = new String[this.MCMAScommand2.size() + 1];
				for (int i = 0; i < this.MCMAScommand2.size(); i++) {
					pa[i] = this.MCMAScommand2.get(i);
				}
				pa[this.MCMAScommand2.size()] = para;
				process = new ProcessBuilder(pa).start();
			} else {
				String[] pa = new String[this.MCMAScommand1.size() + 1];
				for (int i = 0; i < this.MCMAScommand1.size(); i++) {
					pa[i] = this.MCMAScommand1.get(i);
				}
				pa[this.MCMAScommand1.size()] = para;
				process = new ProcessBuilder(pa).start();
			}
		}
		return (process);
	}

	/**
	 * Runs BNS as bns_command plus para. bns_command must be filled first; exportMCMAS fills it
	 * from the defaults when it is empty.
	 */
	private Process callBNS(String para) throws IOException {
		Process process = null;
		String[] pa = new String[this.bns_command.size() + 1];
		for (int i = 0; i < this.bns_command.size(); i++) {
			pa[i] = this.bns_command.get(i);
		}
		pa[this.bns_command.size()] = para;
		process = new ProcessBuilder(pa).start();
		return (process);
	}

	/**
	 * Parses flags in any order: -a gives a network file, -mc an ISPL model to convert to a graph,
	 * -o a graph and model pair, and -m the required MCMAS path. -a and -mc both set inputFile, so
	 * the later one counts. Any -mc chooses the model path over -a, and -a wins over -o. An
	 * unknown flag prints a message and exits with status 0.
	 */
	public static void main(String[] args) {
		int count = 0;
		DetectAsynch d = null;
		boolean merge = false, largestOnly = false, removeLeaves = false, removeFirstOrderLeaves = false,
				removeOrderedLeaves = false;
		String inputFile = null, MCMAS_PATH = null, graphFile = null, mcmasFile = null, bnsPath = null;
		// if it is from mcmasFile or not
		boolean fromMcmas = false;
		// command line parameters
		List<Integer> nums = new ArrayList<Integer>();
		List<List> cmds = new ArrayList<List>();
		int orderNodes = 0;
		// The default matches the field's initial value, so setMaxNumState changes nothing when
		// -maxState is absent.
		int maxNumState = 5000;
		while (count < args.length) {
			if (args[count].equals("-o")) {
				count++;
				graphFile = args[count];
				count++;
				mcmasFile = args[count];
				count++;
			} else if (args[count].equals("-a")) {
				count++;
				inputFile = args[count];
				count++;
			} else if (args[count].equals("-maxState")) {
				count++;
				maxNumState = Integer.parseInt(args[count]);
				count++;
			}
			// from mcmas file directly
			else if (args[count].equals("-mc")) {
				count++;
				inputFile = args[count];
				fromMcmas = true;
				count++;
			} else if (args[count].equals("-m")) {
				count++;
				MCMAS_PATH = args[count];
				count++;
			} else if (args[count].equals("-bns")) {
				count++;
				bnsPath = args[count];
				count++;
			} else if (args[count].equals("-leaves")) {
				removeLeaves = true;
				count++;
			} else if (args[count].equals("-foleaves")) {
				removeFirstOrderLeaves = true;
				count++;
			} else if (args[count].equals("-orleaves")) {
				removeOrderedLeaves = true;
				count++;
			} else if (args[count].equals("-largest")) {
				largestOnly = true;
				count++;
			} else if (args[count].equals("-merge")) {
				merge = true;
				count++;
			} else if (args[count].equals("-order")) {
				count++;
				orderNodes = Integer.parseInt(args[count]);
				count++;
			} else if (args[count].equals("-cmd")) {
				// -cmd takes a command number, then arguments up to -endcmd, and the extra
				// increment also steps over -endcmd. The pairs are applied after construction in
				// the order given, so a later -cmd for the same number replaces an earlier one.
				count++;
				nums.add(Integer.parseInt(args[count]));
				count++;
				List<String> cmd = new ArrayList<String>();
				while (count < args.length && !args[count].equals("-endcmd")) {
					cmd.add(args[count]);
					count++;
				}
				cmds.add(cmd);
				count++;
			} else {
				System.out.println(args[count]
						+ " is invalid parameters! Program will exit.");
				System.exit(0);
			}
		}
		if (MCMAS_PATH == null) {
			System.out.println("Invalid parameters! Program will exit.");
			System.exit(0);
		}
		// The ISPL model is converted to inputFile.gra first. A failed conversion is only printed,
		// and construction still goes ahead with that graph name.
		if (fromMcmas) {
			graphFile = inputFile + ".gra";
			try {
				new FileCoding().MCMASToGra(inputFile, graphFile);
			} catch (IOException e) {
				e.printStackTrace();
			}
			d = new DetectAsynch(graphFile, inputFile, MCMAS_PATH);
		} else {
			if (inputFile != null) {
				d = new DetectAsynch(inputFile, MCMAS_PATH);
			} else {
				if (graphFile != null) {
					// set input GRA inputFile, MCMAS_PATH
					d = new DetectAsynch(graphFile, mcmasFile, MCMAS_PATH);
				} else {
					System.out.println("Invalid parameters! Program will exit.");
					System.exit(0);
				}
			}
		}
		// Replaces the defaults set by the constructor. Command 4 starts with the BNS path, so the
		// path is set first; unset, that command is built from its defaults inside exportMCMAS.
		d.setBNSPATH(bnsPath);
		for (int i = 0; i < nums.size(); i++) {
			d.setCommand(nums.get(i), cmds.get(i));
		}
		d.setRemoveLeaves(removeLeaves);
		d.setRemoveFOLeaves(removeFirstOrderLeaves);
		d.setRemoveOrderedLeaves(removeOrderedLeaves);
		d.setOrderNode(orderNodes);
		d.setMaxNumState(maxNumState);
		d.run(merge, largestOnly);
	}
}
