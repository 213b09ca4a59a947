/*
 * Collects action-name strings as public constants, each a dotted name whose prefix marks its
 * group: fiscal-printer actions, two electronic-payment groups, and hotel front-connector actions.
 * There are no methods or state; only the string values carry meaning at run time, so a constant's
 * name and the last segment of its value need not match.
 */
package com.norteto.dask.cloud2ecr;

/**
 * Only static string constants; nothing here is created or computed.
 */
public class ICGActions {

    //Fiscal Actions
    //Init
    public static final String INITIALIZE = "icg.actions.fiscalPrinter.INITIALIZE";
    /**
     * Every fiscal-printer name shares the prefix icg.actions.fiscalPrinter. followed by the
     * action in upper case.
     */
    public static final String LOGIN = "icg.actions.fiscalPrinter.LOGIN";
    public static final String LOGOUT = "icg.actions.fiscalPrinter.LOGOUT";
    public static final String FINALIZE = "icg.actions.fiscalPrinter.FINALIZE";
    public static final String SHOW_SETUP_SCREEN = "icg.actions.fiscalPrinter.SHOW_SETUP_SCREEN";
    public static final String SHOW_REPORTS_SCREEN = "icg.actions.fiscalPrinter.SHOW_REPORTS_SCREEN";
    public static final String GET_VERSION = "icg.actions.fiscalPrinter.GET_VERSION";
    public static final String GET_BEHAVIOR = "icg.actions.fiscalPrinter.GET_BEHAVIOR";

    //Sales
    public static final String SALE = "icg.actions.fiscalPrinter.SALE";
    public static final String SUBTOTAL = "icg.actions.fiscalPrinter.SUBTOTAL";
    public static final String VOID_SALE = "icg.actions.fiscalPrinter.VOID_SALE";
    public static final String GET_CUSTOMER = "icg.actions.fiscalPrinter.GET_CUSTOMER";
    public static final String PRINT_COPY = "icg.actions.fiscalPrinter.PRINT_COPY";
    public static final String PRINT_ORDER_TICKETS = "icg.actions.fiscalPrinter.PRINT_ORDER_TICKETS";

    //One time requests
    public static final String CASH_IN = "icg.actions.fiscalPrinter.CASH_IN";
    public static final String CASH_OUT = "icg.actions.fiscalPrinter.CASH_OUT";
    public static final String OPEN_CASH_DRAWER = "icg.actions.fiscalPrinter.OPEN_CASH_DRAWER";
    public static final String CHANGE_TABLE = "icg.actions.fiscalPrinter.CHANGE_TABLE";
    public static final String X_REPORT = "icg.actions.fiscalPrinter.X_REPORT";
    public static final String Z_REPORT = "icg.actions.fiscalPrinter.Z_REPORT";
    public static final String MONTHLY_CASHCOUNT = "icg.actions.fiscalPrinter.MONTHLY_CASHCOUNT";
    public static final String DAILY_CASHCOUNT = "icg.actions.fiscalPrinter.DAILY_CASHCOUNT";
    public static final String CHECK_CONNECTION = "icg.actions.fiscalPrinter.CHECK_CONECTION";

    //Cloud 2 EFT specific
    public static final String EFT_INITIALIZE = "icg.actions.electronicpayment.Cloud2EFT.INITIALIZE";
    /**
     * This payment group uses the prefix icg.actions.electronicpayment.Cloud2EFT.; GET_VERSION is
     * held in EFT_GETVERSION.
     */
    public static final String EFT_FINALIZE = "icg.actions.electronicpayment.Cloud2EFT.FINALIZE";
    public static final String EFT_GETVERSION = "icg.actions.electronicpayment.Cloud2EFT.GET_VERSION";
    public static final String EFT_SHOW_SETUP_SCREEN = "icg.actions.electronicpayment.Cloud2EFT.SHOW_SETUP_SCREEN";
    public static final String EFT_GETBEHAVIOR = "icg.actions.electronicpayment.Cloud2EFT.GET_BEHAVIOR";
    public static final String EFT_TRANSACTION = "icg.actions.electronicpayment.Cloud2EFT.TRANSACTION";
    public static final String EFT_GET_CUSTOM_PARAMS = "icg.actions.electronicpayment.Cloud2EFT.GET_CUSTOM_PARAMS";


    //ICG EFT specific
    public static final String EFT_ICG_GETBEHAVIOR = "icg.actions.electronicpayment.ICG.GET_BEHAVIOR";
    /**
     * This group differs from the one above only in the segment after electronicpayment, and
     * defines just two actions.
     */
    public static final String EFT_ICG_TRANSACTION = "icg.actions.electronicpayment.ICG.TRANSACTION";

    //Hotel specific fiscal Actions
    public static final String HOTEL_INITIALIZE = "icg.actions.hotel.FrontHotelConnector.INITIALIZE";
    /**
     * Hotel names share the prefix icg.actions.hotel.FrontHotelConnector. and are sent as exact
     * strings.
     */
    public static final String HOTEL_FINALIZE = "icg.actions.hotel.FrontHotelConnector.FINALIZE";
    public static final String HOTEL_REGIME_HOTEL = "icg.actions.hotel.FrontHotelConnector.REGIME_HOTEL";
    public static final String HOTEL_SEND_DOCUMENT = "icg.actions.hotel.FrontHotelConnector.SEND_DOCUMENT";
    public static final String HOTEL_CHARGE_ROOM = "icg.actions.hotel.FrontHotelConnector.CHARGE_ROOM";
    public static final String HOTEL_GET_BEHAVIOR = "icg.actions.hotel.FrontHotelConnector.GET_BEHAVIOR";
    public static final String HOTEL_GET_VERSION = "icg.actions.hotel.FrontHotelConnector.GET_VERSION";
    /**
     * Unlike the other setup-screen constants, this value ends in CONFIG, not SHOW_SETUP_SCREEN.
     */
    public static final String SHOW_HOTEL_SETUP_SCREEN = "icg.actions.hotel.FrontHotelConnector.CONFIG";
}
