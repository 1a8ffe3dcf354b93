/*
 * Holds the adapter's fixed names, together with one process-wide prefix that renames a family of
 * request and response header keys. While no prefix has been set, each key getter returns a
 * built-in full name. Otherwise it joins the prefix to a fixed suffix, so setSessionKeyPrefix must
 * run before any caller reads a key it wants renamed. Values already read keep the name that was
 * current then, such as the static fields that SkyConnectionInputMetadata computes when it loads.
 * The nested enum lists attribute names used for binary objects.
 */
package com.wellato.skyrest.constants;

public final class SkyConstants
{
  
  /**
   * Key paired with the two mode codes below: "A" for create and "C" for update.
   */
  public static final String OPMODE_KEY = "OPMODE";
  public static final String GUID_KEY = "GUID";
  public static final String GUID_PREFIX = "SDK";
  public static final String OPMODE_CREATE = "A";
  public static final String OPMODE_UPDATE = "C";
  /**
   * The charset name without a hyphen; DEFAULT_UTF_8_ENCODING is the hyphenated form, so the two
   * are different string values.
   */
  public static final String DEFAULT_ENCODING = "UTF8";
  public static final String DEFAULT_UTF_8_ENCODING = "UTF-8";
  
  public static final String DEFAULT_PERMISSION = "DEFAULT_PERMISSION";
  
  public static final String PERMISSION_TYPE_OBJECT = "object";
  
  public static final String READ_MODE = "READ_MODE";
  public static final String READ_MODE_BATCH = "batch";
  
  /**
   * Static prefix read by every key getter below; null selects the built-in full names. It is
   * shared by all threads, and a change applies to every later call.
   */
  private static String sessionKeyPrefix = null;
  
  public static final String ACCESS_CONTROL_EXPOSE_HEADERS = "Access-Control-Expose-Headers";
  // SAP
  private static final String KONY_SAP_USER = "KonySAP-Request-User";
  /**
   * Suffix that getUserKey appends to the prefix; for example, prefix "Mine" gives
   * "Mine-Request-User".
   */
  private static final String USER_SUFFIX = "-Request-User";
  
  private static final String KONY_SAP_PASSWORD = "KonySAP-Request-Password";
  /**
   * Password counterpart of USER_SUFFIX, appended by getPasswordKey.
   */
  private static String passWordSuffix = "-Request-Password";
  
  private static final String KONY_SAP_CALLER_ID = "KonySAP-Request-Caller-ID";
  private static String callerIdSuffix = "-Request-Caller-ID";
  
  private static final String KONY_SAP_CALLER_GROUP = "KonySAP-Request-Caller-Group";
  private static String callerGroupSuffix = "-Request-Caller-Group";
  
  private static final String KONY_SAP_SESSION_KEY = "KonySAP-Session-Key";
  /**
   * Appended by getSessionKey; prefix "Mine" gives "Mine-Session-Key".
   */
  private static String sessionKeySuffix = "-Session-Key";
  
  // Integration framework related headers
  
  private static final String KONY_SAP_REQUEST_BUFFER_ID = "KonySAP-Request-Buffer-ID";
  /**
   * Each full-name and suffix pair from here down works the same way: the full name is used while
   * the prefix is null, and the suffix is appended to the prefix otherwise.
   */
  private static final String REQUEST_BUFFER_ID = "-Request-Buffer-ID";
  
  private static final String KONY_SAP_RESPONSE_BUFFER_ID = "KonySAP-Response-Buffer-Id";
  private static final String RESPONSE_BUFFER_ID = "-Response-Buffer-ID";
  
  private static final String KONY_SAP_REQUEST_BUFFER_SIZE = "KonySAP-Request-Buffer-Size";
  private static final String REQUEST_BUFFER_SIZE = "-Request-Buffer-Size";
  
  private static final String KONY_SAP_RESPONSE_BUFFER_SIZE = "KonySAP-Response-Buffer-Size";
  private static final String RESPONSE_BUFFER_SIZE = "-Response-Buffer-Size";
  
  private static final String KONY_SAP_REQUEST_BUFFER_SEQUENCE = "KonySAP-Request-Buffer-Seq";
  private static final String REQUEST_BUFFER_SEQUENCE = "-Request-Buffer-Seq";
  
  private static final String KONY_SAP_RESPONSE_BUFFER_SEQUENCE = "KonySAP-Response-Buffer-Seq";
  private static final String RESPONSE_BUFFER_SEQUENCE = "-Response-Buffer-Seq";
  
  private static final String KONY_SAP_RESPONSE_MORE_BUFFERS = "KonySAP-Response-More-Buffers";
  private static final String RESPONSE_MORE_BUFFERS = "-Response-More-Buffers";
  
