/*
 * Builds the device backend chosen by an EcrType, passing the address, port and out-of-order flags
 * through to the backend's constructor. EcrClient calls it with values from Settings each time it
 * answers a behavior query. Some backends ignore the given address and port and get fixed values
 * instead.
 */
package com.norteto.dask.cloud2ecr.Ecr;

import android.content.Context;

import com.norteto.dask.cloud2ecr.Ecr.Signbox.Rbs101;
import com.norteto.dask.cloud2ecr.Ecr.Signbox.Rbs101B;
import com.norteto.dask.cloud2ecr.Ecr.Signbox.Rbs101FMS;
import com.norteto.dask.cloud2ecr.Settings;

import java.net.SocketException;

public class EcrFactory {

    /**
     * Every EcrType constant has a case here. A constant added later without a case leaves ecr
     * null, and a null ecrType makes the switch throw NullPointerException.
     */
    public static Ecr CreateEcr(String ip,int port,EcrType ecrType,boolean outOfOrder,boolean outOfOrderInCaseOfError, Context c) throws SocketException {
        Ecr ecr=null;


        switch (ecrType) {
            case DitronEcrProtocol:
                    ecr = new DitronEcrProtocol(ip,port,outOfOrder,outOfOrderInCaseOfError);
                break;
            case RBSSignBox:
                    ecr = new Rbs101(ip,port,outOfOrder,outOfOrderInCaseOfError);
                break;
            case RBSSignBoxB:
                    ecr = new Rbs101B(ip,port,outOfOrder,outOfOrderInCaseOfError);
                break;
            case Rbs101FMS:
                    ecr = new Rbs101FMS(ip,port,outOfOrder,outOfOrderInCaseOfError);
                    break;
            case Novitus:
                    ecr = new Novitus(ip,port,outOfOrder,outOfOrderInCaseOfError);
                break;
            case NovitusRestaurant:
                    ecr = new NovitusRestaurant(ip,port,outOfOrder,outOfOrderInCaseOfError);
                break;
            case RBSFile:
                    // The file-based and driver-based backends get an empty address and port 0, so
                    // the ip and port arguments are dropped for them.
                    ecr = new RbsFile("",0,outOfOrder,outOfOrderInCaseOfError);
                break;
            case ProviderParochos:
                // Settings.getUseParochosDev() picks either the test or the live service base URL;
                // the port is 0 and the ip argument is not used.
                if(Settings.getUseParochosDev()){
                    ecr = new Provider("https://beta-account.parochos.gr",0,outOfOrder,outOfOrderInCaseOfError);
                }else {
                    ecr = new Provider("https://account.parochos.gr", 0,outOfOrder,outOfOrderInCaseOfError);
                }
                break;
            case Provider:
                // Makes the same choice between a test and a live base URL, for a different
                // service.
                if(Settings.getUseParochosDev()){
                    ecr = new Provider("https://beta-myaccount.epsilonnet.gr",0,outOfOrder,outOfOrderInCaseOfError);
                }else {
                    ecr = new Provider("https://myaccount.epsilonnet.gr", 0,outOfOrder,outOfOrderInCaseOfError);
                }
                break;
            case WindowsDriverB:
                    ecr = new WindowsSignbox("",0,outOfOrder,outOfOrderInCaseOfError);
                break;
            case Client:
                    // Client sends the action|xml format to port 5589, the same format and port
                    // that EcrServer and EcrClient accept.
                    ecr = new Client(ip,port,outOfOrder,outOfOrderInCaseOfError);
                break;
            case EcrRbs:
                    ecr = new EcrRbs(ip,port,outOfOrder,outOfOrderInCaseOfError);
                break;
            case NoDevice:
                    ecr = new NoDevice(ip,port,outOfOrder,outOfOrderInCaseOfError);
                break;
            case NoDeviceNoPrint:
                    ecr = new NoDeviceNoPrint(ip,port,outOfOrder,outOfOrderInCaseOfError);
                    break;
            case EcrRbsUdp:
                    ecr = new RbsUdp(ip,port,outOfOrder,outOfOrderInCaseOfError);
                break;
            case EcrRbsRestaurant:
                    ecr = new EcrRbsRestaurant(ip,port,outOfOrder,outOfOrderInCaseOfError);
                break;
            case XmlBridge:
                    ecr = new XmlBridge(ip,port,outOfOrder,outOfOrderInCaseOfError);
                break;
            case SBZProvider:
                    ecr = new SBZProvider(ip,port,outOfOrder,outOfOrderInCaseOfError);
                break;
        }

        return ecr;
    }

}
