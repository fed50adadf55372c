package backpropagation;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Implementa el algoritmo de retropropagación, que utilizará un conjunto de pares
 * entrada-deseado como datos de aprendizaje para incrementar de forma
 * iterativa el rendimiento global de la red neuronal.
 */
public class Backpropagation {

	double learningRate;
	// Fichero entrada: datos de entrenamiento
	static DataInputStream entrada; 
	/**
	 * The first numero_entradas space-separated fields of each data line are inputs, and the next
	 * numero_salidas fields are desired outputs.
	 */
	final int numero_entradas;
	final int numero_salidas;
	private final RedNeuronal red;
	private String modo;
	int ejemplares = 0;
	ArrayList<double[]> entradaDatos = new ArrayList<double[]>();
	ArrayList<double[]> salidaDatos = new ArrayList<double[]>();

        // Constructores
        
        /**
         * Constructor
         * @param aprendizaje
         * @param bias
         * @param num_entradas
         * @param num_salidas
         * @param num_capas
         * @param num_neuronas_capa_oculta
         * @param modo
         * @param funcion
         */
	public Backpropagation(double aprendizaje, double bias, int num_entradas,
						   int num_salidas, int num_capas,
			               int[] num_neuronas_capa_oculta, String modo, String funcion) {
		this.learningRate = aprendizaje;
		this.red = new RedNeuronal(bias, num_entradas, num_salidas, num_capas,
				num_neuronas_capa_oculta, funcion);
		this.numero_entradas = num_entradas;
		this.numero_salidas = num_salidas;
		this.modo = modo;

	}

	/**
	 * Constructor. A partir de los parametros de la red creados en un fichero.
	 * @param fichero
	 */
	public Backpropagation(String fichero) {
		this.red = new RedNeuronal(fichero);
		// Loading from a file always uses three inputs and no desired outputs; it only prints the
		// first output for one fixed sample.
		this.numero_entradas = 3;
		this.numero_salidas = 0;
		// This local array hides the static field entrada, which is the training data stream.
		double entrada[] = new double[this.numero_entradas];
		entrada[0] = 1;
		entrada[1] = 1;
		entrada[2] = 10;
		entrada = this.red.clasificacion(entrada);
		System.out.println("salida = " + entrada[0]);
	}

	/**
	 * Inicializa los pesos, lee el fichero de entrenamiento y aplica el algoritmo de retropropagación.
	 * @param maxSteps
	 * @param minError
	 */
	private void algoritmo_backpropagation(int maxSteps, double minError) {
		// Inicializa la red con pesos aleatorios
		red.inicializa();
		lectura_fichero();
		// Starting above any stop error makes the first epoch always run.
		double error = Double.MAX_VALUE;
		// The error is summed over all examples, not averaged, so minError has to grow with the
		// size of the training file.
		for (int i = 0; i < maxSteps && error > minError; i++) {
			// Error acumulado de la época
			error = 0;
			// Todos los datos de entrenamiento
			for (int j = 0; j < ejemplares; j++) {
				red.setInput(entradaDatos.get(j));
				for (int k = 0; k < numero_entradas; k++) {
					System.out.printf("entrada %.2f %n", entradaDatos.get(j)[k]);
				}
				// Calcula la salida de todas las neuronas de la red,
                                // al final devuelve la salida de la última capa
				red.activate();
				for (int k = 0; k < numero_salidas; k++) {
					System.out.printf("salida %.2f %n", salidaDatos.get(j)[k]);
				}
				// Calcula el error por cada neurona de salida
				red.retropropagacion(salidaDatos.get(j), learningRate, modo);
				error += red.errorCuadraticoMedio(salidaDatos.get(j));
				// In adaptive mode the learning rate changes after every example, not once per
				// epoch.
				if (modo.equals("--aprendizaje_adaptativo")) {
					learningRate = red.aprendizajeAdaptativo(learningRate);
					System.out.printf("Aprendizaje: %.2f %n",learningRate);
				}
			}
			// Final de la época
			System.out.printf("El error cuadrático medio en la época " + i + ": %.2f %n", error);
		}
		// The network is saved whether the loop stopped on maxSteps or on minError.
		red.guardaConfiguracion();
	}

