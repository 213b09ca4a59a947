/*
 * Stores and reads the app's configuration in Android SharedPreferences through static methods.
 * Each setter stages a value into the shared static editor. Each getter reads the committed store
 * through MainActivity.Preferences and falls back to a per-key default. Nothing a setter stages is
 * persisted, or seen by any getter, until saveSettings commits the editor, so editor must be
 * assigned before the first setter runs and saveSettings must follow a batch of changes.
 * Structured values such as lists, login records and transaction records are turned into JSON text
 * with Gson on write and parsed back on read, while setProviderLoginResponse bypasses the shared
 * editor and commits at once.
 */
package com.norteto.dask.cloud2ecr;

import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.norteto.dask.cloud2ecr.Ecr.EcrType;
import com.norteto.dask.cloud2ecr.Ecr.Printer;
import com.norteto.dask.cloud2ecr.Ecr.provider.issuer;
import com.norteto.dask.cloud2ecr.EftPos.EftPosDeviceSettings;
import com.norteto.dask.cloud2ecr.EftPos.PosDeviceType;
import com.norteto.dask.cloud2ecr.EftPos.PosTransactionResponse;
import com.norteto.dask.cloud2ecr.EftPos.SumUp.SumUpReader;
import com.norteto.dask.cloud2ecr.EftPos.WebEcr.WebEcrLoginResponse;

import java.lang.reflect.Type;
import java.util.List;

/**
 * Every value lives in the preference store under the literal key strings below, and a key's exact
 * spelling, including case (printBillOnTableClose versus PrintX), is all that ties a setter to its
 * getter and to data saved by earlier runs. Changing a key string makes its getter return the
 * default for values already on the device.
 */
public class Settings {

    /**
     * Shared by all setters and never assigned in this class, so it must be set from outside
     * before any setter is called, or the first put throws NullPointerException. It must come from
     * the same preferences object the getters read, or committed writes land where no getter
     * looks.
     */
    public static SharedPreferences.Editor editor;

    /**
     * Only stages the address, so getEcrIP called before saveSettings still returns the previously
     * committed value, or the empty default on a fresh store.
     */
    public static void setEcrIP(String ecrIP) {
        editor.putString("EcrIP", ecrIP);
    }

    public static String getEcrIP() {
        // Returns an empty string rather than null when the key was never saved, so callers can
        // test isEmpty.
        return MainActivity.Preferences.getString("EcrIP", "");
    }

    public static void setMyDataURL(String myDataURL) {
        editor.putString("MyDataURL", myDataURL);
    }

    public static String getMyDataURL() {
        return MainActivity.Preferences.getString("MyDataURL", "");
    }

    public static void setMyDataUser(String user) {
        editor.putString("MyDataUser", user);
    }

    public static String getMyDataUser() {
        return MainActivity.Preferences.getString("MyDataUser", "");
    }

    public static void setPaymentType(String paymentType) {
        editor.putString("PaymentType", paymentType);
    }

    public static String getPaymentType() {
        // Unlike most string settings, the default here is a fixed non-empty text, so a fresh
        // store reads that text instead of an empty value.
        return MainActivity.Preferences.getString("PaymentType", "Κλείσιμο");
    }

    public static void setPrinterIP(String printerIP) {
        editor.putString("PrinterIP", printerIP);
    }

    public static String getPrinterIP() {
        return MainActivity.Preferences.getString("PrinterIP", "");
    }

    public static void setQrServer(String qrServer) {
        editor.putString("QrServer", qrServer);
    }

    public static String getQrServer() {
        return MainActivity.Preferences.getString("QrServer", "");
    }

    public static void setRbsFileOutputFolder(String rbsFileOutputFolder) {
        editor.putString("RbsFileOutputFolder", rbsFileOutputFolder);
    }

    public static String getRbsFileOutputFolder() {
        return MainActivity.Preferences.getString("RbsFileOutputFolder", "");
    }

    public static void setRbsFileUsername(String value) {
        editor.putString("RbsFileUsername", value);
    }

    public static String getRbsFileUsername() {
        return MainActivity.Preferences.getString("RbsFileUsername", "");
    }

