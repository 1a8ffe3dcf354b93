// Stand-in for the host platform's adapter SDK, which cannot be had here.
package com.wellato.adapter.metadata.model;

import java.util.List;
import java.util.Set;

public interface EntityGroupMetadata extends Metadata {

    String getGroupType();

    String getDescription();

    boolean isExplored();

    List<Metadata> getChildObjects();

    Set<DescendantType> getDescendantTypes();
}
