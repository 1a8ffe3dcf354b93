/*
 * Turns a parsed batch XML document into an EntityList of SkyEntity rows. unMarshall walks the
 * element children of the root entry element, skips any named headers, and passes each one to
 * batchReadEntitiesWithChild. That method reads pipe-delimited column names from attributes
 * elements and maps each data row onto those names. Entities are appended in document order, so
 * list order follows element order and then row order within each element.
 */
package com.wellato.skyrest.util;

import com.wellato.adapter.exception.DataAdapterException;
import com.wellato.adapter.model.EntityList;
import com.wellato.skyrest.entity.SkyEntity;

import java.util.HashMap;
import java.util.Map;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class BatchReader {
    private static final Logger LOGGER = LogManager.getLogger(BatchReader.class);
    private final Document document;
    private static final String DATA_NODE = "data";
    /**
     * Passed to String.split as a regex, so the pipe is escaped; a bare pipe would match the empty
     * string and split between every character.
     */
    private static final String DELIMITER = "\\|";

    public BatchReader(final Document doc) {
        document = doc;
    }

    public EntityList unMarshall() throws DataAdapterException {

        final String expression = "/entry/*";
        XPath xPath = XPathFactory.newInstance().newXPath();

        NodeList nodeList = null;
        try {
            // Only children of a root element named entry are selected, so a document with any
            // other root yields an empty EntityList.
            nodeList = (NodeList) xPath.compile(expression).evaluate(document, XPathConstants.NODESET);
        } catch (XPathExpressionException e) {
            throw new DataAdapterException("Error while Extrating the Xpath " + expression, e);
        }

        EntityList entList = new EntityList();
        Node node; 
        for (int i = 0; i < nodeList.getLength(); i++) {           
            node = nodeList.item(i);
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                String entityName = node.getNodeName();
                // The comparison ignores case, so Headers or HEADERS elements are skipped as well.
                if (!"headers".equalsIgnoreCase(entityName)){
                batchReadEntitiesWithChild(entList,node);
            }
        }

        }
        return entList;
    }
    
	private void batchReadEntitiesWithChild(final EntityList entList,final Node node) throws DataAdapterException {
		final NodeList childElementList = node.getChildNodes();
        final String entityName = node.getNodeName();
        // getElementsByTagName searches all descendants, not only direct children. Each attributes
        // element is keyed by its parent's name, so a later one under the same parent name
        // replaces an earlier one.
        final NodeList attribList = ((Element) node).getElementsByTagName("attributes");
        Map<String, String[]> columnsMap = new HashMap<>();
        for (int i = 0; i < attribList.getLength(); i++) {
        	String columns = ((Element) attribList.item(i)).getTextContent();
        	if (columns==null)
        		throw new DataAdapterException("Empty Column headers for the entity " + entityName);
        	// The limit of -1 keeps trailing empty names, so A|B| yields three columns with the
        	// last one empty.
        	columnsMap.put(((Element) attribList.item(i)).getParentNode().getNodeName(), columns.split(DELIMITER, -1));
        }

        // Get the needed columns for now
        String[] columnsForThisEntity = columnsMap.get(entityName);
        // This lookup is case-sensitive on the element name, unlike the headers and data checks.
        if (columnsForThisEntity == null) {
            throw new DataAdapterException("Column Header for the Entiy  " + entityName + "\t could not be retrived");
        }
        Element el;
        for (int j = 0; j < childElementList.getLength(); j++) {
            if (childElementList.item(j).getNodeType() == Node.ELEMENT_NODE && DATA_NODE.equalsIgnoreCase(childElementList.item(j).getNodeName())) {

                final SkyEntity rootEntity = new SkyEntity();
                final Map<String, Object> fieldsDataMap = new HashMap<>();
                rootEntity.setFieldData(fieldsDataMap);
                rootEntity.setEntityName(entityName);

                el = (Element) childElementList.item(j);
                final String rowData = el.getTextContent();
                if (rowData != null) {
                	// Splits only on pipes followed by an even number of double quotes up to the
                	// end of the row, which means pipes outside quoted text. For example,
                	// a|"b|c"|d gives a, "b|c" and d.
                	String regex = "\\|(?=([^\"]*\"[^\"]*\")*[^\"]*$)";
                	final String[] cols = rowData.split(regex, -1);
                    // A row whose field count differs from the header count aborts the whole read,
                    // and entities collected so far are not returned.
                    if (cols.length != columnsForThisEntity.length) {
                        LOGGER.error("Error in Reading the Row Data {}", rowData);
                        throw new DataAdapterException("Column headers and data elements mismatch. Column count =" + columnsForThisEntity.length + "\t Row has " + cols.length);
                    }
                    for (int i = 0; i < columnsForThisEntity.length; i++) {

                        // Removes one leading and one trailing double quote per value, so "b|c" is
                        // stored as b|c; inner quotes stay.
                        fieldsDataMap.put(columnsForThisEntity[i], cols[i].replaceAll("^\"|\"$", ""));

                    }
                    entList.addEntity(rootEntity);
                }
            }
        }		
	}
    }