    public static void setRbsFilePassword(String value) {
        editor.putString("RbsFilePassword", value);
    }

    public static String getRbsFilePassword() {
        return MainActivity.Preferences.getString("RbsFilePassword", "");
    }

    public static void setMyDataApiKey(String apiKey) {
        editor.putString("MyDataApiKey", apiKey);
    }

    public static String getMyDataApiKey() {
        return MainActivity.Preferences.getString("MyDataApiKey", "");
    }

    public static void setPrintX(boolean printX) {
        editor.putBoolean("PrintX", printX);
    }

    /**
     * Returns false when the key is missing, and getBoolean throws ClassCastException if this key
     * was ever written with a non-boolean type.
     */
    public static boolean getPrintX() {
        return MainActivity.Preferences.getBoolean("PrintX", false);
    }

    public static void setPrintZ(boolean printZ) {
        editor.putBoolean("PrintZ", printZ);
    }

    public static boolean getPrintZ() {
        return MainActivity.Preferences.getBoolean("PrintZ", false);
    }

    /**
     * Stores the number exactly as given and increments nothing, so a caller reads it, derives the
     * next value and sets it back. The change survives only if saveSettings follows before the
     * process ends.
     */
    public static void setLastTransferId(int lastTransferId) {
        editor.putInt("LastTransferId", lastTransferId);
    }

    public static int getLastTransferId() {
        // Returns 0 on a fresh store, and getInt throws ClassCastException if the key holds a
        // value of another type.
        return MainActivity.Preferences.getInt("LastTransferId", 0);
    }

    public static void setLastDiscountOrderTicketId(int lastDiscountOrderTicketId) {
        editor.putInt("LastDiscountOrderTicketId", lastDiscountOrderTicketId);
    }

    public static int getLastDiscountOrderTicketId() {
        return MainActivity.Preferences.getInt("LastDiscountOrderTicketId", 0);
    }

    public static void setPrintOrderTicket(boolean printOrderTicket) {
        editor.putBoolean("PrintOrderTicket", printOrderTicket);
    }

    public static boolean getPrintOrderTicket() {
        return MainActivity.Preferences.getBoolean("PrintOrderTicket", false);
    }

    public static void setSignboxOutOfOrder(boolean signboxOutOfOrder) {
        editor.putBoolean("SignboxOutOfOrder", signboxOutOfOrder);
    }

    public static boolean getSignboxOutOfOrder() {
        return MainActivity.Preferences.getBoolean("SignboxOutOfOrder", false);
    }

    public static void setEcrPort(int newPort) {
        editor.putInt("EcrPort", newPort);
    }

    public static int getEcrPort() {
        // Returns 0 when never saved, which callers must treat as unset, since no connection can
        // be made to port 0.
        return MainActivity.Preferences.getInt("EcrPort", 0);
    }

    /**
     * VAT rates are stored as text and parsed only on read, so whatever string is staged here is
     * written without any numeric check.
     */
    public static void setVatA(String newRate) {
        editor.putString("VatA", newRate);
    }

    public static double getVatA() {
        // Parses on every call, so "13.00" gives 13.0 and a stored "6" gives 6.0. Text with a
        // decimal comma such as "6,00", or any non-numeric value, throws NumberFormatException
        // from this getter rather than at save time.
        return Double.parseDouble(MainActivity.Preferences.getString("VatA", "6.00"));
    }

    public static void setVatB(String newRate) {
        editor.putString("VatB", newRate);
    }

    public static double getVatB() {
        // Default text "13.00" parses to 13.0, and a bad stored value fails here just as in
        // getVatA.
        return Double.parseDouble(MainActivity.Preferences.getString("VatB", "13.00"));
    }

    public static void setVatC(String newRate) {
        editor.putString("VatC", newRate);
    }

    public static double getVatC() {
        // Default "24.00" yields 24.0 when the key is missing.
        return Double.parseDouble(MainActivity.Preferences.getString("VatC", "24.00"));
    }

    public static void setVatD(String newRate) {
        editor.putString("VatD", newRate);
    }

    public static double getVatD() {
        // Default "36.00" yields 36.0 when the key is missing.
        return Double.parseDouble(MainActivity.Preferences.getString("VatD", "36.00"));
    }

