/*
 * Lists the device backends that EcrFactory.CreateEcr can build; each constant has its own case
 * there.
 */
package com.norteto.dask.cloud2ecr.Ecr;

public enum EcrType {
    DitronEcrProtocol,
    RBSSignBox,
    RBSSignBoxB,
    Novitus,
    RBSFile,
    Provider,
    ProviderParochos,
    WindowsDriverB,
    Client,
    EcrRbs,
    NoDevice,
    NoDeviceNoPrint,
    EcrRbsUdp,
    XmlBridge,
    EcrRbsRestaurant,
    Rbs101FMS,
    SBZProvider,
    NovitusRestaurant
}
