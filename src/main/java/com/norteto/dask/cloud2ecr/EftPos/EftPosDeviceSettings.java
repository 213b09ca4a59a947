/*
 * Holds one payment terminal's configuration as public fields, and the constructor sets their
 * defaults. Save stores edits this way: it finds the entry in the Settings list whose TerminalID
 * equals this object's TerminalID, copies a subset of fields onto that entry, then writes the list
 * back and saves. Save never adds this object to the list.
 */
package com.norteto.dask.cloud2ecr.EftPos;

import com.norteto.dask.cloud2ecr.EftPos.INSS.INSSLoginResponse;
import com.norteto.dask.cloud2ecr.EftPos.SumUp.SumUpReader;
import com.norteto.dask.cloud2ecr.EftPos.WebEcr.WebEcrLoginResponse;
import com.norteto.dask.cloud2ecr.Settings;

import java.util.List;

public class EftPosDeviceSettings
{
    public String TerminalID;
    public boolean PrintReceipt;
    public PosDeviceType DeviceType;
    public String DeviceIP;
    public int DevicePort;
    public String Username;
    public String Password;
    public int HioposID;
    public String ApiKey;
    public String AuthenticationCode;
    public boolean IsDemo;
    public String WebEcrTerminalInternalID;
    public INSSLoginResponse inssLoginResponse;
    public SumUpReader sumUpReader;
    public WebEcrLoginResponse webEcrLoginResponse;
    public boolean IsDefault;
    public String PaymentName;
    public String ISV_MerchantId;
    public int ISV_FeeAmount;
    public boolean StayInResultScreen;
    /**
     * Selection flag that is reached only through its getter and setter; Save does not copy it.
     */
    private boolean selected;

    public boolean isSelected()
    {
        return selected;
    }

    public void setSelected(boolean selected)
    {
        this.selected = selected;
    }

    /**
     * Strings start empty rather than null, DeviceType starts as Cardlink and ISV_FeeAmount starts
     * at 10. ISV_MerchantId and WebEcrTerminalInternalID stay null, and the booleans other than
     * IsDefault keep Java's false default.
     */
    public EftPosDeviceSettings()
    {
        ISV_FeeAmount = 10; //default amount for ISV
        HioposID = 0;
        DeviceType = PosDeviceType.Cardlink;
        DeviceIP = "";
        DevicePort = 0;
        TerminalID = "";
        Username = "";
        Password = "";
        ApiKey = "";
        AuthenticationCode = "";
        IsDefault = false;
        PaymentName = "Κάρτα";
    }

    /**
     * Only DeviceType, IP, port, credentials, ApiKey, AuthenticationCode, webEcrLoginResponse,
     * PaymentName and IsDefault are copied. PrintReceipt, HioposID, IsDemo, the ISV fields,
     * StayInResultScreen and the INSS and SumUp objects keep their stored values. If no entry has
     * the same TerminalID, nothing is written.
     */
    public void Save()
    {
        List<EftPosDeviceSettings> settings = Settings.getEftPosDevicesSettings();
        EftPosDeviceSettings s = null;
        for (EftPosDeviceSettings eftPosDeviceSettings : settings)
        {
            if(eftPosDeviceSettings.TerminalID.equals(TerminalID))
            {
                s = eftPosDeviceSettings;
                break;
            }
        }

        if(s != null)
        {
            s.DeviceType = DeviceType;
            s.DeviceIP = DeviceIP;
            s.DevicePort = DevicePort;
            s.TerminalID = TerminalID;
            s.Username = Username;
            s.Password = Password;
            s.ApiKey = ApiKey;
            s.AuthenticationCode = AuthenticationCode;
            s.webEcrLoginResponse = webEcrLoginResponse;
            s.PaymentName = PaymentName;
            s.IsDefault = IsDefault;

            Settings.setEftPosDevicesSettings(settings);
            Settings.saveSettings();
        }
    }
}