    public static void setVatE(String newRate) {
        editor.putString("VatE", newRate);
    }

    public static double getVatE() {
        // Default "0.00" parses to 0.0, so this rate is zero until configured.
        return Double.parseDouble(MainActivity.Preferences.getString("VatE", "0.00"));
    }

    /**
     * The text must be exactly the name of an EcrType constant, matching case, because getEcrType
     * turns it back into the enum with valueOf.
     */
    public static void setEcrType(String newEcrType) {
        editor.putString("EcrType", newEcrType);
    }

    public static EcrType getEcrType() {
        // valueOf throws IllegalArgumentException for any stored text that names no constant, such
        // as a lower-case spelling. When nothing is stored it reads the default name, which
        // therefore has to remain a constant of EcrType.
        return EcrType.valueOf(MainActivity.Preferences.getString("EcrType", "RBSSignBox"));
    }

    public static void setTaxID13(int value) {
        editor.putInt("TaxID13", value);
    }

    public static int getTaxID13() {
        // Defaults to 1, while getTaxID24 defaults to 2 and getTaxBagID to 3, so the three ids
        // differ until someone sets them.
        return MainActivity.Preferences.getInt("TaxID13", 1);
    }

    public static void setTaxID24(int value) {
        editor.putInt("TaxID24", value);
    }

    public static int getTaxID24() {
        return MainActivity.Preferences.getInt("TaxID24", 2);
    }

    public static void setTaxBagID(int value) {
        editor.putInt("TaxBagID", value);
    }

    public static int getTaxBagID() {
        return MainActivity.Preferences.getInt("TaxBagID", 3);
    }

    public static void setMyDataBranch(int value) {
        editor.putInt("MyDataBranch", value);
    }

    public static int getMyDataBranch() {
        // Returns 0 when never saved.
        return MainActivity.Preferences.getInt("MyDataBranch", 0);
    }

    /**
     * Returns a fixed non-empty default message, so callers get printable text even if the user
     * never entered one.
     */
    public static String getOutOfOrderMessage() { return MainActivity.Preferences.getString("OutOfOrderMessage", "ΧΩΡΙΣ ΣΗΜΑΝΣΗ ΛΟΓΩ ΒΛΑΒΗΣ"); }

    public static void setOutOfOrderMessage(String message) {
        editor.putString("OutOfOrderMessage", message);
    }

    public static void setUseMyData(boolean useMyData) {
        editor.putBoolean("UseMyData", useMyData);
    }

    public static boolean getUseMyData() {
        return MainActivity.Preferences.getBoolean("UseMyData", false);
    }

    public static void setIsTelecomandaVersion(boolean isTelecomandaVersion) {
        editor.putBoolean("IsTelecomandaVersion", isTelecomandaVersion);
    }

    public static boolean getIsTelecomandaVersion() {
        return MainActivity.Preferences.getBoolean("IsTelecomandaVersion", false);
    }

    public static void setUseDeveloperMyData(boolean useDeveloperMyData) {
        editor.putBoolean("UseDeveloperMyData", useDeveloperMyData);
    }

    public static boolean getUseDeveloperMyData() {
        return MainActivity.Preferences.getBoolean("UseDeveloperMyData", false);
    }

    public static void setConfirmReceipt(boolean confirmReceipt) {
        editor.putBoolean("ConfirmReceipt", confirmReceipt);
    }

    public static boolean getConfirmReceipt() {
        return MainActivity.Preferences.getBoolean("ConfirmReceipt", false);
    }

    public static void setProviderLoginResponse(String jsonSerializedProviderLoginResponse) {
        // Unlike the other setters, this one opens its own Editor through edit() and commits
        // immediately, so the value is persisted and readable without saveSettings. It neither
        // commits nor discards what is pending in the shared editor, and it works even when editor
        // has not been assigned. It takes text the caller has already serialized, instead of
        // serializing an object itself.
        MainActivity.Preferences.edit().putString("ProviderLoginResponse", jsonSerializedProviderLoginResponse).commit();
    }

