/*
 * Runs Backpropagation.main as a user would, with the sample files in datos/, and captures
 * everything it prints to check the result. Training tests for each mode read the per-epoch errors
 * from that text, and check that the error falls, that red.conf is written and that the test file
 * is classified. Other tests load the saved network and trigger usage errors. All tests share
 * red.conf in the working directory, so cargaLaRedGuardada trains first to make sure the file
 * exists before it loads it.
 */
package backpropagation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * Ejecuta el programa como un usuario, con los ficheros de ejemplo de datos/.
 */
public class BackpropagationTest {

	/**
	 * Uses the basedir system property when it is set, otherwise the parent directory.
	 */
	static final String DATOS = System.getProperty("basedir", "..") + "/datos/";

	/**
	 * Ejecuta main y devuelve lo que escribe en la salida estándar y la de errores.
	 */
	static String ejecuta(String... args) {
		// Keeps the original streams so the finally block restores them even if main throws;
		// otherwise later tests would print into a dead buffer.
		PrintStream out = System.out, err = System.err;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		// Autoflush makes sure the buffer holds everything written before it is read.
		PrintStream captura = new PrintStream(buffer, true, StandardCharsets.UTF_8);
		System.setOut(captura);
		System.setErr(captura);
		try {
			Backpropagation.main(args);
		} finally {
			System.setOut(out);
			System.setErr(err);
		}
		return buffer.toString(StandardCharsets.UTF_8);
	}

	static String entrena(String modo, String epocas, String error) {
		// Fixed positional arguments; only the mode, epoch count and minimum error vary.
		return ejecuta(modo, "sigmoid", DATOS + "entrenamiento.txt", DATOS + "test.txt",
				"0.5", epocas, error, "1", "2", "1", "1", "3");
	}

	/**
	 * El error de cada época, en el orden en que se imprime.
	 */
	static List<Double> errores(String salida) {
		List<Double> errores = new ArrayList<Double>();
		Matcher m = Pattern.compile("época \\d+: (\\S+)").matcher(salida);
		while (m.find()) {
			// The output may use a decimal comma, so "0,25" becomes 0.25 before parsing.
			errores.add(Double.valueOf(m.group(1).replace(',', '.')));
		}
		return errores;
	}

	static String compruebaQueAprende(String modo) {
		// Deleting first means the later isFile check proves that this run wrote the file.
		new File("red.conf").delete();
		String salida = entrena(modo, "300", "0.01");
		List<Double> errores = errores(salida);
		assertFalse(errores.isEmpty());
		assertTrue(modo + ": " + errores, errores.get(errores.size() - 1) < errores.get(0));
		assertTrue(new File("red.conf").isFile());
		assertTrue(salida.contains("CLASIFICACIÓN fichero de test"));
		// Splitting on the phrase gives one more piece than there are occurrences, so this
		// requires exactly two.
		assertEquals(2, salida.split("El error cuadrático medio de la clasificación: ").length - 1);
		return salida;
	}

	@Test
	public void entrenaGuardaYClasifica() {
		compruebaQueAprende("--normal");
	}

	@Test
	public void entrenaConMomento() {
		compruebaQueAprende("--momento");
	}

	@Test
	public void entrenaConAprendizajeAdaptativo() {
		assertTrue(compruebaQueAprende("--aprendizaje_adaptativo").contains("Aprendizaje: "));
	}

	@Test
	public void unErrorMinimoMayorQueUnoEntrenaHastaAlcanzarlo() {
		String salida = entrena("--normal", "500", "1.5");
		assertTrue(salida.contains("época 0:"));
		// With a minimum error of 1.5, training must stop before the last of the 500 epochs.
		assertFalse(salida.contains("época 499:"));
	}

	@Test
	public void cargaLaRedGuardada() {
		entrena("--normal", "5", "0.01");
		assertTrue(ejecuta("red.conf").contains("salida = "));
	}

	@Test
	public void avisaDeLosErroresDeUso() {
		assertTrue(ejecuta().contains("Numero de parametros erroneo"));
		assertTrue(ejecuta("--normal", "sigmoid", DATOS + "no_existe.txt", DATOS + "test.txt",
				"0.5", "10", "0.01", "1", "2", "1", "1", "3").contains("Ocurrio un error: "));
		assertTrue(ejecuta(DATOS + "no_existe.conf")
				.contains("Ocurrio un error: java.io.FileNotFoundException"));
	}
}
