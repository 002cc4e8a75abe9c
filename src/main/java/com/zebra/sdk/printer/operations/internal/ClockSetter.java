package com.zebra.sdk.printer.operations.internal;

import com.zebra.sdk.comm.Connection;
import com.zebra.sdk.comm.ConnectionException;
import com.zebra.sdk.comm.StatusConnection;
import com.zebra.sdk.device.ZebraIllegalArgumentException;
import com.zebra.sdk.printer.PrinterLanguage;
import com.zebra.sdk.printer.SGD;
import com.zebra.sdk.settings.internal.JsonValidator;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * <p>
 * This operation is responsible for setting the clock in a printer. This will use the appropriate mechanism,
 * either SGD (for print channels in line print mode) or JSON (for other print channels or any printer's status
 * channel). </p>
 *
 */
public class ClockSetter extends PrinterOperationBase<Void> {
	
	/**
	 * Serializable Unique ID
	 */
	private static final long serialVersionUID = -8919634753534371273L;

	/**
	 * Date and Time
	 */
	private String dateTime;

	
	/**
	 * Formatted String Date and Time
	 */
	DateTime formattedDateTime;
	
	/**
     * Create ClockSetter operation.
     *
     * @param dateTime The Date and Time to Set.
     * @param connection The connection to use the operation on.
     * @param printerLanguage The printer language.
     */
	public ClockSetter(String dateTime, Connection connection, PrinterLanguage printerLanguage) {
		
		// Only stores the raw string. Parsing waits until execute, so bad input is reported there.
		super(connection, printerLanguage);
		this.dateTime = dateTime;
		
	}
	
	/** Format the Date/Time for the given Date/Time String
	 * 
	 * @param dateTime	must be in format:  "mm-dd-yy HH:MM:SS" or "mm-dd-yy" or "HH:MM:SS"
	 * 
	 * @return DateTime 
	 * 
	 * @throws ZebraIllegalArgumentException	If input is not in a valid format
	 */
	private DateTime formatDateTime(String dateTime) throws ZebraIllegalArgumentException{
		
		//Date Definition
	    Date date = null;
		
		// Each part stays null when the input lacks it. setClock skips null parts.
		String dateFormatted = null;
		String timeFormatted = null;
		SimpleDateFormat sdf;
		ParsePosition position;
		
		//Split on Date Time Format
		String[] dateTimeArray = splitDateTimeFormat(dateTime);
		
		//For each String in Array
		for(String dateOrTime : dateTimeArray){
			
			//If String has a "-", assume we have a date
			if(dateOrTime.contains("-")){
				
				//Set Simple Date Format
				sdf = new SimpleDateFormat("MM-dd-yy");
				// Non-lenient parsing rejects values such as month 13 instead of rolling them into
				// the next year.
				sdf.setLenient(false);
				sdf.set2DigitYearStart(get100YearStartDate());
				position = new ParsePosition(0);
				
				// On failure parse leaves the index at 0. The length check below therefore also
				// catches a null date.
				date = sdf.parse(dateOrTime, position);
				
				//If the Parse Position does not line up with the length of dateOrTime
				// String, throw exception
				if(position.getIndex() != dateOrTime.length()){
					throw new ZebraIllegalArgumentException("Invalid Date: \""+dateOrTime+"\"");
				}
				
				//Format Output to Printer standards
				sdf = new SimpleDateFormat("MM-dd-yyyy");
				dateFormatted = sdf.format(date);
				
			} 
			//If String has a ":", assume we have a time
			else if(dateOrTime.contains(":")){
				
				//Set Simple Date Format
				sdf = new SimpleDateFormat("HH:mm:ss");
				sdf.setLenient(false);
				position = new ParsePosition(0);
				
				// Parsing only validates the time. The input string itself is sent, so any shape
				// the parser accepts (such as "9:05:00") reaches the printer unchanged.
				date = sdf.parse(dateOrTime, position);
				
				//If the Parse Position does not line up with the length of dateOrTime
				// String, throw exception
				if(position.getIndex() != dateOrTime.length()){
					throw new ZebraIllegalArgumentException("Invalid Time: \""+dateOrTime+"\"");
				}
				
				//Format Output to Printer standards
				timeFormatted = dateOrTime;
			}
			
		}
		
		//Create DateTime Object
		return new DateTime(dateFormatted, timeFormatted);
	}
	
	
	/**
	 * Only year, month and day are set. Time of day keeps the current instant.
	 */
	private Date get100YearStartDate() {
		// Set the start date to February 1, 1998 (months are zero-based)
		Calendar startDate = Calendar.getInstance();
		startDate.set(Calendar.YEAR, 1998);
		startDate.set(Calendar.MONTH, 1);
		startDate.set(Calendar.DATE, 1);
		return startDate.getTime();
	}
	