    public static String getProviderLoginResponse() {
        // Returns the raw JSON text, or an empty string when nothing is stored, and leaves parsing
        // to the caller.
        return MainActivity.Preferences.getString("ProviderLoginResponse", "");
    }

    public static void setProviderEMail(String eMail) {
        editor.putString("ProviderEMail", eMail);
    }

    public static String getProviderEMail() {
        return MainActivity.Preferences.getString("ProviderEMail", "");
    }

    public static void setProviderPassword(String password) {
        editor.putString("ProviderPassword", password);
    }

    public static String getProviderPassword() {
        return MainActivity.Preferences.getString("ProviderPassword", "");
    }

    public static void setProviderApi(String api) {
        editor.putString("ProviderApi", api);
    }

    public static String getProviderApi() {
        return MainActivity.Preferences.getString("ProviderApi", "");
    }

    public static void setPrintBillOnTableClose(boolean printBillOnTableClose) {
        editor.putBoolean("printBillOnTableClose", printBillOnTableClose);
    }

    public static boolean getPrintBillOnTableClose() {
        return MainActivity.Preferences.getBoolean("printBillOnTableClose", false);
    }

    public static void setOutOfOrderInCaseOfError(boolean outOfOrderInCaseOfError) {
        editor.putBoolean("outOfOrderInCaseOfError", outOfOrderInCaseOfError);
    }

    public static boolean getOutOfOrderInCaseOfError() {
        return MainActivity.Preferences.getBoolean("outOfOrderInCaseOfError", false);
    }

    public static void setCheckServiceType(boolean checkServiceType) {
        editor.putBoolean("checkServiceType", checkServiceType);
    }

    public static boolean getCheckServiceType() {
        // One of only two boolean settings here that default to true, so this check stays on until
        // it is explicitly turned off and saved.
        return MainActivity.Preferences.getBoolean("checkServiceType", true);
    }

    public static void setUseParochosDev(boolean useParochosDev) {
        editor.putBoolean("useParochosDev", useParochosDev);
    }

    public static boolean getUseParochosDev() {
        return MainActivity.Preferences.getBoolean("useParochosDev", false);
    }

    public static void setBillPrinterIp(String billPrinterIp) {
        editor.putString("billPrinterIp", billPrinterIp);
    }

    public static String getBillPrinterIp() {
        return MainActivity.Preferences.getString("billPrinterIp", "");
    }

    public static void setUseBnB(boolean useBnB) {
        editor.putBoolean("useBnB", useBnB);
    }

    public static boolean getUseBnB() {
        return MainActivity.Preferences.getBoolean("useBnB", false);
    }

    public static void setBnBServer(String bnbServer) {
        editor.putString("bnBServer", bnbServer);
    }

    public static String getBnBServer() {
        return MainActivity.Preferences.getString("bnBServer", "");
    }

    public static void setBnBUser(String bnbUser) {
        editor.putString("bnBUser", bnbUser);
    }

    public static String getBnBUser() {
        return MainActivity.Preferences.getString("bnBUser", "");
    }

    public static void setBnBPassword(String bnbPassword) {
        editor.putString("bnBPassword", bnbPassword);
    }

    public static String getBnBPassword() {
        return MainActivity.Preferences.getString("bnBPassword", "");
    }

    public static void setPrintTicketPerItemOnUsb(boolean setPrintTicketPerItemOnUsb) {
        editor.putBoolean("printTicketPerItemOnUsb", setPrintTicketPerItemOnUsb);
    }

    public static boolean getPrintTicketPerItemOnUsb() { return MainActivity.Preferences.getBoolean("printTicketPerItemOnUsb", false);
    }

    public static void setPosDeviceIp(String posDeviceIp) {
        editor.putString("PosDeviceIp", posDeviceIp);
    }

    public static String getPosDeviceIp() {
        return MainActivity.Preferences.getString("PosDeviceIp", "");
    }

    public static void setPosDevicePort(int posDevicePort) {
        editor.putInt("PosDevicePort", posDevicePort);
    }

    public static int getPosDevicePort() {
        // Returns 0 when never saved, like the ECR port.
        return MainActivity.Preferences.getInt("PosDevicePort", 0);
    }

