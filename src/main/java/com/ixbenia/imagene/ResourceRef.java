/*
 * Wraps one object that stands for a resource and turns it into a File on request. A File is
 * returned as it is, and anything else is turned into a path through its toString text.
 */
package com.ixbenia.imagene;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ResourceRef {
    Object reference;

    public ResourceRef() {
    }

    public ResourceRef(Object reference) {
        this.setReference(reference);
    }

    public Object getReference() {
        return this.reference;
    }

    public void setReference(Object reference) {
        this.reference = reference;
    }

    @Override
    public String toString() {
        // The reference must be non-null here and in getFile, since both call methods on it.
        return "Ref->" + this.reference.getClass().getName()
                + " " + this.reference.toString();
    }

    public File getFile() {
        if(this.reference instanceof File) {
            return (File) this.reference;
        }
        else {
            return new File(this.reference.toString());
        }
    }

    protected File copyToTempFile(InputStream in, String prefix, String suffix) {
        OutputStream out = null;
        int iRead;
        byte[] buf = new byte[4096];

        try {
            File temp = File.createTempFile(prefix, suffix);

            out = new FileOutputStream(temp);

            // Copies in 4096-byte chunks until read returns -1 at end of stream. The input stream
            // is left open for the caller to close.
            while ((iRead = in.read(buf)) > 0) {
                out.write(buf, 0, iRead);
            }

            out.flush();
            out.close();

            return temp;
        }
        catch(IOException ex) {
            // An I/O failure is rethrown unchecked, so callers have no checked exception to
            // handle.
            throw new RuntimeException("ResourceRef: Unable to create temporary file: ("
                    + ex.getMessage() + ")");
        }
    }
}