	/**
	 * Set the clock of the printer. 
	 * @throws ConnectionException thrown if there is trouble communicating with the printer. 
	 */
	private void setClock() throws ConnectionException {
		// Date and time go as separate JSON requests, date first, and each waits for a valid JSON
		// reply.
		if (shouldUseJson(connection, printerLanguage)) {
			if(formattedDateTime.date!=null)
				connection.sendAndWaitForValidResponse(
						("{}{\"rtc.date\":\"" + formattedDateTime.date + "\"}").getBytes(),
						connection.getMaxTimeoutForRead(),
						connection.getTimeToWaitForMoreData(),
						new JsonValidator());
			
			if(formattedDateTime.time!=null)
				connection.sendAndWaitForValidResponse(
						("{}{\"rtc.time\":\"" + formattedDateTime.time + "\"}").getBytes(),
						connection.getMaxTimeoutForRead(),
						connection.getTimeToWaitForMoreData(),
						new JsonValidator());
		} else {
			
			if(formattedDateTime.date != null)
				SGD.SET("rtc.date", formattedDateTime.date, connection);
			
			if(formattedDateTime.time != null)
				SGD.SET("rtc.time", formattedDateTime.time, connection);
		}
	}
	
	/**
	 * Returns whether it is appropriate to use JSON to set the clock over the print channel.
	 * @param connection the connection
	 * @param printerLanguage the printer language
	 * @return true if it is appropriate to use JSON; otherwise return false
	 */
	private boolean shouldUseJson(Connection connection, PrinterLanguage printerLanguage) {
	    // This reduces to: JSON unless the language is line print and the connection is not a
	    // status connection.
	    boolean inLineMode = printerLanguage == PrinterLanguage.LINE_PRINT;
	    boolean onStatusConnection = connection instanceof StatusConnection;
	    
	    // If it is a StatusConnection it is always appropriate to use JSON.
	    // If it is not a StatusConnection then it is appropriate to use JSON if we are not in line mode
	    return onStatusConnection || (!onStatusConnection && inLineMode == false);
	}
	
	/** Split the Date/Time String into its components
	 * 
	 * @param dateTime String to Split
	 * 
	 */
	private String[] splitDateTimeFormat(String dateTime) throws ZebraIllegalArgumentException{
		//String array of time and date
		String[] dateTimeArray;
		
		//Split on " " to separate a date string from a time string
		dateTimeArray = dateTime.split(" ");
		//The input must contain a date (with "-") or a time (with ":")
		if(!dateTime.contains("-")){
			// This tests the whole string, so "abc-" passes here and fails later in parsing.
			// Pieces with neither "-" nor ":" are skipped, and a later piece of the same kind
			// overwrites an earlier one.
			if(!dateTime.contains(":")){
				throw new ZebraIllegalArgumentException("Invalid Date/Time: \""+dateTime+"\"");
			}
		}
		//Return values
		return dateTimeArray;
	}


	/**
	 * Execute the Command, ClockSetter
	 *
	 * @throws ConnectionException Thrown if connection fails when attempting to set the clock.
	 * @throws ZebraIllegalArgumentException Thrown if a passed in date is invalid
	 * @return <code>Void</code> object.
	 */
	@Override
	public Void execute() throws ConnectionException, ZebraIllegalArgumentException {
		
		//Get Formatted DateTime 
		formattedDateTime = formatDateTime(dateTime);
		//Set the clock
		selectStatusChannelIfOpen();
		// Formatting runs before any I/O, so bad input throws before anything is sent. The channel
		// is chosen before setClock, which tests the connection type to choose JSON or SGD.
		setClock();
		return null;
	}	
	
	/** Class to Represent Date and Time */
	class DateTime{
		/**
		 * A null field means that part was not supplied and is not sent.
		 */
		public String date;
		public String time;
		
		public DateTime(String date, String time){
			this.date = date;
			this.time = time;
		}
	}

}
