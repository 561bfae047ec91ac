/*
 * Loads and saves JDOM documents by path. Loading opens a FileInputStream and parses it with
 * SAXBuilder, turning failures into a JDOMException. Saving writes UTF-8 with pretty printing and
 * a three-space indent. The Element overloads first wrap the root in a new Document.
 */
package com.syrevan.common.io;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

public class XmlFiles {

	public static Document loadFromPath(String documentPath) throws JDOMException {
		File xml = new File(documentPath);
		// Prints the path, the File and its absolute path to standard error before loading.
		System.err.println(documentPath);
		System.err.println(xml);
		System.err.println(xml.getAbsolutePath());
		System.err.println("exits? :"+xml);
		return load(new File(documentPath));
	}
	
	public static Document load(File documentPath) throws JDOMException {
		InputStream is;
		try {
			documentPath.toURL();
			is= new FileInputStream(documentPath);
		}catch (Exception e1) {
			// Any failure in opening the file is reported with this same fixed message, and the
			// cause is not attached.
			throw new JDOMException("Could not find file!");
		}
		SAXBuilder builder = new SAXBuilder();
		try {
			// "file:/" is passed as the system ID that SAXBuilder resolves relative references
			// against.
			return builder.build(is,"file:/");
		} catch (IOException e) {
			throw new JDOMException(e.getMessage(), e);
		}
	}

	public static void save(Document document,String documentPath) throws IOException {
		save(document, new File(documentPath));
	}
	public static void save(Document document,File documentPath) throws IOException {
		BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(documentPath), "UTF-8"));
        XMLOutputter outputter = new XMLOutputter(org.jdom.output.Format.getPrettyFormat().setIndent("   "));
        outputter.output(document, writer);
        writer.close();
	}

	public static void save(Element root,String documentPath) throws IOException {
	      save(new Document(root), documentPath);
	 }

	public static void save(Element root,File documentPath) throws IOException {
	      save(new Document(root), documentPath);
	 }
}
