package app.epubcfi;

/**
 * A step is a single path segment in the CFI expression: '/INT[ID]', where
 * INT is the step's index in its container and "[ID]" optionally asserts
 * the ID of the target element.
 *
 * Steps are immutable.
 *
 * Note that the index part of a step is always >0 (there is no step '/0').
 */
public final class CfiStep {
	
	public final int index;
	/**
	 * Null when the step has no bracketed assertion.
	 */
	public final String idAssertion;
	
	public CfiStep(int index, String idAssertion) {
		// Rejects zero and negatives with an unchecked exception, not CfiParseException.
		if (index <= 0) 
			throw new IndexOutOfBoundsException();
		
		this.index = index;
		this.idAssertion = idAssertion;
	}
}
