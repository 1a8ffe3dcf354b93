package com.wellato.skyrest.util.meta;

import com.wellato.adapter.async.AsyncResponse;
import com.wellato.adapter.exception.DataAdapterException;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Base of the XPath utilities: parses a gateway answer into the document they query. A null
 * encoding leaves the document's own encoding in force. A document whose root is error, the
 * gateway's error answer, raises a DataAdapterException holding its message.
 */
public class XPathUtil {

    /**
     * Set by each parse and kept even when the root is error, because the root check runs after
     * the assignment.
     */
    private Document document;

    public Document getDocument() {
        return document;
    }

    public void build(AsyncResponse response, String encoding) throws DataAdapterException {
        // The response stream is closed whether parsing succeeds or fails; a failure to read or
        // close it becomes a DataAdapterException.
        try (InputStream iStream = response.getResponseBodyAsStream()) {
            build(iStream, encoding);
        } catch (IOException e) {
            throw new DataAdapterException("Exception while reading the Response Stream", e);
        }
    }

    public void build(InputStream iStream, String encoding) throws DataAdapterException {
        InputSource source = new InputSource(iStream);
        source.setEncoding(encoding);
        try {
            parse(source);
        } catch (SAXException | IOException e) {
            throw new DataAdapterException("Exception in parsing the XML ", e);
        }
    }

    /**
     * Text that is not XML fails with the parser's own exception.
     */
    public void build(String xml, String encoding) throws DataAdapterException, SAXException, IOException {
        InputSource source = new InputSource(new StringReader(xml));
        // With a character stream the text is already decoded, so SAX ignores this encoding.
        source.setEncoding(encoding);
        parse(source);
    }

    private void parse(InputSource source) throws DataAdapterException, SAXException, IOException {
        try {
            // A default factory is not namespace aware, so the root is matched by its name as
            // written, prefix included.
            document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(source);
        } catch (ParserConfigurationException e) {
            throw new DataAdapterException("Could not create the XML parser", e);
        }
        Element root = document.getDocumentElement();
        if ("error".equals(root.getNodeName())) {
            // The message comes from the first message element at any depth under the root.
            throw new DataAdapterException(root.getElementsByTagName("message").item(0).getTextContent());
        }
    }
}
