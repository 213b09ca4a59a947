/*
 * Lists the 27 supported terminal integrations; PosDeviceFactory maps each one to a driver class,
 * and each constant's name is also a key in PosDevice.GetNspCode.
 */
package com.norteto.dask.cloud2ecr.EftPos;

public enum PosDeviceType
{
    Cardlink,
    VivaMiddleWare,
    VivaIsvMiddleWare,
    VivaLocal,
    VivaApp2App,
    MellonWebEcr,
    EpayWebEcr,
    WorldlineWebEcr,
    NbgWebEcr,
    CosmoteWebEcr,
    NexiWebEcr,
    NexiAndroidWebEcr,
    JccWebEcr,
    AtticaWebEcr,
    PancretaWebEcr,
    ToraWebEcr,
    PbtWebEcr,
    EDPS,
    MyPosWebEcr,
    Worldline,
    EpayApp2App,
    NbgApp2App,
    SumUp,
    INSS,
    ProCreditWebEcr,
    EdpsApp2App,
    EdpsWebEcr,
}