  private static final String KONY_SAP_REQUEST_HTTP_OVERRIDE_METH = "KonySAP-Request-Http-Override-Method";
  private static final String REQUEST_HTTP_OVERRIDE_METH = "-Request-Http-Override-Method";
  
  private static final String KONY_SAP_REQUEST_IDENTITY_SERVICE = "KonySAP-Request-Identity_Service";
  private static final String REQUEST_IDENTITY_SERVICE = "-Request-Identity_Service";
  
  private static final String KONY_SAP_REQUEST_CONTENT_TYPE = "KonySAP-Request-Content-Type";
  private static final String REQUEST_CONTENT_TYPE = "-Request-Content-Type";
  
  private static final String KONY_SAP_REQUEST_CONTENT_ENCODING = "KonySAP-Request-Content-Encoding";
  private static final String REQUEST_CONTENT_ENCODING = "-Request-Content-Encoding";
  
  private static final String KONY_SAP_REQUEST_RAW_MEDIA = "KonySAP-Request-Raw-Media";
  private static final String REQUEST_RAW_MEDIA = "-Request-Raw-Media";
  
  private static final String KONY_SAP_REQUEST_MEDIA_SIZE_BYTES = "KonySAP-Request-Media-Size-Bytes";
  private static final String REQUEST_MEDIA_SIZE_BYTES = "-Request-Media-Size-Bytes";
  
  private static final String KONY_SAP_REQUEST_MEDIA_OFFSET = "KonySAP-Request-Media-Offset";
  private static final String REQUEST_MEDIA_OFFSET = "-Request-Media-Offset";
  
  private static final String KONY_SAP_REQUEST_MEDIA_LENGTH = "KonySAP-Request-Media-Length";
  private static final String REQUEST_MEDIA_LENGTH = "-Request-Media-Length";
  
  private static final String KONY_SAP_REQUEST_NESTED_XML = "KonySAP-Request-Nested-Xml";
  private static final String REQUEST_NESTED_XML = "-Request-Nested-Xml";
  
  private static final String KONY_SAP_REQUEST_BATCH_DELIMITER = "KonySAP-Request-Delimiter";
  private static final String REQUEST_BATCH_DELIMITER = "-Request-Delimiter";
  
  private static final String KONY_SAP_REQUEST_UTC_TIME = "KonySAP-Request-Utc";
  private static final String REQUEST_UTC_TIME = "-Request-Utc";
  
  /**
   * A fixed key that, unlike the header names around it, has no prefixed variant.
   */
  public static final String ADAPTER_REQUEST_ID = "ADAPTER_REQUEST_ID";
  
  private static final String KONY_SAP_RESPONSE_MEDIA_SIZE = "KonySAP-Response-Media-Size";
  private static final String RESPONSE_MEDIA_SIZE = "-Response-Media-Size";
  
  /**
   * Attribute names describing a binary object. Every constant is declared without arguments, so
   * the no-argument constructor runs. As a result, getName and getDisplayName both return the
   * constant's own identifier; for example, classField yields "classField".
   */
  public enum BinaryAttributeEnum
  {
    name, type, description, extension, MD5HASH, group, classField, classValue, url, ondemand;
    
    private final String attributeName;
    private final String displayName;
    
    private BinaryAttributeEnum(String attributeName, String displayName)
    {
      this.attributeName = attributeName;
      this.displayName = displayName;
    }
    
    /**
     * Copies name() into both fields; name() can be called here because the Enum constructor has
     * already set the constant's name.
     */
    private BinaryAttributeEnum()
    {
      this.attributeName = this.name();
      this.displayName = this.name();
    }
    
    public String getName()
    {
      return attributeName;
    }
    
    public String getDisplayName()
    {
      return displayName;
    }
  };
  
  public static final String ENTITY_NAME_SERVICEE_NAME_DELIMITER = "~~";
  public static final String BASE64 = "base64";
  public static final String BINARY_OBJECT = "binary_object";
  public static final String BINARY_MEDIA_ENTITY_NAME = "media";
  public static final String BINARY_MEDIA_PARENT_NAME = "BINARY_NAME";
  public static final String BIN_MEDIA_PARENT_NAME = "BIN_NAME";
  public static final String BINARY_FIELD_NAME = "data";
  public static final String BINARY_CREATE_PARENT_TAG = "item";
  public static final String BASIC_CONNECTION_INPUTS_GROUP = "Basic";
  
  /**
   * A literal dot. As a regular expression it matches any character, so String.split would need
   * Pattern.quote to split on it.
   */
  public static final String PATH_SEPERATOR = ".";
  
  /**
   * OData system query options for paging: $top limits how many entries are returned, and $skip
   * drops that many leading entries.
   */
  public static final String ODATA_TOP = "$top";
  public static final String ODATA_SKIP = "$skip";
  
