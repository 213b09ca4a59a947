package com.norteto.dask.cloud2ecr.Ecr;

import com.google.gson.Gson;
import com.norteto.dask.cloud2ecr.AppLogger;
import com.norteto.dask.cloud2ecr.Ecr.provider.LoginResponse;
import com.norteto.dask.cloud2ecr.Ecr.provider.ProviderService;
import com.norteto.dask.cloud2ecr.Ecr.provider.SendRequest;
import com.norteto.dask.cloud2ecr.Ecr.provider.SendResponse;
import com.norteto.dask.cloud2ecr.Ecr.provider.getPost;
import com.norteto.dask.cloud2ecr.FiscalArchiveService;
import com.norteto.dask.cloud2ecr.ICG.entities.Document;
import java.util.ArrayList;
import java.util.List;

public class Provider extends Ecr {
	private LoginResponse loginResponse;

	/**
	 * Checks the order tickets linked to the document. Tickets already transmitted, or not
	 * requiring transmission, are handled without resending; the others are resent (from the
	 * archived raw XML or, failing that, from the last request JSON). Only transmitted tickets
	 * stay in the document's order ticket list.
	 */
	private void ensureOrderTicketsTransmitted(Document input, int logid, int salvingo, int appuser, String mailgroup, String allmails) {
		List<String> orderTickets = input.getOrderTickets();
		if (orderTickets != null && !orderTickets.isEmpty()) {
			List<String> transmitted = new ArrayList<>();
			for (String saleId : orderTickets) {
				if (saleId != null && !saleId.isEmpty()) {
					if (FiscalArchiveService.isTransmitted(saleId)) {
						transmitted.add(saleId);
						continue;
					}
					// Not-required tickets are never resent and, not being added to transmitted,
					// leave the list.
					if (FiscalArchiveService.isNotRequired(saleId)) {
						AppLogger.debug("ensureOrderTicketsTransmitted: " + saleId
								+ " \u03c7\u03c9\u03c1\u03af\u03c2 \u03c5\u03c0\u03bf\u03c7\u03c1\u03ad\u03c9\u03c3\u03b7 \u03b4\u03b9\u03b1\u03b2\u03af\u03b2\u03b1\u03c3\u03b7\u03c2 \u2014 \u03c0\u03b1\u03c1\u03b1\u03bb\u03b5\u03af\u03c0\u03b5\u03c4\u03b1\u03b9 \u03b1\u03c0\u03cc \u03c4\u03b1 \u03c3\u03c5\u03c3\u03c7\u03b5\u03c4\u03b9\u03b6\u03cc\u03bc\u03b5\u03bd\u03b1");
						continue;
					}
					AppLogger.error("ensureOrderTicketsTransmitted: " + saleId
							+ " \u03b4\u03b5\u03bd \u03b5\u03af\u03bd\u03b1\u03b9 \u03b1\u03ba\u03cc\u03bc\u03b1 \u03b4\u03b9\u03b1\u03b2\u03b9\u03b2\u03b1\u03c3\u03bc\u03ad\u03bd\u03bf \u2014 \u03c0\u03c1\u03bf\u03c3\u03c0\u03ac\u03b8\u03b5\u03b9\u03b1 resend \u03c0\u03c1\u03b9\u03bd \u03c4\u03b7\u03bd \u03b1\u03c0\u03cc\u03b4\u03b5\u03b9\u03be\u03b7");
					boolean resent = false;
					try {
						String rawXml = FiscalArchiveService.fetchRawXmlBySaleId(saleId);
						if (rawXml != null && !rawXml.isEmpty()) {
							Document ticket = parseOrderTicketBundle(rawXml);
							if (ticket != null) {
								// Uid is set only when the resend succeeds
								Uid = null;
								// Uid, cleared just above, is the only success signal read from
								// this call.
								MakeDeltioParagelias(ticket, logid, salvingo, appuser, mailgroup, allmails);
								if (Uid != null) {
									resent = true;
								}
							}
						} else {
							// The JSON fallback is tried only when no raw XML exists. Raw XML that
							// fails to parse ends the attempt with nothing resent.
							String lastRequestJson = FiscalArchiveService.fetchLastRequestJsonBySaleId(saleId);
							if (lastRequestJson != null && !lastRequestJson.isEmpty()) {
								resent = resendSyntheticFromJson(saleId, lastRequestJson);
							} else {
								AppLogger.error("ensureOrderTicketsTransmitted: \u03bf\u03cd\u03c4\u03b5 RawXml \u03bf\u03cd\u03c4\u03b5 LastRequestJson \u03b2\u03c1\u03ad\u03b8\u03b7\u03ba\u03b1\u03bd \u03b3\u03b9\u03b1 "
										+ saleId);
							}
						}
					} catch (Exception e) {
						AppLogger.error("ensureOrderTicketsTransmitted: exception \u03c3\u03c4\u03bf resend \u03b3\u03b9\u03b1 "
								+ saleId, e);
					}
					if (resent) {
						transmitted.add(saleId);
						continue;
					}
					AppLogger.error("ensureOrderTicketsTransmitted: " + saleId
							+ " \u03b4\u03b5\u03bd \u03c0\u03ae\u03c1\u03b5 \u03b5\u03c0\u03b9\u03b2\u03b5\u03b2\u03b1\u03b9\u03c9\u03bc\u03ad\u03bd\u03bf mark \u03bc\u03b5\u03c4\u03ac \u03c4\u03bf resend \u2014 \u03b1\u03c6\u03b1\u03b9\u03c1\u03b5\u03af\u03c4\u03b1\u03b9 \u03b1\u03c0\u03cc \u03c4\u03b1 \u03c3\u03c5\u03c3\u03c7\u03b5\u03c4\u03b9\u03b6\u03cc\u03bc\u03b5\u03bd\u03b1 \u03c4\u03b7\u03c2 \u03b1\u03c0\u03cc\u03b4\u03b5\u03b9\u03be\u03b7\u03c2 (\u03b1\u03bb\u03bb\u03b9\u03ce\u03c2 \u03b8\u03b1 \u03c4\u03b7\u03bd \u03b1\u03c0\u03bf\u03c1\u03c1\u03af\u03c8\u03b5\u03b9 \u03bf \u03c0\u03ac\u03c1\u03bf\u03c7\u03bf\u03c2)");
				}
			}
			// Replaces the list with transmitted tickets only: blank ids, tickets that need no
			// transmission and failed resends are dropped. A null or empty list is left as it is.
			input.setOrderTickets(transmitted);
		}
	}

