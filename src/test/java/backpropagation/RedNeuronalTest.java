/*
 * Tests RedNeuronal directly. One backpropagation step lowers the error for both activation
 * functions. The error and adaptive learning rate functions return fixed values. A network saved
 * to red.conf and loaded again classifies the same input identically.
 */
package backpropagation;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RedNeuronalTest {

	static RedNeuronal red(String funcion) {
		RedNeuronal red = new RedNeuronal(1, 3, 2, 2, new int[] {3, 2}, funcion);
		red.inicializa();
		return red;
	}

	@Test
	public void unPasoDeRetropropagacionBajaElError() {
		for (String funcion : new String[] {"sigmoid", "tanh"}) {
			RedNeuronal red = red(funcion);
			double[] deseado = {0.9, 0.1};
			red.setInput(new double[] {0.1, 0.9, 0.5});
			red.activate();
			double antes = red.errorCuadraticoMedio(deseado);
			red.retropropagacion(deseado, 0.1, "--normal");
			red.activate();
			assertTrue(funcion, red.errorCuadraticoMedio(deseado) < antes);
		}
	}

	@Test
	public void errorCuadraticoMedioYAprendizajeAdaptativo() {
		RedNeuronal red = red("sigmoid");
		red.getSalidas().get(0).setOutput(0.8);
		red.getSalidas().get(1).setOutput(0.3);
		// Outputs 0.8 and 0.3 against targets 1 and 0 give 0.2² + 0.3² = 0.04 + 0.09 = 0.13.
		assertEquals(0.13, red.errorCuadraticoMedio(new double[] {1, 0}), 1e-9);
		// Primera llamada: mejora respecto al error inicial; segunda: el mismo error no mejora.
		assertEquals(0.535, red.aprendizajeAdaptativo(0.5), 1e-9);
		assertEquals(0.5 * 0.667, red.aprendizajeAdaptativo(0.5), 1e-9);
	}

	@Test
	public void unaRedConDosSalidasSeGuardaYSeCarga() {
		RedNeuronal red = red("sigmoid");
		red.guardaConfiguracion();
		// Reads the same red.conf that guardaConfiguracion just wrote.
		RedNeuronal cargada = new RedNeuronal("red.conf");
		assertArrayEquals(red.clasificacion(new double[] {1, 9, 5}),
				cargada.clasificacion(new double[] {1, 9, 5}), 1e-12);
	}
}
