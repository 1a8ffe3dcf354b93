package com.wellato.skyrest.meta.impl;

import com.wellato.adapter.exception.DataAdapterException;
import com.wellato.adapter.metadata.model.EntityMetadata;
import com.wellato.adapter.metadata.model.EntityPermissions;
import com.wellato.adapter.metadata.model.FieldMetadata;
import com.wellato.adapter.metadata.model.LastModifiedTimestampFieldMetadata;
import com.wellato.adapter.metadata.model.RelatedFieldMetadata;
import com.wellato.adapter.metadata.model.RelationType;
import com.wellato.adapter.metadata.model.RelationshipMetadata;
import com.wellato.adapter.metadata.model.SoftDeleteMetadata;
import com.wellato.adapter.metadata.model.UniqueKeyMetaData;
import com.wellato.adapter.service.meta.ServiceMetadata;
import com.wellato.skyrest.beans.SkyTable;
import com.wellato.skyrest.constants.SkyConstants;
import com.wellato.skyrest.util.HierarchyUtil;
import com.wellato.skyrest.util.MetaDataComparatorByName;
import com.wellato.skyrest.util.SkyBinaryUtil;
import com.wellato.skyrest.util.meta.EntityMetaDataXpathUtil;
import com.wellato.skyrest.util.meta.PermissionsXPathUtil;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * SkyEntityMetaData implements EntityMetadata.This class represents an Entity
 * which is equivalent to Tables in SkySQL DB. This uses the EntityMetaDataXpathUtil to
 * provide the actual MetaData for the Entity.
 */
public class SkyEntityMetaData implements EntityMetadata {
	private static final Logger LOGGER = LogManager.getLogger(SkyEntityMetaData.class);

	private String serviceName;
	private String entityName;
	private String displayName;
	private String description;
	private String entityURL;
	private String metaDataURL;
	private EntityPermissions permission;
	
	private Map<String,String> fMap;
	private Map<String,String> config;
    private String sQuery;
    
	
	private EntityMetaDataXpathUtil xpathUtil;
	private PermissionsXPathUtil permissionsXPathUtil;
	private EntityPermissions defaultPermissions;
	private List<FieldMetadata> fieldMetaDataList;
	private SoftDeleteMetadata softDeletefieldMetaData;
	private LastModifiedTimestampFieldMetadata lastUpdatedFieldMetaData;
	private List<FieldMetadata> pkList;
	private List<EntityMetadata> childEnityList = new ArrayList<>();
	private List<RelationshipMetadata> relationshipList = new ArrayList<>();
	private SkyEntityMetaData parentEntity = null;
	private boolean exploredRelationship = false;
	private boolean isExplored;
	
  private SkyTable table;
  private Map<String, String> dependencyFilters;
  
  private boolean hasBinaryRelation;
  
  private boolean isBinary;
  private Map<String,ChildRelationMeta> cMap;
  
  
/**
 * Records one relationship under the child entity's name, mapping each child key field to the
 * parent key field it links to; a later relationship for the same child name replaces the earlier
 * entry.
 */
private void addRelationShip(RelationshipMetadata relationshipMetadata, Map<String, ChildRelationMeta> childMap) {
	String parentName = relationshipMetadata.getCurrentEntityMetaData().getName();
	String childName=relationshipMetadata.getRelatedEntityMetaData().getName();
	Map<String,String> linksMap=new HashMap<>();
	
	List<RelatedFieldMetadata> links = relationshipMetadata.getRelatedFieldMetadata();
	for (RelatedFieldMetadata relation:links){
		
	  String parentKey = relation.getCurrentFieldMetadata().getName();
	  String childKey=relation.getRelatedFieldMetadata().getName();
	  linksMap.put(childKey, parentKey);
	}
	ChildRelationMeta childRelationMeta = new ChildRelationMeta();
	childRelationMeta.setpName(parentName);
	childRelationMeta.setrMap(linksMap);
	childMap.put(childName,childRelationMeta);
}  
  
