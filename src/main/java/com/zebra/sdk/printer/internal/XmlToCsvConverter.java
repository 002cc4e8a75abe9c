/*
 * Converts XML made of label and variable elements into CSV bytes through a SAX handler. Each
 * variable's name becomes a column in first-seen order, and its trimmed text is stored in the
 * current label's map. A closing label tag appends that map to the list. When the document ends, a
 * header row and one row per label are written to an in-memory buffer, which convert returns. A
 * _QUANTITY attribute on a file element supplies a QUANTITY column and its default value.
 */
package com.zebra.sdk.printer.internal;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class XmlToCsvConverter extends DefaultHandler
{
	ByteArrayOutputStream allLabelsAsCsv = new ByteArrayOutputStream();

	/**
	 * Sets the column order for the header and for every row; a variable name is added only if it
	 * is not already present.
	 */
	List<String> columns = new ArrayList<String>();
	List<Map<String, String>> labels = new ArrayList<Map<String, String>>();

	Map<String, String> nameValuePairs;

	private String defaultQuantity = null;
	private StringBuilder nodeValue;

	private String workingVariable;
	
	public static InputStream convert(InputStream inputStreamXml) throws IOException
	{
		ByteArrayOutputStream inputXmlOutputStream = new ByteArrayOutputStream();
		// Copies the stream into memory 1024 bytes at a time so that the byte-array overload can
		// parse it.
		while (inputStreamXml.available() > 0)
		{
			byte[] temp = new byte[1024];
			inputXmlOutputStream.write(temp, 0, inputStreamXml.read(temp));
		}

		return new ByteArrayInputStream(convert(inputXmlOutputStream.toByteArray()));
	}

	public static byte[] convert(byte[] inputXml)
	{
		SAXParserFactory spfactory = javax.xml.parsers.SAXParserFactory.newInstance();
		try
		{
			// do not resolve external entities
			spfactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			spfactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			SAXParser parser = spfactory.newSAXParser();
			XmlToCsvConverter converter = new XmlToCsvConverter();
			parser.parse(new ByteArrayInputStream(inputXml), converter);
			return converter.getCsvOutput();
		}
		catch (Exception e)
		{
			// Parser and handler exceptions surface unchecked, with the original exception as the
			// cause.
			throw new RuntimeException(e);
		}
	}

	private byte[] getCsvOutput()
	{
		return allLabelsAsCsv.toByteArray();
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException
	{
		super.characters(ch, start, length);
		// SAX may deliver one element's text across several calls, so text accumulates here until
		// an end tag clears it.
		nodeValue.append(ch, start, length);
	}

	@Override
	public void endDocument() throws SAXException
	{
		super.endDocument();
		try
		{
			for (int i = 0; i < columns.size(); i++)
			{
				if (i != 0)
				{
					allLabelsAsCsv.write(",".getBytes());
				}

				allLabelsAsCsv.write(columns.get(i).getBytes());
			}

			allLabelsAsCsv.write("\n".getBytes());

			for (Map<String, String> labelMap : labels)
			{
				for (int j = 0; j < columns.size(); j++)
				{
					if (j != 0)
					{
						allLabelsAsCsv.write(",".getBytes());
					}
					String key = columns.get(j);
					String value;
					// A variable that a label lacks becomes an empty cell, which keeps every row
					// the same width. Example: with columns a and b and a label holding only a =
					// x,y, the row is "x,y", which is the quoted value followed by an empty cell.
					if (labelMap.get(key) == null)
						value = "";
					else
						value = labelMap.get(key);

					// If the value contains a comma, a quote or a line break, then
					// wrap it in quotes (doubling its quotes) so that it is kept
					// together when written to CSV.
					if (value.contains(",") || value.contains("\"") || value.contains("\n"))
						value = "\"" + value.replace("\"", "\"\"") + "\"";

					// Values are encoded as UTF-8, while the header and the separators use the
					// platform default charset.
					allLabelsAsCsv.write(value.getBytes("utf8"));
				}
				allLabelsAsCsv.write("\n".getBytes());
			}
		}
		catch (IOException e)
		{
			// not expected when writing to a ByteArrayOutputStream
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException
	{
		super.endElement(uri, localName, qName);

		// Before the first label starts, end tags neither store values nor clear the text buffer.
		if (nameValuePairs != null)
		{
			if (qName.equalsIgnoreCase("variable"))
			{
				nameValuePairs.put(workingVariable, nodeValue.toString().trim());
			}
			else if (qName.equalsIgnoreCase("label"))
			{
				labels.add(nameValuePairs);
			}

			// Cleared after every end tag so that text from one element does not leak into the
			// next variable.
			nodeValue.setLength(0);
		}
	}

	@Override
	public void startDocument() throws SAXException
	{
		super.startDocument();
		nodeValue = new StringBuilder();
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
	{
		super.startElement(uri, localName, qName, attributes);

		if (qName.equalsIgnoreCase("label"))
		{
			nameValuePairs = new HashMap<String, String>();
			if (defaultQuantity != null)
			{
				// Every label starts with the file-level quantity, which a variable named QUANTITY
				// in that label overwrites.
				nameValuePairs.put("QUANTITY", defaultQuantity);
			}
		}
		else if (qName.equalsIgnoreCase("variable"))
		{
			// The name attribute is both this label's map key and, the first time it appears, a
			// new column.
			workingVariable = attributes.getValue(attributes.getIndex("name"));
			if (!(columns.contains(workingVariable)))
			{
				columns.add(workingVariable);
			}
		}
		else if (qName.equalsIgnoreCase("file"))
		{
			String quantity = attributes.getValue(attributes.getIndex("_QUANTITY"));
			if (quantity != null)
			{
				// Only labels that start after this element receive the default.
				defaultQuantity = quantity;
				columns.add("QUANTITY");
			}
		}
	}
}