    public static void setLastSpecialSaleId(int lastSpecialSaleId) {
        editor.putInt("LastSpecialSaleId", lastSpecialSaleId);
    }

    public static int getLastSpecialSaleId() {
        // Returns 0 on a fresh store, and like the other id counters it only changes when a caller
        // sets it and saveSettings runs.
        return MainActivity.Preferences.getInt("LastSpecialSaleId", 0);
    }

    /**
     * Same rule as setEcrType: the text must be an exact PosDeviceType constant name, or a later
     * getPosDeviceType call fails.
     */
    public static void setPosDeviceType(String posDeviceType) {
        editor.putString("PosDeviceType", posDeviceType);
    }

    public static PosDeviceType getPosDeviceType() {
        // Throws IllegalArgumentException if the stored name matches no constant, and reads a
        // fixed default name when nothing has been saved.
        return PosDeviceType.valueOf(MainActivity.Preferences.getString("PosDeviceType", "Cardlink"));
    }

    public static void setPrintReceipt(boolean printReceipt) {
        editor.putBoolean("PrintReceipt", printReceipt);
    }

    public static boolean getPrintReceipt() {
        return MainActivity.Preferences.getBoolean("PrintReceipt", false);
    }

    public static void setUsername(String username) {
        editor.putString("Username", username);
    }

    public static String getUsername() {
        return MainActivity.Preferences.getString("Username", "");
    }

    public static void setPassword(String password) {
        editor.putString("Password", password);
    }

    public static String getPassword() {
        return MainActivity.Preferences.getString("Password", "");
    }

    public static void setEpayTerminalID(String epayTerminalID) {
        editor.putString("EpayTerminalID", epayTerminalID);
    }

    public static String getEpayTerminalID() {
        return MainActivity.Preferences.getString("EpayTerminalID", "");
    }

    public static void setTerminalID(String terminalID) {
        editor.putString("TerminalID", terminalID);
    }

    public static String getTerminalID() {
        return MainActivity.Preferences.getString("TerminalID", "");
    }

    public static void setWebEcrToken(String webEcrToken) {
        editor.putString("WebEcrToken", webEcrToken);
    }

    public static String getWebEcrToken() {
        return MainActivity.Preferences.getString("WebEcrToken", "");
    }

    public static void setWebEcrAuthorizationCode(String webEcrAuthorizationCode) {
        editor.putString("WebEcrAuthorizationCode", webEcrAuthorizationCode);
    }

    public static String getWebEcrAuthorizationCode() {
        return MainActivity.Preferences.getString("WebEcrAuthorizationCode", "");
    }

    public static void setWebEcrLogin(WebEcrLoginResponse webEcrLoginResponse) {
        // Gson writes the object's fields as JSON, and a null argument becomes the text "null",
        // which getWebEcrLogin parses back to null.
        String webEcrJson = new Gson().toJson(webEcrLoginResponse);
        editor.putString("WebEcrLogin", webEcrJson);
    }

    public static WebEcrLoginResponse getWebEcrLogin() {
        String webEcrLoginJson = MainActivity.Preferences.getString("WebEcrLogin", "");
        // With nothing saved the string is empty, and Gson's fromJson returns null for empty
        // input, so callers must handle a null login. Malformed stored JSON throws
        // JsonSyntaxException instead.
        return new Gson().fromJson(webEcrLoginJson, WebEcrLoginResponse.class);
    }

    public static void setIssuer(issuer issuer) {
        String issuerJson = new Gson().toJson(issuer);
        editor.putString("Issuer", issuerJson);
    }

    public static issuer getIssuer() {
        String issuerJson = MainActivity.Preferences.getString("Issuer", "");

        // Returns null for the empty case before Gson is reached, which covers the empty default
        // read when the key was never written.
        if (issuerJson == null || issuerJson.isEmpty())
            return null;

        return new Gson().fromJson(issuerJson, issuer.class);
    }

    public static void setLastCancelOrderTicketId(int lastCancelOrderTicketId) {
        editor.putInt("LastCancelOrderTicketId", lastCancelOrderTicketId);
    }

    public static int getLastCancelOrderTicketId() {
        // Returns 0 when never saved.
        return MainActivity.Preferences.getInt("LastCancelOrderTicketId", 0);
    }