  public static final String BINARY = "binary";
  
  public static final String REQUESTED_TYPE = "Request-Type";
  
  private static final String KONY_SAP_REQUEST_RAW_MEDIA_TYPE = "KonySAP-Request-Raw-Media-Type";
  
  private static final String REQUEST_RAW_MEDIA_TYPE = "-Request-Raw-Media-Type";
  
  /**
   * Private so that the class is used only through its static members.
   */
  private SkyConstants()
  {
    
  }
  
  /**
   * Replaces the shared prefix for all later key lookups, and passing null restores the built-in
   * names. Keys captured earlier are not updated, such as the static fields of
   * SkyConnectionInputMetadata once that class is initialized.
   */
  public static void setSessionKeyPrefix(String prefix)
  {
    sessionKeyPrefix = prefix;
  }
  
  /**
   * The pattern every getter below follows: a null prefix returns the full built-in name,
   * otherwise the prefix plus a suffix. With prefix "Mine" this returns "Mine-Session-Key".
   */
  public static String getSessionKey()
  {
    return sessionKeyPrefix == null ? KONY_SAP_SESSION_KEY
        : sessionKeyPrefix + sessionKeySuffix;
  }
  
  /**
   * Read while SkyConnectionInputMetadata is being initialized to fix its USER_ID, so the result
   * at that moment is the key the login form uses.
   */
  public static String getUserKey()
  {
    return sessionKeyPrefix == null ? KONY_SAP_USER
        : sessionKeyPrefix + USER_SUFFIX;
  }
  
  /**
   * Also read once for SkyConnectionInputMetadata.PASSWORD; prefix "Mine" gives
   * "Mine-Request-Password".
   */
  public static String getPasswordKey()
  {
    return sessionKeyPrefix == null ? KONY_SAP_PASSWORD
        : sessionKeyPrefix + passWordSuffix;
  }
  
  /**
   * Read once for DEFAULT_CALLER_ID in SkyConnectionInputMetadata; prefix "Mine" gives
   * "Mine-Request-Caller-ID".
   */
  public static String getCallerIdKey()
  {
    return sessionKeyPrefix == null ? KONY_SAP_CALLER_ID
        : sessionKeyPrefix + callerIdSuffix;
  }
  
  /**
   * Read once for DEFAULT_CALLER_GROUP in SkyConnectionInputMetadata; prefix "Mine" gives
   * "Mine-Request-Caller-Group".
   */
  public static String getCallerGroupKey()
  {
    return sessionKeyPrefix == null ? KONY_SAP_CALLER_GROUP
        : sessionKeyPrefix + callerGroupSuffix;
  }
  
  /**
   * Request and response buffer keys come in pairs; with prefix "Mine" this gives
   * "Mine-Request-Buffer-ID".
   */
  public static String getRequestBufferIdKey()
  {
    return sessionKeyPrefix == null ? KONY_SAP_REQUEST_BUFFER_ID
        : sessionKeyPrefix + REQUEST_BUFFER_ID;
  }
  
  public static String getResponseBufferIdKey()
  {
    return sessionKeyPrefix == null ? KONY_SAP_RESPONSE_BUFFER_ID
        : sessionKeyPrefix + RESPONSE_BUFFER_ID;
  }
  
  /**
   * Prefix "Mine" gives "Mine-Request-Buffer-Seq".
   */
  public static String getRequestBufferSequenceKey()
  {
    return sessionKeyPrefix == null ? KONY_SAP_REQUEST_BUFFER_SEQUENCE
        : sessionKeyPrefix + REQUEST_BUFFER_SEQUENCE;
  }
  
  public static String getResponseBufferSequenceKey()
  {
    return sessionKeyPrefix == null ? KONY_SAP_RESPONSE_BUFFER_SEQUENCE
        : sessionKeyPrefix + RESPONSE_BUFFER_SEQUENCE;
  }
  
  /**
   * Returns the name of the size key, not a size; prefix "Mine" gives "Mine-Request-Buffer-Size".
   */
  public static String getRequestBufferSizeKey()
  {
    return sessionKeyPrefix == null ? KONY_SAP_REQUEST_BUFFER_SIZE
        : sessionKeyPrefix + REQUEST_BUFFER_SIZE;
  }
  
  public static String getResponseBufferSizeKey()
  {
    return sessionKeyPrefix == null ? KONY_SAP_RESPONSE_BUFFER_SIZE
        : sessionKeyPrefix + RESPONSE_BUFFER_SIZE;
  }
  
  /**
   * Despite "Id" in its name, this returns the more-buffers key; for example,
   * "Mine-Response-More-Buffers".
   */
  public static String getHasMoreBuffersIdKey()
  {
    return sessionKeyPrefix == null ? KONY_SAP_RESPONSE_MORE_BUFFERS
        : sessionKeyPrefix + RESPONSE_MORE_BUFFERS;
  }
  
