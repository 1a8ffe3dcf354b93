/*
 * Builds one fixed metadata description of a "media" entity for binary files, and hands it out
 * through a synchronized getter. init must run before getBinaryMetadata returns anything but null,
 * and later init calls leave the first instance as it is. The description holds nine fields in a
 * set order. name is the only primary key. url is a BINARY field, and ondemand is a STRING field;
 * both are built as SkyBinaryFieldMetadata. Permissions come from an anonymous EntityPermissions
 * object that is made new on each call.
 */
package com.wellato.skyrest.util;

import com.wellato.adapter.metadata.model.EntityPermissions;
import com.wellato.adapter.metadata.model.FieldMetadata;
import com.wellato.adapter.metadata.model.FieldType;
import com.wellato.skyrest.constants.SkyConstants.BinaryAttributeEnum;
import com.wellato.skyrest.meta.impl.SkyBinaryFieldMetadata;
import com.wellato.skyrest.meta.impl.SkyColumns;
import com.wellato.skyrest.meta.impl.SkyEntityMetaData;
import com.wellato.skyrest.util.meta.EntityMetaDataXpathUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * This is Util Class has code for setting up the Binary MetaData and Some Supporting Methods
 *
 */
public final class SkyBinaryUtil {
    /**
     * Stays null until init first runs; after that it points to the same instance for the life of
     * the class.
     */
    private static SkyEntityMetaData   binaryMetadata;

    /**
     * This Method Initializes the SkyEntityMetaData for the Binary
     */
    public static synchronized void init(){
        // Maximum lengths for the media string fields; classMaxLength is used for both classField
        // and classValue, and groupMaxLength for both group and ondemand.
        int nameMaxLength = 32;
        int descriptionMaxLength = 60;
        int classMaxLength = 40;
        int typeMaxLength = 15;
        int extensionMaxLength = 8;
        int groupMaxLength = 20;
        // Later calls leave the first instance in place; init and getBinaryMetadata are
        // synchronized, so no thread sees the instance before it is built.
        if(null == binaryMetadata){
            binaryMetadata = new SkyEntityMetaData();
            binaryMetadata.setEntityName("media");
            binaryMetadata.setServiceName("media");
            // A single variable is reused for every field, and each column object is added to its
            // list before the next one replaces it.
            SkyColumns fieldMetadata = null;
            // pk is 'name'
            List<FieldMetadata> pkfieldList = new ArrayList<FieldMetadata>();

            // field list
            List<FieldMetadata> fieldList = new ArrayList<FieldMetadata>();

            // name field
            fieldMetadata = new SkyColumns(BinaryAttributeEnum.name.getName(), BinaryAttributeEnum.name.getName(), "Name of the Binary File", FieldType.STRING, true, true, false, true, nameMaxLength);
            // The same name object goes into both pkfieldList and fieldList, so the key field and
            // the first listed field are one instance, and a change to one shows in the other.
            pkfieldList.add(fieldMetadata);
            fieldList.add(fieldMetadata);
            // The key list is set before the other fields are built, and it holds only name.
            binaryMetadata.setPkList(pkfieldList);

            // description field
            fieldMetadata = new SkyColumns(BinaryAttributeEnum.description.getName(), BinaryAttributeEnum.description.getName(), "Description of the Binary File", FieldType.STRING, true, false, false, false, descriptionMaxLength);
            fieldList.add(fieldMetadata);

            //classField
            fieldMetadata = new SkyColumns(BinaryAttributeEnum.classField.getName(), BinaryAttributeEnum.classField.getName(), "Parent Type of the Binary File", FieldType.STRING, false, false, false, false, classMaxLength);
            fieldList.add(fieldMetadata);

            //classValue
            fieldMetadata = new SkyColumns(BinaryAttributeEnum.classValue.getName(), BinaryAttributeEnum.classValue.getName(), "Parent Value of the Binary File", FieldType.STRING, false, false, false, false, classMaxLength); 
            fieldList.add(fieldMetadata);

            //group
            fieldMetadata = new SkyColumns(BinaryAttributeEnum.group.getName(), BinaryAttributeEnum.group.getName(), "Group to which the Binary File belongs", FieldType.STRING, false, false, false, false, groupMaxLength);
            fieldList.add(fieldMetadata);

            //type
            fieldMetadata = new SkyColumns(BinaryAttributeEnum.type.getName(), BinaryAttributeEnum.type.getName(), "Type of the Binary File", FieldType.STRING, true, false, false, false, typeMaxLength);
            fieldList.add(fieldMetadata);

            //extension
            fieldMetadata = new SkyColumns(BinaryAttributeEnum.extension.getName(), BinaryAttributeEnum.extension.getName(), "Extension of the Binary File", FieldType.STRING, true, false, false, false, extensionMaxLength);
            fieldList.add(fieldMetadata);

            // binary Field
            fieldMetadata = new SkyBinaryFieldMetadata(BinaryAttributeEnum.url.getName(), BinaryAttributeEnum.url.getName(), "Binary Field", FieldType.BINARY, false, false, false, false, 0);
            // url is the only field typed BINARY, and its max length is passed as 0, not a string
            // limit.
            fieldList.add(fieldMetadata);

            // ondemand field
            fieldMetadata = new SkyBinaryFieldMetadata(BinaryAttributeEnum.ondemand.getName(), BinaryAttributeEnum.ondemand.getName(), "On Demand", FieldType.STRING, false, false, false, false, groupMaxLength);
            
            // ondemand is built as SkyBinaryFieldMetadata but typed STRING, with the same limit of
            // 20 as group.
            fieldList.add(fieldMetadata);
            // The list is handed over after all nine fields are added, so field order is the order
            // of the add calls above.
            binaryMetadata.setFieldMetaDataList(fieldList);
            // Every setting below is applied to the same instance before init releases the lock,
            // so getBinaryMetadata never returns a half-built object.
            binaryMetadata.setExplored(true);
            binaryMetadata.setExploredRelationship(true);
            binaryMetadata.setXpathUtil(new EntityMetaDataXpathUtil());
            binaryMetadata.setPermission(getBinaryEntityPermissions());
            binaryMetadata.setBinary(true);
        }
    }

    /**
     * Takes the same lock as init and returns null if init has not run yet.
     */
    public static synchronized SkyEntityMetaData getBinaryMetadata(){
        return binaryMetadata;
    }


    /**
     * Method will create the Binary EntityPermissions
     * @return
     */
    public static EntityPermissions getBinaryEntityPermissions(){
        // Each call returns a new object with fixed answers: every check returns true except
        // isReadable, which returns false.
        return new EntityPermissions(){

            @Override
            public boolean isUpdatable(){
                return true;
            }


            @Override
            public boolean isReadable(){
                return false;
            }


            @Override
            public boolean isDeletable(){
                return true;
            }


            @Override
            public boolean isCreatable(){
                return true;
            }


            @Override
            public boolean isPartialUpdatable() {
                return true;
            }
        };
    }

    /**
     * the private constructor
     */
    private SkyBinaryUtil(){
    }


}
