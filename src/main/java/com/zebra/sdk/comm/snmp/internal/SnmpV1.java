package com.zebra.sdk.comm.snmp.internal;

import java.io.IOException;
import java.util.Observable;
import java.util.Observer;

import lombok.SneakyThrows;

import uk.co.westhawk.snmp.stack.AsnObjectId;
import uk.co.westhawk.snmp.stack.Pdu;
import uk.co.westhawk.snmp.stack.PduException;
import uk.co.westhawk.snmp.stack.SnmpContext;
import uk.co.westhawk.snmp.stack.varbind;

/**
 * A class that holds all the SNMP get and set request information.
 * 
 * @see SnmpGet
 * @see SnmpSet
 */
public abstract class SnmpV1 implements Observer
{
	/**
	 * Static and mutable: setupSnmpContext reads it, so a change affects every request constructed
	 * afterwards.
	 */
	public static int port = SnmpContext.DEFAULT_PORT;
	
	/**
	 * Fallback intervals in ms, used when the timeout or the retry count is not positive.
	 */
	public static final int[] default_retry_interval = {500,1000,2000,5000,5000};
	
	private String socketType = SnmpContext.STANDARD_SOCKET;
	private String host;
	private SnmpContext context;
	private Pdu pdu;
	private varbind varBind;
	private boolean pduInFlight;
	protected int maxRetries;
	
    /**
     * Construct an SnmpV1 with a specified hostname/IP address
     * @param host String specifying a host name/IP address
     */
	public SnmpV1(String host) {
	   this(host,"public", 5);
	}

	
    /**
     * Construct an SnmpV1 with a specified community name
     * @param host String specifying a host name/IP address
     * @param communityName String of community name
     * @param max_retries Maximum number of retries that will be performed
     */
	public SnmpV1(String host, String communityName, int max_retries) {
	   this.host = host;
	   this.maxRetries = max_retries;
	   setupSnmpContext(communityName);
	}
	
	/**
     * Set up the SNMP parameters.
	 * @param communityName A String that is the community name for SNMP access (eg "public")
     */
	@SneakyThrows
	protected void setupSnmpContext(String communityName) {
		setContext(new SnmpContext(host, port, socketType));
		getContext().setCommunity(communityName);
	}
	
	public static int[] formTimeOut(int timeOut, int max_retries) {
	   // Spreads timeOut seconds over the retries as rising intervals. Example: timeOut 5, retries
	   // 5 gives 1000, 2000, 3000, 4000, 5000. Division truncates after the multiply, so timeOut
	   // 2, retries 3 gives 666, 1332, 1998.
	   if (max_retries > 0 && timeOut > 0) {
         int intervalArray[] = new int[max_retries];
         for (int i = 0; i < max_retries; i++) {
            intervalArray[i] = 1000 * timeOut / max_retries * (i + 1);
         }
         return intervalArray;
	   }
	   // The shared static array itself is returned, not a copy.
	   return default_retry_interval;
	}
   
   /**
    * A static method to validate a specified string 
    * @param oid dotted decimal string of the oid to be checked.
    * @return true if the string is a valid oid; otherwise an IllegalArgumentException is thrown
    */
   public static boolean isWellFormedOid(String oid) {
      // Never returns false: both a null and an unparseable OID throw IllegalArgumentException.
      if (oid == null) { /* better to check for null explicitly */
         throw new IllegalArgumentException("Null oid");
      } else {
         try {
            new AsnObjectId(oid);
         } catch (Exception e) {
             throw new IllegalArgumentException("Bad oid: [" + oid + "]");
         }
      }
      return true;
   }
    
    
    /**
     * Close the context associated with this request
     */
	public void destroy() {
	   //Attempt to release any handles the SNMP socket is holding open
		getContext().destroy();
	}
	
    /**
	 * @return the context
	 */
	public SnmpContext getContext() {
		return context;
	}

	/**
	 * @return the pdu
	 */
	public Pdu getPdu() {
		return pdu;
	}
	
	/**
    * Get the oid that resulted from a get request
    * @return an Object holding the returned oid
    * @throws OidNotFoundException when the returned OID is missing
    */
	public Object getReturnOid() throws OidNotFoundException {
		// varBind is non-null only after update() saw a response with error status 0.
		if (varBind == null) {
			throw new OidNotFoundException();
	   }
		return varBind.getOid().getValue();
	}
	
	 /**
    * Get the value that resulted from a get request
    * @return an Object (which you may need to cast to an AsnObject to use)
    * @throws OidNotFoundException when the returned value is missing
    */
	public Object getReturnValue() throws OidNotFoundException {
		if (varBind == null) {
			throw new OidNotFoundException();
		}
		return varBind.getValue();
	}
	
	/**
    * Send an SNMP request by sending the underlying PDU, unless one is already in flight.
    * @throws IOException when the PDU cannot be sent
    */
	public void sendRequest() throws IOException {
		// Further calls do nothing until setPduInFlight(false), so a PDU is sent at most once per
		// init.
		if (!pduInFlight) {
         pduInFlight = true;
			// The observer is registered before sending, so a quick response still reaches
			// update().
			getPdu().addObserver(this);
			try {
			   // Send failures reach the caller as IOException.
			   getPdu().send();
			} catch (PduException e) {
	         throw new IOException(e.getMessage(), e);
	      }

		}
	}
	
	
	/**
	 * @param context the context to set
	 */
	public void setContext(SnmpContext context) {
		this.context = context;
	}
	
	/**
	 * @param pdu the pdu to set
	 */
	public void setPdu(Pdu pdu) {
		this.pdu = pdu;
	}
	
	/**
	 * @param pduInFlight boolean of true or false to set whether there is a pdu in flight
	 */
	public void setPduInFlight(boolean pduInFlight) {
		this.pduInFlight = pduInFlight;
	}
	
        /**
	 * Has the contract for an internal use by the library
         * @param pdu the pdu which is being updated
         * @param varb the variable binding
	 */
        public void update(Observable pdu, Object varb) {
           Pdu myPdu = (Pdu)pdu;
           // Only a zero error status keeps the binding. Any other value clears it, so getReturnValue and
           // getReturnOid then throw OidNotFoundException.
           if (myPdu.getErrorStatus() == 0) {
              varBind = (varbind)varb;
           } else {
              varBind = null;
           }
        }
}
