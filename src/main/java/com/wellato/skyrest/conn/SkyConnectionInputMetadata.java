/*
 * Builds the input forms for a connection: one static method describes the connection settings and
 * another the login credentials. Each call creates fresh metadata objects, so changing a returned
 * result does not affect later calls. The credential keys are read from SkyConstants once, when
 * this class is initialized. They therefore reflect whatever prefix was set at that moment and do
 * not follow later setSessionKeyPrefix calls.
 */
package com.wellato.skyrest.conn;

import com.wellato.adapter.metadata.model.ConnectionInputGroupMetadata;
import com.wellato.adapter.metadata.model.ConnectionInputMetadata;
import com.wellato.adapter.metadata.model.ConnectionInputPropertyMetadata;
import com.wellato.adapter.metadata.model.FieldType;
import com.wellato.skyrest.constants.SkyConstants;

public final class SkyConnectionInputMetadata
{
  
  /**
   * Fixed keys, unlike the credential keys below, which depend on the SkyConstants prefix.
   */
  public static final String INSTANCE_URL = "INSTANCE_URL";
  public static final String DEFAULT_RESPONSE_ENCODING = "DEFAULT_RESPONSE_ENCODING";
  
  /**
   * Computed at class initialization. For example, if no prefix has been set yet, USER_ID is the
   * built-in user header name and keeps that value even after a prefix is set.
   */
  public static final String USER_ID = SkyConstants.getUserKey();
  public static final String PASSWORD = SkyConstants.getPasswordKey();
  public static final String DEFAULT_CALLER_ID = SkyConstants.getCallerIdKey();
  public static final String DEFAULT_CALLER_GROUP = SkyConstants.getCallerGroupKey();
  
  /**
   * Connection inputs sit inside one group named by BASIC_CONNECTION_INPUTS_GROUP; the group is
   * attached to the result before its properties are added to it.
   */
  public static ConnectionInputMetadata getConnectionInputMetaData()
  {
    ConnectionInputMetadata connectionMetaData = new ConnectionInputMetadata();
    ConnectionInputGroupMetadata connectionGroupMetadata = new ConnectionInputGroupMetadata();
    connectionGroupMetadata.setName(SkyConstants.BASIC_CONNECTION_INPUTS_GROUP);
    connectionMetaData.addConnectionInput(connectionGroupMetadata);
    
    // The URL and encoding inputs differ only in key, label and final flag: true here, false for
    // the encoding. The third and fifth arguments are null for both.
    ConnectionInputPropertyMetadata inputProperty = new ConnectionInputPropertyMetadata(
        INSTANCE_URL, "Instance URL", null, FieldType.STRING, null, true);
    connectionGroupMetadata.addConnectionInput(inputProperty);
    
    inputProperty = new ConnectionInputPropertyMetadata(DEFAULT_RESPONSE_ENCODING,
        "Default Response Encoding", null, FieldType.STRING, null, false);
    connectionGroupMetadata.addConnectionInput(inputProperty);
    
    return connectionMetaData;
  }
  
  /**
   * Login inputs are added straight to the result without a group, in the order user ID, password,
   * caller ID, caller group.
   */
  public static ConnectionInputMetadata getLoginInputMetadata()
  {
    ConnectionInputMetadata connectionMetaData = new ConnectionInputMetadata();
    ConnectionInputPropertyMetadata userId = new ConnectionInputPropertyMetadata(
        USER_ID, "User ID", null, FieldType.STRING, null, true);
    ConnectionInputPropertyMetadata password = new ConnectionInputPropertyMetadata(
        PASSWORD, "Password", null, FieldType.STRING, null, true);
    ConnectionInputPropertyMetadata defaultCallerId = new ConnectionInputPropertyMetadata(
        DEFAULT_CALLER_ID, "Default Caller ID", null, FieldType.STRING, null, true);
    // The only login input built with the final flag set to false.
    ConnectionInputPropertyMetadata defaultCallerGroup = new ConnectionInputPropertyMetadata(
        DEFAULT_CALLER_GROUP, "Default Caller Group", null, FieldType.STRING, null, false);
    
    connectionMetaData.addConnectionInput(userId);
    connectionMetaData.addConnectionInput(password);
    connectionMetaData.addConnectionInput(defaultCallerId);
    connectionMetaData.addConnectionInput(defaultCallerGroup);
    
    return connectionMetaData;
  }
  
  /**
   * Private so that the class is used only through its static methods.
   */
  private SkyConnectionInputMetadata()
  {
  }
  
}
