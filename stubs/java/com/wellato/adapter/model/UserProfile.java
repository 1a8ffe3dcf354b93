// Stand-in for the host platform's adapter SDK, which cannot be had here.
package com.wellato.adapter.model;

import java.util.Map;

public interface UserProfile {

    void setAttributes(Map<String, Object> attributes);

    Map<String, Object> getAttributes();

    Object getAttribute(String attributeName);
}
