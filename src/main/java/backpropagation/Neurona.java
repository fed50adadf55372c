package backpropagation;

import java.util.ArrayList;
import java.util.HashMap;

public class Neurona {

	public boolean bias = false; // A bias neuron always generates a 1 as it's output.
	private double output = 0.0; // Output of this neuron
	private double error = 0.0; // Error value at this neuron
	public int id; // An integer identifier for the neuron
	public int x = 100;
	public int y = 100;
	// Y position, for displaying on the gui
	ArrayList<Conexion> inConnections = new ArrayList<Conexion>(); // The neurons connected to its inputs. All of which feed into this neuron
	// Each of the input connections with their associated neuron id. Used to make lookup of the weight easy.
	HashMap<Integer, Conexion> connectionLookup = new HashMap<Integer, Conexion>();

	public Neurona(int id) {
		this.id = id;
	}

	// Adds a list of connections to this neuron that come from inNeurons.
	public void addInConnections(ArrayList<Neurona> inNeurons) {
		// Lookup is by neuron id; a repeated id replaces the map entry, but both connections stay
		// in the list.
		for (Neurona n : inNeurons) {
			Conexion con = new Conexion(n, this);
			inConnections.add(con);
			connectionLookup.put(n.id, con);
		}
	}

	// Establish a connection from the bias neuron
	public void addBiasConnection(Neurona n) {
		// Bias connections are not put in connectionLookup, so getConexion cannot return them.
		Conexion con = new Conexion(n, this);
		inConnections.add(con);
	}

	// Calculates the output of this neuron
	public void calculateOutput(String funcion) {
		double s = 0;
		// Neuron pulls the value through each of its connections
		for (Conexion con : inConnections) {
			Neurona leftNeuron = con.getFromNeuron();
			double weight = con.getWeight();
			double a = leftNeuron.getOutput();
			System.out.printf("peso %.2f * neurona = %.2f %n", weight, a);
			s += weight * a;
		}
		// Uses a sigmoid or the hyperbolic tangent to handle the activation of those weights
		if (funcion.equals("sigmoid")) {
			output = sigmoid(s);
		} else {
			output = tangencial(s);
		}
		System.out.printf("Activacion= %.2f f(x)= %.2f %n", s, output);
	}

	// Activation function
	double sigmoid(double x) {
		return 1 / (1 + Math.exp(-x));
	}

	// Given the current value of the output, tell us what the derivative da/da_in is
	// f(x) = 1/(1+e^-x), f'(x) = (e^-x)/((1+e^-x) * (1+e^-x)) = f(x) * (1-f(x))
	public double derivada_sigmoid() {
		// This uses the stored output, so calculateOutput must run first. For example, output 0.5
		// gives 0.25.
		double x = this.output * (1.0 - this.output);
		System.out.printf("Derivada [f( %.2f)] =  %.2f %n", this.output, x);
		return x;
	}

	// Given the current value of the output, tell us
	// what the derivative da/da_in is
	/*
	 *	For bipolar sigmoid activation functions we have the range -1 to 1 with
	 *    bipolarS(x) = -1 + 2*unipolarS(x)
	 */
	public double derivada_sigmoid_bipolar() {
		// For example, output 0 gives (1)(1)/2 = 0.5.
		double x = (1 + this.output) * (1.0 - this.output);
		x = x / 2.0;
		System.out.printf("Derivada [f( %.2f)] =  %.2f %n", this.output, x);
		return x;
	}

	double sigmoid_bipolar(double x) {
		return (2 / (1 + Math.exp(-x))) - 1;
	}

        /**
         * Tangencial
         * @param x
         * @return
         */
	double tangencial(double x) {
		double p = Math.exp(x);
		double n = Math.exp(-x);
		return (p - n) / (p + n);
	}

	/**
	 * Derivada de la tangencial
	 * @return
	 */
	double derivadaTangencial() {
		// For example, output 0.5 gives 1 - 0.25 = 0.75.
		return (1 - Math.pow((this.getOutput()), 2));
	}

	/**
         *  Cálculo del error en una neurona
	 *
	 *  error= Yd - Yl
	 *
	 * @param salida
	 * @return
	 */

        double error(double salida) {
		// The result is positive when the desired value is above the output; desired 1 and output
		// 0.8 give 0.2.
		return (salida - this.getOutput());
	}

	public double getError() {
		return error;
	}

	public void setError(double e) {
		error = e;
	}

	// Returns the output of this neuron
	public double getOutput() {
		return output;
	}

	public void setOutput(double o) {
		output = o;
	}

	// Returns the list of neurons that have input connections to this one
	public ArrayList<Conexion> getAllInConnections() {
		// This returns the neuron's own list, so changes to it change the neuron.
		return inConnections;
	}

	// Returns a specific connection to this neuron, from a neuron with id n.id
	public Conexion getConexion(int id) {
		// This returns null for unknown ids and for the bias connection.
		return connectionLookup.get(id);
	}
}