    public static void setLastZeroAmountReceiptId(int lastZeroAmountReceiptId) {
        editor.putInt("LastZeroAmountReceiptId", lastZeroAmountReceiptId);
    }

    public static int getLastZeroAmountReceiptId() {
        // Returns 0 when never saved.
        return MainActivity.Preferences.getInt("LastZeroAmountReceiptId", 0);
    }

    public static void setEftPosDevicesSettings(List<EftPosDeviceSettings> eftPosDevicesSettings) {
        // Stores the whole list as one JSON array string, so each call replaces the saved list
        // entirely, and there is no update of a single item.
        String eftPosDevicesSettingsJson = new Gson().toJson(eftPosDevicesSettings);
        editor.putString("EftPosDevicesSettings", eftPosDevicesSettingsJson);
    }

    public static List<EftPosDeviceSettings> getEftPosDevicesSettings() {
        String eftPosDevicesSettingsJson = MainActivity.Preferences.getString("EftPosDevicesSettings", "");
        // The anonymous TypeToken subclass keeps the generic element type at runtime, so Gson
        // builds EftPosDeviceSettings objects. Parsing with a raw List would give map objects
        // instead.
        Type type = new TypeToken<List<EftPosDeviceSettings>>(){}.getType();
        // Returns null, not an empty list, when nothing is saved, because the default "" parses to
        // null. Callers must null-check before iterating.
        return new Gson().fromJson(eftPosDevicesSettingsJson, type);
    }

    public static void setPosTransactionResponses(List<PosTransactionResponse> posTransactionResponses) {
        String posTransactionResponsesJson = new Gson().toJson(posTransactionResponses);
        // Rewrites the whole JSON array on every call, so adding one response means reading the
        // list, appending to it and setting it back.
        editor.putString("PosTransactionResponses", posTransactionResponsesJson);
    }

    public static List<PosTransactionResponse> getPosTransactionResponses() {
        String posTransactionResponsesJson = MainActivity.Preferences.getString("PosTransactionResponses", "");
        Type type = new TypeToken<List<PosTransactionResponse>>(){}.getType();
        // Returns null when the key was never written, like the other list getters.
        return new Gson().fromJson(posTransactionResponsesJson, type);
    }

    /**
     * Writes the same "LogLevel" key that getLogLevel reads, whatever the method's spelling.
     */
    public static void setLogLeve(String logLevel) {
        editor.putString("LogLevel", logLevel);
    }

    public static String getLogLevel() {
        // Returns the text "ERROR" when no level was saved.
        return MainActivity.Preferences.getString("LogLevel", "ERROR");
    }

    public static void setShopName(String shopName) {
        editor.putString("ShopName", shopName);
    }

    public static String getShopName() {
        return MainActivity.Preferences.getString("ShopName", "");
    }

    public static void setPosId(int posId) {
        editor.putInt("PosId", posId);
    }

    public static int getPosId() {
        // Returns 0 when never saved.
        return MainActivity.Preferences.getInt("PosId", 0);
    }

    public static void setHioposVersion(String hioposVersion) {
        editor.putString("HioposVersion", hioposVersion);
    }

    public static String getHioposVersion() {
        return MainActivity.Preferences.getString("HioposVersion", "");
    }

    public static void setWorldlineToken(String worldlineToken) {
        editor.putString("WorldlineToken", worldlineToken);
    }

    public static String getWorldlineToken() {
        return MainActivity.Preferences.getString("WorldlineToken", "");
    }

    public static void setPointOfServices(List<String> pointOfServices) {
        String pointOfServicesJson = new Gson().toJson(pointOfServices);
        // Serializes the strings as a JSON array, so an empty list is stored as "[]" and reads
        // back as an empty list rather than null.
        editor.putString("PointOfServices", pointOfServicesJson);
    }

    public static List<String> getPointOfServices() {
        String pointOfServicesJson = MainActivity.Preferences.getString("PointOfServices", "");
        Type type = new TypeToken<List<String>>(){}.getType();
        // Returns null only when the key was never written or holds the empty string.
        return new Gson().fromJson(pointOfServicesJson, type);
    }

