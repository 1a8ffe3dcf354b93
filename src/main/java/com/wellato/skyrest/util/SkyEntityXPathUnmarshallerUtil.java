/*
 * Turns XML from a stream or a string into an EntityList. build parses the input into the document
 * held by XPathUtil, and getDocument then passes it to BatchReader when batchReading is set, or to
 * HierachicalEntityReader otherwise. Failures are logged at error level with their exception and
 * rethrown as DataAdapterException.
 */
package com.wellato.skyrest.util;

import com.wellato.adapter.exception.DataAdapterException;
import com.wellato.adapter.model.EntityList;
import com.wellato.skyrest.util.meta.XPathUtil;

import java.io.FileInputStream;
import java.io.InputStream;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class is used to Unmarshal the SkyEntity
 * 
 *
 */
public class SkyEntityXPathUnmarshallerUtil extends XPathUtil {
	
	private static final Logger LOGGER = LogManager.getLogger(SkyEntityXPathUnmarshallerUtil.class);

	public EntityList unMarshall(InputStream iStream, String encoding, boolean batchReading) throws DataAdapterException {
		try {
			build(iStream, encoding);
			if(batchReading) {
			  return new BatchReader(getDocument()).unMarshall();
			} else {
			  return new HierachicalEntityReader(getDocument()).unMarshall();
			}
		} catch (Exception e) {
		  // Every exception here, a DataAdapterException included, is wrapped afresh; the String
		  // overload passes DataAdapterException on unchanged.
		  LOGGER.error("Error while Unmarshalling",e);
		  throw new DataAdapterException("Exception in parsing the XML ", e);
		} 
	}

	public void unMarshall(FileInputStream response, String encoding, boolean batchReading) throws DataAdapterException {
	  try {
		  build(response, encoding);
	  }catch (Exception e) {
		LOGGER.error("Error while Unmarshalling",e);
		throw new DataAdapterException("Exception in parsing the XML ", e);
	  }
	}

	public EntityList unMarshall(String respString, String encoding, boolean batchReading) throws DataAdapterException {
		// Null or empty input skips parsing and falls through to return null, so callers must
		// check the result for null.
		if (StringUtils.isNotEmpty(respString)) {
			try {
				build(respString, encoding);
				if (batchReading) {
					return new BatchReader(getDocument()).unMarshall();
				} else {
					return new HierachicalEntityReader(getDocument()).unMarshall();
				}
			}catch(DataAdapterException ex) {
				// Adapter exceptions are passed on unchanged
				throw ex;
			}catch (Exception e) {
				LOGGER.error("Error while Unmarshalling", e);
				throw new DataAdapterException("Exception in parsing the XML ", e);
			}
		}
		return null;
	}

}
