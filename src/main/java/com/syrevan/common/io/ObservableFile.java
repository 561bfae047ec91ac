/*
 * Holds a File and notifies observers, with no argument, each time setFile replaces it. The
 * constructors set the file without notifying anyone.
 */
package com.syrevan.common.io;

import java.io.File;
import java.util.Observable;

public class ObservableFile extends Observable {

    File file;

    public ObservableFile(File file) {
        this.file = file;
    }

    public ObservableFile(String file){
        this.file = new File(file);
    }

    public File getFile() {
        return this.file;
    }

    public void setFile(File file) {
        this.file = file;
        setChanged();
        notifyObservers();
    }
}
