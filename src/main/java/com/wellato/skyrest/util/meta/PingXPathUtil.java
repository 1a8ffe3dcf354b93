/*
 * Reads the request date and time text under /entry/ping and combines them into a java.util.Date.
 * fetchDate and fetchTime each take the first child value of the first matching element. getDate
 * calls both, joins them with no separator and parses the result with the pattern
 * yyyy-MM-ddHH:mm:ss.
 */
package com.wellato.skyrest.util.meta;

import com.wellato.adapter.exception.DataAdapterException;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PingXPathUtil extends XPathUtil {

	private static final Logger LOGGER = LogManager.getLogger(PingXPathUtil.class);

	public String fetchDate() throws DataAdapterException {
		String expression = "/entry/ping/requestDate";

		XPath xPath = XPathFactory.newInstance().newXPath();

		NodeList nodeList;

		try {
			nodeList = ((NodeList) xPath.compile(expression).evaluate(getDocument(), XPathConstants.NODESET));
		} catch (XPathExpressionException e) {
			throw new DataAdapterException("Error while pulling the Entity List", e);
		}

		// Takes the first child's text. A missing node or an empty element gives null, which
		// getDate turns into a DataAdapterException.
		Node dateNode = nodeList.getLength() > 0 ? nodeList.item(0).getFirstChild() : null;
		String date = dateNode == null ? null : dateNode.getNodeValue();
		LOGGER.debug("Node Name = {}", date);
		return date;
	}

	public String fetchTime() throws DataAdapterException {
		String expression = "/entry/ping/requestTime";

		XPath xPath = XPathFactory.newInstance().newXPath();

		NodeList nodeList;

		try {
			nodeList = ((NodeList) xPath.compile(expression).evaluate(getDocument(), XPathConstants.NODESET));
		} catch (XPathExpressionException e) {
			throw new DataAdapterException("Error while pulling the Entity List", e);
		}

		// Same rule as fetchDate: a missing element or one with no child gives null.
		Node timeNode = nodeList.getLength() > 0 ? nodeList.item(0).getFirstChild() : null;
		String time = timeNode == null ? null : timeNode.getNodeValue();
		LOGGER.debug("time = {}", time);
		return time;

	}

	public Date getDate() throws DataAdapterException {
		String date = fetchDate();
		String time = fetchTime();

		// Both parts must be present; if either is null, the else branch throws.
		if (date != null && time != null) {
			String parseFormat = "yyyy-MM-ddHH:mm:ss";
			// Date text in the form yyyy-MM-dd followed by time text HH:mm:ss produces exactly the
			// yyyy-MM-ddHH:mm:ss layout the pattern expects.
			String dateTime = date + time;

			// A new formatter is built on each call, so no SimpleDateFormat instance is shared. It
			// parses in the JVM default time zone, and DateFormat.parse may stop before trailing
			// text.
			SimpleDateFormat format = new SimpleDateFormat(parseFormat);
			try {
				return format.parse(dateTime);
			} catch (ParseException e) {
				throw new DataAdapterException(
						"Un Parsebale date time" + dateTime + "\t using format " + parseFormat, e);
			}

		} else {
			throw new DataAdapterException("Date and time could not be retrieved");
		}

	}

}
