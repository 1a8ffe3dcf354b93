/*
 * Parses an XML stream through the inherited build step, then flattens the element children of the
 * root entry element into a map from element name to text. The no-argument unMarshall reads the
 * document held by the parent class, so a build must come first.
 */
package com.wellato.skyrest.util;

import com.wellato.adapter.exception.DataAdapterException;
import com.wellato.skyrest.util.meta.XPathUtil;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SkySummaryInformationXPathUtil extends XPathUtil {

    private static final Logger LOGGER = LogManager.getLogger(SkySummaryInformationXPathUtil.class);

    public SkySummaryInformationXPathUtil() {
    }

    public Map<String, Object> unMarshall(InputStream iStream, String encoding) throws DataAdapterException {

        try {
            build(iStream, encoding);
            return unMarshall();
        } catch (Exception e) {

            // Catches every exception, so a DataAdapterException thrown during extraction is
            // wrapped again.
            LOGGER.debug("Exception in parsing the XML {}", iStream.toString());
            throw new DataAdapterException("Exception in parsing the XML ", e);

        }
    }

    /**
     * Only builds the document. Java picks this overload for any FileInputStream argument, so
     * callers get no map and must call unMarshall() afterwards.
     */
    public void unMarshall(FileInputStream response, String encoding) throws DataAdapterException {
        try {
            build(response, encoding);

        } catch (Exception e) {

            throw new DataAdapterException("Exception in parsing the XML ", e);

        }

    }

    public Map<String, Object> unMarshall() throws DataAdapterException {

        // Matches every child element of a root named entry; a document with any other root yields
        // an empty map.
        String expression = "/entry/*";

        XPath xPath = XPathFactory.newInstance().newXPath();

        NodeList nodeList = null;

        try {
            nodeList = (NodeList) xPath.compile(expression).evaluate(getDocument(), XPathConstants.NODESET);
        } catch (XPathExpressionException e) {
            throw new DataAdapterException("Error while Extrating the Xpath " + expression, e);
        }

        Map<String, Object> fieldsDataMap = new HashMap<String, Object>();

        for (int i = 0; i < nodeList.getLength(); i++) {
            Node node = nodeList.item(i);
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                String entityName = node.getNodeName();

                // Headers elements are skipped in any letter case. A repeated name keeps only the
                // last text, and a nested element gives its descendants' text joined together.
                if (!"headers".equalsIgnoreCase(entityName)) {
                    fieldsDataMap.put(entityName, node.getTextContent());
                }

            }
        }
        return fieldsDataMap;

    }

}
