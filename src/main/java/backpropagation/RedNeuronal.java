/*
 * Builds, trains and saves a fully connected feed-forward network with one input layer, one or
 * more hidden layers and an output layer, all fed by a single shared bias neuron. A network is
 * built either from counts given to the constructor, after which inicializa() gives it random
 * weights, or from a configuration file that also holds the weights, in the same format
 * guardaConfiguracion writes. clasificacion scales the inputs, loads them into the input neurons
 * and calls activate to compute each layer in turn. Training calls activate, then retropropagacion
 * to set errors and adjust weights from the output back towards the input, and optionally
 * errorCuadraticoMedio followed by aprendizajeAdaptativo to tune the learning rate.
 */
package backpropagation;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Random;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RedNeuronal {
    /**
     * One list per hidden layer, with index 0 nearest the inputs; the array length is num_capas
     * and topologia fills every slot.
     */
    ArrayList<Neurona> hiddenLayer[];
    final ArrayList<Neurona> inputLayer = new ArrayList<Neurona>();
    final ArrayList<Neurona> outputLayer = new ArrayList<Neurona>();
    int num_entradas;
    int num_capas;
    int num_salidas;
    /**
     * Neuron count for each hidden layer, indexed like hiddenLayer; topologia reads it, so it must
     * hold num_capas entries before the topology is built.
     */
    int numero_neuronas_capa_oculta[];
    /**
     * Error from the previous aprendizajeAdaptativo call; starting at 10000 makes the first
     * comparison almost certainly count as an improvement.
     */
    private double error_salida_anterior = 10000f;
    /**
     * Last sum of squared errors stored by errorCuadraticoMedio and read by aprendizajeAdaptativo.
     */
    private double error_actual = 0f;
    /**
     * One neuron that is the source of the bias connection of every hidden and output neuron; its
     * output is the constant bias value, and its id 0 never clashes with the ids from 1 upward
     * given to the layers.
     */
    Neurona bias;

    final Random rand = new Random();

    final double k = 0.035; //constante de evolución del aprendizaje adaptativo
    final double gamma = 0.333; //constante de frenado del aprendizaje adaptativo
    final double momento = 0.9; //valor por defecto del momento
    
    
    
    /**
     * Name of the activation function; during backpropagation "sigmoid" selects derivada_sigmoid
     * and any other value selects derivadaTangencial, while calculateOutput receives the name
     * unchanged.
     */
    String funcion;
    
    
    /**
     * num_neuronas_capa_oculta needs at least num_capas entries, and num_capas must be at least 1
     * because topologia connects the outputs to hiddenLayer[num_capas-1]; weights are left to
     * inicializa().
     */
    public RedNeuronal(double b, int num_entradas, int num_salidas, int num_capas, int num_neuronas_capa_oculta[], String funcion){
        this.num_capas = num_capas;
        this.num_entradas = num_entradas;
        this.num_salidas = num_salidas;
        this.numero_neuronas_capa_oculta = num_neuronas_capa_oculta;
        // The bias neuron has to exist before topologia runs, because every hidden and output
        // neuron gets a connection to it there.
        bias = new Neurona(0);
        bias.setOutput(b);
        bias.bias = true; //flag neurona bias
        
        hiddenLayer = new ArrayList[num_capas];
        
        topologia();
        
        this.funcion = funcion;
        
    }
    
    /**
     * All sizes, the activation name, the bias value and the weights come from the file; see
     * inicializa(String) for its format.
     */
    public RedNeuronal(String fichero){
        inicializa(fichero);
    }
    
    /*Inicializa la topología*/
    private void topologia(){
         //se añaden las neuronas de la capa de entrada
        
        int id = 1;
        
        // Ids run in one sequence across all layers, starting at 1 after the bias's 0; for 2
        // inputs, hidden sizes {3} and 1 output, the inputs get 1 and 2, the hidden neurons 3 to 5
        // and the output 6. Backpropagation looks connections up by these ids through getConexion,
        // so they must stay unique.
        for (int j = 0; j < num_entradas; j++) {
            Neurona neuron = new Neurona(id);
            
            inputLayer.add(neuron);
            
            id++;                
           }
        
        
        //se añaden las neuronas de las capas ocultas y la de salida
        
        
        for (int i = 0; i < num_capas; i++) {
            
            hiddenLayer[i] = new ArrayList<Neurona>();
            
            for (int j = 0; j < numero_neuronas_capa_oculta[i]; j++) {
                Neurona neuron = new Neurona(id);
                
                // The first hidden layer takes every input neuron as a source and each later layer
                // takes every neuron of the layer before, so consecutive layers are fully
                // connected.
                if(i == 0){
                    neuron.addInConnections(inputLayer);
                }else
                    neuron.addInConnections(hiddenLayer[i-1]);
                     
                //conexion con la neurona bias   
                neuron.addBiasConnection(bias);
                hiddenLayer[i].add(neuron);
                id++;
            }
            
            
        } 
        
        for (int j = 0; j < num_salidas; j++) {
            Neurona neuron = new Neurona(id);
            //conexion con todas las neuronas de la última capa oculta
            neuron.addInConnections(hiddenLayer[num_capas-1]);
            //conexion con la neurona bias
            neuron.addBiasConnection(bias);

            outputLayer.add(neuron);

         }
        
        //listo para ir aplicando los pesos
        
    }
    
    
    /**
     * Reads key=value lines and weight lines, skipping empty lines and lines starting with #, then
     * builds the topology and loads the weights. capas must come before ocultas and before any
     * weight line, since it sizes the arrays those lines fill; weight lines read earlier are
     * dropped because pesos is still null. The weight lines must follow in order: one per hidden
     * layer, then one for the output layer.
     */
    public void inicializa(String fichero){
        try{
            BufferedReader entradaDatos = new BufferedReader(new FileReader(fichero));
	    String strLinea;
            int num=0;
            String pesos[] = null;
                         
            while((strLinea=entradaDatos.readLine())!=null){
                if((!strLinea.equals("")) && (!strLinea.startsWith("#"))){
					                      
                        if(strLinea.contains("=")){                             
                            String linea[]=strLinea.split("=");
                            if(linea[0].equals("entradas")){
                                num_entradas = Integer.parseInt(linea[1]);                                 
                            }else if(linea[0].equals("salidas")){
                                num_salidas = Integer.parseInt(linea[1]);
                            }else if(linea[0].equals("activacion")){
                                funcion = linea[1];
                            }else if(linea[0].equals("capas")){
                                num_capas = Integer.parseInt(linea[1]);
                                
                                // With capas=0 nothing is allocated, so the ocultas line and all
                                // weight lines are ignored.
                                if(num_capas>0){
                                    hiddenLayer = new ArrayList[num_capas];
                                    numero_neuronas_capa_oculta = new int[num_capas];
                                    // One weight line per hidden layer plus one for the output
                                    // layer.
                                    pesos = new String[num_capas+1];
                                }
                            }else if(linea[0].equals("ocultas")){
                                if(num_capas>0){
                                    // A single layer's count is parsed whole, while several counts
                                    // are separated by single spaces, e.g. ocultas=4 3 for two
                                    // layers.
                                    if(num_capas == 1){
                                        numero_neuronas_capa_oculta[0] = Integer.parseInt(linea[1]);
                                    }else{
                                        linea = linea[1].split(" ");
                                    
                                        for(int i=0; i<num_capas ;i++){
                                            numero_neuronas_capa_oculta[i] = Integer.parseInt(linea[i]);                                        
                                        }
                                    }                                    
                                }
                            }
                            else if(linea[0].equals("bias")){            
                               // On this loading path, only this line creates the bias neuron.
                               bias = new Neurona(0);
                               bias.setOutput(Double.parseDouble(linea[1]));
                               bias.bias = true; //flag neurona bias
                            }
                            			
                        }
                        else{
                            // Weight lines are kept in the order they appear; a line beyond
                            // num_capas+1 raises ArrayIndexOutOfBoundsException.
                            if(pesos!=null){
                                pesos[num] = strLinea;
                                num++;                                                                                                     
                            }
                        }      
                }
            }
            entradaDatos.close();
            
            //Creo la topologia ahora
            
           topologia();
           
            
           // Weights can only be assigned once topologia has created the connections. Each line is
           // split on ] into one chunk per neuron: for the text [0.1 0.2 0.3 ][0.4 0.5 0.6 ], the
           // first chunk becomes 0.1 0.2 0.3 once the [ is removed and the chunk is split on
           // spaces, and its values go to the neuron's connections in getAllInConnections order.
           for(int i=0;i < num_capas ; i++){
                  num = 0;
                  String peso_neuronas[] = pesos[i].split("]");
                 
                  for(Neurona neuron: hiddenLayer[i]){
                      peso_neuronas[num] = peso_neuronas[num].replace("[","");
                      String peso_final[] = peso_neuronas[num].split(" ");
                      int itera_peso = 0;
                                                
                        ArrayList<Conexion> connections = neuron.getAllInConnections();
                        for(Conexion conn : connections){
                            // Each chunk needs at least as many numbers as the neuron has
                            // connections.
                            double newWeight = Double.parseDouble(peso_final[itera_peso]);
                            conn.setWeight(newWeight);
                            itera_peso++;
                        }

                        num++;
                  }
                    
           }
            //pesos de las neuronas de salida
           num = 0;
           
           // The last stored line, at index num_capas, holds the output neurons' weights in the
           // same bracket format.
           String peso_neuronas[] = pesos[num_capas].split("]");

           for (Neurona neuron : outputLayer) {
              peso_neuronas[num] = peso_neuronas[num].replace("[", "");
              String peso_final[] = peso_neuronas[num].split(" ");
              int itera_peso = 0;

              ArrayList<Conexion> connections = neuron.getAllInConnections();
              for (Conexion conn : connections) {
                    double newWeight = Double.parseDouble(peso_final[itera_peso]);
                    conn.setWeight(newWeight);
                    itera_peso++;
              }
              num++;
           }
        
        }catch(IOException ex){
            // A network that could not be read is not usable, so the caller gets the error.
            Logger.getLogger(RedNeuronal.class.getName()).log(Level.SEVERE, null, ex);
            throw new UncheckedIOException(ex);
        }
    }
    
    
    /**
     * Gives every incoming connection of the hidden and output neurons a random weight in [0, 1),
     * and sets the previous weight to the same value so the first momentum step adds momento times
     * 0.
     */
    public void inicializa(){
        
        for (int i = 0; i < num_capas; i++) {
            for (Neurona neuron : hiddenLayer[i]) {
                ArrayList<Conexion> connections = neuron.getAllInConnections();
                for (Conexion conn : connections) {
                    double newWeight = getRandom();
                    System.out.printf("Peso capa oculta %d = %.2f %n",i,newWeight);
                    conn.setWeight(newWeight);
                    conn.setPrevWeight(newWeight);
                }
            }
        } 
        
        for (Neurona neuron : outputLayer) {
            ArrayList<Conexion> connections = neuron.getAllInConnections();
            for (Conexion conn : connections) {
                double newWeight = getRandom();
                System.out.printf("Peso capa de salida= %.2f %n",newWeight);
                conn.setWeight(newWeight);
                conn.setPrevWeight(newWeight);
            }
        } 
        
    }
    
    /**
     * Uniform value in [0, 1) from an unseeded Random, so each run starts from different weights.
     */
    double getRandom() {
        return rand.nextDouble();
    }
    
        
    /**
     * Writes the network to red.conf in the working directory, replacing any existing file, in the
     * format inicializa(String) reads back: the counts, the activation name, the bias value, then
     * one weight line per hidden layer and one for the output layer. It reads
     * numero_neuronas_capa_oculta[0], so at least one hidden layer is needed.
     */
    public void guardaConfiguracion(){
        PrintWriter p = null;
        try {
            File f = new File("red.conf");
            
            p = new PrintWriter(f);
            p.println("###########Fichero de configuracion de la Red Neuronal#############");

            p.println("#Numero de entradas");
            p.println("entradas="+num_entradas);

            p.println("#Numero de salidas");
            p.println("salidas="+num_salidas);
            
            p.println("#Funcion de activacion");
            p.println("activacion="+funcion);


            p.println("#Numero de capas ocultas"); 
            p.println("capas="+num_capas);

            p.println("#Numero de neuronas en cada capa oculta (separadas por espacios)");
            p.print("ocultas=");
            // With one hidden layer this writes a single number, which matches the reader's
            // num_capas == 1 branch.
            p.print(numero_neuronas_capa_oculta[0]); 
            for (int i=1; i<num_capas ; i++)                                
                p.print(" "+numero_neuronas_capa_oculta[i]);

            p.println();

            p.println("#valor de bias");
            p.println("bias="+bias.getOutput());

            p.println("#Pesos de cada una de las conexiones ordenadas por neuronas de cada capa ");
            p.println("# Ejemplo: [peso_x1 ...peso_xn peso_bias][peso_x1 ...peso_xn peso_bias]");
            
            
            // Each neuron's weights go inside brackets, each one followed by a space, in
            // getAllInConnections order, which is the order the reader assigns them back in.
            for (int i = 0; i < num_capas; i++) {
                for (Neurona neuron : hiddenLayer[i]) {
                    p.print("[");
                    ArrayList<Conexion> connections = neuron.getAllInConnections();
                    for (Conexion conn : connections) {
                       p.print(conn.getWeight()+" ");
                    }
                    p.print("]");
                }      
                p.println();
            } 

            for (Neurona neuron : outputLayer) {
                p.print("[");
                ArrayList<Conexion> connections = neuron.getAllInConnections();
                for (Conexion conn : connections) {
                   p.print(conn.getWeight()+" ");
                }
                p.print("]");
            } 
            // The output layer also goes on one line, as the reader expects.
            p.println();
            
            
        } catch (FileNotFoundException ex) {
            Logger.getLogger(RedNeuronal.class.getName()).log(Level.SEVERE, null, ex);
            throw new UncheckedIOException(ex);
        }finally{
            // PrintWriter buffers its output, and closing it flushes the text to the file.
            if(p != null)
                p.close();
        }  
         
    }
    
    /**
     * Returns the output neurons' values in outputLayer order after one forward pass. normalizar
     * scales the input array in place, so the caller's array holds the values divided by 10
     * afterwards; for {25, 7} the network receives {2.5, 0.7}.
     */
    public double[] clasificacion(double[] entrada){
        double[] s;
        setInput(normalizar(entrada)); //Se asignan los valores a las neuronas de entrada
        activate(); //Activación del perceptron

        ArrayList<Neurona> neuronas_salida = getSalidas();
        s = new double[num_salidas];
        int i=0;
        for(Neurona n: neuronas_salida){
            s[i]=n.getOutput();
            i++;
        }
                
        return s;
    }
    
    /**
     * Needs at least num_entradas values; any entries past that count are left unscaled.
     */
    private double[] normalizar(double[] entradas){
        for(int i=0; i<num_entradas;i++)
            entradas[i]/=10; //Escala cada entrada dividiendo entre 10
        return entradas;
    }
    
    /**
     * activate does not compute the input neurons, so their outputs are exactly the values set
     * here; inputs needs at least inputLayer.size() entries.
     */
    public void setInput(double inputs[]){
        for(int i=0; i<inputLayer.size(); i++){
            inputLayer.get(i).setOutput(inputs[i]);
        }
    }
    
       /**
     * Activación de la red: Se calcula la salida de cada neurona
     */
    public void activate() {
         
        // Propagación Capas Ocultas
        for (int i = 0; i < num_capas; i++) {
            // Layers run from first to last, so each layer is computed after the layer that feeds
            // it.
            for (Neurona n : hiddenLayer[i]) {
                   n.calculateOutput(funcion);
             }
        }

        // Propagación Capa de Salida
        for (Neurona n : outputLayer) {
              n.calculateOutput(funcion);                
        }
    }
    
    /**
     * Must follow activate for the same sample, since the errors use the current outputs. Output
     * errors come first because each hidden error sums the errors of the layer above; a modo of
     * --momento selects the momentum update, and any other value selects the plain one.
     */
    public void retropropagacion(double salida[], double aprendizaje, String modo){
        
        //CALCULO DE LOS ERRORES
        //capa de salida
        
        retropropagacionSalida(salida, aprendizaje, modo);
        
        //capas ocultas 
        
        retropropagacionCapasOcultas(aprendizaje, modo);
        
    }

    private void retropropagacionSalida(double[] salida, double aprendizaje, String modo) {
        //capa de salida
        int i = 0; double error;
        // salida needs one target per output neuron, in outputLayer order. The error is (target -
        // output) times the activation derivative: with target 1, output 0.8 and a derivative of
        // 0.16, the error is 0.2 * 0.16 = 0.032.
        for(Neurona n : outputLayer){
            //error
            
            if(funcion.equals("sigmoid"))
                error = (salida[i] - n.getOutput()) * n.derivada_sigmoid();
            else
                error = (salida[i] - n.getOutput()) * n.derivadaTangencial();
            
            // The value printed as derivada is the whole error term, not the derivative alone.
            System.out.printf("RETROPROPAGACION SALIDA salida %.2f output %.2f derivada %.2f %n",salida[i], n.getOutput(),error);
            
            // retropropagacionCapasOcultas reads this stored error when it computes the last
            // hidden layer.
            n.setError(error);

            //con momento o no
            ArrayList<Conexion> conexiones = n.getAllInConnections();
            
            // Each neuron's incoming weights change as soon as its error is known, so the output
            // weights are already updated when the hidden errors are computed.
            if(modo.equals("--momento"))
                actualizaPesosMomento(conexiones,error,aprendizaje, momento);
            else
                actualizaPesos(conexiones,error,aprendizaje);
            
            
            i++;
        }
    }

    private void retropropagacionCapasOcultas(double aprendizaje, String modo) {
        //capas ocultas
        
        //última capa oculta
        for(Neurona n : hiddenLayer[num_capas-1]){
            
            //calculo del error
            
            double suma = 0;
            
            for(Neurona siguiente : outputLayer){
                // getConexion(n.id) finds the connection from n into the output neuron; its
                // previous weight is used instead of getWeight, whose value retropropagacionSalida
                // has already changed in this pass.
                suma += siguiente.getError() * siguiente.getConexion(n.id).getPrevWeight();
            }
            
            double error;
            
            if(funcion.equals("sigmoid"))
                error = suma * n.derivada_sigmoid();
            else
                error = suma * n.derivadaTangencial();
            
            n.setError(error);
            
            //Actualizo pesos
            ArrayList<Conexion> conexiones = n.getAllInConnections();
            
            //con momento o no
            
            if(modo.equals("--momento"))
                actualizaPesosMomento(conexiones,error,aprendizaje, momento);
            else
                actualizaPesos(conexiones,error,aprendizaje);
            
         
        }
        
        //resto de capas        
        for(int i=num_capas-2 ; i>=0; i--){
            // Layers go from num_capas-2 down to 0, so hiddenLayer[i+1] already has its errors
            // set; with one hidden layer this loop does not run.
            for(Neurona n : hiddenLayer[i]){
                
                //calculo del error
                
                double suma = 0;

                for(Neurona siguiente : hiddenLayer[i+1]){
                    suma += siguiente.getError() * siguiente.getConexion(n.id).getPrevWeight();
                }
                
                double error;

                if(funcion.equals("sigmoid"))
                    error = suma * n.derivada_sigmoid();
                else
                    error = suma * n.derivadaTangencial();

                n.setError(error);

                //Actualizo pesos
                ArrayList<Conexion> conexiones = n.getAllInConnections();
                
                if(modo.equals("--momento"))
                    actualizaPesosMomento(conexiones,error,aprendizaje, momento);
                else
                    actualizaPesos(conexiones,error,aprendizaje);

            }
            
        }
    }
    
    private void actualizaPesos(ArrayList<Conexion> conexiones,double error,double aprendizaje){
        for(Conexion conexion : conexiones){
            
            // Plain gradient step: with rate 0.5, error 0.032 and a source output of 0.6, the
            // weight grows by 0.0096.
            double delta = aprendizaje * error * conexion.getFromNeuron().getOutput();
            
            conexion.setWeight(conexion.getWeight() + delta);
            
            System.out.printf("Actualiza!! error = %.2f valor de la neurona = %.2f delta= %.2e --> w = %.2f %n",error,conexion.getFromNeuron().getOutput(),delta,conexion.getWeight());
            
        }
    }
    
    
    /**
     * Adds momento times the difference between the current and previous weight to the plain step:
     * with w 0.4, previous 0.35, delta 0.01 and momento 0.9, the new weight is 0.4 + 0.01 + 0.045
     * = 0.455. The parameter hides the field of the same name, and the callers in this class pass
     * the field's 0.9.
     */
    private void actualizaPesosMomento(ArrayList<Conexion> conexiones,double error,double aprendizaje, double momento){
        for(Conexion conexion : conexiones){
            
            double delta = aprendizaje * error * conexion.getFromNeuron().getOutput();
            double peso_previo = conexion.getPrevWeight();
            System.out.printf("Actualiza Momento!!! error = %.2f valor neurona %.2f delta = %.2e peso_previo %.2f %n",error,conexion.getFromNeuron().getOutput(), delta, peso_previo);
            conexion.setWeight(conexion.getWeight() + delta + momento * ( conexion.getWeight() - peso_previo ) );
            
            
        }
    }
    
    
    /**
     * Sums the squared differences over expectedOutputs.length outputs without dividing by the
     * count: outputs 0.8 and 0.3 against targets 1 and 0 give 0.04 + 0.09 = 0.13. It reads the
     * outputs left by the last activate and stores the sum for aprendizajeAdaptativo, so it must
     * run before that call.
     */
    public double errorCuadraticoMedio(double[] expectedOutputs){
        double error=0; //error total de todas las salidas
        double salida=0;

        for(int j=0; j<expectedOutputs.length; j++ ){      

                 salida = this.outputLayer.get(j).getOutput();

                 double err = Math.pow(salida - expectedOutputs[j],2);
                 
                 error+=err;
                 System.out.printf("La salida esperada = "+ expectedOutputs[j] +" y la salida obtenida= %.2f %n",salida);
                
             // Printed inside the loop, so each line shows the running sum up to that output.
             System.out.printf("ECM iteracion %.2f %n",error);
        }
        
        error_actual = error; 

        return error;
        
    }
    
    /**
     * Compares the error last stored by errorCuadraticoMedio with the one from the previous call.
     * A drop adds k, so 0.1 becomes 0.135; otherwise the rate is scaled by 0.667, so 0.1 becomes
     * 0.0667. Either way the current error becomes the one to beat next time, and the caller must
     * keep the returned rate.
     */
    public double aprendizajeAdaptativo(double aprendizaje){
        System.out.printf("Error actual %.2f y error anterior %.2f %n",error_actual, error_salida_anterior);
        
        if(error_actual < error_salida_anterior){
            error_salida_anterior = error_actual;
            return aprendizaje + k;
        } else{
            error_salida_anterior = error_actual;
            return aprendizaje * 0.667;
        }
    }
    
    
    /**
     * The getters return the network's own lists, not copies, so changes made through them alter
     * the network.
     */
    public ArrayList<Neurona> getEntradas(){
        return inputLayer;
    }
    
    public ArrayList<Neurona> getSalidas(){
        return outputLayer;
    }
    
    public ArrayList<Neurona>[] getOcultas(){
        return hiddenLayer;
    }
    
    public Neurona getBiasNeuron(){
        return bias;
    }
    
}
