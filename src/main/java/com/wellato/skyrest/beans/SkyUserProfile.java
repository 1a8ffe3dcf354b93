/*
 * Keeps user attributes in a single map that setAttributes replaces wholesale and that the two
 * getters read.
 */
package com.wellato.skyrest.beans;

import com.wellato.adapter.model.UserProfile;

import java.util.HashMap;
import java.util.Map;

public class SkyUserProfile implements UserProfile
{
	
	/**
	 * Starts as an empty HashMap, so getAttribute before any setAttributes returns null rather
	 * than throwing.
	 */
	private Map<String, Object> userMap = new HashMap<String, Object>();
	

	/* (non-Javadoc)
	 * @see com.wellato.adapter.model.UserProfile#setAttributes(java.util.Map)
	 */
	@Override
	public void setAttributes(Map<String, Object> userMap)
	{
		// Keeps the caller's map itself; passing null makes later getAttribute calls throw
		// NullPointerException.
		this.userMap = userMap;

	}

	/* (non-Javadoc)
	 * @see com.wellato.adapter.model.UserProfile#getAttributes()
	 */
	@Override
	public Map<String, Object> getAttributes()
	{
		return userMap;
	}

	/* (non-Javadoc)
	 * @see com.wellato.adapter.model.UserProfile#getAttribute(java.lang.String)
	 */
	@Override
	public Object getAttribute(String attributeName)
	{
		return userMap.get(attributeName);
	}

}
