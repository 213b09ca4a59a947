/*
 * Mutable holder for one provider's outcome, with four string fields: name, document id, status
 * and message. It can be built empty and filled through setters, or filled at once by the
 * four-argument constructor, whose arguments follow the field order. Status is free text rather
 * than an OperationStatus value. No field is checked, so any of them may stay null.
 */
package com.norteto.dask.cloud2ecr.core.model;

public class ProviderResult {
  private String providerName;
  private String providerDocumentId;
  private String providerStatus;
  private String providerMessage;

  public ProviderResult() {}

  public ProviderResult(
      String providerName,
      String providerDocumentId,
      String providerStatus,
      String providerMessage) {
    this.providerName = providerName;
    this.providerDocumentId = providerDocumentId;
    this.providerStatus = providerStatus;
    this.providerMessage = providerMessage;
  }

  // Getters & Setters

  public String getProviderName() {
    return providerName;
  }

  public void setProviderName(String providerName) {
    this.providerName = providerName;
  }

  public String getProviderDocumentId() {
    return providerDocumentId;
  }

  public void setProviderDocumentId(String providerDocumentId) {
    this.providerDocumentId = providerDocumentId;
  }

  public String getProviderStatus() {
    return providerStatus;
  }

  public void setProviderStatus(String providerStatus) {
    this.providerStatus = providerStatus;
  }

  public String getProviderMessage() {
    return providerMessage;
  }

  public void setProviderMessage(String providerMessage) {
    this.providerMessage = providerMessage;
  }

  /**
   * Null fields print as the word null inside the quotes.
   */
  @Override
  public String toString() {
    return "ProviderResult{" +
        "providerName='" + providerName + '\'' +
        ", providerDocumentId='" + providerDocumentId + '\'' +
        ", providerStatus='" + providerStatus + '\'' +
        ", providerMessage='" + providerMessage + '\'' +
        '}';
  }
}