	/**
	 * Walks the relationship tree depth first from the given entity, filling one map for every
	 * descendant.
	 */
	public void evaluateCmap(EntityMetadata metadata,Map<String,ChildRelationMeta> childMap){
	
		List<RelationshipMetadata> relations = metadata.getRelationships();
		if (relations !=null){
			for (RelationshipMetadata relationshipMetadata :relations){
				addRelationShip(relationshipMetadata, childMap);
				EntityMetadata skyEntityMetaData = relationshipMetadata.getRelatedEntityMetaData();
				evaluateCmap(skyEntityMetaData,childMap);
			}
		}
	}
	
	
  /**
   * Built once on first call from this entity's whole relationship tree and cached after that.
   */
  public Map<String, ChildRelationMeta> getcMap() {
	  if (cMap==null){
		cMap=new HashMap<>();
		evaluateCmap(this,cMap);
	  }
	return cMap;
}

public void setcMap(Map<String, ChildRelationMeta> cMap) {
	this.cMap = cMap;
}

  
  	/**
  	 * Takes the text before "=" and splits it on dots, so "parent.field=..." gives the name and
  	 * field; returns null when there is no "=".
  	 */
  	private String[] getParentDetails(String relationship){
		String[] parentDetails=null;
		int index = relationship.indexOf("=");
    	if (index != -1){
    		String parentRelationship = relationship.substring(0,index);
    		parentDetails=parentRelationship.split("\\.");
    	}		
		
		return parentDetails;
	}
	
	/**
	 * Returns the text after the last dot, or null when there is none.
	 */
	private String getChildFieldName(String relationship){
		String childFieldName=null;
		int index = relationship.lastIndexOf(".");
    	if (index != -1){
    		childFieldName=relationship.substring(index+1);
    	}
		return childFieldName;
	}


	
/** 
 * Returns a map from each field of this entity that is linked to an ancestor entity
 * to the qualified name ("parent.field") of the topmost ancestor field in that chain.
 */
	public Map<String, String> getfMap() throws DataAdapterException {
		// Built once and cached; binary entities never build it and return whatever was set.
		if (!isBinary && fMap==null){
			fMap=new HashMap<>();
			if (xpathUtil != null){
				String childName=entityName;
				if (!StringUtils.isEmpty(childName)){
					List<String> parentRelationShips = xpathUtil.getParentRelationShips(childName);
					if (parentRelationShips != null){
						for (int i=0;i<parentRelationShips.size();i++){
							String relationship=parentRelationShips.get(i);
							
							String childFieldName = getChildFieldName(relationship);
							if (childFieldName != null){
								String parentName=null;
								String parentFieldName=null;
								// Walks up the chain of parent relationships until none is left,
								// keeping the last parent name and field seen, so the map value
								// names the topmost ancestor field rather than the direct parent.
								do{
									String[] parentDetails = getParentDetails(relationship);
									// A relationship without "=" or whose left side does not split
									// into exactly two parts ends the walk and keeps the previous
									// parent values.
									if (parentDetails != null && parentDetails.length ==2){
										parentName=parentDetails[0];
										parentFieldName=parentDetails[1];
										relationship=xpathUtil.getParentRelationShip(parentName, parentFieldName);
									} else {
										break;
									}
									
								}while (relationship != null);
								// Fields whose relationship never yields a parent and field pair
								// are left out of the map.
								if (parentName != null && parentFieldName != null){
									fMap.put(childFieldName, parentName + "." + parentFieldName);
							}
						}
		
			          }
		
	              }
                
                }
            }
        }
		return fMap;
	}
  
	public void setfMap(Map<String, String> fMap) {
		this.fMap = fMap;
	}

	public String getsQuery() throws DataAdapterException {
		if (!isBinary && sQuery==null){
			if (xpathUtil != null){
				  String childName=entityName;
				  StringBuffer buffer = new StringBuffer();
				  // Climbs from this entity to the root, putting each ancestor's first primary key
				  // in front, so the root comes first; for a chain root, mid, this with keys id
				  // and mid_id the result is "root.id,mid.mid_id".
				  while(childName != null){
					   String parentName=xpathUtil.getParentName(childName);
					   if (parentName == null){
						   break;
					   }
					   List<String> pk = xpathUtil.getPrimaryKeyList(parentName);
					   
					   // Ancestors without a primary key are skipped but the climb goes on through
					   // them.
					   if (pk != null && pk.size() > 0){
						   String primaryKeyName = pk.get(0);
						   buffer.insert(0, parentName + "." + primaryKeyName + ",");
					   }
					    childName=parentName;
				  }
				  
				  // Drops the trailing comma left by the last insert; with no ancestors the result
				  // is an empty string, which is cached like any other value.
				  if (buffer.length() > 0 && buffer.charAt(buffer.length()-1) == ','){
					  buffer.deleteCharAt(buffer.length()-1);
				  }
				  sQuery =buffer.toString();
				  
			}
		}
		return sQuery;
	}

