/*
 * Turns saved terminal settings into a working driver. CreatePosDevice decides the class by
 * DeviceType alone and returns the matching IPosDevice implementation, passing the whole settings
 * object to its constructor in almost every case. Callers then drive payments through the
 * IPosDevice methods without knowing the concrete class.
 */
package com.norteto.dask.cloud2ecr.EftPos;

import com.norteto.dask.cloud2ecr.EftPos.Devices.Cardlink.CardlinkPos;
import com.norteto.dask.cloud2ecr.EftPos.Edps.EdpsPosDevice;
import com.norteto.dask.cloud2ecr.EftPos.EdpsApp2App.EdpsApp2AppPosDevice;
import com.norteto.dask.cloud2ecr.EftPos.EpayApp2App.EpayApp2AppPosDevice;
import com.norteto.dask.cloud2ecr.EftPos.INSS.INSSPosDevice;
import com.norteto.dask.cloud2ecr.EftPos.NbgApp2App.NbgApp2AppPosDevice;
import com.norteto.dask.cloud2ecr.EftPos.SumUp.SumUpPosDevice;
import com.norteto.dask.cloud2ecr.EftPos.VivaApp2App.VivaApp2AppPosDevice;
import com.norteto.dask.cloud2ecr.EftPos.VivaLocal.VivaLocalPosDevice;
import com.norteto.dask.cloud2ecr.EftPos.VivaMiddleware.VivaIsvMiddlewarePosDevice;
import com.norteto.dask.cloud2ecr.EftPos.VivaMiddleware.VivaMiddlewarePosDevice;
import com.norteto.dask.cloud2ecr.EftPos.WebEcr.WebEcrDevices.AtticaWebEcrPosDevice;
import com.norteto.dask.cloud2ecr.EftPos.WebEcr.WebEcrDevices.CosmoteWebEcrPosDevice;
import com.norteto.dask.cloud2ecr.EftPos.EPayWebEcr.EPayWebEcrPosDevice;
import com.norteto.dask.cloud2ecr.EftPos.WebEcr.WebEcrDevices.EdpsWebEcrPosDevice;
import com.norteto.dask.cloud2ecr.EftPos.WebEcr.WebEcrDevices.JccWebEcrPosDevice;
import com.norteto.dask.cloud2ecr.EftPos.WebEcr.WebEcrDevices.MellonWebEcrPosDevice;
import com.norteto.dask.cloud2ecr.EftPos.WebEcr.WebEcrDevices.MyPosWebEcrPosDevice;
import com.norteto.dask.cloud2ecr.EftPos.WebEcr.WebEcrDevices.NbgWebEcrPosDevice;
import com.norteto.dask.cloud2ecr.EftPos.NexiAndroidWebEcrPosDevice;
import com.norteto.dask.cloud2ecr.EftPos.WebEcr.WebEcrDevices.NexiWebEcrPosDevice;
import com.norteto.dask.cloud2ecr.EftPos.WebEcr.WebEcrDevices.PancretaWebEcrPosDevice;
import com.norteto.dask.cloud2ecr.EftPos.WebEcr.WebEcrDevices.PbtWebEcrPosDevice;
import com.norteto.dask.cloud2ecr.EftPos.WebEcr.WebEcrDevices.ProCreditWebEcrPosDevice;
import com.norteto.dask.cloud2ecr.EftPos.WebEcr.WebEcrDevices.ToraWebEcrPosDevice;
import com.norteto.dask.cloud2ecr.EftPos.WebEcr.WebEcrDevices.WorldlineWebEcrPosDevice;
import com.norteto.dask.cloud2ecr.EftPos.Worldline.WorldlinePosDevice;