	/**
	 * Lee los datos de un fichero.
	 */
	private void lectura_fichero() {
		// This reads from the static stream entrada, which must be opened first. It reads the
		// stream to its end, so a second read needs a new stream.
		try {
			// Objeto de BufferedReader
			BufferedReader buffer = new BufferedReader(
					new InputStreamReader(entrada));
			String strLinea;
			// The reset lets the test file replace the training examples instead of adding to
			// them.
			ejemplares = 0;
			entradaDatos.clear();
			salidaDatos.clear();
			while ((strLinea = buffer.readLine()) != null) {
				// Fields must be separated by exactly one space. Empty fields or too few fields
				// throw runtime exceptions that this catch does not handle.
				String[] partes = strLinea.split(" ");
				// Agregar los datos de entrada
				double[] datosEntrada = new double[numero_entradas];
				for (int j = 0; j < numero_entradas; j++) {
					datosEntrada[j] = Double.parseDouble(partes[j]);
				}
				// Only inputs are scaled; desired outputs are stored as read.
				normalizar(datosEntrada);
				entradaDatos.add(datosEntrada);
				// Agregar los datos de salida
				double[] datosSalida = new double[numero_salidas];
				for (int j = 0; j < numero_salidas; j++) {
					datosSalida[j] = Double.parseDouble(partes[numero_entradas + j]);
				}
				salidaDatos.add(datosSalida);
				ejemplares++;
			}
		} catch (IOException ex) {
			// On an I/O error, the examples read before it are kept.
			Logger.getLogger(Backpropagation.class.getName()).log(Level.SEVERE,
					null, ex);
		}
	}

	/**
	 * Muestra por consola el error en clasificar los datos de entrada.
	 */
	private void clasificacion() {
		// Todos los datos de clasificación
		double error = 0;
		for (int j = 0; j < ejemplares; j++) {
			red.setInput(entradaDatos.get(j));
			// Calcula la salida de todas las neuronas de la red,
                        // al final devuelve la salida de la última capa
			red.activate();
			error += red.errorCuadraticoMedio(salidaDatos.get(j));
		}
		// This is a sum over examples, so it is not comparable between files of different size.
		System.out.println("El error cuadrático medio de la clasificación: " + error);
	}

	// Váriables normalizadas al rango 0-1, dividiendo por diez, pero se podría definir un mínimo y un máximo
        // 'Mean: Divide the input by the mean value', aunque ésta se usa más para imágenes
	private void normalizar(double[] entradas) {
		for (int i = 0; i < this.numero_entradas; i++) {
			// For example, 7 becomes 0.7; values above 10 end up above 1.
			entradas[i] /= 10;
		}
	}


	/**
	 * @return the red
	 */
	public RedNeuronal getRed() {
		return red;
	}

	/**
	 * @param args
	 */
	public static void main(String[] args) {
		// Usa una red con los parámetros de fichero anterior
		if (args.length == 1) {
			try {
				new Backpropagation(args[0]);
			} catch (Exception e) {
				System.err.println("Ocurrio un error: " + e.getMessage());
			}
		} else if (args.length < 11) {
			System.out.println("Numero de parametros erroneo");
			System.out.println("<--modo> <funcion> <fichero_entrenamiento> <fichero_test> "
					+ "<aprendizaje> <epocas> <error> <bias> <num_entradas> "
					+ "<num_salidas> <num_capas_ocultas> [<num_ocultas>]");
		} else {
			try {
				FileInputStream fstream = new FileInputStream(args[2]);
				entrada = new DataInputStream(fstream);
				String modo = args[0];
				String funcion = args[1];
				// args[10] is the hidden layer count, and the sizes follow from args[11]. Too few
				// sizes throws an exception that is caught below.
				int num_capas = Integer.parseInt(args[10]);
				int[] num_neuronas_capa_oculta = new int[num_capas];
				for (int i = 0; i < num_capas; i++) {
					num_neuronas_capa_oculta[i] = Integer.parseInt(args[10 + i + 1]);
				}
				// The argument order is args[4] learning rate, args[7] bias, args[8] inputs and
				// args[9] outputs.
				Backpropagation b = new Backpropagation(
						Double.parseDouble(args[4]),
						Double.parseDouble(args[7]),
						Integer.parseInt(args[8]),
						Integer.parseInt(args[9]), num_capas,
						num_neuronas_capa_oculta, modo, funcion);
				System.out.println("ENTRENAMIENTO");
				// args[5] is the epoch limit and args[6] the error threshold.
				b.algoritmo_backpropagation(Integer.parseInt(args[5]), Double.parseDouble(args[6]));
				System.out.println("CLASIFICACIÓN fichero entrenamiento");
				b.clasificacion();
				entrada.close();
				System.out.println("CLASIFICACIÓN fichero de test");
				fstream = new FileInputStream(args[3]);
				entrada = new DataInputStream(fstream);
				// The test data goes through the same network and the same divide-by-ten scaling.
				b.lectura_fichero();
				b.clasificacion();
				entrada.close();
			} catch (Exception e) {
				System.err.println("Ocurrio un error: " + e.getMessage());
			}
		}
    }
}