	public void setsQuery(String sQuery) {
		this.sQuery = sQuery;
	}

  
@Override
	public boolean equals(Object obj) {
		// Name and service are compared ignoring case; when one side lacks a service only names
		// count, and when names are missing only services count.
		if (obj != null && obj instanceof SkyEntityMetaData) {
			SkyEntityMetaData otherObj = (SkyEntityMetaData) obj;
			String otherEntityName = otherObj.getName();
			String otherServiceName = otherObj.getServiceName();
			if (otherEntityName != null && entityName != null && otherServiceName !=null && serviceName !=null){
				return (otherEntityName.equalsIgnoreCase(entityName) && otherServiceName.equalsIgnoreCase(serviceName)); 
			}
			else if (otherEntityName != null && entityName != null){
				return (otherEntityName.equalsIgnoreCase(entityName)); 
			}
			else if (otherServiceName !=null && serviceName !=null){
				return (otherServiceName.equalsIgnoreCase(serviceName)); 
			}
			else
				return false;

		}
		return false;
	}

	@Override
	public int hashCode() {
		
		// Hashes the name when set, else the service, falling back to identity when both are null.
		// equals ignores case and compares only names when one side lacks a service, so the hash
		// ignores case and leaves the service out when there is a name.
		int returnHash=0;
		int serviceFactor=17;
		int nameFactor=23;
		if (serviceName ==null && entityName== null)
			return super.hashCode();
		if (entityName!=null){
			returnHash=entityName.toLowerCase(Locale.ROOT).hashCode()*nameFactor;
		}
		else {
			returnHash=serviceName.toLowerCase(Locale.ROOT).hashCode()*serviceFactor;
		}

		return returnHash;
	}

	public SkyEntityMetaData(EntityMetaDataXpathUtil util,
			PermissionsXPathUtil permissionsXPathUtil, final SkyTable table, EntityPermissions defaultPermissions) {
		super();
		this.xpathUtil = util;
		this.table = table;
		this.permissionsXPathUtil = permissionsXPathUtil;
		this.defaultPermissions = defaultPermissions;
	}

	public SkyEntityMetaData(String name, EntityMetaDataXpathUtil util,
                             PermissionsXPathUtil permissionsXPathUtil, EntityPermissions defaultPermissions) {
		this.xpathUtil = util;
		this.entityName = name;
		this.permissionsXPathUtil = permissionsXPathUtil;
		this.defaultPermissions = defaultPermissions;
	}

	public SkyEntityMetaData() {
		super();
	}

	/**
	 * For Locally managed EntityMetaData like SkySQL MetaData,this method set
	 * the name of the entity
	 * 
	 * @param entityName name of the entity
	 */
	public void setEntityName(String entityName) {

		this.entityName = entityName;
	}

