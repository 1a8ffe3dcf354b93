/*
 * Reads an XML service descriptor, supplied by the inherited getDocument(), and turns it into
 * strings, permission flags, SkyTable objects and entity metadata. The descriptor has an
 * entry/service root with name, description, url and methods elements, plus table elements that
 * hold attribute, keys, parent/relationship/link and parent/dependency/filter children. Each query
 * compiles a fresh XPath against the same document and wraps XPath errors in DataAdapterException.
 * getTable assembles one table from the key, column and dependency-filter queries, and
 * getRootTable, getChildTables and getTableByName all build their tables through it.
 */
package com.wellato.skyrest.util.meta;

import com.wellato.adapter.exception.DataAdapterException;
import com.wellato.adapter.metadata.model.EntityMetadata;
import com.wellato.adapter.metadata.model.EntityPermissions;
import com.wellato.adapter.metadata.model.FieldMetadata;
import com.wellato.adapter.metadata.model.Metadata;
import com.wellato.skyrest.beans.SkyTable;
import com.wellato.skyrest.meta.impl.SkyColumns;
import com.wellato.skyrest.meta.impl.SkyEntityMetaData;
import com.wellato.skyrest.meta.impl.SkyLastModifiedFieldMetadata;
import com.wellato.skyrest.meta.impl.SkySoftDeleteFieldMetadata;
import com.wellato.skyrest.util.FieldTypeUtil;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.xml.XMLConstants;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class EntityMetaDataXpathUtil extends XPathUtil {

    public String getServiceName() throws DataAdapterException {
        return getTopServiceElementsByName("name");
    }

    public String getDescription() throws DataAdapterException {
        return getTopServiceElementsByName("description");
    }

    public String getLibrary() throws DataAdapterException {
        return getTopServiceElementsByName("library");
    }

    public String getGroup() throws DataAdapterException {
        return getTopServiceElementsByName("group");
    }

    public String getEntityURL() throws DataAdapterException {
        return getTopServiceElementsByName("url");
    }

    public String getMetaDataURL() throws DataAdapterException {
        return getTopServiceElementsByName("metadata");
    }

    public EntityPermissions getPermission() throws DataAdapterException {
        // All four method flags are read before the anonymous object is built, so a missing get,
        // post, patch or delete element makes the whole call throw instead of giving a partial
        // permission set.
        boolean isReadable = getSupportedMethods("get");
        boolean isCreatable = getSupportedMethods("post");
        boolean isUpdatable = getSupportedMethods("patch");
        boolean isDeletable = getSupportedMethods("delete");
        return new EntityPermissions() {

            public boolean isUpdatable() {
                return isUpdatable;
            }

            public boolean isReadable() {
                return isReadable;
            }

            public boolean isDeletable() {
                return isDeletable;
            }

            public boolean isCreatable() {
                return isCreatable;
            }

            // Partial update is reported from the same patch flag as full update.
            public boolean isPartialUpdatable() {
                return isUpdatable;
            }
        };
    }

    /**
     * Returns name, description and binary_object in that order. An absent attribute gives an
     * empty string, which getTable then reads as no binary relation.
     */
    public String[] getTableDetails(Node tableNode) {
        String[] details = new String[3];
        Element element = (Element) tableNode;
        details[0] = element.getAttribute("name");
        details[1] = element.getAttribute("description");
        details[2] = element.getAttribute("binary_object");
        return details;
    }

    private ArrayList<FieldMetadata> getTableColumns(List<String> primaryKeyList, String tableName)
            throws DataAdapterException {
        // The table name is spliced into the expression between single quotes, so the name must
        // not itself contain a quote.
        String expression = "//table[@name='" + tableName + "']/attribute";
        XPath xPath = XPathFactory.newInstance().newXPath();
        NodeList nodeList;
        try {
            nodeList = (NodeList) xPath.compile(expression).evaluate(getDocument(), XPathConstants.NODESET);
        } catch (XPathExpressionException e) {
            throw new DataAdapterException("Error while Extrating the Xpath " + expression, e);
        }

        ArrayList<FieldMetadata> skyColumnList = new ArrayList<FieldMetadata>();
        for (int i = 0; i < nodeList.getLength(); i++) {
            Element element = (Element) nodeList.item(i);
            String timeStampField = element.getAttribute("timestamp");
            String deleteFlag = element.getAttribute("deleteflag");
            SkyColumns skyCol;
            // deleteflag is checked before timestamp: an attribute marked deleteflag="true" and
            // timestamp="true" becomes a soft-delete column only. An absent flag is the empty
            // string, which parseBoolean reads as false.
            if (deleteFlag != null && Boolean.parseBoolean(deleteFlag)) {
                skyCol = new SkySoftDeleteFieldMetadata();
                skyCol.setDeleteIndicatorColumn(true);
            } else if (timeStampField != null && Boolean.parseBoolean(timeStampField)) {
                skyCol = new SkyLastModifiedFieldMetadata();
                skyCol.setTimeStampColumn(true);
            } else {
                skyCol = new SkyColumns();
            }
            String name = element.getAttribute("name");
            skyCol.setName(name);
            skyCol.setDisplayName(name);
            // Key membership is an exact, case-sensitive match against the names read from the
            // table's keys element.
            if (primaryKeyList.contains(name)) {
                skyCol.setKey(true);
            }
            skyCol.setDescription(element.getAttribute("description"));
            String attributeValue = element.getAttribute("mandatory");
            if (attributeValue != null) {
                skyCol.setMandatory(Boolean.parseBoolean(attributeValue));
            }
            attributeValue = element.getAttribute("autopopulated");
            if (attributeValue != null) {
                skyCol.setAutoGenerated(Boolean.parseBoolean(attributeValue));
            }
            attributeValue = element.getAttribute("maxlength");
            // getAttribute returns an empty string when the attribute is absent
            if (attributeValue != null && !attributeValue.isEmpty()) {
                // A non-numeric maxlength such as "10a" throws NumberFormatException, which is not
                // wrapped in DataAdapterException.
                skyCol.setLength(Integer.parseInt(attributeValue));
            }
            attributeValue = element.getAttribute("type");
            skyCol.setType(FieldTypeUtil.getFieldType(attributeValue));
            skyColumnList.add(skyCol);
        }
        return skyColumnList;
    }

    /**
     * Unlike getPrimaryKeyList, this returns an empty list rather than null when the table has no
     * keys, so getTableColumns can call contains on it safely.
     */
    private List<String> getTablePkList(String tableName) throws DataAdapterException {
        String expression = "//table[@name='" + tableName + "']/keys/attribute";
        XPath xPath = XPathFactory.newInstance().newXPath();
        NodeList nodeList;
        try {
            nodeList = (NodeList) xPath.compile(expression).evaluate(getDocument(), XPathConstants.NODESET);
        } catch (XPathExpressionException e) {
            throw new DataAdapterException("Error while Extrating the Xpath " + expression, e);
        }

        ArrayList<String> pkList = new ArrayList<String>();
        for (int i = 0; i < nodeList.getLength(); i++) {
            String key = ((Element) nodeList.item(i)).getAttribute("name");
            pkList.add(key);
        }
        return pkList;
    }

    public Map<String, String> getDependencyFilters(String childTableName)
            throws DataAdapterException {
        String expression = "//table[@name='" + childTableName
                + "']/parent/dependency/filter";
        XPath xPath = XPathFactory.newInstance().newXPath();
        NodeList nodeList;
        try {
            nodeList = (NodeList) xPath.compile(expression).evaluate(getDocument(), XPathConstants.NODESET);
        } catch (XPathExpressionException e) {
            throw new DataAdapterException("Error while Extrating the Xpath " + expression, e);
        }

        Map<String, String> filterMap = new HashMap<String, String>();
        String[] filterArray = null;
        for (int i = 0; i < nodeList.getLength(); i++) {
            String filter = nodeList.item(i).getTextContent();
            // Filter text such as "parentCol=childValue" becomes key parentCol and value
            // childValue. Text without '=' makes filterArray[1] throw
            // ArrayIndexOutOfBoundsException, anything after a second '=' is dropped, and a
            // repeated key keeps its last value.
            filterArray = filter.split("=");
            String parentReference = filterArray[0];
            filterMap.put(parentReference, filterArray[1]);
        }
        return filterMap;
    }

    public SkyTable getRootTable() throws DataAdapterException {
        String expression = "/entry/service" + "/table";
        XPath xPath = XPathFactory.newInstance().newXPath();
        NodeList nodeList;
        try {
            // Only the first table directly under /entry/service is used. If there is none,
            // item(0) is null, the cast inside getTableDetails fails, and the broad catch turns
            // that into DataAdapterException.
            nodeList = (NodeList) xPath.compile(expression).evaluate(getDocument(), XPathConstants.NODESET);
            Element element = (Element) nodeList.item(0);
            return getTable(element);
        } catch (Exception e) {
            throw new DataAdapterException("Error while Extrating the Xpath " + expression, e);
        }

    }

    public List<? extends Metadata> getFlatEntityMetaData(
            final PermissionsXPathUtil permissionsXPathUtil)
            throws DataAdapterException {
        // The leading // matches every table at any depth, so nested child tables are flattened
        // into one list in document order.
        String expression = "//table";
        XPath xPath = XPathFactory.newInstance().newXPath();
        NodeList nodeList;
        try {
            nodeList = (NodeList) xPath.compile(expression).evaluate(getDocument(), XPathConstants.NODESET);
        } catch (XPathExpressionException e) {
            throw new DataAdapterException("Error while Extrating the Xpath " + expression, e);
        }

        ArrayList<EntityMetadata> skyEntityMetaDataList = new ArrayList<EntityMetadata>();
        Set<String> tableNamesList = new HashSet<>();
        for (int i = 0; i < nodeList.getLength(); i++) {
            Element element = (Element) nodeList.item(i);
            String name = element.getAttribute("name");
            if (tableNamesList != null) {
                // Table names must be unique across the whole document; the first repeat aborts
                // the call instead of skipping the duplicate.
                if (tableNamesList.contains(name)) {
                    throw new DataAdapterException("Multiple Tables fetched for the XPath Expression "
                        + expression + "[@name='" + name + "']" + "\t Expecting Only one Table");
                }
                String description = element.getAttribute("description");
                // Each entry gets this utility and the permissions utility to work from and is
                // marked explored; the null last argument is passed through unchanged.
                SkyEntityMetaData metaData = new SkyEntityMetaData(name, this, permissionsXPathUtil, null);
                metaData.setDisplayName(name);
                metaData.setDescription(description);
                metaData.setHasBinaryRelation("true".equals(element.getAttribute("binary_object")));
                metaData.setExplored(true);
                skyEntityMetaDataList.add(metaData);
                tableNamesList.add(name);
            }

        }
        return skyEntityMetaDataList;
    }

    private SkyTable getTable(Node element) throws DataAdapterException {
        SkyTable table = new SkyTable();
        String[] desc = getTableDetails(element);
        table.setTableName(desc[0]);
        table.setTableDescription(desc[1]);
        table.setHasBinaryRelation("true".equals(desc[2]));
        // The key list is read first because getTableColumns needs it to flag key columns; the
        // column and filter queries then reuse the same table name.
        List<String> pkList = getTablePkList(table.getTableName());
        table.setPkList(pkList);
        List<FieldMetadata> skyColumns = getTableColumns(pkList, table.getTableName());
        table.setColumnList(skyColumns);
        Map<String, String> dependencyFilterMap = getDependencyFilters(table.getTableName());
        table.setDependentFiltersMap(dependencyFilterMap);
        return table;
    }

    private String getName(Node node) throws DataAdapterException {
        Element element = (Element) node;
        return element.getAttribute("name");
    }

    /**
     * Returns the text of the first child node only. An empty element has no child, so the call
     * throws NullPointerException, which is not wrapped in DataAdapterException.
     */
    private String getValue(Node nodeElement) throws DataAdapterException {
        Element element = (Element) nodeElement;
        Node child = element.getFirstChild();
        return child.getNodeValue();
    }

    public ArrayList<SkyTable> getChildTables(String parentTableName)
            throws DataAdapterException {
        // Matches parent elements that name the given table and then climbs to each enclosing
        // table node. The result therefore holds every table declaring that parent, each fully
        // built by getTable.
        String expression = "//table/parent"
                + "[@name='" + parentTableName + "']";
        XPath xPath = XPathFactory.newInstance().newXPath();
        NodeList nodeList;
        try {
            nodeList = (NodeList) xPath.compile(expression).evaluate(getDocument(), XPathConstants.NODESET);
        } catch (XPathExpressionException e) {
            throw new DataAdapterException("Error while Extrating the Xpath " + expression, e);
        }

        ArrayList<SkyTable> tableList = new ArrayList<>();
        for (int i = 0; i < nodeList.getLength(); i++) {
            Node tableNode = nodeList.item(i).getParentNode();
            SkyTable table = getTable(tableNode);
            tableList.add(table);
        }
        return tableList;
    }

    // Swaps the two sides of the link unless the right-hand side already starts with the child name
    public String validateRelationship(String relationship, String child) {
        String[] relationEntities = relationship.split("=");
        // Only links with exactly one '=' are touched. With child "Item", "Item.orderId=Order.id"
        // becomes "Order.id=Item.orderId", while "Order.id=Item.orderId" is returned as it is. The
        // startsWith test is case-sensitive.
        if (relationEntities.length == 2) {
            if (!relationEntities[1].startsWith(child)) {
                relationship = relationEntities[1] + "=" + relationEntities[0];
            }
        }
        return relationship;
    }

    public List<String> getParentRelationShips(String tableName)
            throws DataAdapterException {
        String expression = "//table[@name='" + tableName + "']/parent/relationship/link";
        XPath xPath = XPathFactory.newInstance().newXPath();
        String parentRelationShip = null;
        List<String> parentRelationShips = null;
        NodeList nodeList;
        try {
            nodeList = (NodeList) xPath.compile(expression).evaluate(getDocument(), XPathConstants.NODESET);
        } catch (XPathExpressionException e) {
            throw new DataAdapterException("Error while Extrating the Xpath " + expression, e);
        }

        // Returns null, not an empty list, when the table has no links, so callers must check for
        // null.
        if (nodeList.getLength() > 0) {
            parentRelationShips = new ArrayList<>();
            for (int i = 0; i < nodeList.getLength(); i++) {
                Node linkNode = nodeList.item(i);
                parentRelationShip = getValue(linkNode);
                parentRelationShip = validateRelationship(parentRelationShip, tableName);
                parentRelationShips.add(parentRelationShip);
            }
        }
        return parentRelationShips;
    }

    /**
     * Reads the same nodes as getTablePkList but returns null instead of an empty list when the
     * table has no keys.
     */
    public List<String> getPrimaryKeyList(String tableName) throws DataAdapterException {
        String expression = "//table[@name='" + tableName + "']/keys/attribute";
        XPath xPath = XPathFactory.newInstance().newXPath();
        List<String> primaryKeyList = null;
        NodeList nodeList;
        try {
            nodeList = (NodeList) xPath.compile(expression).evaluate(getDocument(), XPathConstants.NODESET);
        } catch (XPathExpressionException e) {
            throw new DataAdapterException("Error while Extrating the Xpath " + expression, e);
        }

        if (nodeList.getLength() > 0) {
            primaryKeyList = new ArrayList<>();
            for (int i = 0; i < nodeList.getLength(); i++) {
                Node keyNode = nodeList.item(i);
                primaryKeyList.add(getName(keyNode));
            }
        }
        return primaryKeyList;
    }

    public String getParentName(String tableName) throws DataAdapterException {
        String expression = "//table[@name='" + tableName + "']/parent";
        XPath xPath = XPathFactory.newInstance().newXPath();
        String parentName = null;
        NodeList nodeList;
        try {
            nodeList = (NodeList) xPath.compile(expression).evaluate(getDocument(), XPathConstants.NODESET);
        } catch (XPathExpressionException e) {
            throw new DataAdapterException("Error while Extrating the Xpath " + expression, e);
        }

        // A name is returned only when there is exactly one parent element; zero or several
        // parents both give null.
        if (nodeList.getLength() == 1) {
            Node parentNode = nodeList.item(0);
            parentName = getName(parentNode);
        }
        return parentName;
    }

    public String getParentRelationShip(String tableName, String fieldName)
            throws DataAdapterException {
        // contains() is a substring test, so a field name "order" on table Item also matches a
        // link that holds "Item.orderId". If that yields more than one match, the result is null.
        String expression = "//table[@name='" + tableName + "']/parent/relationship/link[contains(.,"
                + "'" + tableName + "." + fieldName + "')]";
        XPath xPath = XPathFactory.newInstance().newXPath();
        String parentRelationShip = null;
        NodeList nodeList;
        try {
            nodeList = (NodeList) xPath.compile(expression).evaluate(getDocument(), XPathConstants.NODESET);
        } catch (XPathExpressionException e) {
            throw new DataAdapterException("Error while Extrating the Xpath " + expression, e);
        }

        if (nodeList.getLength() == 1) {
            Node linkNode = nodeList.item(0);
            parentRelationShip = getValue(linkNode);
            parentRelationShip = validateRelationship(parentRelationShip, tableName);
        }
        return parentRelationShip;
    }

    public SkyTable getTableByName(String tableName)
            throws DataAdapterException {
        String expression = "//table[@name='" + tableName + "']";
        XPath xPath = XPathFactory.newInstance().newXPath();
        NodeList nodeList;
        try {
            nodeList = (NodeList) xPath.compile(expression).evaluate(getDocument(), XPathConstants.NODESET);
        } catch (XPathExpressionException e) {
            throw new DataAdapterException("Error while Extrating the Xpath " + expression, e);
        }

        // Several tables with the same name are an error, while no match returns null.
        if (nodeList.getLength() > 1) {
            throw new DataAdapterException("Multiple Tables fetched for the XPath Expression "
                + expression + "\t Expecting Only one Table");
        }
        SkyTable table = null;
        if (nodeList.getLength() == 1) {
            Node tableNode = nodeList.item(0);
            table = getTable(tableNode);
        }
        return table;
    }

    private String getTopServiceElementsByName(String elementName)
            throws DataAdapterException {
        // Only the first matching element's first text child is read. A missing or empty element
        // produces a NullPointerException, which the broad catch turns into DataAdapterException.
        String expression = "/entry/service/" + elementName;
        XPath xPath = XPathFactory.newInstance().newXPath();

        try {
            NodeList nodeList = (NodeList) xPath.compile(expression).evaluate(getDocument(),
                XPathConstants.NODESET);
            return nodeList.item(0).getFirstChild().getNodeValue();
        } catch (Exception e) {
            throw new DataAdapterException("Error while Extrating the Xpath " + expression, e);
        }
    }

    private boolean getSupportedMethods(String method) throws DataAdapterException {
        String expression = "/entry/service/methods/" + method;
        XPath xPath = XPathFactory.newInstance().newXPath();
        try {
            NodeList nodeList = (NodeList) xPath.compile(expression).evaluate(getDocument(),
                XPathConstants.NODESET);

            String value = nodeList.item(0).getFirstChild().getNodeValue();
            // Any text other than "true", ignoring case, gives false, but a missing element throws
            // instead of defaulting to false.
            return Boolean.parseBoolean(value);
        } catch (Exception e) {
            throw new DataAdapterException("Error while Extrating the Xpath " + expression, e);
        }
    }

    public Map<String, String> getLinkedColumnsInRelationshipMap(String childTableName)
            throws DataAdapterException {
        String expression = "//table[@name='" + childTableName
                + "']/parent/relationship/link";
        XPath xPath = XPathFactory.newInstance().newXPath();
        NodeList nodeList;
        try {
            nodeList = (NodeList) xPath.compile(expression).evaluate(getDocument(), XPathConstants.NODESET);
        } catch (XPathExpressionException e) {
            throw new DataAdapterException("Error while Extrating the Xpath " + expression, e);
        }

        Map<String, String> linkMap = new HashMap<String, String>();
        for (int i = 0; i < nodeList.getLength(); i++) {
            String link = nodeList.item(i).getTextContent();
            String[] linkArray = link.split("=");
            // The result maps the parent-side column to the child-side one, with the child prefix
            // compared ignoring case. For child "Item", "ITEM.orderId=Order.id" is stored as
            // Order.id -> ITEM.orderId. When neither side starts with the child name, the left
            // side is used as the key.
            if (linkArray[0].toUpperCase(Locale.ENGLISH).startsWith(
                childTableName.toUpperCase(Locale.ENGLISH))) {
                linkMap.put(linkArray[1], linkArray[0]);
            } else {
                linkMap.put(linkArray[0], linkArray[1]);
            }
        }
        return linkMap;
    }

    public String getDocumentString() {
        StringWriter writer = new StringWriter();
        StreamResult result = new StreamResult(writer);
        TransformerFactory tFact = TransformerFactory.newInstance();
        try {

            DOMSource source = new DOMSource(getDocument());
            // The default transformer copies the DOM unchanged into the writer, with secure
            // processing switched on before it is created.
            tFact.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            Transformer trans = tFact.newTransformer();
            trans.transform(source, result);
        } catch (Exception e) {
            // Unlike the other methods, failures here surface as unchecked IllegalStateException.
            throw new IllegalStateException("Could not get the String version of the Document", e);
        }
        return writer.toString();
    }

}
