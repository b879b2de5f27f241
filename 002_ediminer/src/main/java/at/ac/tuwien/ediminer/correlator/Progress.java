package at.ac.tuwien.ediminer.correlator;

/**
 * Holds how far a correlation run has got; EdiLog.process reports to it.
 */
public class Progress {
	protected int value = 0;

	public void setValue(int value) {
		this.value = value;
	}

	/**
	 * Advances the value by one.
	 */
	public void inc() {
		this.value++;
	}
}
