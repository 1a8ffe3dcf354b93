/*
 * Describes one group, service or library node in a metadata tree, identified by its name for
 * equality and hashing. Most fields are plain values set by the caller. Child metadata is loaded
 * lazily on the first getChildObjects call through the ServiceListXPathUtil given to the first
 * constructor, and then cached. The explored flag records a successful load, but setExplored can
 * change it on its own.
 */
package com.wellato.skyrest.meta.impl;

import com.wellato.adapter.exception.DataAdapterException;
import com.wellato.adapter.metadata.model.DescendantType;
import com.wellato.adapter.metadata.model.EntityGroupMetadata;
import com.wellato.adapter.metadata.model.Metadata;
import com.wellato.skyrest.util.meta.ServiceListXPathUtil;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 
 * This is used to capture the metadata related to a group or service or library
 * in MDF parlance.
 */
public class SkyGroupMetaData implements EntityGroupMetadata {

    private static final Logger LOGGER = LogManager.getLogger(SkyGroupMetaData.class);

    private String name;

    private String displayName;

    /**
     * Stays false until a lazy load succeeds or setExplored is called.
     */
    private boolean explored = false;

    private String group;

    private String groupType;

    private String entityURL;

    private String metaDataURL;

    /**
     * Null means not loaded yet or the last load failed; once non-null it is reused without asking
     * the xpath helper again.
     */
    private List<Metadata> childObjects;

    /**
     * Stays -1 until setEntityCount is called, so -1 means no count has been set.
     */
    private int entitiesInThisGroup = -1;

    private String description;

    private final Set<DescendantType> descendantTypes = new HashSet<DescendantType>();

    /**
     * Only the xpathUtil constructor sets this; getChildObjects needs it whenever the children are
     * not yet cached.
     */
    private ServiceListXPathUtil xpathUtil;

    /**
     * Constructor to construct the object with xpathUtil
     * 
     * @param xpathUtil
     */
    public SkyGroupMetaData(ServiceListXPathUtil xpathUtil) {
        this.xpathUtil = xpathUtil;
    }

    /**
     * Constructor to construct the object with service name input
     * 
     * @param serviceName
     */
    public SkyGroupMetaData(String serviceName) {
        this.name = serviceName;
    }

    /**
     * Default constructor to initialize the object
     */
    public SkyGroupMetaData() {
    }

    /**
     * Compares names only; if either name is null the result is false.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj != null && obj instanceof SkyGroupMetaData) {
            SkyGroupMetaData otherObj = (SkyGroupMetaData) obj;
            if (otherObj.getName() == null) {
                return false;
            }
            if (this.name == null) {
                return false;
            }
            return this.name.equals(otherObj.getName());
        }
        return false;
    }

    /**
     * Hashes by name alone, in line with equals; the name must be set before the object is hashed.
     */
    @Override
    public int hashCode() {
        return this.name.hashCode();
    }

    @Override
    public String getName() {
        return this.name;
    }

    /**
     * This name is also the key for equality, hashing and exploring children.
     */
    public void setServiceName(String serviceName) {
        this.name = serviceName;
    }

    public String getDisplayName() {
        return this.displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    @Override
    public String getGroupType() {
        return this.groupType;
    }

    public void setGroupType(String groupType) {
        this.groupType = groupType;
    }

    public String getEntityURL() {
        return this.entityURL;
    }

    public void setEntityURL(String entityUrl) {
        this.entityURL = entityUrl;
    }

    public String getMetaDataURL() {
        return this.metaDataURL;
    }

    public void setMetaDataURL(String metaDataUrl) {
        this.metaDataURL = metaDataUrl;
    }

    /**
     * On a DataAdapterException the error is logged, null is returned and explored is left as it
     * was, so the next call tries again. If the explore returns null, explored becomes true, yet
     * the next call still explores again.
     */
    @Override
    public List<Metadata> getChildObjects() {
        if (this.childObjects == null) {
            try {
                this.childObjects = this.xpathUtil.exploreGroupByName(this.name);
                this.explored = true;
            } catch (DataAdapterException e) {
                LOGGER.error("Error while exploring the Group {}", this.name, e);
            }
        }
        return this.childObjects;
    }

    @Override
    public boolean isExplored() {
        return this.explored;
    }

    public void setExplored(boolean flag) {
        this.explored = flag;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        // Tab characters separate the parts so the line is easy to read in logs.
        builder.append("Name =").append(this.name).append("\t IsExplored=").append(this.explored).append("\tGroupType =").append(this.groupType)
                .append("\t Entity URL=").append(this.entityURL).append("\tMeta URL =").append(this.metaDataURL);
        return builder.toString();
    }

    public int getEntityCount() {
        return this.entitiesInThisGroup;
    }

    public void setEntityCount(int entCount) {
        this.entitiesInThisGroup = entCount;
    }

    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    @Override
    public String getDescription() {
        return this.description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Adds all three types on every call; the set drops duplicates, so it keeps exactly three
     * entries. The live set is returned.
     */
    @Override
    public Set<DescendantType> getDescendantTypes() {
        descendantTypes.add(DescendantType.ENTITY);
        descendantTypes.add(DescendantType.GROUP);
        descendantTypes.add(DescendantType.SERVICE);
        return descendantTypes;

    }

}
