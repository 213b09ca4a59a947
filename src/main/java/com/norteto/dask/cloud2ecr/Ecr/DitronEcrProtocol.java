/*
 * Drives a cash register over a TCP socket by emulating its key presses: each register operation
 * (sale, order slip, subtotal, X and Z report, cash drawer) opens a fresh connection, queues key
 * codes into the shared byte buffer through addByte and addDouble, and flushes them with
 * sendMessage. sendMessage frames the bytes in a DitronEcrMessage, waits for ACK or NAK, then
 * reads the register's reply and acknowledges it. OpenConnection must run before any byte is
 * queued, because it allocates the buffer and resets the frame counter. Most register operations
 * close the connection both on success and in their catch blocks, putting the exception text into
 * ErrorMessage, and most boolean results come from the shared completed flag.
 */
package com.norteto.dask.cloud2ecr.Ecr;

import android.content.Intent;
import android.os.Debug;
import android.util.Log;

import com.norteto.dask.cloud2ecr.Ecr.Signbox.DocumentDesigner;
import com.norteto.dask.cloud2ecr.Ecr.provider.PaymentResponse;
import com.norteto.dask.cloud2ecr.Ecr.provider.Table;
import com.norteto.dask.cloud2ecr.ICG.entities.Discount;
import com.norteto.dask.cloud2ecr.ICG.entities.Document;
import com.norteto.dask.cloud2ecr.ICG.entities.DocumentLine;
import com.norteto.dask.cloud2ecr.ICG.entities.DocumentLineTax;
import com.norteto.dask.cloud2ecr.ICG.entities.DocumentPaymentMean;
import com.norteto.dask.cloud2ecr.Printer.PosPrinter;
import com.norteto.dask.cloud2ecr.Settings;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class DitronEcrProtocol extends Ecr{

	private Socket socket;
	protected InputStream in;
	private OutputStream out;
	/**
	 * Message under construction, allocated at 131072 bytes only in OpenConnection, so it is null
	 * until a connection has been opened; sendMessage copies out the first bufferPointer bytes and
	 * resets the pointer to zero.
	 */
	private volatile byte[] buffer;
	private volatile String[] descriptionBuffer;
	/**
	 * Next free index in buffer and also the length of the pending message; zero means nothing is
	 * queued.
	 */
	private volatile int bufferPointer;
	/**
	 * Frame sequence number put into each DitronEcrMessage; reset to 0 per connection and raised
	 * only after an ACK, so a retried frame keeps its number. Being a byte, it wraps from 127 to
	 * -128.
	 */
	private volatile byte messageCount;
	/**
	 * Result of the current operation; the public methods set it and return it, so it is state
	 * shared between calls on the same instance.
	 */
	private boolean completed = false;
	/**
	 * Kept here as well as passed to the superclass because OpenConnection reads them from these
	 * fields.
	 */
	private String host;
	private int port;
	private static final boolean DEBUGGING = false;
	public DitronEcrProtocol(String host,int port,boolean kind,boolean kind2)
	{
		super(host,port,kind,kind2);
		this.host = host;
		this.port = port;
	}
	
	/**
	 * Both the connect timeout and the read timeout are 5000 ms, so a silent register makes
	 * readAck or readMessageAndSendAck throw a SocketTimeoutException, which is an IOException and
	 * lands in the callers' catch blocks.
	 */
	@Override
	protected void OpenConnection()
			throws UnknownHostException, IOException {
		socket = new Socket();
		socket.connect(new InetSocketAddress(host, port), 5000);
		socket.setSoTimeout(5000);
		
		in = socket.getInputStream();
		out = socket.getOutputStream();
		
		// Each connection numbers frames from zero and starts with an empty buffer, so bytes left
		// queued by an earlier failed operation are not sent on the next one.
		messageCount = 0;
		
		buffer = new byte[65536*2];
		descriptionBuffer = null;
		bufferPointer = 0;
	}
	
	@Override
	protected void CloseConnection()
	{
		// Every step swallows its own Throwable, so this can run on a half-open connection or one
		// never opened without throwing; the 50 ms pause after the flush gives the last bytes time
		// to leave before the streams close.
		try {out.flush();} catch (Throwable t) {}
		try {Thread.sleep(50);} catch (Throwable t) {};
		try {in.close();} catch (Throwable t) {}
		try {out.close();} catch (Throwable t) {}
		try {socket.close();} catch (Throwable t) {}
	}
		
	/**
	 * Two paths: when the header reports order slips (HasDeltiaParaggelias) the register is not
	 * contacted and at most a bill is printed on the network printer; otherwise a full receipt is
	 * keyed in and closed with the document's payment means.
	 */
	@Override
	public boolean MakeSale(Document document,int serviceTypeId,int  receiptType,int paymentMeanId,
			String paymentMeanCode,String OpenTableWaiterName) throws InterruptedException,IOException {
		this.ErrorMessage = "";
		completed = false;
		if(document.getHeader().getAdditionalFields().HasDeltiaParaggelias)
		{
			
		// With service-type checking on, only serviceTypeId 1 prints and counts as done; any other
		// type returns false with an empty ErrorMessage.
		if(Settings.getCheckServiceType())
		{
			if(document.getHeader().serviceTypeId == 1)
			{
				if(Settings.getPrintBillOnTableClose())
				{
					DocumentDesigner designer = new DocumentDesigner();
					String StrDoc = designer.DesignBill(document);
					// Print it.
					PosPrinter printer = new PosPrinter();
					// The bill goes to port 9100 at the address from Settings.
					printer.PrintString(StrDoc, Settings.getBillPrinterIp(), 9100);
				}
				completed = true;
			}
		}else
		{
			if(Settings.getPrintBillOnTableClose())
			{
				DocumentDesigner designer = new DocumentDesigner();
				String StrDoc = designer.DesignBill(document);
				// Print it.
				PosPrinter printer = new PosPrinter();
				printer.PrintString(StrDoc, Settings.getBillPrinterIp(), 9100);
				
			}
			completed = true;
		}
		}
		else
		{
			try {
				// The start sequence CLEAR, NUM1, TSKEY is sent as one frame before the lines are
				// checked, so the register has already received it when the refund check below
				// rejects a document.
				OpenConnection();
				
				// Step 1. Regular sale start
				addByte(DitronEcrProtocol.DitronEcrMessage.CLEAR, "Clear");
				addByte(DitronEcrProtocol.DitronEcrMessage.NUM1, "1");
				addByte(DitronEcrProtocol.DitronEcrMessage.TSKEY,"KEY");
				sendMessage();
					
					// Get the document lines and if there is a change amount, make sure that it is smaller than the total
		    		List<DocumentLine>lines = document.getLines();
					// For each line with negative units, sums units × price of the positive lines
					// whose first tax has the same taxID and rejects the document if the refund is
					// larger. Example: +2 × 3.00 and −1 × 5.00 with one taxID give 6.00 against
					// 5.00 and pass; −1 × 7.00 would fail. Each line needs at least one tax.
					for (DocumentLine l : lines) {
						if  (l.units < 0.0) {
		    				double total_amount = 0.0;
				    		for (DocumentLine t : lines) {
				    			if (t.units > 0.0) {
				    				DocumentLineTax lineTax = t.getTaxes().get(0);
				    				DocumentLineTax changeLineTax = l.getTaxes().get(0);
				    				if (lineTax.taxID == changeLineTax.taxID)
				    					total_amount += t.units * t.price.doubleValue();
				    			}
				    		}
				    		double change_amount = l.units * -1 * l.price.doubleValue();
				    		if (change_amount > total_amount) {
				    			// The connection is closed before the early return so the socket
				    			// is not left open.
				    			this.CloseConnection();
				    			completed = false;
				    			this.ErrorMessage = "Η αξία της επιστροφής δεν μπορεί να είναι μεγαλύτερη απο την αξία αγοράς στο ίδιο τμήμα.";
				    			return completed;
				    		}
		    			}
					}
					
					// Get the document lines and send them one by one
					for (DocumentLine l : document.getLines()) {
						// The first tax's taxID is used as the register department; 0 maps to 1
						// here, and sendProduct maps anything outside 1..50 to 1.
						int departmentId = l.getTaxes().get(0).taxID;
	    				if(departmentId==0)
	    					departmentId=1;
						// If there are modifiers add their price to the main product
						if (l.getModifiers() != null) {
							// Each positive-priced modifier's total is spread over the parent's
							// units and added to the unit price: a parent of 2 units at 4.00 with
							// a modifier of 1 × 1.00 becomes 4.00 + 1.00 / 2 = 4.50. The sum is
							// written back to l.price, so the document line keeps the raised price
							// after this call.
							for (DocumentLine t : l.getModifiers()) {
								if ( t.price.doubleValue() > 0.0) {
									//modifiers go to selected Tax
									l.price = l.price.add(BigDecimal.valueOf(t.units*t.price.doubleValue()/l.units));
								}
							}
						}
						// The five-argument overload sends the line's discountPercentage as a
						// per-line percentage after the department key.
						this.sendProduct(l.units, l.name, l.price.doubleValue(), l.discountPercentage, departmentId);
					}
					
					//Get the discounts
					Discount discount = document.getHeader().getDiscount();
					// The header discount applies after all lines; sendDiscount leaves its
					// percentage bytes queued, so they go out at the front of the next frame (the
					// comments or the first payment).
					if (discount.percentage > 0.0)
					{
						this.sendDiscount(discount.percentage);
					}
					String Tablemessage="";
					// Table 0 means no label; otherwise the label is a fixed prefix plus the
					// number when there is no room name, else room name, dash and number.
					if (document.getHeader().tableNumber != 0)
					{
						if(document.getHeader().roomName == null || document.getHeader().roomName.isEmpty())
							Tablemessage="ΤΡΑΠΕΖΙ: "+String.valueOf(document.getHeader().tableNumber);
						else
							Tablemessage=document.getHeader().roomName+" - "+String.valueOf(document.getHeader().tableNumber);
					}
					String WaiterName="";
					if (document.getHeader().getSeller().name != null)
					{
						WaiterName = document.getHeader().getSeller().name;
					}
					// In a sale, comments are printed only when both the waiter name and the table
					// label exist.
					if(!WaiterName.isEmpty() && !Tablemessage.isEmpty())
					{
						sendComments(WaiterName, Tablemessage);
					}
					//get payment methods
					for (DocumentPaymentMean pm : document.getPaymentMeans())
					{
						// Each positive payment amount is sent with its own closing key; zero or
						// negative amounts are skipped.
						if (pm.amount.doubleValue() > 0.0)
							this.sendCloseReceipt(pm.amount.doubleValue(),pm.paymentMeanId);
					}
					
					this.CloseConnection();
					completed=true;
			}catch (IOException e)
			{
				// Any IOException, including three NAKs or a read timeout, ends the sale as failed
				// with the exception message.
				completed=false;
				this.ErrorMessage = e.getMessage();
				this.CloseConnection();
			}
		}
		return completed;
	}
	/**
	 * Refund receipts are not supported on this register: returns false with a fixed message and
	 * does not touch the connection.
	 */
	@Override
	public boolean VoidSale(Document document,int serviceTypeId,int  receiptType,int paymentMeanId,String paymentMeanCode,String TableWaiterName) throws InterruptedException,IOException {
		this.ErrorMessage = "Δεν μπορεί να πραγματοποιηθεί απόδειξη επιστροφής σε ταμειακή";
		return false;
	}
	/**
	 * Blocks the calling thread, logging once per second, until a debugger attaches; an
	 * interruption is printed and the loop goes on.
	 */
	private void waitForDebuger()
	{
	    while (!Debug.isDebuggerConnected()) {
	        try {
	        	Log.d("get ver", "Waiting for debugger");
				Thread.sleep(1000);
			} catch (InterruptedException e) {
			e.printStackTrace();
			}
	    }
	}
	/**
	 * Keys in an order slip much like MakeSale, but the unit price is derived from the line
	 * amounts instead of price, the waiter comes from deltioSellerName, and the receipt is closed
	 * with the plain total key rather than per payment mean.
	 */
	@Override
	public boolean MakeDeltioParagelias(Document document,int senviceTypeId,int departmentId, int paymentmeanID, 
			String paymentmeanCode,String TableWiaterCode) throws InterruptedException, IOException {
		try {
			OpenConnection();
			
			// Step 1. Regular sale start
			
			addByte(DitronEcrProtocol.DitronEcrMessage.CLEAR, "Clear");
			addByte(DitronEcrProtocol.DitronEcrMessage.NUM1, "1");
			addByte(DitronEcrProtocol.DitronEcrMessage.TSKEY,"KEY");
			sendMessage();
			
				// Get the document lines and if there is a change amount, make sure that it is smaller than the total
	    		List<DocumentLine>lines = document.getLines();
	    		for (DocumentLine l : lines) {
	    			if  (l.units < 0.0) {
	    				double total_amount = 0.0;
			    		for (DocumentLine t : lines) {
			    			if (t.units > 0.0) {
			    				DocumentLineTax lineTax = t.getTaxes().get(0);
			    				DocumentLineTax changeLineTax = l.getTaxes().get(0);
			    				if (lineTax.taxID == changeLineTax.taxID)
			    					total_amount += t.units * t.price.doubleValue();
			    			}
			    		}
			    		double change_amount = l.units * -1 * l.price.doubleValue();
			    		if (change_amount > total_amount) {
			    			this.CloseConnection();
			    			completed = false;
			    			this.ErrorMessage = "Η αξία της επιστροφής δεν μπορεί να είναι μεγαλύτερη απο την αξία αγοράς στο ίδιο τμήμα.";
			    			return completed;
			    		}
	    			}
				}
	    	
		    	// Get the document lines and send them one by one
				for (DocumentLine l : document.getLines()) {
					double lineprice;
					int Department = l.getTaxes().get(0).taxID;
    				if(Department==0)
    					Department=1;
					// Unit price is grossAmount / units, falling back to netAmount / units when
					// gross is null or zero; e.g. gross 9.00 over 3 units gives 3.00.
					if (l.grossAmount == null || l.grossAmount.doubleValue() == 0.0)
						lineprice = l.netAmount.doubleValue()/l.units;
					else
						lineprice = l.grossAmount.doubleValue()/l.units;
					// See if there are modifier and update the price
					if (l.getModifiers() != null) {
						// Positive modifiers add netAmount × modifier units / parent units: 0.50 ×
						// 3 / 3 adds 0.50, giving 3.50. Unlike MakeSale, the document line itself
						// is not changed.
						for (DocumentLine t : l.getModifiers()) {
							if ( t.netAmount.doubleValue() > 0.0) {
								//modifiers go to selected Tax
								lineprice +=t.netAmount.doubleValue()*t.units/l.units;
							}
						}
					}

					this.sendProduct(l.units, l.name, lineprice, l.discountPercentage, Department);
				}
				//Get the discounts
				Discount discount = document.getHeader().getDiscount();
				if (discount.percentage > 0.0)
				{
					this.sendDiscount(discount.percentage);
				}
				String Tablemessage="";
				if (document.getHeader().tableNumber != 0)
				{
					if(document.getHeader().roomName == null || document.getHeader().roomName.isEmpty())
						Tablemessage="ΤΡΑΠΕΖΙ: "+String.valueOf(document.getHeader().tableNumber);
					else
						Tablemessage=document.getHeader().roomName+" - "+String.valueOf(document.getHeader().tableNumber);
				}
				String WaiterCode="";
				if (document.getHeader().deltioSellerName != null)
				{
					WaiterCode=document.getHeader().deltioSellerName;
				}
				
				// Either part is enough to send comments here; sendComments itself skips whichever
				// string is empty.
				if(WaiterCode != "" || Tablemessage != "")
				{
					sendComments(WaiterCode, Tablemessage);
				}
				// Closes with TSCA and no amount digits.
				this.sendCloseReceipt();
				this.CloseConnection();
				completed=true;
		}catch (IOException e)
		{
			completed =false;
			this.ErrorMessage = e.getMessage();
			this.CloseConnection();
		}
		
		
		
		return completed;
	}
	/**
	 * Same frame sequence as an order slip but with unit price netAmount / units, no modifiers and
	 * no comments, closed with the plain TSCA key; e.g. netAmount 10.00 over 4 units sends 2.50.
	 */
	@Override
	public boolean MakeSubtotal(Document document, int serviceTypeId, int receipttype, int departmentId) throws InterruptedException, IOException {
		this.ErrorMessage="";
		try {
			OpenConnection();
			
			// Step 1. Regular sale start
			
			addByte(DitronEcrProtocol.DitronEcrMessage.CLEAR, "Clear");
			addByte(DitronEcrProtocol.DitronEcrMessage.NUM1, "1");
			addByte(DitronEcrProtocol.DitronEcrMessage.TSKEY,"KEY");
			sendMessage();
			
				// Get the document lines and if there is a change amount, make sure that it is smaller than the total
	    		List<DocumentLine>lines = document.getLines();
	    		for (DocumentLine l : lines) {
	    			if  (l.units < 0.0) {
	    				double total_amount = 0.0;
			    		for (DocumentLine t : lines) {
			    			if (t.units > 0.0) {
			    				DocumentLineTax lineTax = t.getTaxes().get(0);
			    				DocumentLineTax changeLineTax = l.getTaxes().get(0);
			    				if (lineTax.taxID == changeLineTax.taxID)
			    					total_amount += t.units * t.price.doubleValue();
			    			}
			    		}
			    		double change_amount = l.units * -1 * l.price.doubleValue();
			    		if (change_amount > total_amount) {
			    			this.CloseConnection();
			    			completed = false;
			    			this.ErrorMessage = "Η αξία της επιστροφής δεν μπορεί να είναι μεγαλύτερη απο την αξία αγοράς στο ίδιο τμήμα.";
			    			return completed;
			    		}
	    			}
				}
	    	
		    	// Get the document lines and send them one by one
				for (DocumentLine l : document.getLines()) {
					int Department = l.getTaxes().get(0).taxID;
    				if(Department==0)
    					Department=1;
					double lineprice = l.netAmount.doubleValue()/l.units;
					this.sendProduct(l.units, l.name, lineprice, l.discountPercentage, Department);
				}
				//Get the discounts
				Discount discount = document.getHeader().getDiscount();
				if (discount.percentage > 0.0)
				{
					this.sendDiscount(discount.percentage);
				}
				this.sendCloseReceipt();
				this.CloseConnection();
				completed=true;
		}catch (IOException e)
		{
			completed =false;
			this.ErrorMessage = e.getMessage();
			this.CloseConnection();
		}
		return completed;
	}
	/**
	 * Sends one line with quantity 1 and the description Test through the six-argument overload,
	 * price 1.5 on department 1, then closes the receipt; failures are only logged.
	 */
	public void MakeSaleTest()
	{
		try {
			OpenConnection();
			
			this.sendProduct(1.0, "Test", 1.5,1.5, 0.0, 1);
			this.sendCloseReceipt();
			this.CloseConnection();
			} catch (Exception e)
			{
				Log.e("Test", e.getMessage());
			}
	}
	/**
	 * The report sequence goes in one frame with the read timeout raised to 15 s, because the
	 * register's reply can take longer than the usual 5 s; a second frame NUM1, TSKEY follows,
	 * then 5 s is restored. Any Exception, not only IOException, becomes ErrorMessage.
	 */
	@Override
	public boolean GetXReport() throws InterruptedException, IOException {
		this.completed = false;
		this.ErrorMessage="";
		try {
			OpenConnection();	
			addByte(DitronEcrProtocol.DitronEcrMessage.NUM2, "");
			addByte(DitronEcrProtocol.DitronEcrMessage.TSKEY, "");
			addByte(DitronEcrProtocol.DitronEcrMessage.TSSTDS, "Meriko");
			addByte(DitronEcrProtocol.DitronEcrMessage.TSSTDS, "Meriko");
			addByte(DitronEcrProtocol.DitronEcrMessage.TSCA, "Cash");
			this.socket.setSoTimeout(15000);
			sendMessage();
			addByte(DitronEcrProtocol.DitronEcrMessage.NUM1, "");
			addByte(DitronEcrProtocol.DitronEcrMessage.TSKEY, "");
			sendMessage();
			this.socket.setSoTimeout(5000);
			CloseConnection();
			this.completed = true;
		} catch(Exception e)
		{
			this.completed = false;
			this.ErrorMessage=e.getMessage();
			CloseConnection();
		}
			
		return completed;
	}
	/**
	 * Three frames run under the 15 s timeout: the report sequence ending in two TSCA keys, one
	 * more TSCA, then NUM1, TSKEY. Each frame must be ACKed and answered before the next is sent.
	 */
	@Override
	public boolean GetZReport() throws InterruptedException, IOException {
		this.completed = false;
		this.ErrorMessage="";
		try {
			OpenConnection();	
			addByte(DitronEcrProtocol.DitronEcrMessage.NUM3, "");
			addByte(DitronEcrProtocol.DitronEcrMessage.TSKEY, "");
			addByte(DitronEcrProtocol.DitronEcrMessage.TSCA, "");
			addByte(DitronEcrProtocol.DitronEcrMessage.TSCA, "");
			this.socket.setSoTimeout(15000);
			sendMessage();
			addByte(DitronEcrProtocol.DitronEcrMessage.TSCA, "");
			sendMessage();
			addByte(DitronEcrProtocol.DitronEcrMessage.NUM1, "");
			addByte(DitronEcrProtocol.DitronEcrMessage.TSKEY, "");
			sendMessage();
			this.socket.setSoTimeout(5000);
			this.CloseConnection();
			this.completed=true;
		} catch(Exception e)
		{
			this.completed=false;
			this.ErrorMessage=e.getMessage();
			this.CloseConnection();
		}

		return completed;
	}
	/**
	 * A single OPDRW frame; OPDRW shares its byte value with TSST.
	 */
	@Override
	public boolean OpenCashDrawer() throws InterruptedException, IOException {
		this.completed=false;
		this.ErrorMessage="";
		try {
			OpenConnection();
			addByte(DitronEcrProtocol.DitronEcrMessage.OPDRW, "Syrtari");
			sendMessage();
			this.CloseConnection();
			this.completed=true;
		} catch(Exception e) {
			this.completed=false;
			this.ErrorMessage=e.getMessage();
			this.CloseConnection();
		}
		return completed;
	}
	/**
	 * Sale printing, drawer opening and customer data are always on; the X, Z and kitchen-ticket
	 * flags echo the caller's arguments; everything else is off.
	 */
	@Override
	public HashMap<String,Object> GetBehavior(Boolean canGetXReport, Boolean canGetZReport, Boolean canPrintKitchenTicket) {
				
		HashMap<String, Object> bundle = new HashMap<String, Object>();
		bundle.put("canPrintSale", true);
		bundle.put("canPrintCopy", false);
		bundle.put("canOpenCashDrawer", true);
		bundle.put("canDoSubTotal", false);
		bundle.put("canPrintsSubTotal", false);
		bundle.put("canPrintXReport", canGetXReport);
		bundle.put("canPrintZReport", canGetZReport);
		bundle.put("canRegisterCashIn", false);
		bundle.put("canRegisterCashOut", false);
		bundle.put("canRegisterUserLogIn", false);
		bundle.put("canRegisterUserLogOut", false);
		bundle.put("canPrintOrderTickets", canPrintKitchenTicket);
		bundle.put("canReadCustomerData", true);
		
		return bundle;
	}
	
	/**
	 * Same keys and values as the map version, written as extras on the given Intent.
	 */
	@Override
	public void GetBehavior(Boolean canGetXReport, Boolean canGetZReport, Boolean canPrintKitchenTicket, Intent bundle) {
				
		bundle.putExtra("canPrintSale", true);
		bundle.putExtra("canPrintCopy", false);
		bundle.putExtra("canOpenCashDrawer", true);
		bundle.putExtra("canDoSubTotal", false);
		bundle.putExtra("canPrintsSubTotal", false);
		bundle.putExtra("canPrintXReport", canGetXReport);
		bundle.putExtra("canPrintZReport", canGetZReport);
		bundle.putExtra("canRegisterCashIn", false);
		bundle.putExtra("canRegisterCashOut", false);
		bundle.putExtra("canRegisterUserLogIn", false);
		bundle.putExtra("canRegisterUserLogOut", false);
		bundle.putExtra("canPrintOrderTickets", canPrintKitchenTicket);
		bundle.putExtra("canReadCustomerData", true);
	}
	/**
	 * Frames sent: description (if non-empty), quantity with TSX (if not 1.0), then the amount
	 * followed by the department key; unlike the five-argument overload it has no refund marker
	 * and no per-line discount.
	 */
	public void sendProduct(double cntty, String description, double value, double price, double vatpercentage, int department) throws IOException
	{
		if (description.length() > 0) {
			addByte(DitronEcrProtocol.DitronEcrMessage.TSDESC, "description");
			addByte(DitronEcrProtocol.DitronEcrMessage.TSALFA, "alpha message");
			// Text is cut to 15 characters and preceded by a length byte; each character is
			// encoded as windows-1253 and only its first byte kept, so a 20-character name sends a
			// length byte of 15 and 15 bytes.
			int length = Math.min(description.length(), 15);
			addByte((byte)(int)length , "length:" + length);
			for (int i = 0; i < length; i++) {
				addByte(String.valueOf(description.charAt(i)).getBytes("windows-1253")[0], String.valueOf(description.charAt(i)));
			}
			addByte(DitronEcrProtocol.DitronEcrMessage.TSCONF, "CONFIRM");
			sendMessage();
		}
		if (cntty != 1.0)
		{
			addDouble(cntty);
			addByte(DitronEcrProtocol.DitronEcrMessage.TSX, "multiply");
			sendMessage();
		}
		
		// The fourth argument is the price sent to the department
		addDouble(price);
		if(department < 1 || department > 50)
		{
			department = 1;
		}
		// Department keys are consecutive from DPT1 (75): department 3 gives 75 − 1 + 3 = 77,
		// which is DPT3, and 50 gives 124, DPT50.
		addByte((byte)(DitronEcrProtocol.DitronEcrMessage.DPT1 - 1 + department), "DPT"+department);
		sendMessage();
	}
	/**
	 * Used for real sales: a negative quantity adds TSRTM before the description (only when there
	 * is one), and addDouble drops the sign, so −2 goes as TSRTM, the description, then 2.00 with
	 * TSX.
	 */
	public void sendProduct(double cntty, String description, double value, double discountvalue, int department) throws IOException
	{
		if (description.length() > 0) {
			if(cntty<0)
			{
				addByte(DitronEcrProtocol.DitronEcrMessage.TSRTM, "Change");
			}
			addByte(DitronEcrProtocol.DitronEcrMessage.TSDESC, "description");
			addByte(DitronEcrProtocol.DitronEcrMessage.TSALFA, "alpha message");
			int length = Math.min(description.length(), 15);
			addByte((byte)(int)length , "length:" + length);
			for (int i = 0; i < length; i++) {
				addByte(String.valueOf(description.charAt(i)).getBytes("windows-1253")[0], String.valueOf(description.charAt(i)));
			}
			addByte(DitronEcrProtocol.DitronEcrMessage.TSCONF, "CONFIRM");
			sendMessage();
		}
		// Quantity 1.0 skips the multiply frame; 2.5 sends NUM2 TSVIRG NUM5 NUM0 TSX.
		if (cntty != 1.0)
		{
			addDouble(cntty);
			addByte(DitronEcrProtocol.DitronEcrMessage.TSX, "multiply");
			sendMessage();
		}
		
		addDouble(value);
		if(department < 1 || department > 50)
		{
			department = 1;
		}
		addByte((byte)(DitronEcrProtocol.DitronEcrMessage.DPT1 - 1 + department), "DPT"+department);
		sendMessage();
		// A non-zero discountvalue goes as its own frame, the digits then TSPERA, after the item
		// is registered; 0 skips it.
		if (discountvalue != 0) {
			addDouble(discountvalue);
			addByte(DitronEcrProtocol.DitronEcrMessage.TSPERA,"");
			sendMessage();
		}
	}
	
	/**
	 * Sends TSST as its own frame, then queues the discount digits and TSPERA without sending
	 * them, so the caller's next sendMessage carries them ahead of its own bytes. Example: 10
	 * percent then a cash payment of 20 sends NUM1 NUM0 TSVIRG NUM0 NUM0 TSPERA NUM2 NUM0 TSVIRG
	 * NUM0 NUM0 TSCA in one frame.
	 */
	public void sendDiscount(double discountvalue) throws IOException
	{
			addByte(DitronEcrProtocol.DitronEcrMessage.TSST,"");
			sendMessage();
			addDouble(discountvalue);
			addByte(DitronEcrProtocol.DitronEcrMessage.TSPERA,"");
		// A message to send will be accumulated in the buffer
	}
	/**
	 * Each non-empty string becomes its own TSCOMMENT frame, cut to 15 characters and encoded like
	 * a description; when both are empty nothing is sent.
	 */
	private void sendComments(String Waitercode,String tableref) throws IOException
	{
		if(!Waitercode.isEmpty())
		{
			addByte(DitronEcrProtocol.DitronEcrMessage.TSCOMMENT, "comment");
			addByte(DitronEcrProtocol.DitronEcrMessage.TSALFA, "alpha message");
			int length = Math.min(Waitercode.length(), 15);
			addByte((byte)(int)length , "length:" + length);
			for (int i = 0; i < length; i++) {
				addByte(String.valueOf(Waitercode.charAt(i)).getBytes("windows-1253")[0], String.valueOf(Waitercode.charAt(i)));
			}
			addByte(DitronEcrProtocol.DitronEcrMessage.TSCONF, "CONFIRM");
			sendMessage();
		}
		if(!tableref.isEmpty())
		{
			addByte(DitronEcrProtocol.DitronEcrMessage.TSCOMMENT, "comment");
			addByte(DitronEcrProtocol.DitronEcrMessage.TSALFA, "alpha message");
			int length = Math.min(tableref.length(), 15);
			addByte((byte)(int)length , "length:" + length);
			for (int i = 0; i < length; i++) {
				addByte(String.valueOf(tableref.charAt(i)).getBytes("windows-1253")[0], String.valueOf(tableref.charAt(i)));
			}
			addByte(DitronEcrProtocol.DitronEcrMessage.TSCONF, "CONFIRM");
			sendMessage();
		}
	}
	private void sendCloseReceipt() throws IOException
	{
		addByte(DitronEcrProtocol.DitronEcrMessage.TSCA, "cash/total");
		sendMessage();
	}
	
	/**
	 * Amount digits then the key for the payment mean: 1 TSCA, 2 TSCARTA, 3 TSCR; any other id
	 * sends the digits with no closing key.
	 */
	private void sendCloseReceipt(double amount,int paymentmeanid) throws IOException
	{
		addDouble(amount);
		if(paymentmeanid == 1)
		{
			addByte(DitronEcrProtocol.DitronEcrMessage.TSCA, "");
		} else if(paymentmeanid == 2)
		{
			addByte(DitronEcrProtocol.DitronEcrMessage.TSCARTA, "");
		} else if(paymentmeanid==3)
		{
			addByte(DitronEcrProtocol.DitronEcrMessage.TSCR, "");
		}
		sendMessage();
	}
	/**
	 * A byte equal to DLE is written twice so the register does not read it as a frame marker;
	 * TSKEYX, with the same value, therefore takes two buffer bytes.
	 */
	private void addByte(byte b, String description) {
		// DLE bytes are escaped with a DLE prefix
		if (b == DitronEcrMessage.DLE) {
			buffer[bufferPointer++] = DitronEcrMessage.DLE;
		}
		buffer[bufferPointer++] = b;
	}
	
	/**
	 * The sign is dropped, the value rounded to two decimals and always written with both of them,
	 * and the decimal point keyed as TSVIRG: −12.5 becomes 12.50, keyed NUM1 NUM2 TSVIRG NUM5
	 * NUM0, while exactly 0 gives the single NUM0.
	 */
	private void addDouble(double d) {
		// Make double +
		double dabs = d;
		if (d < 0)
			dabs = -d;
		
		// Convert to number string round in two decimals
		String nr_string = (new Waiter2Util()).quantityToString(dabs,".",true);
		
		// Send number string
		for (int i = 0; i < nr_string.length(); i++) {
			switch (nr_string.charAt(i)) {
				case '0': 
					addByte(DitronEcrMessage.NUM0, "0");
					break;
				case '1': 
					addByte(DitronEcrMessage.NUM1, "1");
					break;
				case '2':
					addByte(DitronEcrMessage.NUM2, "2");
					break;
				case '3': 
					addByte(DitronEcrMessage.NUM3, "3");
					break;
				case '4':
					addByte(DitronEcrMessage.NUM4, "4");
					break;
				case '5': 
					addByte(DitronEcrMessage.NUM5, "5");
					break;
				case '6':
					addByte(DitronEcrMessage.NUM6, "6");
					break;
				case '7': 
					addByte(DitronEcrMessage.NUM7, "7");
					break;
				case '8':
					addByte(DitronEcrMessage.NUM8, "8");
					break;
				case '9':
					addByte(DitronEcrMessage.NUM9, "9");
					break;
				case '.':
					addByte(DitronEcrMessage.TSVIRG, ".");
			}
		}
	}
	
	/**
	 * Wraps the queued bytes in a key-emulation frame and writes it up to three times: a NAK waits
	 * 1 s and resends the same frame with the same count; an ACK raises messageCount, then the
	 * register's reply frame is read and acknowledged. Any other byte, end of stream or a timeout
	 * throws at once without a retry.
	 */
	private void sendMessage() throws IOException {
		// The buffer is emptied before sending, so if sending fails the queued bytes are gone and
		// a later call does not resend them.
		byte[] b = Arrays.copyOfRange(buffer, 0, bufferPointer);
		bufferPointer = 0;
		
		DitronEcrMessage msg = new DitronEcrMessage(messageCount, DitronEcrMessage.CODE_KEY_EMULATION, b, null);
		b = msg.getBytes();
		
		// Try sending the message for three times before giving up
		for (int i = 0; i < 3; i++) {
			out.write(b);
			out.flush();
			
			if (readAck()) {
				messageCount++;
				readMessageAndSendAck();
				return;
			}
			try {Thread.sleep(1000);} catch (Throwable t) {} // Wait for 1 sec before retry
		}
		throw new IOException("Too many NAK received");
	}
	
	/**
	 * Reads exactly one byte: ACK gives true, NAK false, end of stream an EOFException, anything
	 * else an IOException naming the byte in hex.
	 */
	private boolean readAck() throws IOException {
		int b = in.read();
		if (b < 0)
			throw new EOFException("No ACK received");
		else if (b == DitronEcrMessage.ACK) { // ASCII ACK
			return true;
		} else if (b == DitronEcrMessage.NAK) { // ASCII NAK
			return false;
		} else {
			throw new IOException("No ACK received (received " + hex((byte)b) + " instead)");
		}
	}
	
	/**
	 * Discards the reply up to the first DLE ETX pair, skips the one checksum byte after it, then
	 * sends ACK and pauses 50 ms; the reply's contents are not checked.
	 */
	private void readMessageAndSendAck() throws IOException {
		int b1 = -1, b2 = -1;
		
		while (true) {
			b2 = b1;
			b1 = in.read();
			
			if (b1 < 0)
				throw new EOFException("No message received");
			if (b1 == DitronEcrMessage.ETX && b2 == DitronEcrMessage.DLE) {
				in.read(); // Skip CRC
				
				out.write(DitronEcrMessage.ACK); // Send ACK
				out.flush();
				try {Thread.sleep(50);} catch (Throwable t) {}
				return;
			}
		}
	}
	
	/**
	 * Two-digit lowercase hex of the byte read as unsigned: 6 gives 06, (byte) −1 gives ff.
	 */
	protected static String hex(byte b) {
		String p = Integer.toHexString(b & 0xff);
		if (p.length() == 1)
			p = "0" + p;
		return p;
	}
	
	/**
	 * Number formatting used by addDouble, which builds a new instance for each number it keys.
	 */
	public class Waiter2Util {

		private DecimalFormatSymbols dfs;
		private String CURRENCY;
		private String YPODIASTOLI_DEFAULT;
		private String SPACES = "                                                                      ";
		
		private SimpleDateFormat shortDayOfWeekShortTimeFormat = new SimpleDateFormat("EEE HH:mm");
		
		public String quantityToString(double d, String ypodiastoli) {
			return quantityToString(d,ypodiastoli,false);
		}
		/**
		 * The default separator comes from the default-locale DecimalFormatSymbols and is used
		 * only when null is passed as the separator.
		 */
		public Waiter2Util() {
			dfs = new DecimalFormatSymbols();
			CURRENCY = dfs.getCurrencySymbol();
			YPODIASTOLI_DEFAULT = ""+dfs.getDecimalSeparator();	
		}
		
		public String atleastTwoDigitInt(int i) {
			if (i > 9)
				return ""+i;
			else
				return "0"+i;
		}		
		
		/**
		 * Rounds to cents through an int: 3.456 gives 346, split into 3 and 46, so 3.46. With the
		 * last flag false a whole number drops the fraction (3.0 gives 3); true keeps 00 (3.00).
		 * Zero gives 0 either way, and a negative value gets a minus sign and is formatted with
		 * the flag false.
		 */
		public String quantityToString(double d, String ypodiastoli, boolean hasToHaveFourDecimals) {
		
			if (ypodiastoli == null)
				ypodiastoli = YPODIASTOLI_DEFAULT;
			
			//Negative or Zero
			if (d < 0)
				return "-"+quantityToString(-d,ypodiastoli);
			else if (d == 0)
				return "0";
			
			//Round to two decimals
			int nr = (int)Math.round(d*100); 		
	    	int n = (nr/100);
	    	int ypo = (nr % 100);
	    
	    	//Round number with two decimals
	    	if (ypo == 0 && !hasToHaveFourDecimals)
	    		return String.valueOf(n); 
	    	else
	    		return String.valueOf(n)+ypodiastoli+atleastTwoDigitInt(ypo);
	    
		}
	}

	/**
	 * One frame of the register protocol plus its byte codes. getBytes lays it out as DLE STX,
	 * count (preceded by DLE when it equals DLE), three zero bytes, code, data, DLE ETX, checksum.
	 */
	public class DitronEcrMessage {
		
		private byte count;
		private byte code;
		private byte[] data;
		private String[] dataDescription;
		
		public DitronEcrMessage(byte count,byte code,byte[] data,String[] dataDescription) {
			this.count = count;
			this.code = code;
			if (data == null)
				this.data = new byte[0];
			else
				this.data = data;
			// Descriptions are kept only when there is one per data byte; otherwise an all-null
			// array of the data's length is used.
			if (dataDescription == null || dataDescription.length != this.data.length)
				this.dataDescription = new String[this.data.length];
			else
				this.dataDescription = dataDescription;
		}
		
		/**
		 * XOR of code, count, every data byte and ETX; the DLE doubling from addByte cancels out,
		 * since DLE XOR DLE is 0. Example: count 0, code 0x41 and data 0x00 0x01 0x0e give 0x41 ^
		 * 0x01 ^ 0x0e ^ 0x03 = 0x4d.
		 */
		public byte getCheckSum() {
			byte crc = 0;
			
			crc = (byte)(code ^ count);
			
			for (byte b: data) {
				crc ^= b;
			}
			
			crc ^= DitronEcrMessage.ETX;
			
			return crc;
		}
			
		public byte[] getBytes() {
			byte[] msg;
			int prefix_count = 0;
			if (count == DitronEcrMessage.DLE)
				prefix_count++;
			// DLE STX (2), the five header bytes, the data, DLE ETX checksum (3), plus one when
			// count is escaped: 3 data bytes with count 0 make 13 bytes.
			msg = new byte[2+5+data.length+3+prefix_count];
			
			msg[0] = DitronEcrMessage.DLE;
			msg[1] = DitronEcrMessage.STX;
			if (prefix_count == 1)
				msg[2] = DitronEcrMessage.DLE;
			msg[2+prefix_count] = count;
			msg[3+prefix_count] = (byte)0;
			msg[4+prefix_count] = (byte)0;
			msg[5+prefix_count] = (byte)0;
			msg[6+prefix_count] = code;
			
			for (int i = 0; i < data.length; i++)
				msg[7+prefix_count+i] = data[i];
			msg[7+prefix_count+data.length] = DitronEcrMessage.DLE;
			msg[8+prefix_count+data.length] = DitronEcrMessage.ETX;
			msg[9+prefix_count+data.length] = getCheckSum();
			
			return msg;
		}
		
		/**
		 * Labels that line up index for index with getBytes, for inspecting a frame; data labels
		 * come from dataDescription.
		 */
		public String[] getDescriptions() {
			String[] d;
			int prefix_count = 0;
			if (count == DitronEcrMessage.DLE)
				prefix_count++;
			d = new String[2+5+data.length+3+prefix_count];
			
			d[0] = "DLE";
			d[1] = "STX";
			if (prefix_count == 1)
				d[2] = "Prefix for folowing 10h";
			d[2+prefix_count] = "NUM:" + count;
			d[3+prefix_count] = "ID:" + 0;
			d[4+prefix_count] = "UF:" + 0;
			d[5+prefix_count] = "UF:" + 0;
			d[6+prefix_count] = "CODE:" + code;
			
			for (int i = 0; i < dataDescription.length; i++)
				d[7+prefix_count+i] = dataDescription[i]; 
			d[7+prefix_count+data.length] = "DLE";
			d[8+prefix_count+data.length] = "ETX";
			d[9+prefix_count+data.length] = "CRC:" + (getCheckSum()&0xff);
			
			return d;
		}
		
		/**
		 * Framing bytes; ACK and NAK are the only replies readAck accepts.
		 */
		public static final byte DLE = (byte)0x10;
		public static final byte STX = (byte)0x02;
		public static final byte ETX = (byte)0x03;
		public static final byte ACK = (byte)0x06;
		public static final byte NAK = (byte)0x15;
		public static final byte ENQ = (byte)0x05;
		public static final byte ERR = (byte)0x07;
		
		public static final byte CLEAR = (byte)0x00;
		public static final byte CODE_STATUS = (byte)0x53;
		/**
		 * Every frame this class sends uses CODE_KEY_EMULATION.
		 */
		public static final byte CODE_KEY_EMULATION = (byte)0x41;
		
		public static final byte TSPERA = (byte)0x1f;
		public static final byte TSPERB = (byte)0x20;
		public static final byte TSMENO = (byte)0x21;
		public static final byte TSFUNZ = (byte)0x23;
		public static final byte TSST = (byte)0x24;
		public static final byte TSAPCA = (byte)0x25;
		public static final byte TSCOD = (byte)0x26;
		public static final byte TSOPER = (byte)0x27;
		public static final byte TSTIME = (byte)0x28;
		public static final byte TSCLI = (byte)0x29;
		public static final byte TSRICF = (byte)0x2b;
		public static final byte TSDESC = (byte)0x2a;
		public static final byte TSFATT = (byte)0x2c;
		public static final byte TSFATS = (byte)0x2d;
		public static final byte TSSM = (byte)0x2e;
		public static final byte TSKEYP = (byte)0x12;
		public static final byte TSKEYR = (byte)0x0f;
		public static final byte TSKEYX = (byte)0x10;
		public static final byte TSKEYZ = (byte)0x11;
		public static final byte TSCOMMENT = (byte)0x9a;
		public static final byte TSKEY = (byte)0x0e;
		public static final byte TSALFA = (byte)0x13;
		public static final byte TSCONF = (byte)0x91;
		public static final byte TSDPT = (byte)0x18;
		public static final byte TSART = (byte)0x19;
		public static final byte TSVOID = (byte)0x1d;
		public static final byte TSMOV = (byte)0x1e;
		public static final byte TSX = (byte)0x1b;
		public static final byte TSFREE = (byte)0xff;
		public static final byte TSNULL = (byte)0xfe;
		public static final byte NUM0 = (byte)0x0a;
		public static final byte NUM1 = (byte)0x01;
		public static final byte NUM2 = (byte)0x02;
		public static final byte NUM3 = (byte)0x03;
		public static final byte NUM4 = (byte)0x04;
		public static final byte NUM5 = (byte)0x05;
		public static final byte NUM6 = (byte)0x06;
		public static final byte NUM7 = (byte)0x07;
		public static final byte NUM8 = (byte)0x08;
		public static final byte NUM9 = (byte)0x09;
		public static final byte NUM00 = (byte)0x0b;
		public static final byte NUM000 = (byte)0x0c;
		public static final byte TSVIRG = (byte)0x0d;
		public static final byte RSTA = (byte)0x1e;
		public static final byte SKIP = (byte)0x1b;
		public static final byte TSCA = (byte)0x31;
		public static final byte TSCARTA = (byte)0x36;
		public static final byte TSCR = (byte)0x32;
		public static final byte OPDRW = (byte)0x24;
		public static final byte TSFUNZEXT = (byte)0xf2;
		public static final byte TSASS = (byte)0x33;
		public static final byte TSBUON = (byte)0x34;
		public static final byte TSVALU = (byte)0x35;
		public static final byte TSSHIF = (byte)0x37;
		public static final byte TSRECL = (byte)0x46;
		public static final byte TSSTDS = (byte)0x45;
		public static final byte TSFINE = (byte)0x92;
		public static final byte TSHOST = (byte)0x38;
		public static final byte TSEART = (byte)0x39;
		public static final byte TSTVOID = (byte)0x3a;
		public static final byte TSSTORN = (byte)0x3b;
		public static final byte TSSUBPARZ = (byte)0x3c;
		public static final byte TSCODFIS = (byte)0x3d;
		public static final byte TSCHIP = (byte)0x3e;
		public static final byte TSSTEN = (byte)0x3f;
		public static final byte TSMCHIP = (byte)0x94;
		public static final byte TSSCELTA = (byte)0x93;
		public static final byte TSMACR1 = (byte)0xc8;
		public static final byte TSMACR2 = (byte)0xc9;
		public static final byte STEN1 = (byte)0x7d;
		public static final byte STEN2 = (byte)0x7e;
		public static final byte STEN3 = (byte)0x7f;
		public static final byte STEN20 = (byte)0x90;
		public static final byte TSMACR40 = (byte)0xef;
		public static final byte TSRTP = (byte)0x2f;
		public static final byte TSAVCAS = (byte)0xf0;
		public static final byte TSAVCAG = (byte)0xf1;
		public static final byte TSRTM = (byte)0x1c;
		public static final byte TSSELPRE = (byte)0x40;
		public static final byte TSAMM = (byte)0x1a;
		
		/**
		 * Department keys run consecutively, DPT1 at 75 up to DPT50 at 124 (75 + 49), which is
		 * what sendProduct's DPT1 − 1 + department relies on.
		 */
		public static final byte DPT1 = (byte)75;
		public static final byte DPT2 = (byte)76;
		public static final byte DPT3 = (byte)77;
		public static final byte DPT4 = (byte)78;
		public static final byte DPT50 = (byte)124;
	}
	/**
	 * Nothing to release; each operation opens and closes its own connection.
	 */
	@Override
	public void Destroy() {
		
	}
	/**
	 * Open tables cannot be read from this register; returns null.
	 */
	@Override
	public List<Table> GetOpenTables() throws InterruptedException,
			IOException {
		return null;
	}
	/**
	 * Reports success without contacting the register.
	 */
	@Override
	public boolean TransferWholeTable(Document document, int serviceTypeId, int receiptType,
			int paymentMeanId, String paymentMeanCode,
			String OpenTableWaiterName) throws InterruptedException,
			IOException {
		return true;
	}
	/**
	 * No card signature support on this register; returns null.
	 */
	@Override
	public PaymentResponse GetSignatureToken(Document document,
			String cardNumber, String expirationDate, String signatureFilePath)
			throws InterruptedException, IOException {
		return null;
	}
}
