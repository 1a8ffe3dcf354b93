/*
 * Serializes a BinaryField's attribute map into XML shaped as entry, then item, then one element
 * per attribute, and returns the bytes in an in-memory stream. marshal validates the field, builds
 * the DOM through createPostBody and serializes it with transform. All of this runs inside one try
 * block. Any failure, including the validation exceptions raised here, therefore reaches the
 * caller as a DataAdapterException whose message includes the field.
 */
package com.wellato.skyrest.util;

import com.wellato.adapter.exception.DataAdapterException;
import com.wellato.adapter.model.BinaryField;
import com.wellato.skyrest.constants.SkyConstants;
import com.wellato.skyrest.enums.SkyBinaryEntityTypeEnum;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class BinaryMetaDataDocumentBuilder {

    private static final String ROOT_ELEMENT = "entry";
    private static final String ITEM_ELEMENT = "item";


    public OutputStream marshal(BinaryField binaryField) throws DataAdapterException {
        try {
            // A null field or an empty attribute map is rejected before any DOM is built.
            if (binaryField == null  || binaryField.getAttributes().size() == 0) {
                throw new DataAdapterException("Binary Entity is null");
            }
            
            final DocumentBuilderFactory dFact = DocumentBuilderFactory.newInstance();
            final DocumentBuilder build = dFact.newDocumentBuilder();
            final Document doc = build.newDocument();

            Element root = doc.createElement(ROOT_ELEMENT);
            Element item = doc.createElement(ITEM_ELEMENT);
            doc.appendChild(root);
            root.appendChild(item);

            createPostBody(doc, item, binaryField);
            if(item.getChildNodes() == null || item.getChildNodes().getLength() == 0){
                return null;
            }
            // The returned stream is the ByteArrayOutputStream created in transform, and it
            // already holds the complete serialized document.
            return transform(doc).getOutputStream();
        } catch (Exception e) {
            throw new DataAdapterException("Error in creating the XML from the SkyEntity " + binaryField, e);
        }
    }

    private void createPostBody(final Document doc, final Element parentElement, BinaryField binaryField) throws DataAdapterException {
	    Element aField = null;
	    // The name and type attributes are read with keys from SkyConstants.BinaryAttributeEnum.
	    // Marshalling stops if the name is blank, or if the type is blank or not accepted by
	    // SkyBinaryEntityTypeEnum.isSupported.
	    String name = (String) binaryField.getAttributes().get(SkyConstants.BinaryAttributeEnum.name.getName());
	    if (StringUtils.isBlank(name)) {
	        throw new DataAdapterException("Binary Entity Name can not be null...");
	    }
	    String mediaType = (String) binaryField.getAttributes().get(SkyConstants.BinaryAttributeEnum.type.getName());
	    if (StringUtils.isBlank(mediaType) || !SkyBinaryEntityTypeEnum.isSupported(mediaType)) {
	        throw new DataAdapterException("Binary Entity Type not supported '" + mediaType + "'");
	    }
		if (binaryField.getAttributes() != null) {
	        for (Map.Entry<String, Object> entry : binaryField.getAttributes().entrySet())
	            if (entry.getKey() != null && entry.getValue() != null) { 
	                // Each attribute key becomes an element name as given, so a key that is not a
	                // legal XML name makes createElement throw. Entries with a null key or value
	                // are left out, and values are written via toString.
	                aField = doc.createElement(entry.getKey());
	                aField.appendChild(doc.createTextNode(entry.getValue().toString()));
	                parentElement.appendChild(aField);
	            }
	    }
	}
	
	private StreamResult transform(final Document doc) throws TransformerException {
        final OutputStream oStream = new ByteArrayOutputStream();
        final StreamResult result = new StreamResult(oStream);
        final DOMSource source = new DOMSource(doc);

        final TransformerFactory tFact = TransformerFactory.newInstance();
        // Secure processing is enabled on the factory before the transformer is created. That
        // transformer copies the DOM to the stream without changing it.
        tFact.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        final Transformer trans = tFact.newTransformer();

        trans.transform(source, result);
        return result;
    }
}
