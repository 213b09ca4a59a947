package com.norteto.dask.cloud2ecr.EftPos.WebEcr.WebEcrDevices;

import com.norteto.dask.cloud2ecr.EftPos.EftPosDeviceSettings;
import com.norteto.dask.cloud2ecr.EftPos.PosTransactionRequest;
import com.norteto.dask.cloud2ecr.EftPos.PosTransactionResponse;
import com.norteto.dask.cloud2ecr.EftPos.WebEcr.BaseWebEcrPosDevice;

/**
 * WebEcr terminal of the bank's host. A sale is started asynchronously and polled by its
 * CustomerReference; a refund waits for the terminal's answer.
 */
public class NbgWebEcrPosDevice extends BaseWebEcrPosDevice {

    public static final String BASE_URL = "https://nbg.example";

    public NbgWebEcrPosDevice(EftPosDeviceSettings settings) {
        super(settings);
        baseUrl = BASE_URL;
        username = settings.Username;
        password = settings.Password;
    }

    @Override
    public PosTransactionResponse Sale(PosTransactionRequest request) throws Exception {
        return executeTransactionAsync(buildSaleRequest(request, 0), request.ProviderSignature, null);
    }

    @Override
    public PosTransactionResponse Refund(PosTransactionRequest request) throws Exception {
        return executeTransactionSync(buildSaleRequest(request, 1), request.ProviderSignature);
    }
}