  /**
   * This name has no "Key" ending, but it returns a header key in the same way; for example,
   * "Mine-Request-Http-Override-Method".
   */
  public static String getRequestHttpOverrideMeth()
  {
    return sessionKeyPrefix == null ? KONY_SAP_REQUEST_HTTP_OVERRIDE_METH
        : sessionKeyPrefix + REQUEST_HTTP_OVERRIDE_METH;
  }
  
  /**
   * With a prefix the suffix keeps its underscore, giving "Mine-Request-Identity_Service".
   */
  public static String getSSORequestIdenityServiceKey()
  {
    return sessionKeyPrefix == null ? KONY_SAP_REQUEST_IDENTITY_SERVICE
        : sessionKeyPrefix + REQUEST_IDENTITY_SERVICE;
  }
  
  /**
   * Returns the key's name, not a content-type value; prefix "Mine" gives
   * "Mine-Request-Content-Type".
   */
  public static String getRequestContentType()
  {
    return sessionKeyPrefix == null ? KONY_SAP_REQUEST_CONTENT_TYPE
        : sessionKeyPrefix + REQUEST_CONTENT_TYPE;
  }
  
  /**
   * Returns the key's name, not an encoding; prefix "Mine" gives "Mine-Request-Content-Encoding".
   */
  public static String getRequestContentEncodingType()
  {
    return sessionKeyPrefix == null ? KONY_SAP_REQUEST_CONTENT_ENCODING
        : sessionKeyPrefix + REQUEST_CONTENT_ENCODING;
  }
  
  public static String getRequestRawMediaKey()
  {
    return sessionKeyPrefix == null ? KONY_SAP_REQUEST_RAW_MEDIA
        : sessionKeyPrefix + REQUEST_RAW_MEDIA;
  }
  
  /**
   * Returns the key for the media size, built from the "-Request-Media-Size-Bytes" suffix when a
   * prefix is set.
   */
  public static String getRequestMediaSize()
  {
    return sessionKeyPrefix == null ? KONY_SAP_REQUEST_MEDIA_SIZE_BYTES
        : sessionKeyPrefix + REQUEST_MEDIA_SIZE_BYTES;
  }
  
  /**
   * Offset and length keys follow the same rule; prefix "Mine" gives "Mine-Request-Media-Offset".
   */
  public static String getRequestMediaOffset()
  {
    return sessionKeyPrefix == null ? KONY_SAP_REQUEST_MEDIA_OFFSET
        : sessionKeyPrefix + REQUEST_MEDIA_OFFSET;
  }
  
  public static String getRequestMediaLength()
  {
    return sessionKeyPrefix == null ? KONY_SAP_REQUEST_MEDIA_LENGTH
        : sessionKeyPrefix + REQUEST_MEDIA_LENGTH;
  }
  
  /**
   * Prefix "Mine" gives "Mine-Request-Nested-Xml".
   */
  public static String getRequestNestedXML()
  {
    return sessionKeyPrefix == null ? KONY_SAP_REQUEST_NESTED_XML
        : sessionKeyPrefix + REQUEST_NESTED_XML;
  }
  
  /**
   * Prefix "Mine" gives "Mine-Request-Delimiter"; no "Batch" appears in the header name itself.
   */
  public static String getRequestBatchDelimiterKey()
  {
    return sessionKeyPrefix == null ? KONY_SAP_REQUEST_BATCH_DELIMITER
        : sessionKeyPrefix + REQUEST_BATCH_DELIMITER;
  }
  
  /**
   * Prefix "Mine" gives "Mine-Request-Utc".
   */
  public static String getRequestUTCTimeKey()
  {
    return sessionKeyPrefix == null ? KONY_SAP_REQUEST_UTC_TIME
        : sessionKeyPrefix + REQUEST_UTC_TIME;
  }
  
  /**
   * Response-side key for the media size; prefix "Mine" gives "Mine-Response-Media-Size".
   */
  public static String getResponseMediaSizeKey()
  {
    return sessionKeyPrefix == null ? KONY_SAP_RESPONSE_MEDIA_SIZE
        : sessionKeyPrefix + RESPONSE_MEDIA_SIZE;
  }
  
  /**
   * Prefix "Mine" gives "Mine-Request-Raw-Media-Type", which is distinct from the raw-media key
   * returned by getRequestRawMediaKey.
   */
  public static String getRequestRawMediaType()
  {
    return sessionKeyPrefix == null ? KONY_SAP_REQUEST_RAW_MEDIA_TYPE
        : sessionKeyPrefix + REQUEST_RAW_MEDIA_TYPE;
  }
  
}
