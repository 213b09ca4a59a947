package com.norteto.dask.cloud2ecr.Hotelizer;

/**
 * Package-private. The id fields stay 0 when no mapping applied, and the merger then adds
 * warnings.
 */
class HioLine {
    public String description;
    public int productId;
    public int hotelizerServiceId;  //INVOICE OBJECT FIELD: "service_id": 12345
    public int hotelizerTaxId;      //INVOICE OBJECT FIELD: "taxes": []
    public double qty,net,price,taxPercentage;
    public boolean isModifier;
}
