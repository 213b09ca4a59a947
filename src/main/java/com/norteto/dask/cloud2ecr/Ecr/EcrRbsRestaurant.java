/*
 * Drives a restaurant cash register over a TCP socket by sending slash-separated text commands and
 * reading short replies. Each public operation opens a new connection, sends its commands in a set
 * order through SendCommand, and closes the connection on success and on most failure paths. A
 * sale either closes an open table, or sends the sold lines, then discounts, customer data and
 * payments. An order ticket opens a table and adds lines to it. The completed and isTableClosing
 * fields carry state between the calls, and ErrorMessage keeps a readable reason after any command
 * fails.
 */
package com.norteto.dask.cloud2ecr.Ecr;

import android.content.Intent;
import android.os.Debug;
import android.util.Log;

import com.norteto.dask.cloud2ecr.Ecr.Signbox.DocumentDesigner;
import com.norteto.dask.cloud2ecr.Ecr.provider.PaymentResponse;
import com.norteto.dask.cloud2ecr.Ecr.provider.Table;
import com.norteto.dask.cloud2ecr.ICG.entities.Customer;
import com.norteto.dask.cloud2ecr.ICG.entities.Discount;
import com.norteto.dask.cloud2ecr.ICG.entities.Document;
import com.norteto.dask.cloud2ecr.ICG.entities.DocumentLine;
import com.norteto.dask.cloud2ecr.ICG.entities.DocumentPaymentMean;
import com.norteto.dask.cloud2ecr.Printer.PosPrinter;
import com.norteto.dask.cloud2ecr.Settings;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.text.DecimalFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/**
 * Holds one socket and its two streams at a time. Each operation replaces them in OpenConnection,
 * so operations on one instance must not overlap.
 */
public class EcrRbsRestaurant extends Ecr {
	private InputStream inputStream;
	private OutputStream outputStream;
	/**
	 * Result flag for the report and drawer operations. The report threads write it, and the
	 * caller reads it after join.
	 */
	private boolean completed = false;
	/**
	 * When true, SendCommand accepts an error reply as success. Only the table-close branch of
	 * MakeSale sets it, and OpenConnection and MakeSale reset it.
	 */
	private boolean isTableClosing = false;
	/**
	 * OpenConnection replaces this socket on every call, so a closed socket is never reused.
	 */
	private Socket socket = new Socket();

	public EcrRbsRestaurant(String ip, int port, boolean isOnline, boolean isTest) {
		super(ip, port, isOnline, isTest);
	}

	@Override
	protected void OpenConnection() throws UnknownHostException, IOException {
		// The reset is needed here because a MakeSale that ended in the table branch leaves the
		// flag set, and without it later operations would ignore register errors.
		isTableClosing = false;
		socket = new Socket();
    	// The connection times out after 5000 ms, and any connect failure is thrown to the caller
    	// before the streams are assigned.
    	socket.connect(new InetSocketAddress(Ip, Port), 5000);
		inputStream = socket.getInputStream();
		outputStream = socket.getOutputStream();
	}
	
