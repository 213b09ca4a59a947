/*
 * Sends one invoice to the myDATA web service, reads back its reply, and looks up the QR code URL
 * of a document that has already been transmitted. UploadInvoice writes the first invoice of an
 * InvoicesDoc as XML with an XmlSerializer and posts it with the user id and subscription key
 * headers. A 200 reply goes to getResponseFromXML, which copies index, uid, mark, QR URL, status
 * and error messages into a ResponseDoc. When the upload fails after the null check, the method
 * still returns a ResponseDoc holding one ResponseType whose status code carries the problem text.
 * Credentials and the endpoint are fixed in the constructor, and parseXml maps reply XML onto
 * RequestedDoc with the Simple XML Persister.
 */
package com.norteto.dask.cloud2ecr.MyData;

import android.util.Xml;

import com.norteto.dask.cloud2ecr.AppLogger;
import com.norteto.dask.cloud2ecr.Settings;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.simpleframework.xml.core.Persister;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xmlpull.v1.XmlSerializer;

//This class consts all of communication with myData service(Greek Government))
public  class MyDataService {
	/**
	 * Sent as the aade-user-id header on every request this class makes.
	 */
	private String _username;
    /**
     * Sent as the Ocp-Apim-Subscription-Key header on every request this class makes.
     */
    private String _apiKey;

    /**
     * Default upload endpoint, kept unless the constructor receives a different url.
     */
    private String _url = "https://mydatapi.aade.gr/myDATA/SendInvoices";

    /**
     * Result of the latest upload; it is reset at the start of UploadInvoice and is also written
     * when a QR lookup gets a non-200 reply.
     */
    public ResponseDoc responseDoc=null;
    
  
    /**
     * Only an exactly empty url keeps the default endpoint; any other value, null included,
     * replaces it.
     */
    public MyDataService(String username, String apikey, String url)
    {
        _username = username;
        _apiKey = apikey;
        if (!"".equals(url))
        {
            _url = url;
        }
    }

