/*
 * Fills a ZPL template with CSV data. print reads all rows and loads the template's variable
 * fields through TemplateInfo. For each record it maps field numbers to values and calls doOutput,
 * which builds the text with FormatUtilZpl.generateStoredFormat and sends it to writeOut, to the
 * printer named by toWhere, or to both. The input can be a single row that parseSingleLineFormat
 * reads as named values, or a table whose first row may name the columns. The overloads without
 * toWhere pass null.
 */
package com.zebra.sdk.printer;

import com.zebra.sdk.comm.Connection;
import com.zebra.sdk.comm.ConnectionException;
import com.zebra.sdk.comm.MultichannelConnection;
import com.zebra.sdk.comm.StatusConnection;
import com.zebra.sdk.comm.internal.ConnectionBuilderInternal;
import com.zebra.sdk.printer.internal.CsvPrinterHelper;
import com.zebra.sdk.printer.internal.FormatUtilZpl;
import com.zebra.sdk.printer.internal.TemplateInfo;
import com.zebra.sdk.printer.internal.UnicodeReader;
import com.zebra.sdk.printer.internal.UseDefaultMappingException;
import com.zebra.sdk.printer.internal.VerbosePrinter;
import com.zebra.sdk.util.internal.FileReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.opencsv.CSVReader;
import com.opencsv.CSVReaderBuilder;
import com.opencsv.RFC4180ParserBuilder;
import com.opencsv.exceptions.CsvException;

public class CsvPrinter
{
  
  private CsvPrinter() {
    
  }

  public static void print(InputStream        csvData, 
                           String             singleLineZpl, 
                           String             newZplName, 
                           OutputStream       writeOut)
                           throws ConnectionException, IOException
  {
    print(null,csvData,singleLineZpl,newZplName,writeOut,false);
  }
  
  public static void print(InputStream        csvData, 
                           String             singleLineZpl, 
                           String             newZplName, 
                           OutputStream       writeOut, 
                           boolean            verbose)
                           throws ConnectionException, IOException
  {
    print(null,csvData,singleLineZpl,newZplName,writeOut,verbose); 
  }
  
  public static void print(String             toWhere,
                           InputStream        csvData, 
                           String             singleLineZpl, 
                           String             newZplName, 
                           OutputStream       writeOut)
                           throws ConnectionException, IOException
  {
    print(toWhere,csvData,singleLineZpl,newZplName,writeOut,false); 
  }
  
  public static void print(String             toWhere,
                           InputStream        csvData, 
                           String             singleLineZpl, 
                           String             newZplName, 
                           OutputStream       writeOut,
                           boolean            verbose)
                           throws ConnectionException, IOException
  {
    VerbosePrinter vp = new VerbosePrinter(verbose);
    
    vp.println("Reading CSV data...");
    
    // The data is decoded as UTF-8 and parsed by an RFC 4180 parser, with all rows read into
    // memory at once. A CsvException is rethrown as an IOException that keeps it as the cause.
    Reader reader = new UnicodeReader(csvData,"utf8");
    CSVReader csvReader = new CSVReaderBuilder(reader).withCSVParser(new RFC4180ParserBuilder().build()).build();
    
    List<String[]> lines;
    try
    {
      lines = csvReader.readAll();
    }
    catch (CsvException e)
    {
      throw new IOException(e.getLocalizedMessage(), e);
    }
    csvReader.close();
    reader.close();
    
    
    vp.println(String.format("CSV Data contains %d lines...", lines.size()));
    
    for (String[] line: lines) 
    {
      vp.print(String.format("This lines contains %d items...", line.length));
      for (String item: line) 
      {
        vp.print(String.format("<%s>", item));
      }
      vp.println("");
    }
    vp.println("...end of CSV Data");
    
    // A one-element array, so the helper below can write a column index back. While it stays -1,
    // every record takes newZplName.
    int [] nameColumn   = new int[1];
    nameColumn[0]  = -1;
    
    TemplateInfo templateInfo = new TemplateInfo();
    
    templateInfo.acquire(toWhere,singleLineZpl);
    
    vp.println("Done acquiring template");
    
    
    // The default mapping is positional: variable field i reads column i. Example: with 3 fields,
    // the row a,b,c,d fills them with a, b and c and ignores d.
    int [] columns = new int[templateInfo.variableFields.length];
    for (int i=0; i<columns.length; i++)
      columns[i] = i;
    
    // Here singleLineZpl is read as a file path. Its bytes are sent before any record, over a
    // connection of their own.
    if( templateInfo.isLocalToComputer && toWhere != null)
    {
      sendStuffToPrinter(toWhere,FileReader.toByteArray(singleLineZpl));
    }
    
    // An empty CSV matches neither branch, so it produces no output.
    if (csvDataIsSingleLineWithVariables(lines)) 
    {
      vp.println("Is single line w/variables");
      
      String[] aFewItems = lines.get(0);
      
      Map<Integer,String> unoFdMap = convertToKeyedByFieldNumber(aFewItems, templateInfo);
      
      vp.println("Done convertToKeyedByFieldNumber");
      
      doOutput(toWhere, singleLineZpl, newZplName, writeOut, templateInfo,unoFdMap);
      
      vp.println("Printed the line of CSV");
    }
    else if (!lines.isEmpty())
    {
      vp.println("Is not single line w/variables");
      try 
      {
        vp.println("Getting first line of data...");
        String[] aLine = lines.get(0);
        
        vp.println("...extracted first line of data");
        
        // If the first row maps as headings, columns is replaced and the row is dropped. If the
        // helper throws UseDefaultMappingException, the row stays as data and the positional
        // mapping holds.
        columns = CsvPrinterHelper.extractFdsByColumnHeading(templateInfo.variableFields, aLine, nameColumn);
        
        vp.println("Done extractFdsByColumnHeading");
        
        lines.remove(0);
      } 
      catch (UseDefaultMappingException e) 
      {
      }
      
      vp.println("Starting CSV processing...");
      for (String[] aLine : lines) 
      {
        Map<Integer,String> map = new HashMap<Integer,String>();

        // Rows with fewer cells than there are variable fields are skipped, with no error and no
        // output.
        if(templateInfo.variableFields.length <= aLine.length)
        {
          for (int i = 0; i < templateInfo.variableFields.length; i++) 
          {
            map.put(templateInfo.variableFields[i].fieldNumber, aLine[columns[i]]);
          }
          // Example: if nameColumn[0] is 2, the row a,b,Label1 passes Label1 to doOutput in place
          // of newZplName.
          String recordZplName =  (nameColumn[0] >=0) ? aLine[nameColumn[0]] : newZplName;
 
          doOutput(toWhere, singleLineZpl, recordZplName, writeOut, templateInfo, map);

          vp.println("...printed a line of CSV");
        }
      }
      vp.println("Done processing CSV");
    }
  }

