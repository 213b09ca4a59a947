/*
 * Stores one terminal's settings as public fields: address and port, identifiers, default and
 * print flags, and log level. It also holds an API key, an authentication code, and login response
 * and terminal objects from the WebEcr package, with no logic of its own.
 */
package com.norteto.dask.cloud2ecr.EftPos;

import com.norteto.dask.cloud2ecr.EftPos.WebEcr.WebEcrLoginResponse;
import com.norteto.dask.cloud2ecr.EftPos.WebEcr.WebEcrTerminal;

public class WindowsEftSetting {
    public int ID;
    public String Type;
    public String Keyword;
    public int Port;
    public String IpAddress;
    public String TerminalId;
    public boolean Default;
    public int PaymentID;
    public String LogLevel;
    public boolean TerminalPrintReceipt;

    public String WebEcrApiKey;
    public String WebEcrAuthenticationCode;
    public WebEcrLoginResponse WebEcrLoginResponse;
    public WebEcrTerminal WebEcrTerminal;
}
