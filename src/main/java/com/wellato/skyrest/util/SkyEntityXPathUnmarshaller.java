/*
 * Parses an XML stream into the document held by XPathUtil, then passes that document to a reader
 * that produces an EntityList. BatchReader is used when batchReading is set, and
 * HierachicalEntityReader otherwise. build must run before getDocument, because the readers work
 * on what build parsed.
 */
package com.wellato.skyrest.util;

import com.wellato.adapter.exception.DataAdapterException;
import com.wellato.adapter.model.EntityList;
import com.wellato.skyrest.util.meta.XPathUtil;

import java.io.FileInputStream;
import java.io.InputStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class is used to Unmarshal the SkyEntity
 * 
 *
 */
public class SkyEntityXPathUnmarshaller extends XPathUtil {
	
	private static final Logger LOGGER = LogManager.getLogger(SkyEntityXPathUnmarshaller.class);

	public EntityList unMarshall(InputStream iStream, String encoding, boolean batchReading) throws DataAdapterException {
		try {
			build(iStream, encoding);
			if(batchReading) {
			  return new BatchReader(getDocument()).unMarshall();
			} else {
			  return new HierachicalEntityReader(getDocument()).unMarshall();
			}
		} catch (Exception e) {
		  // Any exception from parsing or reading, a DataAdapterException included, is wrapped in
		  // a new DataAdapterException; the log records only the stream's toString, at debug
		  // level.
		  LOGGER.debug("Exception in parsing the XML {}", iStream.toString());
		  throw new DataAdapterException("Exception in parsing the XML ", e);
		} 
	}

	public void unMarshall(FileInputStream response, String encoding, boolean batchReading) throws DataAdapterException {
	  try {
		  build(response, encoding);
	  }catch (Exception e) {
		  throw new DataAdapterException("Exception in parsing the XML ", e);
	  }
	}
}