    public static void setLastNovitusDocumentNumber(String lastDocumentNumber) {
        editor.putString("LastNovitusDocumentNumber", lastDocumentNumber);
    }

    public static String getLastNovitusDocumentNumber() {
        // Unlike the int counters, this number is kept as text, so it is stored and returned
        // exactly as passed, without parsing.
        return MainActivity.Preferences.getString("LastNovitusDocumentNumber", "");
    }

    public static void setLastProviderSignature(String lastProviderSignature) {
        // A null argument is stored as the empty string, so the getter afterwards returns ""
        // exactly as if nothing had ever been saved.
        if (lastProviderSignature == null) {
            lastProviderSignature = "";
        }
        editor.putString("LastProviderSignature", lastProviderSignature);
    }

    public static String getLastProviderSignature() {
        return MainActivity.Preferences.getString("LastProviderSignature", "");
    }

    public static void setLastPosTransactionResponse(PosTransactionResponse posTransactionResponse) {
        // Clearing with null stores "" rather than the JSON text "null", and
        // getLastPosTransactionResponse still reads that back as null through Gson's empty-input
        // rule.
        if (posTransactionResponse == null) {
            editor.putString("LastPosTransactionResponse", "");
        } else {
            String posTransactionResponseJson = new Gson().toJson(posTransactionResponse);
            editor.putString("LastPosTransactionResponse", posTransactionResponseJson);
        }
    }

    public static PosTransactionResponse getLastPosTransactionResponse() {
        String posTransactionResponseJson = MainActivity.Preferences.getString("LastPosTransactionResponse", "");
        // The TypeToken here wraps a plain, non-generic class, so it gives Gson the same target as
        // PosTransactionResponse.class would.
        Type type = new TypeToken<PosTransactionResponse>(){}.getType();
        // Returns null when the value is empty, whether never saved or cleared by passing null to
        // the setter.
        return new Gson().fromJson(posTransactionResponseJson, type);
    }

    public static void setHioposAuthToken(String hioposAuthToken) {
        editor.putString("HioposAuthToken", hioposAuthToken);
    }

    public static String getHioposAuthToken() {
        return MainActivity.Preferences.getString("HioposAuthToken", "");
    }

    public static void setHioposServerAddress(String hioposServerAddress) {
        editor.putString("HioposServerAddress", hioposServerAddress);
    }

    public static String getHioposServerAddress() {
        return MainActivity.Preferences.getString("HioposServerAddress", "");
    }

    /**
     * Stages empty strings for both the token and the server address, so both getters read "" as
     * on a fresh store. This takes effect only after saveSettings commits, and until then the old
     * values stay readable.
     */
    public static void clearHioposAuthToken() {
        editor.putString("HioposAuthToken", "");
        editor.putString("HioposServerAddress", "");
    }

    public static boolean getCloud2EcrPrintReceipt() {
        // Returns false when the key is missing.
        return MainActivity.Preferences.getBoolean("Cloud2EcrPrintReceipt", false);
    }

    public static void setCloud2EcrPrintReceipt(boolean value) {
        editor.putBoolean("Cloud2EcrPrintReceipt", value);
    }

    public static List<Printer> getPrinters() {
        String printersJson = MainActivity.Preferences.getString("Printers", "");
        Type type = new TypeToken<List<Printer>>(){}.getType();
        // Returns null when no printers were ever saved, so callers must handle a missing list
        // separately from an empty one.
        return new Gson().fromJson(printersJson, type);
    }

    public static void setPrinters(List<Printer> value) {
        // Replaces the whole stored printer list with the given one, and a null list is written as
        // the text "null", which reads back as null.
        String printersJson = new Gson().toJson(value);
        editor.putString("Printers", printersJson);
    }

    public static void setHioposApiUsername(String hioposApiUsername) {
        editor.putString("HioposApiUsername", hioposApiUsername);
    }

    public static String getHioposApiUsername() {
        return MainActivity.Preferences.getString("HioposApiUsername", "");
    }

    public static void setHioposApiPassword(String hioposApiPassword) {
        editor.putString("HioposApiPassword", hioposApiPassword);
    }

