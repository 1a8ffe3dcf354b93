/*
 * Mutable data holder describing one table: its name, description, owning service, primary-key
 * entries, column metadata, two string-to-string maps and a binary-relation flag. Each setter
 * stores the given reference directly, so later changes made through a list or map the caller
 * still holds show through the getters.
 */
package com.wellato.skyrest.beans;

import com.wellato.adapter.metadata.model.FieldMetadata;

import java.util.List;
import java.util.Map;

public class SkyTable
{
  
  private String tableName;
  private String tableDescription;
  private String serviceName;
  /**
   * Defaults to false until setHasBinaryRelation is called.
   */
  private boolean hasBinaryRelation;
  private List<String> pkList;
  private List<FieldMetadata> columnList;
  private Map<String,String> relatedColumnsMap;
  private Map<String,String> dependentFiltersMap;
  
  /**
   * @return the relatedColumnsMap
   */
  public Map<String,String> getRelatedColumnsMap()
  {
    return relatedColumnsMap;
  }
  
  /**
   * @param relatedColumnsMap the relatedColumnsMap to set
   */
  public void setRelatedColumnsMap(Map<String,String> relatedColumnsMap)
  {
    this.relatedColumnsMap = relatedColumnsMap;
  }
  
  public List<FieldMetadata> getColumnList()
  {
    return columnList;
  }
  
  public void setColumnList(List<FieldMetadata> columnList)
  {
    this.columnList = columnList;
  }
  
  public String getTableName()
  {
    return tableName;
  }
  
  public void setTableName(String tableName)
  {
    this.tableName = tableName;
  }
  
  public String getServiceName()
  {
    return serviceName;
  }
  
  public void setServiceName(String serviceName)
  {
    this.serviceName = serviceName;
  }
  
  /**
   * @return the tableDescription
   */
  public String getTableDescription()
  {
    return tableDescription;
  }
  
  /**
   * @param tableDescription the tableDescription to set
   */
  public void setTableDescription(String tableDescription)
  {
    this.tableDescription = tableDescription;
  }
  
  public List<String> getPkList()
  {
    return pkList;
  }
  
  public void setPkList(List<String> pkList)
  {
    this.pkList = pkList;
  }
  
  /**
   * @return the dependentFiltersMap
   */
  public Map<String,String> getDependentFiltersMap()
  {
    return dependentFiltersMap;
  }
  
  /**
   * @param dependentFiltersMap the dependentFiltersMap to set
   */
  public void setDependentFiltersMap(Map<String,String> dependentFiltersMap)
  {
    this.dependentFiltersMap = dependentFiltersMap;
  }
  
  /**
   * Prints only the name, the primary keys and the columns; the description, service name, both
   * maps and the flag are left out. A null field prints as "null" because
   * StringBuilder.append(Object) writes null that way.
   */
  @Override
  public String toString()
  {
    StringBuilder bldr = new StringBuilder();
    bldr.append("\nTable Name =").append(getTableName());
    bldr.append("\n Primary Keys =").append(getPkList());
    bldr.append("\n Fields =").append(getColumnList());
    return bldr.toString();
  }
  
  /**
   * Named with an "is" prefix over the field name, as the JavaBeans convention expects for a
   * boolean property called hasBinaryRelation.
   */
  public boolean isHasBinaryRelation()
  {
    return hasBinaryRelation;
  }
  
  /**
   * The parameter name differs from the field, but the value is stored as hasBinaryRelation.
   */
  public void setHasBinaryRelation(boolean hasBinaryObject)
  {
    this.hasBinaryRelation = hasBinaryObject;
  }
  
}
