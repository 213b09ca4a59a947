/*
 * Holds everything about a sales document that is not a line, tax or payment. That means
 * identifiers, series and number, date and time, POS and table data, totals, transport addresses
 * and ticket data. Most of it is public fields. Shop, seller, customer, discount, service charge
 * and additional fields are private parts behind accessors, and each stays null until set. The
 * only logic is getPointOfService, which builds a label from the room name and table number.
 */
package com.norteto.dask.cloud2ecr.ICG.entities;

import com.norteto.dask.cloud2ecr.EcrTransactionType;

import java.math.BigDecimal;
import java.sql.Time;
import java.util.Date;
import java.util.UUID;

public class DocumentHeader {
    public UUID documentId;
    public EcrTransactionType transactionType;
    public String serie;
    public int number;
    public Date date;
    /**
     * Date and time appear twice, as java.util.Date and java.sql.Time and as the strings
     * dateString and timeString. The two forms are separate fields and are not kept in sync.
     */
    public Time time;
    public String dateString;
    public String timeString;
    public int documentTypeId;
    public int posId;
    public UUID saleId;
    public UUID sourceSaleId;
    public int tableNumber;
    public int sourceTableNumber;
    public int roomId;
    public String roomName;
    public int z;
    /**
     * This is the only constructor, and it leaves every field at its Java default: null for
     * objects, 0 for ints and false for booleans.
     */
    public DocumentHeader(){}
    /**
     * Returns null when tableNumber is 0. Otherwise it joins the room name and the table number
     * with " - ", so roomName "Terrace" and table 12 give "Terrace - 12".
     */
    public String getPointOfService() {
        if(tableNumber == 0)
            return null;
        return roomName + " - " + tableNumber ;
    }

    /**
     * The BigDecimal totals start null, not zero, so callers must check them before doing
     * arithmetic.
     */
    public BigDecimal netAmount;
    public BigDecimal taxesAmount;
    public boolean isTaxIncluded;
    public boolean isSubTotalized;
    public String currencyISOCode;

    //Shop
    private Shop shop;

    /**
     * Like the other accessors below, this returns the stored object itself, or null when the
     * setter was never called.
     */
    public Shop getShop() {
        return shop;
    }

    public void setShop(Shop shop) {
        this.shop = shop;
    }

    //Seller
      private Seller seller;

    public Seller getSeller() {
        return seller;
    }

    public void setSeller(Seller seller) {
        this.seller = seller;
    }

    //Customer
      private Customer customer;

    public Customer getCustomer() {
        return customer;
    }

    public void setCustomer(Customer customer) {
        this.customer = customer;
    }

    //Discount
      private Discount discount;

    public Discount getDiscount() {
        return discount;
    }

    public void setDiscount(Discount discount) {
        this.discount = discount;
    }

    //ServiceCharge
      private ServiceCharge serviceCharge;

    public ServiceCharge getServiceCharge() {
        return serviceCharge;
    }

    public void setServiceCharge(ServiceCharge serviceCharge) {
        this.serviceCharge = serviceCharge;
    }
    
    //Additional fields
    private AdditionalFields additionalFields;

    public AdditionalFields getAdditionalFields() {
        return additionalFields;
    }

    public void setAdditionalFields(AdditionalFields additionalFields) {
        this.additionalFields = additionalFields;
    }
    
    /**
     * The fields from here on are plain public strings, ints and booleans. Strings start null,
     * ints 0 and booleans false until a caller assigns them.
     */
    public String controlCode;
    public String alias;
    public String otherMovePurposeTitle;
    public int movePurpose;
    public String loadingStreet;
    public String loadingNumber;
    public String loadingCity;
    public String loadingPostalCode;
    public String deliveryStreet;
    public String deliveryNumber;
    public String deliveryPostalCode;
    public String deliveryCity;
    public String vehicleNumber;
    public String dispatchDate;
    public int serviceTypeId;
    public String orderTicketId;
    public boolean isFirstOrderTicket;
    public int serviceNumber;
    public String InvoiceType;
    public String sourcePointOfService;
    public String blockToPrint;
    public String deltioSellerName;
}
