/*
 * Defines the operations every device backend provides, and the public state shared between a
 * backend and its callers. Configuration arrives through the constructor (address, port and the
 * two out-of-order flags) and through fields such as SharedFileUsername. Results and failures
 * travel back through public fields such as ErrorMessage and BehaviorXmlString, not only through
 * return values. Subclasses supply the connection handling and each device operation.
 */
package com.norteto.dask.cloud2ecr.Ecr;

import android.content.Intent;

import com.norteto.dask.cloud2ecr.Ecr.provider.PaymentResponse;
import com.norteto.dask.cloud2ecr.Ecr.provider.Table;
import com.norteto.dask.cloud2ecr.Hotelizer.HotelizerResult;
import com.norteto.dask.cloud2ecr.ICG.entities.Document;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.List;

public abstract class Ecr {
    /**
     * Set by a backend when an operation fails; for example, Client sets "No response" when
     * nothing arrives. Read it after a false return.
     */
    public String ErrorMessage;
    /**
     * The constructor replaces these defaults. EcrFactory passes an empty address and port 0 to
     * RbsFile and WindowsSignbox, and a service base URL with port 0 to Provider.
     */
    public String Ip ="";
    public int Port=0;
    public String AuthenticationCode;
    public String Uid;
    public String EcrToken;
    public String TransactionID;
    public String QrResult;
    public String NspCode;
    public HotelizerResult HotelizerResult;
    public String SignResult;
    /**
     * Client.GetBehavior fills this with the raw reply text.
     */
    public String BehaviorXmlString;
    public String SharedFileUsername;
    public String SharedFilePassword;
    public String SharedFileOutputFolder;
    public boolean OutOfOrder;
    public boolean OutOfOrderInCaseOfError;

    public Ecr(String ip,int port,boolean outOfOrder,boolean outOfOrderInCaseOfError){
        Ip = ip;
        Port = port;
        OutOfOrder = outOfOrder;
        OutOfOrderInCaseOfError = outOfOrderInCaseOfError;
    }
    /**
     * Subclasses call these around each exchange; Client opens one connection per operation and
     * closes it in a finally block.
     */
    protected abstract void OpenConnection() throws UnknownHostException, IOException;
    protected abstract void CloseConnection();
    public abstract boolean OpenCashDrawer() throws InterruptedException, IOException;
    public abstract boolean MakeSale(Document doc, int payment1Code, int payment2Code, int routeId, String sharedFileUsername, String sharedFilePassword)
            throws InterruptedException, IOException;
    public abstract boolean VoidSale(Document doc,int payment1Code,int payment2Code,int routeId,String sharedFileUsername,String sharedFilePassword)
            throws InterruptedException, IOException;
    public abstract boolean MakeSubtotal(Document doc,int payment1Code,int payment2Code,int routeId)
            throws InterruptedException, IOException;
    public abstract boolean MakeDeltioParagelias(Document doc,int payment1Code,int payment2Code,int routeId,String sharedFileUsername,String sharedFilePassword)
            throws InterruptedException, IOException;
    public abstract boolean GetXReport() throws InterruptedException, IOException;
    public abstract boolean GetZReport() throws InterruptedException, IOException;
    public abstract void Destroy();
    public abstract HashMap<String,Object> GetBehavior(Boolean autoX,Boolean autoZ,Boolean autoOrder);
    public abstract PaymentResponse GetSignatureToken(Document doc,String ecrTokenOrOmbd,String sharedFileUsername,String sharedFilePassword)
            throws InterruptedException, IOException;
    public abstract List<Table> GetOpenTables()
            throws InterruptedException, IOException;
    public abstract boolean TransferWholeTable(Document doc, int payment1Code, int payment2Code, int routeId, String sharedFileUsername, String sharedFilePassword)
            throws InterruptedException, IOException;

    /**
     * Overload that also takes an Intent; Client leaves it empty.
     */
    public abstract void GetBehavior(Boolean autoX, Boolean autoZ, Boolean autoOrder,Intent intent);
}