	/**
	 * Resends a request restored from its stored JSON, then polls for the signing result
	 * and archives the outcome.
	 */
	private boolean resendSyntheticFromJson(String saleId, String json) {
		try {
			SendRequest request = new Gson().fromJson(json, SendRequest.class);
			if (request == null) {
				AppLogger.error("resendSyntheticFromJson: \u03b1\u03c0\u03bf\u03c4\u03c5\u03c7\u03af\u03b1 deserialize \u03b3\u03b9\u03b1 "
						+ saleId);
				return false;
			}
			// The stored JSON is written back before sending, so the archive holds the request
			// even if sending throws.
			FiscalArchiveService.updateJsonAsync(saleId, json);
			// loginResponse must already be set; a null one throws here and the method returns
			// false.
			SendResponse response = new ProviderService().Send(request, loginResponse.url1, loginResponse.jwt);
			int retries = 30;
			// Poll until an error or a signed uid comes back, at most 30 times
			while (response.errorCode == null && (response.signing == null || response.signing.uid == null) && retries > 0) {
				Thread.sleep(100L);
				getPost post = new getPost();
				post.externalSystemId = response.externalSystemId;
				response = new ProviderService().Get(post, loginResponse.url1, loginResponse.jwt);
				retries--;
			}
			boolean success;
			if (response.errorCode == null && response.signing != null && response.signing.uid != null) {
				success = true;
			} else {
				success = false;
			}
			if (success) {
				FiscalArchiveService.updateTransmittedAsync(saleId, response, 0);
			} else {
				// The error code stands in when no message is returned.
				FiscalArchiveService.updateFailedAsync(saleId, response.errorCode,
						orDefault(response.errorMessage, response.errorCode), 0);
			}
			return success;
		} catch (Exception e) {
			AppLogger.error("resendSyntheticFromJson: exception \u03b3\u03b9\u03b1 " + saleId, e);
			return false;
		}
	}
}
