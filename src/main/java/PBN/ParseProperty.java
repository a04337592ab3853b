/*
 * Turns a property file into Property objects: getProperties drops blank lines, checks that the
 * rest pair up, and passes each line of a pair to nodes, which parses it into the node indices for
 * the positive or the negative side.
 */
package PBN;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import functionLib.AssaException;

/**
 * Reads a property file: pairs of lines, the first listing the nodes that must be 1, the second
 * the nodes that must be 0, "-1" standing for an empty line.
 */
public class ParseProperty {
	public static List<Property> getProperties(PBN_2 pbn, String file) throws IOException, AssaException {
		List<String> lines = new ArrayList<>();
		try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
			String line;
			// Blank lines are skipped here, so an empty side must be written as a negative number
			// rather than left out.
			while ((line = reader.readLine()) != null)
				if (!line.trim().isEmpty())
					lines.add(line);
		}
		if (lines.size() % 2 != 0)
			throw new AssaException("A property needs a line of positive and a line of negative nodes: " + file);
		List<Property> properties = new ArrayList<>();
		for (int i = 0; i < lines.size(); i += 2) {
			Property p = new Property();
			p.setExpressions(nodes(pbn, lines.get(i)), nodes(pbn, lines.get(i + 1)));
			properties.add(p);
		}
		return properties;
	}

	private static List<Integer> nodes(PBN_2 pbn, String line) throws AssaException {
		List<Integer> list = new ArrayList<>();
		for (String s : line.trim().split("\\s+")) {
			int node;
			try {
				node = Integer.parseInt(s);
			} catch (NumberFormatException e) {
				throw new AssaException("Not a node index in the property file: " + s);
			}
			if (node >= pbn.getN())
				throw new AssaException("Node " + node + " is not in the network");
			// Negative indices pass the upper-bound check and are then dropped, so "-1" gives an
			// empty list and "2 -1 4" gives [2, 4].
			if (node >= 0)
				list.add(node);
		}
		return list;
	}
}