	@Override
	protected void CloseConnection() {
		// Input, output and socket are closed in that order. An IOException is only printed, so
		// callers always go on to return their own result.
		try {
			this.inputStream.close();
			this.outputStream.close();
			this.socket.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean MakeSale(Document document, int mSelectedClerkId,
			int mSelectedPosId, int mSelectedReceiptId,
			String currentClientCode, String currentUser)
			throws InterruptedException, IOException {
		// Starts with strict error handling, and only the table branch below loosens it.
		isTableClosing = false;
		// For service type 1 with order tickets, a bill is printed on the network printer at port
		// 9100 when the setting asks for it. This happens before the register connection, and the
		// sale goes on either way.
		if (document.getHeader().serviceTypeId == 1 && document.getHeader().getAdditionalFields().HasDeltiaParaggelias) {
			if (Settings.getPrintBillOnTableClose()){
				// Print bill
				DocumentDesigner dd = new DocumentDesigner();
				String deltio = dd.DesignBill(document);
				PosPrinter posPrinter = new PosPrinter();
				posPrinter.PrintString(deltio, Settings.getBillPrinterIp(), 9100);
			}
			completed = true;
			
		}
		
		// Any connect failure leaves as an exception, so the isConnected check below sees only a
		// socket that did connect.
		this.OpenConnection();
		if (!socket.isConnected()){
			this.ErrorMessage = "Αδύνατη επικοινωνία με την ταμειακή!";
			return false;
		}

		//Check if there is a paidout amount greater than purchased amount
		List<DocumentLine> lines = document.getLines();
		// Rejects the sale before any command is sent when one negative-unit line is worth more
		// than the positive lines sharing its first tax ID. Example: purchases in tax 1 of 2×5.00
		// give 10.00, and a return of -1×12.00 gives 12.00 > 10.00, so the sale fails with the
		// department message.
		for (DocumentLine line : lines) {
			//discount or giftcard or supplement
			if (line.units < 0) {
				double SumTotalAmount = 0;
				for (DocumentLine purchuseLine : lines) {
					if (purchuseLine.units > 0) {
						if (purchuseLine.getTaxes().get(0).taxID == line.getTaxes().get(0).taxID) {
							SumTotalAmount += purchuseLine.units * purchuseLine.price.doubleValue();
						}
					}
				}
				//total paidout amount is greater than SumTotalAmount
				if (line.units * -1 * line.price.doubleValue() > SumTotalAmount) {
					this.CloseConnection();
					this.ErrorMessage = "Η αξία της επιστροφής δεν μπορεί να είναι μεγαλύτερη απο την αξία αγοράς στο ίδιο τμήμα.";
					return false;
				}
			}
		}

		//sort lines desc by quantity (all positive first)
		List<DocumentLine> sortedLines = document.getLines();
		// Orders lines by descending units with Double.compare. Example: units 2, -1, 0.5 sort as
		// 2, 0.5, -1.
		Collections.sort(sortedLines, new Comparator<DocumentLine>() {
			@Override
			public int compare(DocumentLine entry1, DocumentLine entry2) {
				// Units are compared as they are, so fractional quantities such as 0.5 and
				// 0.3 keep their sign. Positive quantities come before returns, so every S
				// line is sent before any R line.
				return Double.compare(entry2.units, entry1.units);
			}
		});
		

		
		// A positive table number means the items are already on the register under that table.
		// Only the table is closed, and no line, discount or customer command is sent.
		if (document.getHeader().tableNumber > 0) {
			this.isTableClosing = true;
			// Closes table N. While isTableClosing is true, an error reply to this command still
			// counts as success.
			String cmd = "&/1/" + document.getHeader().tableNumber + "//0////////////";
			if (!this.SendCommand(cmd, true)) {
				this.CloseConnection();
				return false;
			}
			try {
				// Only the first payment mean is used for the table. An empty list raises an
				// exception that the generic catch turns into the payment-method message.
				int mPaymentMeans = document.getPaymentMeans().get(0).paymentMeanId;
				// Sent without waiting for a reply. SendCommand returns true without reading, and
				// the method then ends through the final CloseConnection.
				cmd = "&/3/" + document.getHeader().tableNumber + "//0/" + mPaymentMeans + "///////////";
				if (!this.SendCommand(cmd, false))
					return false;
			} catch (IOException | InterruptedException e) {
				this.CloseConnection();
				throw e;
			} catch (Exception e) {
				this.CloseConnection();
				this.ErrorMessage = "Δεν βρέθηκε τρόπος πληρωμής!";
				return false;
			}
		} else {				
			// Sends each line in sorted order. Every line waits for an acknowledgement, and the
			// first rejected line stops the sale with the connection closed.
			for (DocumentLine line : sortedLines) {
				int taxId = line.getTaxes().get(0).taxID;
				// Tax ID 0 is sent as 1. The VAT percentage sent with it still comes from the
				// line's own tax.
				if (taxId == 0 )
					taxId = 1;
				
				if (line.getModifiers() != null) {
					for (DocumentLine modifier : line.getModifiers()) {
						if (modifier.price != null) {
							if (modifier.price.doubleValue() > 0) {
								// Spreads each positive modifier price over the line's units and
								// adds it to line.price in place. Calling this again on the same
								// document adds it again. Example: price 10.00 for 2 units and a
								// modifier 1.00×2 give 10 + 1×2/2 = 11.00. Units of zero make the
								// share non-finite, and BigDecimal.valueOf rejects that.
								line.price = line.price.add(BigDecimal.valueOf(modifier.price.doubleValue() * modifier.units / line.units));
							}
						}
					}
				}


				//Sending line
				String lineName = line.name;
				// Names are cut to 20 characters and lose any '/', because '/' separates the
				// command fields.
				if (line.name.length() > 20)
					lineName = line.name.substring(0,20);
				lineName = lineName.replace("/", "");
				
				String grossAmount;
				// The amount is always sent as a positive two-decimal string, and the S or R code
				// carries the sign. Example: price -3 gives "3.00". In a locale that writes
				// "2,50", the replace gives "2.50".
				if (line.price.doubleValue() > 0) {
					if (line.units > 0) {
						// Formats the BigDecimal directly, while the other branches format its
						// double value. Both produce two decimals.
						grossAmount = (new DecimalFormat("#0.00").format(line.price)).replace(",",".");
					} else {
						grossAmount = (new DecimalFormat("#0.00").format(line.price.doubleValue())).replace(",",".");
					}
				} else {
					grossAmount = (new DecimalFormat("#0.00").format(line.price.doubleValue() * -1)).replace(",",".");
				}

				
				String units;
				if (line.units > 0) {
					// Quantity uses three decimals without sign. Example: -1.5 units become
					// "1.500".
					units = (new DecimalFormat("#0.000").format(line.units)).replace(",",".");
				} else {
					units = (new DecimalFormat("#0.000").format(line.units * -1)).replace(",",".");
				}

				
				String vatPercent = (new DecimalFormat("#0.00").format(line.getTaxes().get(0).percentage)).replace(",",".");
				
				String cmd;
				// Positive units send an S line and zero or negative units send an R line. Because
				// of the sort, all S lines go before any R line.
				if (line.units > 0)
					cmd = "3/S/" + lineName + "//" + units + "/" + grossAmount + "/" + taxId + "/" + vatPercent;
				else
					cmd = "3/R/" + lineName + "//" + units + "/" + grossAmount + "/" + taxId + "/" + vatPercent;
				
				
				if (!this.SendCommand(cmd, true)) {
					this.CloseConnection();
					return false;
				}
				
				//Send Line Discounts
				if (line.discountPercentage > 0) {
					// A line discount percentage follows its own line at once. Example: 10 gives
					// "4/10.00///0/0/0/".
					cmd = "4/" + (new DecimalFormat("#0.00").format(line.discountPercentage)).replace(",",".") + "///0/0/0/";
					if (!this.SendCommand(cmd, true)) {
						this.CloseConnection();
						return false;
					}
				}
			}
		
			//Send Invoice Discounts
			Discount discount = document.getHeader().getDiscount();
			if (discount.percentage > 0) {
				// The document-level discount goes after all lines. It differs from the line
				// discount only in the field set to 1.
				String cmd = "4/" + (new DecimalFormat("#0.00").format(discount.percentage)).replace(",",".") + "///0/1/0/";
				if (!this.SendCommand(cmd, true)) {
					this.CloseConnection();
					return false;
				}
			}
			
			//Send info customer
			Customer customer = document.getHeader().getCustomer();
			// Customer data is sent only when a name is present. A missing address or phone is sent
			// empty, and each is cut to 32 characters with slashes removed.
			if (customer.name != null) {
				String name = customer.name;
				if (name.length() > 32)
					name = name.substring(0, 32);
				name = name.replace("/", "");
				
				String address = customer.address != null ? customer.address : "";
				if (address.length() > 32)
					address = address.substring(0, 32);
				address = address.replace("/", "");
				
				String phone = customer.phone != null ? customer.phone : "";
				if (phone.length() > 32)
					phone = phone.substring(0, 32);
				phone = phone.replace("/", "");
				
				// Sent after discounts and before payments, with fields cut to 32 characters and
				// stripped of '/'.
				String cmd = "j/" + name + "/" + address + "/" + phone + "////0/";
				if (!this.SendCommand(cmd, true)) {
					this.CloseConnection();
					return false;
				}
			}
		
			//Send Payment Means
			boolean hasMoreThanOnePayment = false;
			// A single payment is sent without waiting for a reply. With several payments, each
			// one waits, so a refused payment stops the rest.
			if (document.getPaymentMeans().size() > 1)
				hasMoreThanOnePayment = true;
				
			
			for (DocumentPaymentMean payment : document.getPaymentMeans()) {
				String amount = (new DecimalFormat("#0.00").format(payment.amount)).replace(",",".");
				String cmd = "5/" + payment.paymentMeanId + "/" + amount + "/////";
				// Amounts use two decimals with a dot. Example: 12.5 gives "5/<id>/12.50/////".
				if (!this.SendCommand(cmd, hasMoreThanOnePayment)) {
					this.CloseConnection();
					return false;
				}
			}
		}
			
		this.CloseConnection();
		return true;
	}

	private boolean SendCommand(String cmd, boolean expectAnswer) throws IOException, InterruptedException {
		// Commands are encoded in windows-1253, so Greek names reach the register as single bytes.
		// The reply is decoded below with the platform default charset.
		outputStream.write(cmd.getBytes(Charset.forName("windows-1253")));
		if (expectAnswer) {
			int times = 0;
			// Polls every 50 ms for up to 200 tries, so the wait for the first byte lasts about 10
			// seconds.
			do {
				Thread.sleep(50);
				times++;
			} while (inputStream.available() == 0 && times < 200);
			// No byte after the wait sets the no-answer message and fails, whatever isTableClosing
			// holds.
			if (inputStream.available() == 0) {
				this.ErrorMessage = "Δεν λήφθηκε απάντηση απο την ταμειακή!";
				return false;
			}
			
			// The extra 100 ms lets the rest of the reply arrive before the buffer is sized from
			// available(), so a reply split across packets is read whole.
			Thread.sleep(100);
			byte[] buffer = new byte[inputStream.available()];
			inputStream.read(buffer);
			String r = new String(buffer);
			

			// Only the first field is checked. "00" means success.
			String[] parts = r.split("/");
			
			if (parts.length >= 1) {
				if (parts[0].equals("00")) {
					return true;
				}
				else {
					// A reply whose first byte is zero also counts as success.
					if (buffer[0] == 0) {
						return true;
					}
					else {
						// Any other first field is read as a hex error code. Example: "1A" gives
						// 26 and its message. During table close the message is kept but the
						// command still succeeds. A first field that is not hex raises
						// NumberFormatException to the caller.
						if (this.isTableClosing == true) {
							this.ErrorMessage = this.getErrorMessage(Integer.parseInt(parts[0],16));
							return true;
						} else {
							this.ErrorMessage = this.getErrorMessage(Integer.parseInt(parts[0],16));
							return false;
						}
					}
				}
			} else {
				this.ErrorMessage = "Δεν λήφθηκε απάντηση απο την ταμειακή!";
				return false;
			}
		} else {
			return true;
		}
	}

	@Override
	public boolean MakeDeltioParagelias(Document document, int mSelectedClerkId,
			int mSelectedPosId, int mSelectedReceiptId,
			String currentClientCode, String currentUser)
			throws InterruptedException, IOException {
		// Sends an order ticket for a table. It opens table N, adds lines and discounts, and
		// closes with a zero payment. isTableClosing is false here, so any error reply aborts.
		this.OpenConnection();
		if (!socket.isConnected()){
			this.ErrorMessage = "Αδύνατη επικοινωνία με την ταμειακή!";
			return false;
		}
			
		//Check if there is a paidout amount greater than purchased amount
		List<DocumentLine> lines = document.getLines();
		for (DocumentLine line : lines) {
			//discount or giftcard or supplement
			if (line.units < 0) {
				double SumTotalAmount = 0;
				for (DocumentLine purchuseLine : lines) {
					if (purchuseLine.units > 0) {
						if (purchuseLine.getTaxes().get(0).taxID == line.getTaxes().get(0).taxID) {
							SumTotalAmount += purchuseLine.units * purchuseLine.price.doubleValue();
						}
					}
				}
				//total paidout amount is greater than SumTotalAmount
				if (line.units * -1 * line.price.doubleValue() > SumTotalAmount) {
					this.CloseConnection();
					this.ErrorMessage = "Η αξία της επιστροφής δεν μπορεί να είναι μεγαλύτερη απο την αξία αγοράς στο ίδιο τμήμα.";
					return false;
				}
			}
		}
		
		//sort lines desc by quantity (all positive first)
		List<DocumentLine> sortedLines = document.getLines();
		Collections.sort(sortedLines, new Comparator<DocumentLine>() {
			@Override
			public int compare(DocumentLine entry1, DocumentLine entry2) {
				return Double.compare(entry2.units, entry1.units);
			}
		});
		
		// Opens or reuses the table given by the header's table number, which is sent even when it
		// is zero.
		String cmd = "&/0/" + document.getHeader().tableNumber + "//////////////";
		if (!this.SendCommand(cmd, true)) {
			this.CloseConnection();
			return false;
		}

		// Same per-line steps as the sale, but the amount comes from netAmount, not from the
		// modifier-adjusted price.
		for (DocumentLine line : sortedLines) {
			int taxId = line.getTaxes().get(0).taxID;
			if (taxId == 0 )
				taxId = 1;
			
			if (line.getModifiers() != null) {
				for (DocumentLine modifier : line.getModifiers()) {
					if (modifier.price != null) {
						if (modifier.price.doubleValue() > 0) {
							line.price = line.price.add(BigDecimal.valueOf(modifier.price.doubleValue() * modifier.units / line.units));
						}
					}
				}	
			}
			
			
			//Sending Line
			String lineName = line.name;
			if (line.name.length() > 20)
				lineName = line.name.substring(0, 20);
			lineName = lineName.replace("/", "");
			
			String grossAmount;

			if (line.price.doubleValue() > 0) {
				if (line.units > 0) {
					// The unit amount is netAmount divided by units. Example: netAmount 12 for 3
					// units gives "4.00". For a negative line, netAmount -6 for -2 units gives
					// "3.00".
					grossAmount = (new DecimalFormat("#0.00").format(line.netAmount.doubleValue() / line.units)).replace(",",".");
				} else {
					grossAmount = (new DecimalFormat("#0.00").format(line.netAmount.doubleValue() / line.units)).replace(",",".");
				}
			} else {
				// For a zero or negative price, netAmount is divided by units and then
				// negated.
				grossAmount = (new DecimalFormat("#0.00").format(line.netAmount.doubleValue() / line.units * -1)).replace(",",".");
			}
			
			
			String units;
			if (line.units > 0) {
				units = (new DecimalFormat("#0.000").format(line.units)).replace(",",".");
			} else {
				units = (new DecimalFormat("#0.000").format(line.units * -1)).replace(",",".");
			}

			
			String vatPercent = (new DecimalFormat("#0.00").format(line.getTaxes().get(0).percentage)).replace(",",".");

			// S for positive units and R otherwise, as in MakeSale. No customer command is sent
			// for tickets.
			if (line.units > 0)
				cmd = "3/S/" + lineName + "//" + units + "/" + grossAmount + "/" + taxId + "/" + vatPercent;
			else
				cmd = "3/R/" + lineName + "//" + units + "/" + grossAmount + "/" + taxId + "/" + vatPercent;
				
				
			if (!this.SendCommand(cmd, true)) {
				this.CloseConnection();
				return false;
			}
			
			//Send Line Discounts
			if (line.discountPercentage > 0) {
				cmd = "4/" + (new DecimalFormat("#0.00").format(line.discountPercentage)).replace(",",".") + "///0/0/0/";
				if (!this.SendCommand(cmd, true)) {
					this.CloseConnection();
					return false;
				}
			}
		}

		//Send Invoice Discounts
		Discount discount = document.getHeader().getDiscount();
		if (discount.percentage > 0) {
			cmd = "4/" + (new DecimalFormat("#0.00").format(discount.percentage)).replace(",",".") + "///0/1/0/";
			if (!this.SendCommand(cmd, true)) {
				this.CloseConnection();
				return false;
			}
		}

		//Send Payment Means
		cmd = "5/1/0/////";
		if (!this.SendCommand(cmd, false))
			return false;

		this.CloseConnection();
		return true;
		
	}


	private void waitForDebuger(){
		while(!Debug.isDebuggerConnected()){
            try {
			      Log.d("get ver", "Waiting for debugger");
                  Thread.sleep(1000);
            } catch (InterruptedException e) {
                 e.printStackTrace();
            }
    }
	}
	
	@Override
	public boolean GetXReport() throws InterruptedException, IOException {
		// Runs the report on a worker thread while the caller waits in join, so the network I/O
		// stays off the calling thread. The result comes back through completed.
		Thread t = new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					EcrRbsRestaurant.this.OpenConnection();
		
				
					// A register error or a missing reply makes this false. isTableClosing was
					// reset by OpenConnection, so error replies are not accepted.
					EcrRbsRestaurant.this.completed = EcrRbsRestaurant.this.SendCommand("x/1/0/0/0/", true);
					EcrRbsRestaurant.this.CloseConnection();
				} catch (IOException e) {
					// Closes only a socket that connected. A failed connect goes straight to the
					// false result.
					if (EcrRbsRestaurant.this.socket.isConnected())
						EcrRbsRestaurant.this.CloseConnection();
					EcrRbsRestaurant.this.completed = false;
					e.printStackTrace();
				} catch (InterruptedException e) {
					EcrRbsRestaurant.this.completed = false;
					e.printStackTrace();
				}
			}
		});
		
		t.start();
		// join makes the read of completed below see the value the worker wrote.
		t.join();

    	return this.completed;
	}

	@Override
	public boolean GetZReport() throws InterruptedException, IOException {
		Thread t = new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					EcrRbsRestaurant.this.OpenConnection();
			
				
					// Same flow as the X report with another report command.
					EcrRbsRestaurant.this.completed = EcrRbsRestaurant.this.SendCommand("x/7/0/0/0/", true);
					EcrRbsRestaurant.this.CloseConnection();
				} catch (IOException e) {
					if (EcrRbsRestaurant.this.socket.isConnected())
						EcrRbsRestaurant.this.CloseConnection();
					EcrRbsRestaurant.this.completed = false;
					e.printStackTrace();
				} catch (InterruptedException e) {
					EcrRbsRestaurant.this.completed = false;
					e.printStackTrace();
				}
			}
		});
		
		t.start();
		t.join();

    	return this.completed;
	}

	@Override
	public boolean OpenCashDrawer() throws InterruptedException, IOException {
		try {
			this.OpenConnection();

		
			 // Runs on the calling thread, unlike the reports. I/O and interruption are printed
			 // and turned into a false result.
			 this.completed = this.SendCommand("q//", true);
			 this.CloseConnection();
		} catch (IOException e) {
			this.completed = false;
			e.printStackTrace();
		} catch (InterruptedException e) {
			this.completed = false;
			e.printStackTrace();
		}
		
    	return this.completed;
	}

	/**
	 * Reports fixed capabilities, such as sale, drawer and customer data, and passes the report
	 * and ticket flags through unchanged. The Intent overload below sets the same keys and must
	 * stay in step with this one.
	 */
	@Override
	public HashMap<String, Object> GetBehavior(Boolean canPrintXReport,
			Boolean canPrintZReport, Boolean canPrintOrderTickets) {
		HashMap<String, Object> bundle = new HashMap<String, Object>();
    	bundle.put("canPrintSale", true);
    	bundle.put("canPrintCopy", false);
    	bundle.put("canOpenCashDrawer", true);
    	bundle.put("canDoSubTotal", false);
    	bundle.put("canPrintsSubTotal", false);
    	bundle.put("canPrintXReport", canPrintXReport);
    	bundle.put("canPrintZReport", canPrintZReport);
    	bundle.put("canRegisterCashIn", false);
    	bundle.put("canRegisterCashOut", false);
    	bundle.put("canRegisterUserLogIn", false);
    	bundle.put("canRegisterUserLogOut", false);    	
    	bundle.put("canPrintOrderTickets", canPrintOrderTickets);
    	bundle.put("canReadCustomerData", true);
		return bundle;
	}

	/**
	 * Writes the same capability keys as the map version into the given Intent's extras.
	 */
	@Override
	public void GetBehavior(Boolean canPrintXReport,
			Boolean canPrintZReport, Boolean canPrintOrderTickets, Intent result) {
		result.putExtra("canPrintSale", true);
		result.putExtra("canPrintCopy", false);
		result.putExtra("canOpenCashDrawer", true);
		result.putExtra("canDoSubTotal", false);
		result.putExtra("canPrintsSubTotal", false);
		result.putExtra("canPrintXReport", canPrintXReport);
		result.putExtra("canPrintZReport", canPrintZReport);
		result.putExtra("canRegisterCashIn", false);
		result.putExtra("canRegisterCashOut", false);
		result.putExtra("canRegisterUserLogIn", false);
		result.putExtra("canRegisterUserLogOut", false);
		result.putExtra("canPrintOrderTickets", canPrintOrderTickets);
		result.putExtra("canReadCustomerData", true);
	}

	 /**
	  * Maps the register's error code, parsed from hex in SendCommand, to a readable message.
	  * Several codes share a text.
	  */
	 private String getErrorMessage(int errorCode) {
		    String errorMessage;
		    switch (errorCode)
		    {
		        case 1:   errorMessage = "Η εντολή πρωτοκόλλου αναμένει περισσότερα πεδία";        	break;
		        case 2:   errorMessage = "Ένα πεδίο εντολής πρωτοκόλλου είναι μεγαλύτερο από το αναμενόμενο"; break;
		        case 3:   errorMessage = "Ένα πεδίο εντολής πρωτοκόλλου είναι μικρότερο από το αναμενόμενο";     break;
		        case 4:   errorMessage = "Ελέγξτε τα πεδία εντολών πρωτοκόλλου";                    	break;
		        case 5:   errorMessage = "Ελέγξτε τα πεδία εντολών πρωτοκόλλου";                    	break;
		        case 6:   errorMessage = "Η εντολή πρωτοκόλλου δεν υποστηρίζεται";
		                                                                                        	break;
		        case 7:   errorMessage = "Ο κωδικός είδους δεν υπάρχει";                            	break;
		        case 8:   errorMessage = "Ο κωδικός τμήματος δεν υπάρχει";                          	break;
		        case 9:   errorMessage = "Λάθος κωδικός Φ.Π.Α.";                                    break;
		        case 10:  errorMessage = "The Clerk’s index number doesn’t exist";                  break;
		        case 11:  errorMessage = "Λάθος κωδικός υπαλλήλου";                                 break;
		        case 12:  errorMessage = "Ο κωδικός πληρωμής δεν υπάρχει";                          break;
		        case 13:  errorMessage = "Το δημοσιονομικό αρχείο που ζητήθηκε δεν υπάρχει";        break;
		        case 14:  errorMessage = "Ο τύπος δημοσιονομικής εγγραφής που ζητήθηκε δεν υπάρχει";                                        break;
		        case 15:  errorMessage = "Σφάλμα τύπου εκτύπωσης";                                  break;
		        case 16:  errorMessage = "Η μέρα είναι ανοιχτή, εκδώστε πρώτα αναφορά Ζ";           break;
		        case 17:  errorMessage = "Disconnect Jumpers first";                                break;
		        case 18:  errorMessage = "Λάθος ώρα, δεν επιτρέπεται η λειτουργία";                 break;
		        case 19:  errorMessage = "Δεν μπορεί να εκτελέσει πωλήσεις";                        break;
		        case 20:  errorMessage = "Μια συναλλαγή είναι ανοιχτή, κλείστε πρώτα τη συναλλαγή"; break;
		        case 21:  errorMessage = "Απόδειξη κατά την πληρωμή";                               break;
		        case 22:  errorMessage = "CASH IN/OUT transaction in progress";                     break;
		        case 23:  errorMessage = "Λάθος αντιστοίχιση Φ.Π.Α.";                               break;
		        case 24:  errorMessage = "Σφάλμα τιμής";                                            break;
		        case 25:  errorMessage = "The online communication of the ECR is ON";               break;
		        case 26:  errorMessage = "Το ταμειακή είναι απασχολημένη, δοκιμάστε ξανά αργότερα"; break;
		        case 27:  errorMessage = "Μη έγκυρη λειτουργία πωλήσεων";                           break;
		        case 28:  errorMessage = "Μη έγκυρος τύπος Έκπτωσης/Σήμανσης";                      break;
		        case 29:  errorMessage = "Δεν μπορούν να προγραμματιστούν άλλες κεφαλίδες";         break;
		        case 30:
		        // Codes 30 and 31 share one message through fall-through.
		        case 31:  errorMessage = "Η αναφορά ενός χρήστη είναι ανοιχτή";                     break;
		        case 32:  errorMessage = "Η Δημοσιονομική Μνήμη δεν έχει συναλλαγές";               break;
		        case 33:  errorMessage = "Discount/Markup index number Error";                      break;
		        case 34:  errorMessage = "Δεν μπορείτε να προγραμματίσετε άλλα είδη";               break;
		        case 35:  errorMessage = "Error in BMP Data";                                       break;
		        case 36:  errorMessage = "The BMP index number doesn’t exist";                      break;
		        case 37:  errorMessage = "Ο αριθμός ευρετηρίου κατηγορίας δεν υπάρχει";            break;
		        case 38:  errorMessage = "Σφάλμα ευρετηρίου αναγνωριστικού εκτυπωτή";               break;
		        case 39:  errorMessage = "Σφάλμα τύπου εκτύπωσης";                                  break;
		        case 40:  errorMessage = "Σφάλμα ευρετηρίου αναγνωριστικού μονάδας";                break;
		        case 41:  errorMessage = "Δεν μπορούν να πραγματοποιηθούν άλλες πωλήσεις";          break;
		        case 42:  errorMessage = "Σφάλμα πληκτρολογίου ή το πληκτρολόγιο αποσυνδέθηκε";    break;
		        case 43:  errorMessage = "Σφάλμα μπαταρίας";                                        break;
		        case 44:  errorMessage = "Τέλος χαρτιού. Τοποθετήστε νέο και πατήστε το κουμπί ακύρωση στην ταμειακή";                          break;
		        case 45:  errorMessage = "Σφάλμα με τον κόφτη";                                     break;
		        case 46:  errorMessage = "Ο εκτυπωτής έχει αποσυνδεθεί";                            break;
		        case 47:  errorMessage = "Ο εκτυπωτής υπερθερμάνθηκε";                              break;
		        case 48:  errorMessage = "Η δημοσιονομική μνήμη είναι εκτός σύνδεσης";              break;
		        case 49:  errorMessage = "Fatal Error";                                             break;
		        case 50:  errorMessage = "Jumpers are still ON";                                    break;
		        case 51:  errorMessage = "Το κάλυμμα του εκτυπωτή είναι ανοιχτό";                   break;
		        case 52:  errorMessage = "Δεν μπορούν να προγραμματιστούν άλλοι ΦΠΑ";               break;
		        case 53:  errorMessage = "Όχι άλλες γραμμές";                                       break;
		        case 54:  errorMessage = "Επέμβαση χειριστή σε εξέλιξη";                            break;
		        case 55:  errorMessage = "No Ticket Discount";                                      break;
		        case 56:  errorMessage = "Not supported";                                           break;
		        case 57:  errorMessage = "Access not allowed for current clerk";                    break;
		        case 58:  errorMessage = "Wrong Baud Rate";                                         break;
		        case 60:  errorMessage = "Inactive PLU";                                            break;
		        case 61:  errorMessage = "Fiscal Memory is full";                                   break;
		        case 62:  errorMessage = "Wrong Coupon Index";                                      break;
		        case 63:  errorMessage = "Larger Quantity Value than the one allowed";              break;
		        case 64:  errorMessage = "Inactive payment type";                                   break;
		        case 65:  errorMessage = "Inactive DPT";                                            break;
		        case 66:  errorMessage = "No more Stock";                                           break;
		        case 67:  errorMessage = "Serial port error";                                       break;
		        case 68:  errorMessage = "Cannot open Drawer";                                      break;
		        case 69:  errorMessage = "Open ticket";                                             break;
		        case 70:  errorMessage = "There is not an open receipt";                            break;
		        case 71:  errorMessage = "Error in SD reports";                                     break;
		        case 72:  errorMessage = "Inactive ticket";                                         break;
		        case 73:  errorMessage = "Wrong coupon";                                            break;
		        case 74:  errorMessage = "Discount/Markup limit is exceeded";                       break;
		        case 75:  errorMessage = "Zero Discount/Markup";                                    break;
		        case 76:  errorMessage = "Description is blank";                                    break;
		        case 77:  errorMessage = "Wrong barcode";                                           break;
		        case 78:  errorMessage = "Wrong Key code";                                          break;
		        case 79:  errorMessage = "EJ Transfer";                                             break;
		        case 81:  errorMessage = "The SD is full";                                          break;
		        case 82:  errorMessage = "The SD is old";                                           break;
		        case 83:  errorMessage = "Negative Receipt total";                                  break;
		        case 84:  errorMessage = "Clientindex Error";                                       break;
		        case 85:  errorMessage = "Wrong Client code";                                       break;
		        case 86:  errorMessage = "Out of limits bonus";                                     break;
		        case 87:  errorMessage = "Wrong Promotion link index";                              break;
		        case 88:  errorMessage = "WORD NOT ALLOWED";                                        break;
		        case 89:  errorMessage = "Error in barcode data";                                   break;
		        case 90:  errorMessage = "Change is not allowed for this Payment type";             break;
		        case 91:  errorMessage = "Must insert the payment amount";                          break;
		        case 92:  errorMessage = "Same Header lines";                                       break;
		        case 93:  errorMessage = "In Error Message";                                        break;
		        case 94:  errorMessage = "Not found SD data";                                       break;
		        case 95:  errorMessage = "There is no more data to read from SD";                   break;
		        case 96:  errorMessage = "Set the limit to read SD data";                           break;
		        case 97:  errorMessage = "Receipt sales amount exceeded";                           break;
		        case 98:  errorMessage = "Daily sales amount exceeded";                             break;
		        case 99:  errorMessage = "The SD is full";                                          break;
		        case 100: errorMessage = "Wrong ticket index";                                      break;
		        case 101: errorMessage = "Fiscal Communication problem";                            break;
		        case 102: errorMessage = "Cannot transfer payment amount";                          break;
		        case 104: errorMessage = "LCD disconnection";                                       break;
		        case 105: errorMessage = "SD disconnection";                                        break;
		        case 106: errorMessage = "Battery Error";                                           break;
		        case 107: errorMessage = "NAND Memory full";                                        break;
		        case 108: errorMessage = "Wrong TIN";                                               break;
		        case 109: errorMessage = "Empty EJ";                                                break;
		        case 110: errorMessage = "Invalid IP";                                              break;
		        case 111: errorMessage = "Invalid refund";                                          break;
		        case 112: errorMessage = "Invalid void";                                            break;
		        case 113: errorMessage = "Exceed amount limit";                                     break;
		        case 114: errorMessage = "Null header";                                             break;
		        case 115: errorMessage = "Inactive clerk";                                          break;
		        case 116: errorMessage = "Barcode error";                                           break;
		        case 117: errorMessage = "Need program TIN";                                        break;
		        case 118: errorMessage = "SD memory need format";                                   break;
		        case 119: errorMessage = "Wrong Date";                                              break;
		        case 120: errorMessage = "Wrong Time";                                              break;
		        case 121: errorMessage = "Call technician";                                         break;
		        case 122: errorMessage = "Cannot open EJ file";                                     break;
		        case 123: errorMessage = "Cannot write EJ file";                                    break;
		        case 124: errorMessage = "Cannot read EJ file";                                     break;
		        case 125: errorMessage = "Wrong GSIS AES Key";                                      break;
		        case 126: errorMessage = "Cannot change";                                           break;
		        case 127: errorMessage = "Ethernet communication error";                            break;
		        case 128: errorMessage = "Send GSIS error";                                         break;
		        case 129: errorMessage = "Fiscal Blank";                                            break;
		        case 130: errorMessage = "Web Services file error";                                 break;
		        case 132: errorMessage = "Active GPRS";                                             break;
		        case 133: errorMessage = "Wrong Activate Services Key";                             break;
		        case 134: errorMessage = "Cannot open file in SD";                                  break;
		        case 135: errorMessage = "Cannot write file in SD";                                 break;
		        case 136: errorMessage = "Need quantity";                                           break;
		        case 137: errorMessage = "Receipt closed";                                          break;
		        case 138: errorMessage = "Unauthorized function";                                   break;
		        case 139: errorMessage = "Already used coupon";                                     break;
		        case 140: errorMessage = "Invalid key for services’ activation or already activated"; break;
		        case 141: errorMessage = "Invalid client coupon";                                   break;
		        case 142: errorMessage = "Inactive client";                                         break;
		        case 143: errorMessage = "Barcode error (not valid EAN)";                           break;
		        case 144: errorMessage = "Same client code";                                        break;
		        case 145: errorMessage = "Reserved";                                                break;
		        case 146: errorMessage = "Error in header FM write";                                break;
		        case 147: errorMessage = "No more clients";                                         break;
		        case 148: errorMessage = "Reserved";                                                break;
		        case 149: errorMessage = "Error in I-BANK Pay";                                     break;
		        case 150: errorMessage = "Reserved";                                                break;
		        case 151: errorMessage = "Client not found";                                        break;
		        case 152: errorMessage = "Need to confirm new invoice row";                         break;
		        // Any code without a case, for example 59 or 80, gets the generic message.
		        default:  errorMessage = "Unkown error";
		    }
		    return errorMessage;
	 }

	@Override
	public void Destroy() {
		
	}

	@Override
	public boolean MakeSubtotal(Document document, int mSelectedClerkId, int mSelectedPosId, int mSelectedReceiptId)
			throws InterruptedException, IOException {
		return false;
	}

	@Override
	public PaymentResponse GetSignatureToken(Document document, String posCode, String receiptId, String cashierCode)
			throws InterruptedException, IOException {
		return null;
	}

	@Override
	public List<Table> GetOpenTables() throws InterruptedException, IOException {
		return null;
	}

	@Override
	public boolean TransferWholeTable(Document document, int mSelectedClerkId, int mSelectedPosId, int mSelectedReceiptId,
			String currentClientCode, String currentUser) throws InterruptedException, IOException {
		return true;
	}

	@Override
	public boolean VoidSale(Document document,
			int clerkId, int posId, int receiptId, String clientCode,
			String clerkName) throws InterruptedException, IOException {
		return false;
	}
}
