/*
 * Saves and loads a Snapshot through ObjectSerializer using its map form (toMap2 and fromMap2). A
 * nested stream wrapper reads a zip stream and replaces '&' bytes with spaces.
 */
package com.ixbenia.imagene.io;

import app.serial.ObjectSerializer;

import com.ixbenia.imagene.spot.Snapshot;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipInputStream;

/**
 * Saves and loads snapshot data to disk.
 */
public class SnapshotFile {
	
	private final static String HEADER_ENTRY = "data.s00";
	private final static String DATA_ENTRY = "data.txt";
	
	
	/**
	 * Passes reads through to the zip stream while replacing '&' characters, and forwards mark,
	 * reset, skip and available unchanged.
	 */
	protected static class AmpersandFilterInputStream extends InputStream {
		ZipInputStream zipStream;
		public AmpersandFilterInputStream (ZipInputStream zipStream) throws IOException {
			this.zipStream = zipStream;
		}
		@Override
		public int available () throws IOException {
			return zipStream.available();
		}
		@Override
		public void close() {
			// leaves the underlying zip stream open
		}
		@Override
		public void mark (int readLimit) {
			zipStream.mark(readLimit);
		}
		@Override
		public boolean markSupported () {
			return zipStream.markSupported();
		}
		@Override
		public int read () throws IOException {
			int i = zipStream.read();
			if (i == -1) {
				return -1;
			}
			else {
				char thisChar = (char)i;
				if (thisChar == '&') {
					// Whether an '&' is kept or becomes a space depends on
					// XmlWriter.isValidNameChar.
					if (XmlWriter.isValidNameChar(thisChar)) {
						return thisChar;
					}
					else {
						return (int)' ';
					}
				}
				else {
					return (int)thisChar;
				}
			}
		}
		@Override
		public int read (byte[] b) throws IOException {
			int j = zipStream.read(b);
			if (j==-1) {
				return -1;
			}
			else {
				for (int i=0; i<j; i++) {
					// Only the j bytes actually read are checked, each under the same
					// isValidNameChar rule as single-byte read.
					if ((char)b[i] == '&' && !XmlWriter.isValidNameChar((char)b[i])) {
						b[i] = (byte)' ';
					}
				}
				return j;
			}
		}
		@Override
		public int read (byte[] b, int off, int len) throws IOException {
			// This form replaces every '&' with a space without consulting isValidNameChar.
			int j = zipStream.read(b, off, len);
			if (j==-1) {
				return -1;
			}
			else {
				// Rebuilds only the bytes just read, mapping each byte to one char and back; the
				// byte count returned is the one read from the zip stream.
				String str = new String(b, off, j, "ISO-8859-1");
				if (str.indexOf('&') > -1) {
					char[] chars = str.toCharArray();
					for (int i=0; i<chars.length; i++) {
						if (chars[i]=='&') {
							chars[i] = ' ';
						}
					}
					str = new String(chars);
					byte[] newB = str.getBytes("ISO-8859-1");
					System.arraycopy(newB, 0, b, off, j);
				}
				return j;
			}
		}
		@Override
		public void reset() throws IOException {
			zipStream.reset();
		}
		@Override
		public long skip(long n) throws IOException {
			return zipStream.skip(n);
		}
	}
	
	
	
	/**
	 * The file holds whatever ObjectSerializer writes for the map from toMap2.
	 */
	public static void writeSnapshot (Snapshot impl, File file) throws IOException {
        ObjectSerializer.writeObject(impl.toMap2(), file);
	}


	public static Snapshot readSnapshot (File file) throws IOException {
        // readSnapshot can only restore what writeSnapshot stored, since fromMap2 rebuilds the
        // Snapshot from that same map form.
        return Snapshot.fromMap2(ObjectSerializer.readObject(file));
	}
	
}
