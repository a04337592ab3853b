/*
 * Row object for the PBN file table: a file name and a path held in JavaFX string properties that
 * start empty; the constructor takes the path first, then the name.
 */
package view.GUI.controller;

import javafx.beans.property.SimpleStringProperty;

public class PBNFile {
    private final SimpleStringProperty fileName = new SimpleStringProperty("");
    private final SimpleStringProperty filePath = new SimpleStringProperty("");

    public PBNFile(String Path, String fileName) {
        this.setFileName(fileName);
        this.setFilePath(Path);
    }

    public String getFileName(){
        return this.fileName.get();
    }
    public void setFileName(String fName){
        this.fileName.set(fName);
    }

    public String getFilePath(){
        return this.filePath.get();
    }
    public void setFilePath(String fName){
        this.filePath.set(fName);
    }
}