public class PosDeviceFactory
{
    /**
     * A null settings argument throws NullPointerException at the first comparison. Each of the 27
     * PosDeviceType constants has its own branch, so the final Invalid device type exception is
     * reached only when DeviceType is null. A constant added to the enum without a branch here
     * would also end up there. Because EftPosDeviceSettings defaults DeviceType to Cardlink,
     * untouched settings produce a CardlinkPos, and each call builds a new driver instance.
     */
    public static IPosDevice CreatePosDevice(EftPosDeviceSettings settings) throws Exception
    {
        // Branches compare enum identity with ==, and each constant appears once, so their order
        // does not change the result. NbgApp2App is the one driver built without the settings, so
        // no configured IP, credentials or terminal reach it through this call. Exceptions thrown
        // by a driver constructor propagate unchanged to the caller, as the method declares throws
        // Exception.
        if (settings.DeviceType == PosDeviceType.VivaLocal) return new VivaLocalPosDevice(settings);
        else if (settings.DeviceType == PosDeviceType.VivaMiddleWare) return new VivaMiddlewarePosDevice(settings);
        else if (settings.DeviceType == PosDeviceType.VivaIsvMiddleWare) return new VivaIsvMiddlewarePosDevice(settings);
        else if (settings.DeviceType == PosDeviceType.VivaApp2App)  return new VivaApp2AppPosDevice(settings);
        else if (settings.DeviceType == PosDeviceType.MellonWebEcr) return new MellonWebEcrPosDevice(settings);
        else if (settings.DeviceType == PosDeviceType.Cardlink) return new CardlinkPos(settings);
        else if (settings.DeviceType == PosDeviceType.EpayWebEcr) return new EPayWebEcrPosDevice(settings);
        else if (settings.DeviceType == PosDeviceType.WorldlineWebEcr) return new WorldlineWebEcrPosDevice(settings);
        else if(settings.DeviceType == PosDeviceType.NbgWebEcr) return new NbgWebEcrPosDevice(settings);
	    else if(settings.DeviceType == PosDeviceType.CosmoteWebEcr) return new CosmoteWebEcrPosDevice(settings);
        else if(settings.DeviceType == PosDeviceType.NexiWebEcr) return new NexiWebEcrPosDevice(settings);
        else if(settings.DeviceType == PosDeviceType.NexiAndroidWebEcr) return new NexiAndroidWebEcrPosDevice(settings);
        else if (settings.DeviceType == PosDeviceType.JccWebEcr) return new JccWebEcrPosDevice(settings);
        else if (settings.DeviceType == PosDeviceType.AtticaWebEcr) return new AtticaWebEcrPosDevice(settings);
        else if (settings.DeviceType == PosDeviceType.PancretaWebEcr) return new PancretaWebEcrPosDevice(settings);
        else if (settings.DeviceType == PosDeviceType.ToraWebEcr) return new ToraWebEcrPosDevice(settings);
        else if (settings.DeviceType == PosDeviceType.PbtWebEcr) return new PbtWebEcrPosDevice(settings);
        else if (settings.DeviceType == PosDeviceType.Worldline) return new WorldlinePosDevice(settings);
        else if (settings.DeviceType == PosDeviceType.MyPosWebEcr) return new MyPosWebEcrPosDevice(settings);
        else if (settings.DeviceType == PosDeviceType.EpayApp2App) return new EpayApp2AppPosDevice(settings);
        else if (settings.DeviceType == PosDeviceType.EDPS) return new EdpsPosDevice(settings);
        else if (settings.DeviceType == PosDeviceType.NbgApp2App) return new NbgApp2AppPosDevice();
        else if (settings.DeviceType == PosDeviceType.SumUp) return new SumUpPosDevice(settings);
        else if (settings.DeviceType == PosDeviceType.INSS) return new INSSPosDevice(settings);
        else if (settings.DeviceType == PosDeviceType.ProCreditWebEcr) return new ProCreditWebEcrPosDevice(settings);
	    else if(settings.DeviceType == PosDeviceType.EdpsApp2App) return new EdpsApp2AppPosDevice(settings);
	    else if(settings.DeviceType == PosDeviceType.EdpsWebEcr) return new EdpsWebEcrPosDevice(settings);
        else throw new Exception("Invalid device type");
    }
}
