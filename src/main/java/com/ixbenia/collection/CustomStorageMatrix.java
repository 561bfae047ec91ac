package com.ixbenia.collection;

/**
 * A DataMatrix that installs its storage array itself; the DataMatrix constructor then calls
 * initStorage in place of setStorage.
 */
public interface CustomStorageMatrix {

    /**
     * Installs array as the storage; the DataMatrix constructor passes false.
     */
    public void initStorage(Object array, boolean flag);
}
