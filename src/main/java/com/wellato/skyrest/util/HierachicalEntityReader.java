/*
 * Turns an XML document whose root is "entry" into an EntityList. Each element child of the root,
 * except "headers", becomes a SkyEntity named after the element. Inside an entity, a child with no
 * content or only text becomes a field. Any other child is read recursively as a related entity
 * and grouped by its element name.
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

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads an XML Document into a SkyEntity List.
 * 
 */
public class HierachicalEntityReader {

    private final Document document;

    public HierachicalEntityReader(Document doc) {
        this.document = doc;
    }

    public EntityList unMarshall() throws DataAdapterException {
        String expression = "/entry/*";
        XPath xPath = XPathFactory.newInstance().newXPath();
        NodeList nodeList = null;
        try {
            // The expression selects only the root's child elements, so a document whose root is
            // not "entry" gives an empty list.
            nodeList = (NodeList) xPath.compile(expression).evaluate(document, XPathConstants.NODESET);

        } catch (XPathExpressionException e) {
            throw new DataAdapterException("Error while Extrating the Xpath " + expression, e);
        }

        EntityList entList = new EntityList();
        for (int i = 0; i < nodeList.getLength(); i++) {
            Node node = nodeList.item(i);
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                String entityName = node.getNodeName();
                // The "headers" element is matched ignoring case and is never turned into an
                // entity.
                if (!"headers".equalsIgnoreCase(entityName)) {
                    SkyEntity ent = readEntitiesWithChild(node);
                    entList.addEntity(ent);
                }
            }
        }
        return entList;
    }

    /**
     * For <account><id>1</id><contact><name>A</name></contact></account>, this gives entity
     * "account" with field id="1" and a related list "contact" holding one entity with name="A".
     */
    private SkyEntity readEntitiesWithChild(Node node) {

        NodeList childElementList = node.getChildNodes();
        String entityName = node.getNodeName();

        SkyEntity rootEntity = new SkyEntity();
        Map<String, Object> fieldsDataMap = new HashMap<>();
        rootEntity.setFieldData(fieldsDataMap);
        rootEntity.setEntityName(entityName);

        for (int j = 0; j < childElementList.getLength(); j++) {
            if (childElementList.item(j).getNodeType() == Node.ELEMENT_NODE) {
                Element el = (Element) childElementList.item(j);
                NodeList innerChildList = el.getChildNodes();
                // An element that holds whitespace text alongside child elements has more than one
                // child node, so it is read as a related entity, not as a field.
                if (innerChildList == null || innerChildList.getLength() == 0
                        || (innerChildList.getLength() == 1 && innerChildList.item(0).getNodeType() == Node.TEXT_NODE)) {
                    // A repeated field name overwrites the earlier value, because fields are kept
                    // in a HashMap.
                    fieldsDataMap.put(el.getNodeName(), el.getTextContent());
                } else {
                    // read recursively
                    SkyEntity aRelatedEntity = readEntitiesWithChild(el);
                    EntityList relatedEntList = rootEntity.getRelatedEntities(aRelatedEntity.getEntityName());
                    // The first related entity with a given name creates the list; later ones with
                    // the same name are added to it.
                    if (relatedEntList == null) {
                        relatedEntList = new EntityList();
                        rootEntity.setRelatedEntities(aRelatedEntity.getEntityName(), relatedEntList);
                    }

                    relatedEntList.addEntity(aRelatedEntity);
                }
            }
        }
        return rootEntity;

    }

}