	/**
	 * Sets the name of the service this entity belongs to.
	 * 
	 * @param servName name of the service
	 */
	public void setServiceName(String servName) {
		LOGGER.debug("Setting the Service name to = {}", servName);
		this.serviceName = servName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public void setEntityURL(String entityURL) {
		this.entityURL = entityURL;
	}

	public void setMetaDataURL(String metaDataURL) {
		this.metaDataURL = metaDataURL;
	}

	public void setXpathUtil(EntityMetaDataXpathUtil xpathUtil) {
		this.xpathUtil = xpathUtil;
	}

	public EntityMetaDataXpathUtil getXpathUtil() {
		return xpathUtil;
	}

	public PermissionsXPathUtil getPermissionsXPathUtil() {
		return permissionsXPathUtil;
	}

	public void setPermissionsXPathUtil(PermissionsXPathUtil permissionsXPathUtil) {
		this.permissionsXPathUtil = permissionsXPathUtil;
	}

	public void setFieldMetaDataList(List<FieldMetadata> fieldMetaDataList) {
		// Strips the OPMODE column before storing, so field lists handed here are changed in
		// place; getConfig later reports OPMODE from the flag set during this removal.
		removeOpmodeFromFieldMetadata(fieldMetaDataList);
		this.fieldMetaDataList = fieldMetaDataList;
	}

	public void setPkList(List<FieldMetadata> pkList) {
		this.pkList = pkList;
	}

	public void setChildEnityList(List<EntityMetadata> childEnityList) {
		this.childEnityList = childEnityList;
	}

	public void setRelationshipList(List<RelationshipMetadata> relationshipList) {
		this.relationshipList = relationshipList;
	}

	public void setExploredRelationship(boolean exploredRelationship) {
		this.exploredRelationship = exploredRelationship;
	}

	/**
	 * Get FieldMetadata Object for given column Name (case-insensitive)
	 * 
	 * @param columnName name of the column
	 * @return the matching field, or null if there is none
	 */
	public FieldMetadata getFieldByName(String columnName) {
		List<FieldMetadata> fieldMetaList = getFieldMetaData();
		if (fieldMetaList == null) {
			return null;
		} else {
			for (FieldMetadata fieldMetaData : fieldMetaList) {
				if (fieldMetaData.getName().equalsIgnoreCase(columnName)) {
					return fieldMetaData;
				}
			}
		}

		return null;
	}

	/*
	 * Returns the URL for this Entity.
	 * 
	 */
	public String getEntityURL() {
		if (entityURL == null && xpathUtil != null) {
			try {
				entityURL = xpathUtil.getEntityURL();
			} catch (DataAdapterException e) {
				LOGGER.error("EntityURL could not be retrieved", e);
			}
		}

		return entityURL;
	}

	/**
	 * Returns URL of the MetaData of this Entity.
	 * 
	 */
	public String getMetaDataURL() {
		if (metaDataURL == null && xpathUtil != null) {
			try {
				metaDataURL = xpathUtil.getMetaDataURL();
			} catch (DataAdapterException e) {
				LOGGER.error("MetaDataURL could not be retrieved", e);
			}
		}
		return metaDataURL;
	}

	/**
	 * Returns the name of the Entity
	 */
	@Override
	public String getName() {
		// The name is read from the table only when a metadata document is present; failures are
		// logged and null is returned.
		if (entityName == null && xpathUtil != null) {
			try {
				entityName = getTable().getTableName();
			} catch (DataAdapterException e) {
				LOGGER.error("Entity Name could not be retrieved", e);
			}
		}

		return entityName;
	}

	/**
	 * Returns the name of the service this Entity belongs to, read from the
	 * metadata document when not set.
	 */
	public String getServiceName() {
		if (serviceName == null && xpathUtil != null) {
			try {
				serviceName = xpathUtil.getServiceName();
			} catch (DataAdapterException e) {
				LOGGER.error("Service Name could not be retrieved", e);
			}
		}

		return serviceName;
	}

	/**
	 * DisplayName of this Entity. Defaults to the table name.
	 */
	public String getDisplayName() {
		if (displayName == null) {
			try {
				displayName = (getTable() == null) ? null : getTable().getTableName();
			} catch (DataAdapterException e) {
				LOGGER.error("displayName could not be retrieved", e);
			}
		}
		return displayName;
	}

	/**
	 * Returns the permission of the current user to this Entity, read from the
	 * permissions document when available.
	 */
	public EntityPermissions getPermission() {
		if (permission ==null){
			try {
				if (permissionsXPathUtil != null){
					// The getters load a name or service not yet read from the document.
					permission = permissionsXPathUtil.getPermission(getName(),getServiceName());
				}
			} catch (DataAdapterException e) {
				LOGGER.error("Permission could not be retrieved", e);
			}
		}

		return permission;
	}

	public void setPermission(EntityPermissions permission) {
		this.permission = permission;
	}

	/**
	 * Returns the List<FieldMetadata> of the primary key column for this
	 * Entity.
	 * 
	 */
	public List<FieldMetadata> getPrimaryKeyMetaData() {
		// Keys are derived once from the field list and cached; every field must be a SkyColumns
		// or the cast fails.
		if (pkList == null) {
			if (getFieldMetaData() == null) {
				return null;
			}
			ArrayList<FieldMetadata> pkColumnList = new ArrayList<>();
			for (FieldMetadata aColumn : getFieldMetaData()) {
				if (((SkyColumns) aColumn).isKey()) {
					pkColumnList.add(aColumn);
				}
			}
			pkList =pkColumnList;
			return pkList;
		}
		return pkList;
	}

	/**
	 * Returns the list of columns for this Entity
	 */
	@Override
	public List<FieldMetadata> getFieldMetaData() {
		if (fieldMetaDataList == null) {
			try {
				if (getTable() != null) {
					// The list is stripped of OPMODE, then sorted by name so lookups and output
					// see a stable order.
					setFieldMetaDataList(getTable().getColumnList());
					if (fieldMetaDataList != null) {
						Collections.sort(fieldMetaDataList , new MetaDataComparatorByName());
					}
				}
			} catch (DataAdapterException e) {
				LOGGER.error("Column list could not be retrieved", e);
			}
		}
		return fieldMetaDataList;
	}
	
	private void removeOpmodeFromFieldMetadata(List<FieldMetadata> metaDataList) {
		final Iterator<FieldMetadata> iterator = metaDataList.iterator();
		while(iterator.hasNext()) {
			// Removing through the list itself while iterating is only tolerated because the loop
			// breaks right after; at most one OPMODE field is removed and the flag records that it
			// was there.
			FieldMetadata fieldMetadata = iterator.next();
			if ("OPMODE".equals(fieldMetadata.getName())) {
				setOpmodeExists(true);
				metaDataList.remove(fieldMetadata);
				break;
			}
		}
	}
	
	public Map<String,String> getConfig(){
		if (config==null){
			config=new HashMap<>();
			// Loading the fields sets the OPMODE flag, so they are loaded before the flag is read;
			// the map is built once and cached.
			List<FieldMetadata> columnList = getFieldMetaData();
			if (isOpmodeExists()) {
				config.put("OPMODE", "true");
			}
			if (columnList != null){
				for (final FieldMetadata field: columnList){
					if ("GUID".equals(field.getName())){
						config.put("GUID", "true");
					}
				}
			}
		}
		return config;
	}
	
	/*
	 * Returns the relationships between this Entity and its child Entities
	 */
	@Override
	public List<RelationshipMetadata> getRelationships() {

		// Explores only when nothing is known yet; a null document or a failed read returns null
		// instead of the list and leaves the entity unexplored, so the next call tries again.
		if (!exploredRelationship && relationshipList.size()==0) {
			if (xpathUtil == null) {
				return null;
			}
			try {
				prepareChildAndRelationshipOfThisEntity(this);
			} catch (DataAdapterException e) {
				LOGGER.error("Error occured while preparing the Relationship of the entitymetadata", e);
				return null;
			}
			exploredRelationship = true;
		}
		return relationshipList;
	}
	
	/**
	 * Returns the Relationship defined between current entity and given
	 * entity, <code>null</code> if there is no relationship defined between
	 * them.
	 * 
	 * @param relatedEntityName
	 *            Name of related entity in the relationship
	 * 
	 * @return RelationShipMetaData
	 */
	public RelationshipMetadata getRelationshipMetadata(String relatedEntityName){
		if(getRelationships() == null){
			return null;
		}
		for (RelationshipMetadata relationship : getRelationships()) {
			// Names are compared case-sensitively here, unlike getFieldByName and
			// getEntityMetaDataByName.
			if(relationship.getRelatedEntityMetaData().getName().equals(relatedEntityName)){
				return relationship;
			}
		}
	
		return null;
		
	
	}
	
	public Map<String, String> getRelatedColumnsMap(){
		try {
			if (getTable() != null){
				return getTable().getRelatedColumnsMap();
			}
		} catch (DataAdapterException e) {
			LOGGER.error("Related Column Map could not be retrieved", e);
		} 
		
		return new HashMap<>();
	}

	/**
	 * Returns the timestamp column of this Entity. Returns null if this Entity
	 * doesn't have one.
	 * 
	 */
	public LastModifiedTimestampFieldMetadata getLastModifiedTimestampFieldMetadata() {
		if (lastUpdatedFieldMetaData == null) {
			try {
				// Reuses the loaded list when present, otherwise loads it through the setter so
				// OPMODE is stripped; the list is not sorted on this path.
				List<FieldMetadata> fldList = fieldMetaDataList;
				if (fldList == null){
					if (getTable() == null)
						return null;
					fldList = getTable().getColumnList();
					setFieldMetaDataList(fldList);
				}
				// The first column marked as a timestamp wins; it must also be a
				// LastModifiedTimestampFieldMetadata or the cast fails.
				for (FieldMetadata aField:fldList){
					if (((SkyColumns)aField).isTimeStampColumn()){
						lastUpdatedFieldMetaData=(LastModifiedTimestampFieldMetadata)aField;
						return lastUpdatedFieldMetaData;
					}
				}
			} catch (DataAdapterException e) {
				LOGGER.error("Last updated Timestamp column could not be retrieved", e);
			}
		}
		return lastUpdatedFieldMetaData;
	}

	public void setConfig(Map<String, String> config){
		this.config = config;
	}
	
	/**
	 * Returns the Column which is used to determine whether the row
	 * is marked as Deleted. Returns null if this Entity
	 * doesn't have delete indicator column
	 */
	public SoftDeleteMetadata getSoftDeleteFieldMetadata() {
		if (softDeletefieldMetaData == null) {
			try {
				List<FieldMetadata> fldList = fieldMetaDataList;
				if (fldList == null){
					if (getTable() == null)
						return null;
					fldList = getTable().getColumnList();
					setFieldMetaDataList(fldList);
				}
				// The first column marked as a delete indicator wins; it must also be a
				// SoftDeleteMetadata or the cast fails.
				for (FieldMetadata aField:fldList){
					if (((SkyColumns)aField).isDeleteIndicatorColumn()){
						softDeletefieldMetaData=(SoftDeleteMetadata)aField;
						return softDeletefieldMetaData;
					}
				}
			} catch (DataAdapterException e) {
				LOGGER.error("Soft Delete Column could not be retrieved", e);
			}
		}
		return softDeletefieldMetaData;
	}
	
	/**
	 * Returns Dependency filters set on current entity, as a map of filter
	 * field name to its value.
	 */
	public Map<String, String> getDependencyFilters() {
		if(dependencyFilters == null){
			try {
				SkyTable skyTable = getTable();
				if (skyTable != null){
					dependencyFilters = skyTable.getDependentFiltersMap();
				}
			} catch (DataAdapterException e) {
				LOGGER.error("Dependency Filters could not be retrieved", e);
			}
		} 
		return dependencyFilters;
	}

	public void setDependencyFilters(Map<String, String> dependencyFilters) {
		this.dependencyFilters = dependencyFilters;
	}
	
    private SkyTable getTable()
	throws DataAdapterException {
		// With a name the matching table is read; without one the document's root table is used,
		// and the result is cached.
		if (table == null && xpathUtil != null){
			if (entityName !=null && !StringUtils.isEmpty(entityName)){
				this.table = xpathUtil.getTableByName(entityName);
				
			}
			else{
				this.table = xpathUtil.getRootTable();
			}
		}
		return table;
	}

    /**
     * Return Parent of this EntityMetaData. For root EntityMetaData, this method returns null
     */
	public SkyEntityMetaData getParentEntity()
	throws DataAdapterException {
		return parentEntity;
	}

	public void setParentEntity(SkyEntityMetaData parentEntity) {
		this.parentEntity = parentEntity;
	}
	
	/**
	 * Returns the Collection of the Child Entity MetaData of this Entity
	 * 
	 */
	public List<EntityMetadata> getRelatedEntityMetaData()
			throws DataAdapterException {
		
		// Unlike getRelationships, a failure here is thrown to the caller and the flag stays
		// false.
		if (!exploredRelationship) {
			if (xpathUtil == null) {
				return null;
			}
			prepareChildAndRelationshipOfThisEntity(this);
			exploredRelationship = true;
		}
		return childEnityList;
	}

	/**
	 * Appends to the child and relationship lists without clearing them, so running it twice would
	 * add each child again; the callers guard this with exploredRelationship.
	 */
	private void prepareChildAndRelationshipOfThisEntity(SkyEntityMetaData currEntity)
	throws DataAdapterException {
		String currTableName = currEntity.getName();
		ArrayList<SkyTable> childTableList = xpathUtil.getChildTables(currTableName);
		
		Iterator<SkyTable> childTableIterator = childTableList.iterator();
		while(childTableIterator.hasNext()){
			SkyTable aChildTable = childTableIterator.next();
			//Explore Child Table; its OPMODE and GUID config comes from getConfig, as for any entity
			SkyEntityMetaData aChildEntityMetaData = new SkyEntityMetaData(xpathUtil, permissionsXPathUtil, aChildTable, defaultPermissions);
			
			Map<String, String> linkedColumnsMap = xpathUtil.getLinkedColumnsInRelationshipMap(aChildTable.getTableName());
			Iterator<Map.Entry<String, String>> entrySetIterator = linkedColumnsMap.entrySet().iterator();
			String currTableCol=null;
			String childTableCol=null;
			List<RelatedFieldMetadata> relatedFieldList = new ArrayList<>();
			Set<String> currRelationkeys=new HashSet<>();
			Set<String> childRelationkeys=new HashSet<>();
			while (entrySetIterator.hasNext()){
				Map.Entry<String, String> anEntry = entrySetIterator.next();
				currTableCol= anEntry.getKey();
				childTableCol= anEntry.getValue();
				// Qualified column names keep only the part after the first dot.
				if(currTableCol.contains(".")){
					currTableCol = currTableCol.split("\\.")[1];
				}
				if(childTableCol.contains(".")){
					childTableCol = childTableCol.split("\\.")[1];
				}
				currRelationkeys.add(currTableCol);
				childRelationkeys.add(childTableCol);
				FieldMetadata currTableFieldMeta = getFieldByName(currTableCol);
				FieldMetadata childTableFieldMeta = aChildEntityMetaData.getFieldByName(childTableCol);
				// Pairs naming a field missing on either side are logged and skipped, but their
				// names still count toward the key sets used to pick the relation type.
				if (currTableFieldMeta == null || childTableFieldMeta==null){
					IllegalStateException ex = new IllegalStateException("Current Table Related field =" + currTableFieldMeta+ "or Chield Table Related Field =" + childTableFieldMeta);
					LOGGER.error(ex);
					continue;
				}
			
				RelatedFieldMetadata relatedFieldMeta = new RelatedFieldMetadata(currTableFieldMeta, childTableFieldMeta);
				relatedFieldList.add(relatedFieldMeta);
			}
			childEnityList.add(aChildEntityMetaData);

			aChildEntityMetaData.setParentEntity(currEntity);
			boolean isCurrentManyRelation = HierarchyUtil.isManyRelationship(currEntity,currRelationkeys);
			boolean isChildManyRelation = HierarchyUtil.isManyRelationship(aChildEntityMetaData, childRelationkeys);
			RelationType relationType = null;
			// If the keys on this side identify many rows the relation is many to one; else if the
			// child side does, one to many; otherwise one to one.
			if(isCurrentManyRelation){
				relationType = RelationType.MANY_TO_ONE;
			}else if(isChildManyRelation){
				relationType = RelationType.ONE_TO_MANY;
			}else{
				relationType = RelationType.ONE_TO_ONE;
			}
			SkyRelationshipMetadata aRelationship = new SkyRelationshipMetadata(
					currEntity, aChildEntityMetaData, relatedFieldList, relationType);
			relationshipList.add(aRelationship);
		}
		// Entities with binary content get an extra child linked by the BINARY_NAME column, or
		// BIN_NAME when that is missing; if neither exists the link holds a null field.
		if(isHasBinaryRelation()){
			SkyEntityMetaData binaryEntityMetadata = SkyBinaryUtil.getBinaryMetadata();
			childEnityList.add(binaryEntityMetadata);
			binaryEntityMetadata.setParentEntity(currEntity);
			List<RelatedFieldMetadata> relatedFieldList = new ArrayList<>();
			FieldMetadata currTableFieldMeta = currEntity.getFieldByName("BINARY_NAME");
			if(currTableFieldMeta== null) {
				currTableFieldMeta = currEntity.getFieldByName("BIN_NAME");
			}
			FieldMetadata childTableFieldMeta = binaryEntityMetadata.getFieldByName(SkyConstants.BinaryAttributeEnum.name.getName());
			RelatedFieldMetadata relatedFieldMeta = new RelatedFieldMetadata(currTableFieldMeta, childTableFieldMeta);
			relatedFieldList.add(relatedFieldMeta);
			SkyRelationshipMetadata aRelationship = new SkyRelationshipMetadata(
					currEntity, binaryEntityMetadata, relatedFieldList, RelationType.MANY_TO_ONE);
			relationshipList.add(aRelationship);
		}
	}
	
	public boolean isExplored() {
		return isExplored;
	}

	public void setExplored(boolean isExploredInput) {
		this.isExplored = isExploredInput;
	}

	/**
	 * Return the XML Representation of the SkyEntityMetaData.
	 */
	public String toXML() {
		if (xpathUtil ==null)
			return null;
		return xpathUtil.getDocumentString();
	}
	
	/**
	 * Returns String representation of the SkyEntityMetaData
	 */
	@Override
	public String toString(){
		if (entityName!=null && serviceName!=null)
			return "Name =" + entityName + "\t Service =" + serviceName;
		if (entityName!=null)
			return "Name =" + entityName;
		if (serviceName!=null)
			return "Service =" + serviceName;
		if (xpathUtil ==null)
			return null;
		return "EntityMetaData" + " ServiceName =" + getServiceName() + "\t Entity Name" + getName();
	}
	
	/**
	 * This method creates a SkyEntityMetaData from a XML String representation.
	 * @param documentString XML representation of the SkyEntityMetaData
	 * @see toXML()
	 * @return SkyEntityMetaData
	 */
	public static SkyEntityMetaData createFromXML(String documentString) throws DataAdapterException{
		try {
			// UTF-8 is always supported, so the catch below is not reached in practice; the new
			// entity gets its name and service from the document on demand.
			byte[] encodedBytes = documentString.getBytes("UTF-8");
			InputStream in = new ByteArrayInputStream(encodedBytes);
			EntityMetaDataXpathUtil xpathUtil = new EntityMetaDataXpathUtil();
			xpathUtil.build(in, "UTF-8");
			SkyEntityMetaData returnMetaData = new SkyEntityMetaData();
			returnMetaData.setXpathUtil(xpathUtil);
			return returnMetaData;
		} catch (UnsupportedEncodingException e) {
			LOGGER.error("Encoding {} not supported", "UTF8", e);
			throw new DataAdapterException("Encoding UTF8 not supported", e);
		}
	}
	
	/**
	 * This gives the EntityMetadata by its name.The passed name should be local
	 * name i.e. not qualified name(with serviceName).If no entity with this
	 * name in the database,it returns null.
	 * 
	 * @param entityNameInput
	 *            Name of the entity; null returns null
	 */
	public EntityMetadata getEntityMetaDataByName(String entityNameInput) throws DataAdapterException{
		if (entityNameInput == null)
			return null;

		if (xpathUtil == null)
			return null;

		// A match with this entity's own name, ignoring case, returns this instance rather than a
		// new one.
		if (entityNameInput.equalsIgnoreCase(getName())) {
			return this;
		}
		
		SkyTable skyTable = xpathUtil.getTableByName(entityNameInput);
		if (skyTable == null)
			return null;
		
		// Each lookup builds a new instance; callers should not expect the same object twice.
		SkyEntityMetaData entMetaData = new SkyEntityMetaData(xpathUtil,
				permissionsXPathUtil, skyTable, defaultPermissions);
		entMetaData.setEntityName(entityNameInput);
		return entMetaData;
	
	}

	/**
	 * Field having userName which was responsible to create this record.
	 * Not available for this entity; always returns null.
	 */
	public FieldMetadata getCreatedUserField() {
		return null;
	}

	/**
	 * Field having userName which was responsible to last modify this record.
	 * Not available for this entity; always returns null.
	 */
	public FieldMetadata getLastModifiedUserField() {
		return null;
	}

	/**
	 * Field having timestamp of the time when this record was created.
	 * Not available for this entity; always returns null.
	 */
	public FieldMetadata getCreatedTimeStampField() {
		return null;
	}

	/**
	 * Description of this Entity, taken from the table description.
	 */
	public String getDescription() {
		if (description == null) {
			try {
				description = (getTable() == null) ? null : getTable().getTableDescription();
			} catch (DataAdapterException e) {
				LOGGER.error("displayName could not be retrieved", e);
			}
		}
		return description;
	}
	
	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * List of Unique Keys other then PrimaryKeys. Not available for this
	 * entity; always returns null.
	 */
	public List<UniqueKeyMetaData> getUniqueKeyMetaData() {
	
		return null;
}

	public boolean isHasBinaryRelation() {
		return hasBinaryRelation;
	}

	public void setHasBinaryRelation(boolean hasBinaryRelation) {
		this.hasBinaryRelation = hasBinaryRelation;
	}

	public boolean isBinary() {
		return isBinary;
	}

	public void setBinary(boolean isBinaryInput) {
		this.isBinary = isBinaryInput;	
	}

/**
 * Return the default EntityPermissions, read from the permissions document
 * when not set.
 */
public EntityPermissions getDefaultPermissions()
		throws DataAdapterException {
	// A null name and service ask the permissions document for its default entry; the result is
	// cached.
	if (defaultPermissions == null && permissionsXPathUtil != null){
		defaultPermissions = permissionsXPathUtil.getPermission(
				null, null);
	}
	return defaultPermissions;
}

public void setDefaultPermissions(EntityPermissions defaultPermissions) {
	this.defaultPermissions = defaultPermissions;
}

/**
 * Not available for this Entity; always returns null.
 * 
 */
public List<ServiceMetadata> getServiceMetadataList() {
	return null;
}

/**
 * Return Qualified name of this EntityMetaData as ${service_name}.${entity_name}.
 */
public String getQualifiedName() {
	// The getters load a name or service not yet read from the document.
	return getServiceName() + "." + getName();
}

private List<String> autoGeneratedFields;

public List<String> getAutoGeneratedFields() {
	// Built once from the loaded fields; stays null while no field list can be loaded.
	if (autoGeneratedFields == null && getFieldMetaData() != null) {
		final List<String> autoGeneratedList = new ArrayList<String>();
		final List<FieldMetadata> fields = this.getFieldMetaData();
		for(final FieldMetadata fieldMetadata: fields) {
			if (fieldMetadata.isAutoGenerated()) {
				autoGeneratedList.add(fieldMetadata.getName());
			}
		}
		this.autoGeneratedFields  = autoGeneratedList;
	}
	return this.autoGeneratedFields;
}

public void setAutoGeneratedFields(final List<String> autoGeneratedFields) {
	this.autoGeneratedFields = autoGeneratedFields;
}


private boolean opmodeExists;

public boolean isOpmodeExists() {
	return opmodeExists;
}

public void setOpmodeExists(final boolean opmodeExists) {
	this.opmodeExists = opmodeExists;
}
}
