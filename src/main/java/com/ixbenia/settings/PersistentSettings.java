package com.ixbenia.settings;

import com.syrevan.common.settings.SettingsXmlException;

import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Settings that can be stored in and restored from a Properties object or an XML node.
 */
public interface PersistentSettings
{
    public void loadFromProperties(Properties properties);

    public void saveToProperties(Properties properties);

    /**
     * Only reading XML declares a checked exception; the properties methods declare none.
     */
    public void loadFromXml(Node node)
        throws SettingsXmlException;

    public Node toXml(Document document);
}
