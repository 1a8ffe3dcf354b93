/*
 * Queries the /entry/service elements of the document for group names, the services in one group,
 * and the services matching a Criteria, and maps them into metadata objects. getGroups turns each
 * group element's text into a Group-typed SkyGroupMetaData. exploreGroupByName and
 * exploreServicesByCriteria filter services with XPath variables supplied through a resolver and
 * copy the name, description, url and metadata tags. LibraryListXpathUtil and PermissionsXPathUtil
 * extend this class and use the same document.
 */
package com.wellato.skyrest.util.meta;

import com.wellato.adapter.criteria.Criteria;
import com.wellato.adapter.exception.DataAdapterException;
import com.wellato.adapter.metadata.model.Metadata;
import com.wellato.skyrest.enums.SkyGroupTypes;
import com.wellato.skyrest.meta.impl.SkyEntityMetaData;
import com.wellato.skyrest.meta.impl.SkyGroupMetaData;
import com.wellato.skyrest.util.EntityMetaDataComparatorByServiceName;
import com.wellato.skyrest.util.XPathCriteriaBuilder;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * getDocument() comes from XPathUtil and supplies the document that every query here evaluates.
 */
public class ServiceListXPathUtil extends XPathUtil {

    private static final Logger      LOGGER          = LogManager.getLogger(ServiceListXPathUtil.class);

    /**
     * Tag names read with getElementsByTagName; item(0) is the first matching descendant of the
     * service element.
     */
    private static final String      NAME            = "name";
    private static final String      DESCRIPTION     = "description";
    private static final String      URL        = "url";
    private static final String      METADATA        = "metadata";

    public List<Metadata> getGroups() throws DataAdapterException {
        String expression = "/entry/service/group";
		
        XPath xPath = XPathFactory.newInstance().newXPath();

        NodeList nodeList;

        try {
			nodeList = ((NodeList) xPath.compile(expression).evaluate(getDocument(), XPathConstants.NODESET));
		} catch (XPathExpressionException e) {
			throw new DataAdapterException("Error while pulling the Entity List", e);
		}
		// Whether repeated group names collapse depends on SkyGroupMetaData equality. The returned
		// list takes HashSet iteration order, not document order.
		HashSet<SkyGroupMetaData> nodeSet = new HashSet<>();
		for (int i = 0; i < nodeList.getLength(); i++) {
            SkyGroupMetaData groupMeta = new SkyGroupMetaData(this);
            String name = nodeList.item(i).getTextContent();
            groupMeta.setServiceName(name);
            groupMeta.setDisplayName(name);
            groupMeta.setGroupType(SkyGroupTypes.Group.toString());
            groupMeta.setExplored(false);
			nodeSet.add(groupMeta);
        }
        return new ArrayList<>(nodeSet);
    }

    public List<Metadata> exploreGroupByName(String groupName) throws DataAdapterException {
        // A service matches when any of its group children has a string value equal to the bound
        // variable.
        String expression = "/entry/service[group=$groupName]";
		
        XPath xPath = XPathFactory.newInstance().newXPath();
        // bind the group name as a variable so it cannot alter the expression
        xPath.setXPathVariableResolver(variableName -> String.valueOf(groupName));
        NodeList nodeList;
        
        try {
			nodeList = ((NodeList) xPath.compile(expression).evaluate(getDocument(), XPathConstants.NODESET));
		} catch (XPathExpressionException e) {
			throw new DataAdapterException("Error while pulling the Entity List", e);
		}
		List<Metadata> entMetaList = new ArrayList<>();
		for (int i = 0; i < nodeList.getLength(); i++) {
			Element element = (Element) nodeList.item(i);
			// This builds SkyEntityMetaData, with the display name taken from the description and
			// no group type or explored flag set. Results stay in document order.
			SkyEntityMetaData entMetaData = new SkyEntityMetaData();
			entMetaData.setServiceName(element.getElementsByTagName(NAME).item(0).getTextContent());
			entMetaData.setDisplayName(element.getElementsByTagName(DESCRIPTION).item(0).getTextContent());
			entMetaData.setEntityURL(element.getElementsByTagName(URL).item(0).getTextContent());
			entMetaData.setMetaDataURL(element.getElementsByTagName(METADATA).item(0).getTextContent());
			entMetaList.add(entMetaData);
        }
		return entMetaList;
    }

    public Set<SkyGroupMetaData> exploreServicesByCriteria(Criteria criteria) throws DataAdapterException {

		// The builder supplies both the predicate appended to /entry/service and the resolver for
		// its variables, so both must come from the same builder.
		XPathCriteriaBuilder builder = new XPathCriteriaBuilder(criteria);
		String expression = "/entry/service" + builder.build();

        LOGGER.debug("Filter expression is = {}", expression);
        XPath xPath = XPathFactory.newInstance().newXPath();
        xPath.setXPathVariableResolver(builder.getVariableResolver());
        NodeList nodeList;
        
        try {
			nodeList = (NodeList) xPath.compile(expression).evaluate(getDocument(), XPathConstants.NODESET);
		} catch (XPathExpressionException e) {
			throw new DataAdapterException("Error while pulling the Entity List", e);
		}
		// The TreeSet keeps results sorted by service name, and a service the comparator treats as
		// equal to one already added is dropped.
		Set<SkyGroupMetaData> entMetaList = new TreeSet<SkyGroupMetaData>(new EntityMetaDataComparatorByServiceName());
		LOGGER.debug("Found {} services matching the expression {}", nodeList.getLength(), expression);
		for (int i = 0; i < nodeList.getLength(); i++) {
			Element element = (Element) nodeList.item(i);
			SkyGroupMetaData entMetaData = new SkyGroupMetaData(this);
			entMetaData.setServiceName(element.getElementsByTagName(NAME).item(0).getTextContent());
			entMetaData.setDisplayName(element.getElementsByTagName(DESCRIPTION).item(0).getTextContent());
			entMetaData.setEntityURL(element.getElementsByTagName(URL).item(0).getTextContent());
			entMetaData.setMetaDataURL(element.getElementsByTagName(METADATA).item(0).getTextContent());
			entMetaData.setExplored(false);
			entMetaData.setGroupType(SkyGroupTypes.Service.toString());
			// The logged size is taken before the add, so the first service logs 0.
			LOGGER.debug("Adding EntityMetadata with Service Name ={}\t Before adding size  = {}", entMetaData.getName(), entMetaList.size());
			entMetaList.add(entMetaData);
        }
		return entMetaList;
    }
}