	//Builds the invoice XML by hand and sends it to myDATA
	public ResponseDoc UploadInvoice(InvoicesDoc invoicesDoc) throws Exception
    {
    	// Cleared first so the field does not show the previous invoice's reply while this upload
    	// runs.
    	responseDoc=null;
    	// Thrown before the try block, so a null document is the only failure that reaches the
    	// caller as an exception rather than as a ResponseDoc.
    	if(invoicesDoc==null)throw new Exception("Invoices doc is empty");
    	
    	try 
        {
		    XmlSerializer serializer = Xml.newSerializer();
		    StringWriter  sw = new StringWriter();

		    // Only the first invoice is sent; an empty list throws IndexOutOfBoundsException,
		    // which the outer catch turns into a ResponseDoc carrying its message.
		    AadeBookInvoiceType invoice=invoicesDoc.invoice.get(0);
			// Formats the issue date as year, month and day, joined by dashes with zero padding.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			String issueDate = sdf.format(invoice.getInvoiceHeader().getIssueDate());

			serializer.setOutput(sw);
			serializer.startDocument("UTF-8", false);
			// The root is written without namespaces; they are spliced in as text after
			// serialization, which relies on the tag coming out exactly as "<InvoicesDoc>".
			serializer.startTag("", "InvoicesDoc");
			serializer.startTag("", "invoice");
			
			serializer.startTag("", "issuer");
			serializer.startTag("", "vatNumber");
		    serializer.text(invoice.getIssuer().vatNumber);
		    serializer.endTag("", "vatNumber");
		    serializer.startTag("", "country");
		    serializer.text(invoice.getIssuer().getCountry().value());
		    serializer.endTag("", "country");
		    serializer.startTag("", "branch");
		    serializer.text(String.valueOf(invoice.getIssuer().getBranch()));
		    serializer.endTag("", "branch");
		    serializer.endTag("", "issuer");
		    
			// Unlike the issuer, the counterpart also carries an address with postal code and
			// city, so a counterpart without an address fails here with a NullPointerException
			// caught below.
			serializer.startTag("", "counterpart");
			serializer.startTag("", "vatNumber");
		    serializer.text(invoice.getCounterpart().vatNumber);
		    serializer.endTag("", "vatNumber");
		    serializer.startTag("", "country");
		    serializer.text(invoice.getCounterpart().getCountry().value());
		    serializer.endTag("", "country");
		    serializer.startTag("", "branch");
		    serializer.text(String.valueOf(invoice.getCounterpart().getBranch()));
		    serializer.endTag("", "branch");
		    serializer.startTag("", "address");
		    serializer.startTag("", "postalCode");
		    serializer.text(invoice.getCounterpart().getAddress().getPostalCode());
		    serializer.endTag("", "postalCode");
		    serializer.startTag("", "city");
		    serializer.text(invoice.getCounterpart().getAddress().getCity());
		    serializer.endTag("", "city");
		    serializer.endTag("", "address");		    
		    serializer.endTag("", "counterpart");
		    
			
		    // The header elements are written in the fixed order series, aa, issueDate,
		    // invoiceType, currency.
		    serializer.startTag("", "invoiceHeader");
				serializer.startTag("", "series");
			    serializer.text(invoice.getInvoiceHeader().getSeries());
			    serializer.endTag("", "series");
				serializer.startTag("", "aa");
			    serializer.text(invoice.getInvoiceHeader().getAa());
			    serializer.endTag("", "aa");
			    serializer.startTag("", "issueDate");
			    serializer.text(issueDate);
			    serializer.endTag("", "issueDate");
			    serializer.startTag("", "invoiceType");
			    serializer.text(invoice.getInvoiceHeader().getInvoiceType());
			    serializer.endTag("", "invoiceType");
			    serializer.startTag("", "currency");
			    serializer.text(invoice.getInvoiceHeader().getCurrency().value());
			    serializer.endTag("", "currency");
			serializer.endTag("", "invoiceHeader");
	
			serializer.startTag("", "paymentMethods");
				// Each payment method detail becomes its own paymentMethodDetails element inside
				// the single paymentMethods wrapper.
				for (PaymentMethodDetailType paymentMethodType : invoice.paymentMethods.getPaymentMethodDetails()) {
					    serializer.startTag("", "paymentMethodDetails");
						    serializer.startTag("", "type");
						    serializer.text(String.valueOf(paymentMethodType.getType()));
						    serializer.endTag("", "type");
						    serializer.startTag("", "amount");
						    // String.format uses the default locale, so a comma-decimal locale
						    // gives "12,50" for 12.5; the replace turns it into "12.50", the dot
						    // form written for every amount here.
						    String amount =  String.format("%.2f", paymentMethodType.getAmount()).replace(",", ".");
						    serializer.text(amount);
						    serializer.endTag("", "amount");
						serializer.endTag("", "paymentMethodDetails");
				}
			serializer.endTag("", "paymentMethods");
		    

		    for (InvoiceRowType invoiceRowType : invoice.getInvoiceDetails()) {
		    	// The item description is written as an XML comment; a space is inserted after any
		    	// dash that is followed by another dash or ends the text, since XML comments may
		    	// not contain "--" or end in "-", e.g. "A--B-" becomes "A- -B- ".
		    	serializer.comment(invoiceRowType.getItemDescr().replaceAll("-(?=-|$)", "- "));
		    	serializer.startTag("", "invoiceDetails");
					serializer.startTag("", "lineNumber");
					serializer.text(String.valueOf(invoiceRowType.getLineNumber()));
					serializer.endTag("", "lineNumber");
					
					// Quantity is written only when greater than 1, so a row with quantity 1 has
					// no quantity element.
					if(invoiceRowType.quantity>1){
						serializer.startTag("", "quantity");
						serializer.text(String.valueOf(invoiceRowType.getQuantity()));
						serializer.endTag("", "quantity");
					}
					
					serializer.startTag("", "netValue");
					String amount =  String.format("%.2f", invoiceRowType.getNetValue()).replace(",", ".");
					serializer.text(amount);
					serializer.endTag("", "netValue");

					serializer.startTag("", "vatCategory");
					serializer.text(String.valueOf(invoiceRowType.getVatCategory()));
					serializer.endTag("", "vatCategory");

					serializer.startTag("", "vatAmount");
					amount =  String.format("%.2f", invoiceRowType.getVatAmount()).replace(",", ".");
					serializer.text(amount);
					serializer.endTag("", "vatAmount");

					// Only the first income classification of each row is written; the "icls:"
					// names are plain strings to the serializer and get their namespace from the
					// root declaration added later.
					serializer.startTag("", "incomeClassification");
					    serializer.startTag("", "icls:classificationType");
					    serializer.text(invoiceRowType.getIncomeClassification().get(0).getClassificationType().value());
					    serializer.endTag("", "icls:classificationType");			    	
		    
						serializer.startTag("", "icls:classificationCategory");
						serializer.text(invoiceRowType.getIncomeClassification().get(0).getClassificationCategory().value());
						serializer.endTag("", "icls:classificationCategory");

						serializer.startTag("", "icls:amount");
						amount =  String.format("%.2f", invoiceRowType.getIncomeClassification().get(0).getAmount()).replace(",", ".");
						serializer.text(amount);

					    serializer.endTag("", "icls:amount");
					    serializer.startTag("", "icls:id");
					    serializer.text(String.valueOf(invoiceRowType.getIncomeClassification().get(0).getId()));
					    serializer.endTag("", "icls:id");

					serializer.endTag("", "incomeClassification");
		    
				serializer.endTag("", "invoiceDetails");
		    }
		    
		    	    
	    	// Each summary total goes through the same two-decimal, dot-separated formatting as
	    	// the row amounts.
	    	serializer.startTag("", "invoiceSummary");
				serializer.startTag("", "totalNetValue");
				String amount =  String.format("%.2f", invoice.getInvoiceSummary().getTotalNetValue()).replace(",", ".");
				serializer.text(amount);
				serializer.endTag("", "totalNetValue");
	
				serializer.startTag("", "totalVatAmount");
				amount =  String.format("%.2f", invoice.getInvoiceSummary().getTotalVatAmount()).replace(",", ".");
				serializer.text(amount);
				
				serializer.endTag("", "totalVatAmount");
	
		    	serializer.startTag("", "totalWithheldAmount");
				amount =  String.format("%.2f", invoice.getInvoiceSummary().getTotalWithheldAmount()).replace(",", ".");
				serializer.text(amount);
				serializer.endTag("", "totalWithheldAmount");
	
				serializer.startTag("", "totalFeesAmount");
				amount =  String.format("%.2f", invoice.getInvoiceSummary().getTotalFeesAmount()).replace(",", ".");
				serializer.text(amount);
				serializer.endTag("", "totalFeesAmount");
	
				serializer.startTag("", "totalStampDutyAmount");
				amount =  String.format("%.2f", invoice.getInvoiceSummary().getTotalStampDutyAmount()).replace(",", ".");
				serializer.text(amount);
				serializer.endTag("", "totalStampDutyAmount");
	
				serializer.startTag("", "totalOtherTaxesAmount");
				amount =  String.format("%.2f", invoice.getInvoiceSummary().getTotalOtherTaxesAmount()).replace(",", ".");
				serializer.text(amount);
				serializer.endTag("", "totalOtherTaxesAmount");
	
				serializer.startTag("", "totalDeductionsAmount");
				amount =  String.format("%.2f", invoice.getInvoiceSummary().getTotalDeductionsAmount()).replace(",", ".");
				serializer.text(amount);
				serializer.endTag("", "totalDeductionsAmount");

				serializer.startTag("", "totalGrossValue");
				amount =  String.format("%.2f", invoice.getInvoiceSummary().getTotalGrossValue()).replace(",", ".");
				serializer.text(amount);
				serializer.endTag("", "totalGrossValue");
				
				// Unlike the rows, the summary writes every income classification in its list.
				for (IncomeClassificationType incomeClassificationType : invoice.getInvoiceSummary().getIncomeClassification()) {
					serializer.startTag("", "incomeClassification");
				    serializer.startTag("", "icls:classificationType");
				    serializer.text(incomeClassificationType.getClassificationType().value());
				    serializer.endTag("", "icls:classificationType");
				    serializer.startTag("", "icls:classificationCategory");
				    serializer.text(incomeClassificationType.getClassificationCategory().value());
				    serializer.endTag("", "icls:classificationCategory");
				    
				    serializer.startTag("", "icls:amount");
				    amount =  String.format("%.2f", incomeClassificationType.getAmount()).replace(",", ".");
				    serializer.text(amount);
				    serializer.endTag("", "icls:amount");
				    
				    serializer.startTag("", "icls:id");
				    serializer.text(String.valueOf(incomeClassificationType.getId()));
				    serializer.endTag("", "icls:id");
				    
			    	serializer.endTag("", "incomeClassification");
				}
			    
		    	serializer.endTag("", "invoiceSummary");
		    
		    
		    serializer.endTag("", "invoice");

			
			serializer.endTag("", "InvoicesDoc");
			serializer.endDocument();
			
			//add the myDATA namespaces to the root element
			String xml=sw.toString();
		    // Replaces the bare root tag with one declaring the default, xsi, icls and ecls
		    // namespaces and the schema location; if the root were written differently the replace
		    // would match nothing and the icls prefixes would stay unbound.
		    xml=xml.replace("<InvoicesDoc>", "<InvoicesDoc xmlns=\"http://www.aade.gr/myDATA/invoice/v1.0\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:icls=\"https://www.aade.gr/myDATA/incomeClassificaton/v1.0\" xmlns:ecls=\"https://www.aade.gr/myDATA/expensesClassificaton/v1.0\" xsi:schemaLocation=\"http://www.aade.gr/myDATA/invoice/v1.0/InvoicesDoc-v1.0.4.xsd\">");
		   
		   // The given endpoint (production by default) is used unless Settings.getUseDeveloperMyData() is on.
		   URL urlObject=new URL(_url);

		   // The developer setting overrides both the default and the constructor's endpoint.
		   if(Settings.getUseDeveloperMyData()){
			   urlObject=new URL("https://mydataapidev.aade.gr/SendInvoices");
		   }
		   
		   HttpURLConnection con = (HttpURLConnection)urlObject.openConnection();
		   con.setRequestMethod("POST");
		    con.setRequestProperty("aade-user-id", _username);
		    con.setRequestProperty("Ocp-Apim-Subscription-Key", _apiKey);
		    con.setDoOutput(true);
			// The body is sent as UTF-8 bytes, matching the encoding declared by startDocument.
			DataOutputStream postData = new DataOutputStream(con.getOutputStream());
		    postData.write(xml.getBytes(StandardCharsets.UTF_8));
		    
		    AppLogger.debug("Sending MyData invoice: " + xml);
		    
		    // Closing the stream completes the request body; the reply is read only after this.
		    postData.flush();
			postData.close();
			
			// getResponseCode waits for the server's reply; only exactly 200 is handled as a reply
			// to parse.
			if (con.getResponseCode() == 200) 
			{
				// Lines are joined without their line breaks, which leaves the XML content intact.
				BufferedReader in = new BufferedReader(
				        new InputStreamReader(con.getInputStream()));
				String inputLine;
				StringBuffer response = new StringBuffer();
				while ((inputLine = in.readLine()) != null) {
				    response.append(inputLine);
				}
				in.close();
				con.disconnect();
			    
			    StringReader s=new StringReader(response.toString());
			    
		        // getResponseFromXML returns null for an unparsable body, so responseDoc can be
		        // null even after a 200.
		        responseDoc=getResponseFromXML(response.toString());
			} 
		    else 
		    {
		    	//Else this is error
				
		    	try {
					// The error body is read only to log it; getErrorStream may return null, and
					// the resulting NullPointerException is caught below.
					BufferedReader in = new BufferedReader(
					        new InputStreamReader(con.getErrorStream()));
					String inputLine;
					StringBuffer response = new StringBuffer();
					while ((inputLine = in.readLine()) != null) {
					    response.append(inputLine);
					}
					in.close();
					con.disconnect();
				    
				    StringReader s=new StringReader(response.toString());
				    AppLogger.error("MyData error:"+response.toString());
		    	}
		    	catch(IOException | NullPointerException e)
		    	{
		    		AppLogger.error("MyData error: " + e.getMessage() );
		    	}
		    	
		    	// Every non-200 status is reported the same way: one ResponseType with index 1 and
		    	// status "Connection problem".
		    	responseDoc=new ResponseDoc();
		    	ResponseType responseType=new ResponseType();
		    	responseDoc.getResponse().add(responseType);
		    	responseType.setIndex(1);
		    	responseType.setStatusCode("Connection problem");
		    }
		} 
        catch (Exception e) 
        {
        	// Any exception while building, sending or reading becomes a ResponseType whose status
        	// code is the exception message, which may itself be null.
        	AppLogger.error("MyData error: " + e.getMessage() );
        	responseDoc=new ResponseDoc();
        	ResponseType responseType=new ResponseType();
        	responseDoc.getResponse().add(responseType);
        	responseType.setIndex(1);
        	responseType.setStatusCode(e.getMessage());
		}
		
    	
        return responseDoc;
    }
    
