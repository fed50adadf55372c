package backpropagation;

/**
 * Representa los enlaces entre neuronas
 */
public class Conexion {

	double weight = 0.0;
	double prev_weight = 0.0;
	final Neurona leftNeuron;
	final Neurona rightNeuron;

	/**
	 * @param fromN
	 * @param toN
	 */
	public Conexion(Neurona fromN, Neurona toN) {
		leftNeuron = fromN;
		rightNeuron = toN;
	}

	public double getWeight() {
		return weight;
	}

	public void setWeight(double w) {
		// The current weight moves into prev_weight, so the pair always holds the last two values
		// set.
		this.prev_weight = this.weight;
		this.weight = w;
	}

	public double getPrevWeight() {
		return this.prev_weight;
	}

	/**
	 * Only the previous value changes; the current weight stays as it is.
	 */
	public void setPrevWeight(double w) {
		this.prev_weight = w;
	}

	/**
	 * @return the from
	 */
	public Neurona getFromNeuron() {
		return leftNeuron;
	}

	/**
	 * @return the to
	 */
	public Neurona getToNeuron() {
		return rightNeuron;
	}
}
