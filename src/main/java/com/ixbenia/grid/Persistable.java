package com.ixbenia.grid;

import com.syrevan.common.errors.ValueParseException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Settings that are saved as an XML element and read back from one.
 */
public interface Persistable {
  /**
   * In GridSettings, a node with the wrong name raises IllegalArgumentException.
   */
  public void readFrom(Node n) throws ValueParseException;

  public Node toXml(Document d);
}