    /**
     * Requests the transmitted documents in the range from mark minus one up to mark, e.g. mark
     * 1000 queries mark=999 and maxMark=1000, and returns the text of the first qrCodeUrl element,
     * or "" when there is none or anything fails.
     */
    public String getUrlQrCode(long mark)
    {
    	
    	try {
			
    		URL url=new URL("https://mydatapi.aade.gr/myDATA/RequestTransmittedDocs?mark="+(mark-1)+"&maxMark="+mark);
    		// The endpoint here is switched by a different setting from the one UploadInvoice
    		// checks.
    		if(Settings.getUseParochosDev())
    			url=new URL("https://mydataapidev.aade.gr/RequestTransmittedDocs?mark="+(mark-1)+"&maxMark="+mark);
    		HttpURLConnection con = (HttpURLConnection)url.openConnection();
    		con.setRequestMethod("GET");
    	    con.setRequestProperty("aade-user-id", _username);
    	    con.setRequestProperty("Ocp-Apim-Subscription-Key", _apiKey);
    	    
    	    if (con.getResponseCode() == 200) 
    		{
    			BufferedReader in = new BufferedReader(
    			        new InputStreamReader(con.getInputStream()));
    			String inputLine;
    			StringBuffer response = new StringBuffer();
    			while ((inputLine = in.readLine()) != null) {
    			    response.append(inputLine);
    			}
    			in.close();
    			con.disconnect();
    			
    		    StringReader s=new StringReader(response.toString());
    		    String xmlText=response.toString();
    		    
    		    //parse for url
    		    DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
    	        DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
    	        // The reply is turned back into bytes with the platform default charset before DOM
    	        // parsing.
    	        Document doc= docBuilder.parse(new ByteArrayInputStream(xmlText.getBytes()));
    	         
    	        // Matches qrCodeUrl elements by name anywhere in the document; only the first
    	        // match is returned.
    	        NodeList nList = doc.getElementsByTagName("qrCodeUrl");
    	        
    	        if(nList!=null)
    	        {
    	        	if(nList.getLength()>0)
        	        {
    		        	Node node= nList.item(0);
        	        	return node.getTextContent();
        	        }	
    	        }
    	    } 
    	    else 
    	    {
    	    	//Else this is error
				
		    	try {
					BufferedReader in = new BufferedReader(
					        new InputStreamReader(con.getErrorStream()));
					String inputLine;
					StringBuffer response = new StringBuffer();
					while ((inputLine = in.readLine()) != null) {
					    response.append(inputLine);
					}
					in.close();
					con.disconnect();
					
					StringReader s=new StringReader(response.toString());
					AppLogger.error("MyData error:"+response.toString());
		    	}
		    	catch(IOException e)
		    	{
		    		AppLogger.error("MyData error: " + e.getMessage() );
		    	}
		    	
		    	// A non-200 reply records "Connection problem" in the responseDoc field, while the
		    	// method itself still returns "".
		    	responseDoc=new ResponseDoc();
		    	ResponseType responseType=new ResponseType();
		    	responseDoc.getResponse().add(responseType);
		    	responseType.setIndex(1);
		    	responseType.setStatusCode("Connection problem");
		    }
    		
    	}
    	catch(Exception ex)
		{
		}
    	
    	// Reached on a non-200 reply, on a reply without qrCodeUrl, and after any exception.
    	return "";
    }
    
