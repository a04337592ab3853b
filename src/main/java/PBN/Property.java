package PBN;

import java.util.ArrayList;
import java.util.List;

/**
 * A conjunction on a state: the positive nodes are 1 and the negative nodes are 0.
 */
public class Property {
	private List<Integer> positiveIndex = new ArrayList<>();
	private List<Integer> negativeIndex = new ArrayList<>();

	public List<Integer> getPositiveIndex() {
		return positiveIndex;
	}

	public List<Integer> getNegativeIndex() {
		return negativeIndex;
	}

	/**
	 * The given lists are kept, not copied, so later changes to them change the property.
	 */
	public void setExpressions(List<Integer> positive, List<Integer> negative) {
		this.positiveIndex = positive;
		this.negativeIndex = negative;
	}

	@Override
	public String toString() {
		return "positive " + positiveIndex + ", negative " + negativeIndex;
	}
}
