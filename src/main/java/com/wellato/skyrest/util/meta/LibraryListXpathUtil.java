/*
 * Reads library and service entries from the XML document held by the base class and turns each
 * one into a SkyGroupMetaData. getLibraries selects /entry/library elements, copies their name,
 * group, description and services count, tags them as libraries and sorts them by name.
 * getServicesInThisLibrary selects /entry/service elements, copies name, description, url and
 * metadata, tags them as services and sorts them by service name. Both pass this utility into
 * every SkyGroupMetaData they build and query whatever document getDocument() returns at call
 * time.
 */
package com.wellato.skyrest.util.meta;

import com.wellato.adapter.exception.DataAdapterException;
import com.wellato.adapter.metadata.model.Metadata;
import com.wellato.skyrest.enums.SkyGroupTypes;
import com.wellato.skyrest.meta.impl.SkyGroupMetaData;
import com.wellato.skyrest.util.EntityMetaDataComparatorByServiceName;
import com.wellato.skyrest.util.MetaDataComparatorByName;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Extends ServiceListXPathUtil, so the group and criteria queries and getDocument() are available
 * on the same document.
 */
public class LibraryListXpathUtil extends ServiceListXPathUtil {

    private static final Logger      LOGGER          = LogManager.getLogger(LibraryListXpathUtil.class);

    /**
     * These are tag names for getElementsByTagName, which searches every descendant of an entry,
     * so item(0) is the first match at any depth in document order.
     */
    private static final String      NAME            = "name";
    private static final String      DESCRIPTION     = "description";
    private static final String      METADATA        = "metadata";
    private static final String      URL        = "url";
    private static final String      GROUP        = "group";
    private static final String SERVICES = "services";
    
    public List<Metadata> getLibraries() throws DataAdapterException {
        LOGGER.debug("Getting Libraries");
        
        String expression = "/entry/library";
		
        XPath xPath = XPathFactory.newInstance().newXPath();

        NodeList nodeList;

        try {
			// An absolute expression evaluated against the whole document; when no library
			// matches, the loop is skipped and an empty list is returned.
			nodeList = ((NodeList) xPath.compile(expression).evaluate(getDocument(), XPathConstants.NODESET));
		} catch (XPathExpressionException e) {
			throw new DataAdapterException("Error while pulling the Entity List", e);
		}
		List<Metadata> nodeSet = new ArrayList<>();
		for (int i = 0; i < nodeList.getLength(); i++) {
            SkyGroupMetaData groupMeta = new SkyGroupMetaData(this);
			Element element = (Element) nodeList.item(i);
			// The library name serves as both the service name and the display name.
			String name = element.getElementsByTagName(NAME).item(0).getTextContent();
            String group = element.getElementsByTagName(GROUP).item(0).getTextContent();
			String totalService = element.getElementsByTagName(SERVICES).item(0).getTextContent();
            String description = element.getElementsByTagName(DESCRIPTION).item(0).getTextContent();

            groupMeta.setServiceName(name);
            groupMeta.setDisplayName(name);
            groupMeta.setGroup(group);
            groupMeta.setDescription(description);
            // isNumeric accepts digits only, so "12" sets a count of 12, while "", "-3" or "1.5"
            // leave the entity count unset.
            if(totalService != null && StringUtils.isNumeric(totalService)) {
                groupMeta.setEntityCount(Integer.parseInt(totalService));
            }
            groupMeta.setExplored(false);
			groupMeta.setGroupType(SkyGroupTypes.Library.toString());
			nodeSet.add(groupMeta);
        }
        // Sorting runs after all entries are built, so the output order is by name and not by
        // document order.
        Collections.sort(nodeSet, new MetaDataComparatorByName());
        return nodeSet;
    }

    /**
     * The shape matches ServiceListXPathUtil.exploreServicesByCriteria without a filter, and each
     * element is tagged as a Service type here.
     */
    public List<? extends Metadata> getServicesInThisLibrary() throws DataAdapterException {
        LOGGER.debug("Getting Services in Library");

        String expression = "/entry/service";
		
        XPath xPath = XPathFactory.newInstance().newXPath();

        NodeList nodeList;

        try {
			nodeList = ((NodeList) xPath.compile(expression).evaluate(getDocument(), XPathConstants.NODESET));
		} catch (XPathExpressionException e) {
			throw new DataAdapterException("Error while pulling the Entity List", e);
		}
        
        List<SkyGroupMetaData> entMetaList = new ArrayList<>();
        for (int i = 0; i < nodeList.getLength(); i++) {
			Element element = (Element) nodeList.item(i);
			SkyGroupMetaData entMetaData = new SkyGroupMetaData(this);
			
			entMetaData.setServiceName(element.getElementsByTagName(NAME).item(0).getTextContent());
			// The same name element is read twice, once for the service name and once for the
			// display name.
			entMetaData.setDisplayName(element.getElementsByTagName(NAME).item(0).getTextContent());

			entMetaData.setDescription(element.getElementsByTagName(DESCRIPTION).item(0).getTextContent());

			
			entMetaData.setEntityURL(element.getElementsByTagName(URL).item(0).getTextContent());
			entMetaData.setMetaDataURL(element.getElementsByTagName(METADATA).item(0).getTextContent());
			entMetaData.setGroupType(SkyGroupTypes.Service.toString());
			entMetaList.add(entMetaData);
        }
        // The list is typed as SkyGroupMetaData so this comparator can be used; it is returned as
        // a wildcard list of Metadata.
        Collections.sort(entMetaList, new EntityMetaDataComparatorByServiceName());
		return entMetaList;
    }
}