    /**
     * Builds a ResponseDoc with exactly one ResponseType from reply XML; each field is read in its
     * own try, so a missing or malformed element leaves only that field unset, and null is
     * returned only when the XML cannot be parsed at all.
     */
    public ResponseDoc getResponseFromXML(String xml)
    {
    	
    	try
    	{       
    		 ResponseDoc responseDoc=new ResponseDoc();
    		 ResponseType responseType=new ResponseType();
    		 responseDoc.getResponse().add(responseType);
    		 
    		 DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
	         DocumentBuilder db = dbf.newDocumentBuilder();
	         InputSource is = new InputSource();
	         is.setCharacterStream(new StringReader(xml));

	         // A parse failure goes to the outer catch, so the caller gets null.
	         Document doc = db.parse(is); 
    		
    	    //normalize text representation
    	    doc.getDocumentElement().normalize();
    		
    	    
    	    //Index
    		try
    	    {
	        	// Takes the first index element; when none exists item(0) is null and
	        	// getTextContent throws, and a non-numeric value throws NumberFormatException,
	        	// both caught so index stays unset.
	        	NodeList nList = doc.getElementsByTagName("index");
	        	Element element2=(Element)nList.item(0);
		    	responseType.setIndex(Integer.valueOf(element2.getTextContent()));
    	    }
    		catch(Exception ex)
    		{
    		}
    	       
 	        
    	    //Invoice uid
    		try
    	    {
    	        NodeList nList = doc.getElementsByTagName("invoiceUid");
    	        Element element2=(Element)nList.item(0);
	        	responseType.setInvoiceUid(element2.getTextContent());
    	    }
    		catch(Exception ex)
    		{
    		}
  	       
 	        
    	    //invoiceMark
    		try
    	    {
    			NodeList nList = doc.getElementsByTagName("invoiceMark");
    	        Element element2=(Element)nList.item(0);
    	    	responseType.setInvoiceMark(Long.valueOf(element2.getTextContent()));
    	    }
    		catch(Exception ex)
    		{
    		}
    	       
 	        
    	    //QRCodeUrl text
    		try
    	    {
	            // The QR URL is read from qrUrl here, whereas getUrlQrCode looks for qrCodeUrl.
	            NodeList nList = doc.getElementsByTagName("qrUrl");
	            Element element2=(Element)nList.item(0);
	        	responseType.setInvoiceQrCode(element2.getTextContent());
    	    }
    		catch(Exception ex)
    		{
    		}
	       
	        
    	    //StatusCode
    		try
    	    {
	            NodeList nList = doc.getElementsByTagName("statusCode");
	            Element element2=(Element)nList.item(0);
		        responseType.setStatusCode(element2.getTextContent());
    	    }
    		catch(Exception ex)
    		{
    		}
    	       
 	        
 	        // Any status other than exactly "Success", including a missing one, makes every
 	        // message element an error, e.g. a "ValidationError" reply with two messages yields
 	        // two ErrorType entries.
 	        if(!"Success".equals(responseType.getStatusCode()))
 	        {
	 	        NodeList nList = doc.getElementsByTagName("message");
	 	       	ResponseType.Errors errors=new ResponseType.Errors();
	 	        for (int temp = 0; temp < nList.getLength(); temp++)
		 	    {
	 	            Element element2=(Element)nList.item(temp);
	 	            
	 	            
		        	ErrorType error=new ErrorType();
	 	        	error.setMessage(element2.getTextContent());
	 	        	errors.getError().add(error);
		 	    }
	 	        // Errors are attached even when no message element was found, in which case the
	 	        // list is empty.
	 	        responseType.setErrors(errors);
 	        }
 	        
 	        
	        
    	    return responseDoc;
        }
    	catch(Exception ex)
    	{
    		return null;
    	}
    }
        
    /**
     * Maps reply XML onto RequestedDoc with strict set to false, so elements with no matching
     * field are skipped rather than rejected; any failure returns null.
     */
    public RequestedDoc parseXml(String xml)
    {
    	try
    	{
	    	Persister s=new Persister();
			return s.read(RequestedDoc.class, new StringReader(xml), false);
    	}
    	catch(Exception ex)
    	{
    		return null;
    	}
    }
    
    
}
