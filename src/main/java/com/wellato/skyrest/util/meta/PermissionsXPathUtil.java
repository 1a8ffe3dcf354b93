/*
 * Reads create, update, read and delete flags from a CRUD-shaped XML document and attaches them as
 * EntityPermissions to SkyEntityMetaData. getPermission finds an entity's Type element, or a Type
 * whose text is 'object' when no entity is named, falls back to the service's entry, and reads the
 * flags from that Type's parent. populatePermissions works on one entity through getPermission, or
 * on a list by reading each /CRUD/<name> element directly and using the entity's default
 * permissions when it is absent. The flags are kept in an anonymous EntityPermissions that
 * captures four booleans.
 */
package com.wellato.skyrest.util.meta;

import com.wellato.adapter.exception.DataAdapterException;
import com.wellato.adapter.metadata.model.EntityMetadata;
import com.wellato.adapter.metadata.model.EntityPermissions;
import com.wellato.skyrest.meta.impl.SkyEntityMetaData;

import java.util.List;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PermissionsXPathUtil extends ServiceListXPathUtil {

	private static final Logger LOGGER = LogManager.getLogger(PermissionsXPathUtil.class);

	/**
	 * Boolean.parseBoolean gives true only for "true" in any case, so "TRUE" is true while "yes",
	 * "1" or "" are false. The flags are read in the order Create, Update, Read, Delete but passed
	 * as create, update, delete, read.
	 */
	private EntityPermissions fetchEntityPermissions(Element element) {
		
		String flag = element.getElementsByTagName("Create").item(0).getTextContent();
		boolean isCreatable = Boolean.parseBoolean(flag);
		flag = element.getElementsByTagName("Update").item(0).getTextContent();
		boolean isUpdateable = Boolean.parseBoolean(flag);
		flag = element.getElementsByTagName("Read").item(0).getTextContent();
		boolean isReadable = Boolean.parseBoolean(flag);
		flag = element.getElementsByTagName("Delete").item(0).getTextContent();
		boolean isDeletable = Boolean.parseBoolean(flag);
		return getEntityPermissions(isCreatable, isUpdateable, isDeletable, isReadable);

	}

	/**
	 * For entity "Order" and service "Sales", "/CRUD/Order/Type" is tried first, then
	 * "/CRUD/Sales/Type". When neither matches, extractPermissionsFromNodeList throws
	 * DataAdapterException, so this call either returns flags or throws.
	 */
	public EntityPermissions getPermission(String entityName, String serviceName)
			throws DataAdapterException {
		
		String entExpression = null;

		EntityPermissions permission = null;
		try {

			if(entityName != null) {
				entExpression = "/CRUD/" + entityName + "/Type";
			}
			else {
				// With no entity name, any CRUD child whose Type text is exactly 'object' matches,
				// and only the first one in document order is used.
				entExpression = "/CRUD/*/Type[text()='object']";
			}

			NodeList nodeList = getNodeListForExpression(entExpression);
			if (nodeList.getLength() > 0) {
				permission = extractPermissionsFromNodeList(nodeList);
			} else if(nodeList.getLength() == 0){
				// fall back to the permissions declared for the service
				entExpression = "/CRUD/" + serviceName + "/Type";
				nodeList = getNodeListForExpression(entExpression);
				permission = extractPermissionsFromNodeList(nodeList);
			} 
		} catch (XPathExpressionException e) {
			throw new DataAdapterException("Error while extracting the Permission", e);
		}
		return permission;
	}

	/**
	 * Only the first node counts. An empty list throws instead of returning null, which is what
	 * makes the service fallback in getPermission final.
	 */
	private EntityPermissions extractPermissionsFromNodeList(NodeList nodeList)
			throws DataAdapterException {
		EntityPermissions permission = null;
		if(nodeList.getLength() > 0) { 
			// Every expression selects a Type node, so its parent is the entity or service whose
			// permission flags are read.
			Element currentElement = ((Element) nodeList.item(0).getParentNode());
			permission = fetchEntityPermissions(currentElement);
		} else {
			throw new DataAdapterException("Error could not parse permissions");
		}
		return permission;
	}

	/**
	 * A new XPath is created and the expression compiled on every call.
	 */
	private NodeList getNodeListForExpression(String entExpression) throws XPathExpressionException {
		XPath xPath = XPathFactory.newInstance().newXPath();
		return (NodeList) xPath.compile(entExpression).evaluate(getDocument(), XPathConstants.NODESET);
	}

	/**
	 * Every element must be a SkyEntityMetaData or the casts fail. Each one is given this utility
	 * before its lookup. Flags are read from the /CRUD/<name> element itself with no service
	 * fallback, and a missing element gives the entity's default permissions.
	 */
	public void populatePermissions(List<EntityMetadata> metaDataList) throws DataAdapterException {

		XPath xPathForEntities = XPathFactory.newInstance().newXPath();

		for (EntityMetadata meta : metaDataList) {

			((SkyEntityMetaData) meta).setPermissionsXPathUtil(this);
			String entityName = meta.getName();
			String entExpression = "/CRUD/" + entityName;
			NodeList entityNodeList;
			try {
				entityNodeList = (NodeList) xPathForEntities.compile(entExpression).evaluate(getDocument(),
						XPathConstants.NODESET);
			} catch (XPathExpressionException e1) {
				throw new DataAdapterException("Error while extracting the Permission for entity ", e1);
			}
			// item(0) on an empty list returns null, which selects the default-permissions branch
			// below.
			Node entityNode = entityNodeList.item(0);

			EntityPermissions aPermission ;

			if (entityNode == null) {
				LOGGER.debug("Response doesnt specify the permission for the Entity {} Applying the default permissions", entityName);
				aPermission = ((SkyEntityMetaData) meta).getDefaultPermissions();
			} else {
				aPermission = fetchEntityPermissions(((Element) entityNode));
				LOGGER.debug("Permissions found for the enity {}\t{}" ,entityName ,aPermission);
			}

			((SkyEntityMetaData) meta).setPermission(aPermission);
		}
	}

	/**
	 * Because this goes through getPermission, the service fallback applies here, and when neither
	 * entry exists a DataAdapterException is raised instead of defaults being used.
	 */
	public void populatePermissions(EntityMetadata metaData) throws DataAdapterException {
		EntityPermissions permissions = getPermission(metaData.getName(), ((SkyEntityMetaData) metaData).getServiceName());
		

		if(permissions == null) {
			permissions = ((SkyEntityMetaData) metaData).getDefaultPermissions();
		}
		((SkyEntityMetaData) metaData).setPermission(permissions);

	}

   

    /**
     * The four final arguments are captured by the anonymous class, so the returned object keeps
     * the values read at creation.
     */
    private EntityPermissions getEntityPermissions(final boolean isCreatable, final boolean isUpdateable,
			final boolean isDeletable, final boolean isReadable) {
		return new EntityPermissions() {

			@Override
			public boolean isUpdatable() {
				return isUpdateable;
			}
			@Override
			public boolean isReadable() {
				return isReadable;
			}
			@Override
			public boolean isDeletable() {
				return isDeletable;
			}
			@Override
			public boolean isCreatable() {
				return isCreatable;
			}

			@Override
			public String toString() {
				return new StringBuilder().append("IsCreatable =" + isCreatable() 
						+ "\t IsUpdatable = " + isUpdatable() 
						+ "\t IsDeletable =" + isDeletable() 
						+ "\t IsReadable =" + isReadable() 
						+ "\t IsPartialUpdatable =" + isPartialUpdatable()).toString();
			}

			// Partial update follows the update flag, so both are true or both are false.
			@Override
			public boolean isPartialUpdatable() {
				return isUpdateable;
			}
		};
	}
}
