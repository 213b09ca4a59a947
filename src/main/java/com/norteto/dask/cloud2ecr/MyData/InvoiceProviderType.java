/*
 * Holds the four values that identify an invoice issued through a provider. JAXB binds its fields
 * directly to XML elements in the order issuerVAT, invoiceProviderMark, invoiceUid,
 * authenticationCode.
 */
package com.norteto.dask.cloud2ecr.MyData;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "InvoiceProviderType", propOrder = {"issuerVAT", "invoiceProviderMark", "invoiceUid", "authenticationCode"})
public class InvoiceProviderType {
	@XmlElement(required = true)
	protected String issuerVAT;

	// This is a primitive long, so it defaults to 0 and is written even when never set. The three
	// required strings, by contrast, are left out of the XML while they are null.
	protected long	invoiceProviderMark;

	@XmlElement(required = true)
	protected String	invoiceUid;

	@XmlElement(required = true)
	protected String authenticationCode;

	public String getIssuerVAT() {
		return issuerVAT;
	}

	public void setIssuerVAT(String issuerVAT) {
		this.issuerVAT = issuerVAT;
	}

	public long getInvoiceProviderMark() {
		return invoiceProviderMark;
	}

	public void setInvoiceProviderMark(long invoiceProviderMark) {
		this.invoiceProviderMark = invoiceProviderMark;
	}

	public String getInvoiceUid() {
		return invoiceUid;
	}

	public void setInvoiceUid(String invoiceUid) {
		this.invoiceUid = invoiceUid;
	}

	public String getAuthenticationCode() {
		return authenticationCode;
	}

	public void setAuthenticationCode(String authenticationCode) {
		this.authenticationCode = authenticationCode;
	}

}
