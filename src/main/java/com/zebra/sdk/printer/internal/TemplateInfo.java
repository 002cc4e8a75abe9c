/*
 * Loads the text of a printer format, reading the named local file first and falling back to
 * retrieving it from a printer, then parses the stored path and the variable fields from that
 * text. acquire must run before the public fields hold anything. It fills contents first, then
 * derives pathOnPrinter and variableFields from it.
 */
package com.zebra.sdk.printer.internal;

import com.zebra.sdk.comm.Connection;
import com.zebra.sdk.comm.ConnectionException;
import com.zebra.sdk.comm.internal.ConnectionBuilderInternal;
import com.zebra.sdk.printer.FieldDescriptionData;
import com.zebra.sdk.printer.FormatUtil;
import com.zebra.sdk.printer.ZebraPrinterFactory;
import com.zebra.sdk.util.internal.FileReader;

public class TemplateInfo
{
	public boolean isLocalToComputer = false;
  	public String pathOnPrinter;
  	public String contents;
  	public FieldDescriptionData[] variableFields;
	
	private FieldDescriptionData[] extractVariableFieldsFromZpl()
	{
		return FormatUtilZpl.getVariableFieldsS(contents);
	}
	
	/**
	 * Fetches the format named templateName from the printer reached through printerName. A null
	 * printerName skips the fetch and leaves contents unchanged. Any failure is rethrown as a
	 * RuntimeException carrying only the message, and the connection is closed either way.
	 */
	private void getTemplateFromPrinter(String printerName, String templateName) 
	{
		if (printerName != null) 
		{			
			Connection connection = null;
			try 
			{
				connection = ConnectionBuilderInternal.build(printerName);

				connection.open();
				FormatUtil printer = ZebraPrinterFactory.getInstance(connection);
				
				contents = new String(printer.retrieveFormatFromPrinter(templateName));
				isLocalToComputer = false;
			}
			catch (Exception e)
			{
				throw new RuntimeException(e.getLocalizedMessage());
			}
			finally
			{
				if (connection != null)
				{
					try
					{
						connection.close();
					}
					catch (ConnectionException e)
					{
						// a failure while closing is ignored
					}
				}
			}
		}	
	}
	private void readTemplate(String printerName, String templateName) 
	{
		// Set before reading; only a successful printer fetch turns it back to false.
		this.isLocalToComputer = true;
		
		contents = FileReader.toString(templateName);
		
		if (contents.equals("")) 
		{
			getTemplateFromPrinter(printerName, templateName);
		}
		// Reached with empty contents when neither the file nor the printer gave any text, or when
		// no printer name was given.
		if (contents.equals("")) 
		{
			throw new RuntimeException("Template file (" + templateName + ") does not exist or is empty.");
		}
	}
	
	public void acquire(String printerName,String templateName)
	{	
		readTemplate(printerName, templateName);
		this.pathOnPrinter = FormatUtilZpl.extractDFName(contents);
		this.variableFields = extractVariableFieldsFromZpl();
	}
}
