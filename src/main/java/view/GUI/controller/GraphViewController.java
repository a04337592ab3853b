package view.GUI.controller;

import PBN.BitSetPBN;

import java.awt.Desktop;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URI;
import java.util.ArrayList;
import java.util.BitSet;

import javafx.fxml.FXML;
import javafx.scene.web.WebView;
import javafx.stage.Stage;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import userInterface.AssaLog;

import view.GUI.etc.AssaGUI;

/**
 * Controller that writes the model's connections as JSON and opens the graph page in the browser.
 * initData must run before graphOpen.
 */
public class GraphViewController {
    private AssaLog assalog;
    private String JSON;
    private MainGUIController mainGUIController;

    private Stage stage;

    @FXML
    private WebView web;

    /**
     * Metodo encargado de generar un archivo JSON con las conexiones obtenidas
     * a partir de las variables del modelo.
     */
    private void generateJSON() {
        BitSetPBN pbn = AssaGUI.getInstance(assalog).getBitSetPBN();
        //Create a JSON object
        JSONObject result = new JSONObject();
        //Create nodes list
        JSONArray nodes = new JSONArray();

        //Add nodes to JSON object
        for (int i = 0; i < pbn.getN(); i++) {
            JSONObject node = new JSONObject();
            JSONObject data = new JSONObject();
            data.put("id", "" + i);
            node.put("data", data);
            nodes.add(node);
        }
        //Create links list
        JSONArray links = new JSONArray();

        //Add links to JSON object
        int count = 0;
        // count is the offset into getVarF for node i, whose functions occupy count to
        // count+Nf[i]-1. For example, Nf = {2,1} gives node 0 indices 0 and 1, and node 1 index 2.
        ArrayList<String> duplicates = new ArrayList<>();
        for (int i = 0; i < pbn.getN(); i++) {
            for (int j = count; j < count + pbn.getNf()[i]; j++){
                // size() is the allocated bit count, not the highest set bit. Only set bits k, the
                // parents of node i, produce an edge.
                for(int k=0; k < ((BitSet) AssaGUI.getInstance(assalog).getBitSetPBN().getVarF().get(j)).size(); k++){
                    if(((BitSet) AssaGUI.getInstance(assalog).getBitSetPBN().getVarF().get(j)).get(k)){
                        JSONObject link = new JSONObject();
                        JSONObject data = new JSONObject();
                        data.put("id", ""+i+k+j);
                        duplicates.add(""+i+k);
                        data.put("type", ((duplicates.contains(""+(k) + (i))) ? "none":"none"));
                        data.put("parent",""+(k));
                        // This is the function's index within node i, not its global index j.
                        data.put("predictor", j-count);
                        data.put("target", i);
                        data.put("source", k);
                        link.put("data", data);
                        links.add(link);
                    }
                }
            }
            count += AssaGUI.getInstance(assalog).getBitSetPBN().getNf()[i];
        }

        JSONObject elements =  new JSONObject();
        elements.put("nodes", nodes);
        elements.put("edges", links);
        result.put("elements", elements);

        JSON = result.toJSONString();

        try {
            // The path is relative to the working directory. If the file cannot be opened, the
            // error is only printed, and the browser still opens.
            PrintWriter out = new PrintWriter(System.getProperty("user.dir") + "/Graph/data.json");  //filename is path goes to file
            out.write(JSON);
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Metodo encargado de abrir el navegador predeterminado y desplegar
     * la grafica de las conexiones obtenidas a partir de las variables del modelo.
     */
    @FXML
    protected void graphOpen(){
        // Web browser

        try {
            generateJSON();
            // This blocks the calling thread for 3000 ms. An interruption is printed and the
            // browser still opens.
            Thread.sleep(3000);
        } catch (InterruptedException e1) {
            e1.printStackTrace();
        }

        // Without desktop browse support, nothing happens and no message is shown.
        Desktop desktop = Desktop.isDesktopSupported() ? Desktop.getDesktop() : null;
        if (desktop != null && desktop.isSupported(Desktop.Action.BROWSE)) {
            try {
                // This URL expects a server listening locally on port 1337.
                desktop.browse(new URI("http://127.0.0.1:1337/graph.html"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Metodo encargado de inicializar el controlador <b>mainGUIController</b>
     * @param mainGUIController, Controlador principal con variables del controlador de
     *                           la clase MainGUIController.
     */
    public void initData(MainGUIController mainGUIController) {
        this.mainGUIController = mainGUIController;
        assalog = mainGUIController.getAssaLog();
    }
}
