/*
 * Signing result on a send reply; TedUtil reads its authenticationCode, mark, uid and qrCode.
 */
package com.norteto.dask.cloud2ecr.Ecr.provider;

public class signing {
    public String publishStatus;
    public String authenticationCode;
    public String mark;
    public String uid;
    public String qrCode;
    public String qrUrlAADE;
    public String pdfFileUrl;
    public boolean pdfUploaded;
}
