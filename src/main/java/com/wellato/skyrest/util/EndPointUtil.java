/*
 * Builds service URLs by appending a fixed path, or an entity, library or file name, to a base
 * URL. Each method adds a slash only when the base does not already end with one, so svc and svc/
 * both give svc/logon. A null base raises IllegalStateException, and an empty base makes
 * charAt(-1) throw StringIndexOutOfBoundsException. Names are concatenated as given, without URL
 * encoding.
 */
package com.wellato.skyrest.util;

public final class EndPointUtil {
	
    private static final String LOGIN_SUFFIX = "logon";
    private static final String META_DATA_SUFFIX = "metadata";
    /**
     * Nested under the metadata path, so svc gives svc/metadata/libraries.
     */
    private static final String LIBRARY_SUFFIX = "metadata/libraries";
    private static final String PING_SUFFIX = "ping";
    private static final String LOGOUT_SUFFIX = "logoff";
    /**
     * Upper-case path segment used only by getPermissionURL.
     */
    private static final String CRUD = "CRUD";
    private EndPointUtil() {

    }

    public static String getLogOnURL(String baseURL) {

        if (baseURL == null) {
            throw new IllegalStateException("Base URL can not be null");
        }

        if (baseURL.charAt(baseURL.length() - 1) == '/') {
            return baseURL + LOGIN_SUFFIX;
        } else {
            return new StringBuilder(baseURL).append("/").append(LOGIN_SUFFIX).toString();
        }
    }

    public static String getPingURL(String baseURL) {

        if (baseURL == null) {
            throw new IllegalStateException("Base URL can not be null");
        }

        if (baseURL.charAt(baseURL.length() - 1) == '/') {
            return baseURL + PING_SUFFIX;
        } else {
            return new StringBuilder(baseURL).append("/").append(PING_SUFFIX).toString();
        }
    }

    public static String getLogoutURL(String baseURL) {
        if (baseURL == null) {
            throw new IllegalStateException("Base URL can not be null");
        }

        if (baseURL.charAt(baseURL.length() - 1) == '/') {
            return baseURL + LOGOUT_SUFFIX;
        } else {
            return new StringBuilder(baseURL).append("/").append(LOGOUT_SUFFIX).toString();
        }

    }

    public static String getExploreAllServiceURL(String baseURL) {
        if (baseURL == null) {
            throw new IllegalStateException("Base URL can not be null");
        }

        if (baseURL.charAt(baseURL.length() - 1) == '/') {
            return baseURL + META_DATA_SUFFIX;
        } else {
            return new StringBuilder(baseURL).append("/").append(META_DATA_SUFFIX).toString();
        }

    }

    public static String getExploreALibraryURL(String baseURL,String libraryName) {
        if (baseURL == null) {
            throw new IllegalStateException("Base URL can not be null");
        }
        
        // The library name is quoted inside parentheses, so svc plus lib1 gives
        // svc/metadata/('library=lib1'). A null name is not checked and is appended as
        // library=null.
        String suffix= META_DATA_SUFFIX+"/('library="+libraryName+"')";
        if (baseURL.charAt(baseURL.length() - 1) == '/') {
            return baseURL + suffix;
        } else {
            return baseURL+"/"+ suffix;
        }

    }
  

    
    public static String getExploreAllLibraryURL(String baseURL) {
        if (baseURL == null) {
            throw new IllegalStateException("Base URL can not be null");
        }

        if (baseURL.charAt(baseURL.length() - 1) == '/') {
            return baseURL + LIBRARY_SUFFIX;
        } else {
            return new StringBuilder(baseURL).append("/").append(LIBRARY_SUFFIX).toString();
        }
    }

   
    /**
     * The entity name becomes the last path segment as given, so svc plus Order gives svc/Order. A
     * null name is appended as the text null.
     */
    public static String getEntityURL(final String baseURL, final String entityName) {

        if (baseURL == null) {
            throw new IllegalStateException("Base URL can not be null");
        }
        if (baseURL.charAt(baseURL.length() - 1) == '/') {
            return baseURL + entityName;
        }
        return baseURL + "/" + entityName;

    }

    /**
     * Get the URL to fetch the meta data for a given entity
     *
     * @param baseURL    Base URL of sky service
     * @param entityName Entity for which MetaData needs to be fetched
     * @return URL of the metadata for the entity
     */
    public static String getEntityMetadataURL(String baseURL, String entityName) {
        if (baseURL == null) {
            throw new IllegalStateException("Base URL can not be null");
        }

        if (baseURL.charAt(baseURL.length() - 1) == '/') {
            // Works like getEntityURL but puts the metadata segment in between, so svc/ plus Order
            // gives svc/metadata/Order.
            return new StringBuilder(baseURL).append(META_DATA_SUFFIX).append("/").append(entityName).toString();
        }
        return new StringBuilder(baseURL).append("/").append(META_DATA_SUFFIX).append("/").append(entityName).toString();
    }
    
    public static String getPermissionURL(String baseURL, String entityName) {
        if (baseURL == null) {
            throw new IllegalStateException("Base URL can not be null");
        }

        if (baseURL.charAt(baseURL.length() - 1) == '/') {
            // The entity goes under the CRUD segment, so svc plus Order gives svc/CRUD/Order.
            return new StringBuilder(baseURL).append(CRUD).append("/").append(entityName).toString();
        }
        return new StringBuilder(baseURL).append("/").append(CRUD).append("/").append(entityName).toString();
        
    }

    public static String getMediaURL(String baseURL) {
		if (baseURL == null) {
			throw new IllegalStateException("Base URL can not be null");
		}

		if (baseURL.charAt(baseURL.length() - 1) == '/') {
			// Appends the media segment, so svc gives svc/media.
			return baseURL + "media";
		} else {
			return new StringBuilder(baseURL).append("/").append("media").toString();
		}


	}

    public static String getMediaURL(String baseURL, String binaryFileName) {
		if (baseURL == null) {
			throw new IllegalStateException("Base URL can not be null");
		}
		// Unlike the other name parameters in this class, a null file name is rejected with
		// IllegalStateException instead of being appended.
		if (binaryFileName == null) {
			throw new IllegalStateException("File name can not be null");
		}

		// The file name is quoted inside parentheses, so svc plus a.png gives svc/media/('a.png').
		String mediaSuffix = "media/('" + binaryFileName + "')";
		if (baseURL.charAt(baseURL.length() - 1) == '/') {
			return baseURL + mediaSuffix;
		} else {
			return baseURL + "/" + mediaSuffix;
		}

	}
}