  /**
   * Each parsed name is compared with every variable field's fieldName. Names with no match are
   * dropped, and a name shared by several fields fills all of them. Example: {NAME=Bob} with field
   * NAME numbered 1 gives {1=Bob}.
   */
  private static Map<Integer,String> convertToKeyedByFieldNumber(String[] aFewItems, TemplateInfo templateInfo)
  {
    Map<String,String> trueMap = CsvPrinterHelper.parseSingleLineFormat(aFewItems);
    
    Map<Integer,String> unoFdMap = new HashMap<Integer,String>();
    
    for (String x : trueMap.keySet()) 
    {
      for (FieldDescriptionData fdx : templateInfo.variableFields) 
      {
        if (x.equals(fdx.fieldName)) 
        {
          unoFdMap.put(fdx.fieldNumber, trueMap.get(x));
        }
      }
    }
    return unoFdMap;
  }

  private static boolean csvDataIsSingleLineWithVariables(List<String[]> lines)
  {
    boolean isSingleLineWithVariables;
    // True only when there is exactly one row and it parses into at least one named value. A lone
    // row that yields none is handled as a table.
    if (lines.size() == 1) {
      Map<String,String> unoMap = CsvPrinterHelper.parseSingleLineFormat(lines.get(0));
      if (unoMap.size() != 0) {
        isSingleLineWithVariables = true;
      }
      else {
        isSingleLineWithVariables = false;
      }
    }
    else {
      isSingleLineWithVariables = false;
    }
    return isSingleLineWithVariables;
  }

  private static void doOutput(String toWhere, 
                               String sourceFormat, 
                               String newZplName, 
                               OutputStream writeOut,
                               TemplateInfo templateInfo,
                               Map<Integer, String> unoFdMap) throws ConnectionException, IOException
  {
    // Both destinations get the same UTF-8 bytes. If both are null, the text is built and
    // discarded.
    String fsg = FormatUtilZpl.generateStoredFormat(templateInfo.pathOnPrinter,unoFdMap,newZplName);

    if(writeOut != null)
    {
      writeOut.write(fsg.getBytes("utf8"));
    }

    if(toWhere != null)
    {
      sendStuffToPrinter(toWhere, fsg.getBytes("utf8"));
    }
  }

  /**
   * Opens a new connection on every call and closes it in the finally block, so each record costs
   * one connect. The language falls back to ZPL when getLinkOsPrinter returns null.
   */
  private static void sendStuffToPrinter(String toWhat, byte[] stuff)throws ConnectionException
  {
    Connection connection = null;
    try{  
      connection = ConnectionBuilderInternal.build(toWhat);
      connection.open();
      
      PrinterLanguage lang = PrinterLanguage.ZPL;
      ZebraPrinter printer = ZebraPrinterFactory.getLinkOsPrinter(connection);
      lang = printer!=null?printer.getPrinterControlLanguage():lang;
      // Refuses to send when a printing channel exists but the printer uses line print, or when
      // there is no printing channel at all.
      if(isChannelInvalidForZpl(connection, lang)){
        throw new ConnectionException("Cannot send Zpl - printer is in line mode or port is status port.");
      }
  
      connection.write(stuff);
    }
    finally{
      if(connection != null)
        connection.close();
    }
  }
  
  /**
   * A multichannel connection counts only if its printing channel is connected. A status
   * connection never counts, and any other connection always does.
   */
  private static boolean hasPrintingChannel(Connection connection){
    boolean isSupported;
    
    if(connection instanceof MultichannelConnection){
      isSupported = ((MultichannelConnection) connection).getPrintingChannel().isConnected();
    }
    else if (connection instanceof StatusConnection){
      isSupported = false;
    }
    else{
      isSupported = true;
    }
    
    return isSupported;
  }
  
  private static boolean isChannelInvalidForZpl(Connection connection, PrinterLanguage lang){
    boolean valid = hasPrintingChannel(connection) && lang == PrinterLanguage.LINE_PRINT;
    if(!valid){
      valid = doesNotHavePrintChannel(connection);
    }
    return valid;
  }
  
  private static boolean doesNotHavePrintChannel(Connection connection){
    return connection instanceof MultichannelConnection ? !((MultichannelConnection) connection).getPrintingChannel().isConnected() : connection instanceof StatusConnection;
  }

}
