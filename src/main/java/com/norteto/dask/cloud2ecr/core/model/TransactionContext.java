/*
 * Carries one Document together with its source system, an external order id and five boolean
 * flags: useEcr, useEftPos, sendToProvider, sendToMyData and sendToHotel. The flags default to
 * false until a setter changes them. The no-argument constructor leaves the document null. The
 * class only stores values and does not check that the flags and the document agree.
 */
package com.norteto.dask.cloud2ecr.core.model;

import com.norteto.dask.cloud2ecr.ICG.entities.Document;

public class TransactionContext {

  private Document document;  // ICG -> entity docs -> Document

  private String sourceSystem;

  private String externalOrderId;

  private boolean useEcr;
  private boolean useEftPos;

  private boolean sendToProvider;

  private boolean sendToMyData;

  private boolean sendToHotel;

  public TransactionContext() {

  }
  public TransactionContext(Document document) {
    this.document = document;
  }

  public Document getDocument() {
    return document;
  }

  public void setDocument(Document document) {
    this.document = document;
  }

  public String getSourceSystem() {
    return sourceSystem;
  }

  public void setSourceSystem(String sourceSystem) {
    this.sourceSystem = sourceSystem;
  }

  public String getExternalOrderId() {
    return externalOrderId;
  }

  public void setExternalOrderId(String externalOrderId) {
    this.externalOrderId = externalOrderId;
  }

  public boolean isUseEcr() {
    return useEcr;
  }

  public void setUseEcr(boolean useEcr) {
    this.useEcr = useEcr;
  }

  public boolean isUseEftPos() {
    return useEftPos;
  }

  public void setUseEftPos(boolean useEftPos) {
    this.useEftPos = useEftPos;
  }

  public boolean isSendToProvider() {
    return sendToProvider;
  }

  public void setSendToProvider(boolean sendToProvider) {
    this.sendToProvider = sendToProvider;
  }

  public boolean isSendToMyData() {
    return sendToMyData;
  }

  public void setSendToMyData(boolean sendToMyData) {
    this.sendToMyData = sendToMyData;
  }

  public boolean isSendToHotel() {
    return sendToHotel;
  }

  public void setSendToHotel(boolean sendToHotel) {
    this.sendToHotel = sendToHotel;
  }

  /**
   * The document part comes from string concatenation, so it shows the Document's own toString, or
   * null when unset.
   */
  @Override
  public String toString() {
    return "TransactionContext{" +
        "document=" + document +
        ", sourceSystem='" + sourceSystem + '\'' +
        ", externalOrderId='" + externalOrderId + "" +
        useEcr +
        ", useEftPos=" + useEftPos +
        ", sendToProvider=" + sendToProvider +
        ", sendToMyData=" + sendToMyData +
        ", sendToHotel=" + sendToHotel +
        '}';
  }
}