    public static String getHioposApiPassword() {
        return MainActivity.Preferences.getString("HioposApiPassword", "");
    }

    public static void setConnectWithHotelizer(boolean value) {
        editor.putBoolean("ConnectWithHotelizer", value);
    }

    public static boolean getConnectWithHotelizer() {
        // Returns false until enabled and saved.
        return MainActivity.Preferences.getBoolean("ConnectWithHotelizer", false);
    }

    public static void setHotelizerUsername(String value) {
        editor.putString("HotelizerUsername", value);
    }

    public static String getHotelizerUsername() {
        return MainActivity.Preferences.getString("HotelizerUsername", "");
    }

    public static void setHotelizerPassword(String value) {
        editor.putString("HotelizerPassword", value);
    }

    public static String getHotelizerPassword() {
        return MainActivity.Preferences.getString("HotelizerPassword", "");
    }

    /**
     * Returns the value it was given, so a caller can stage and use the flag in one expression.
     * The return says nothing about whether the value was saved.
     */
    public static boolean setConnectWithStiq(boolean value) {
        editor.putBoolean("ConnectWithStiq", value);
        return value;
    }

    public static boolean getConnectWithStiq() {
        return MainActivity.Preferences.getBoolean("ConnectWithStiq", false);
    }

    public static void setFiscalId(String value) {
        editor.putString("FiscalId", value);
    }

    public static String getFiscalId() {
        return MainActivity.Preferences.getString("FiscalId", "");
    }

    public static void setFiscalName(String value) {
        editor.putString("FiscalName", value);
    }

    public static String getFiscalName() {
        return MainActivity.Preferences.getString("FiscalName", "");
    }

    public static void setFiscalEmail(String value) {
        editor.putString("FiscalEmail", value);
    }

    public static String getFiscalEmail() {
        return MainActivity.Preferences.getString("FiscalEmail", "");
    }

    public static void setCompanyId(String value) {
        editor.putString("CompanyId", value);
    }

    public static String getCompanyId() {
        return MainActivity.Preferences.getString("CompanyId", "");
    }

    public static void setHioposServerBaseUrl(String value) {
        editor.putString("HioposServerBaseUrl", value);
    }

    public static String getHioposServerBaseUrl() {
        return MainActivity.Preferences.getString("HioposServerBaseUrl", "");
    }

    public static void setPosName(String value) {
        editor.putString("PosName", value);
    }

    public static String getPosName() {
        return MainActivity.Preferences.getString("PosName", "");
    }

    public static void setAppName(String value) {
        editor.putString("AppName", value);
    }

    public static String getAppName() {
        return MainActivity.Preferences.getString("AppName", "");
    }

    public static void setSelectDeliveryType(boolean value) {
        editor.putBoolean("SelectDeliveryType", value);
    }

    public static boolean getSelectDeliveryType() {
        // Returns false when the key is missing.
        return MainActivity.Preferences.getBoolean("SelectDeliveryType", false);
    }

    public static void setSumUpReaders(List<SumUpReader> value) {
        // Serializes the reader list as one JSON array, replacing any previously staged or saved
        // list under the same key.
        String value1 = new Gson().toJson(value);
        editor.putString("SumUpReaders", value1);
    }

    public static List<SumUpReader> getSumUpReaders() {
        String value1 = MainActivity.Preferences.getString("SumUpReaders", "");
        Type type = new TypeToken<List<SumUpReader>>(){}.getType();
        // Returns null when nothing has been saved, and the TypeToken makes Gson build SumUpReader
        // elements rather than maps.
        return new Gson().fromJson(value1, type);
    }

    public static boolean getUseFilesForXml() {
        // The second boolean here that defaults to true, so file-based handling applies until it
        // is switched off and saved.
        return MainActivity.Preferences.getBoolean("UseFilesForXml", true);
    }

    public static void setUseFilesForXml(boolean value) {
        editor.putBoolean("UseFilesForXml", value);
    }

    /**
     * Writes every pending change from the shared editor in one synchronous commit on the calling
     * thread, after which all getters see them. The boolean result of commit is not returned to
     * callers, and a setter call made without this method leaves its value unsaved.
     */
    public static void saveSettings() {
        editor.commit();
    }
}
