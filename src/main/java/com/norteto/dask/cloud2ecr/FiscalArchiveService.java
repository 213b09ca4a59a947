package com.norteto.dask.cloud2ecr;

import android.util.Log;

import com.norteto.dask.cloud2ecr.Ecr.provider.SendResponse;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Archives fiscal documents (sales, voids, subtotals, order tickets and
 * synthetic records) to the remote fiscal archive.
 *
 * All async calls are fire-and-forget from a background thread: failures are
 * logged but never propagate.
 */
public final class FiscalArchiveService {

    private static final String TAG          = "FiscalArchive";
    private static final String BASE_URL     = "https://archive.example";
    private static final String UPLOAD_PATH  = "/api/cloud2ecr/fiscal";
    private static final String JSON_PATH    = "/api/cloud2ecr/fiscal/%s/last-request";
    private static final String STATUS_PATH  = "/api/cloud2ecr/fiscal/%s/status";
    /**
     * Both timeouts are in milliseconds: up to 5 s to connect, then up to 10 s for each blocking
     * read. A synchronous fetch can therefore stall its caller for 15 s or more.
     */
    private static final int    CONNECT_TIMEOUT = 5000;
    private static final int    READ_TIMEOUT    = 10000;

    private static final String API_KEY = "YOUR_API_KEY";

    private static final String GET_BY_SALEID_PATH  = "/api/cloud2ecr/fiscal/%s";
    private static final String RESOLVE_OT_PATH      = "/api/cloud2ecr/fiscal/order-tickets/resolve";
    private static final String DELETE_OT_PATH       = "/api/cloud2ecr/fiscal/order-tickets/%s";
    private static final String FOR_SALE_PATH        = "/api/cloud2ecr/fiscal/order-tickets/for-sale/%s";

    // Transmission status codes
    public static final int    STATUS_PENDING         = 0;
    /**
     * These numbers are sent unchanged in status and reclassify bodies and compared with the
     * archive's transmissionStatus. They must keep the archive's numbering.
     */
    public static final int    STATUS_TRANSMITTED     = 1;
    public static final int    STATUS_FAILED          = 2;
    public static final int    STATUS_NOT_REQUIRED    = 3;

    // ================================================================== entry points

    /**
     * Upload the fiscal XML for a real document (sale or order ticket).
     * Sends rawXml and the fields extracted from it to POST /api/cloud2ecr/fiscal.
     *
     * Skips silently when rawXml is empty or SaleId is absent.
     */
    public static void uploadAsync(final String rawXml, final String action) {
        // The empty check runs before a thread is started. The SaleId and OrderTicketId checks
        // need the XML parsed, so they happen inside upload.
        if (rawXml == null || rawXml.isEmpty()) return;

        // Every async entry point starts its own thread. Two calls made one after the other, such
        // as an upload followed by a status update, are not ordered against each other on the
        // wire.
        new Thread(() -> {
            try {
                upload(rawXml, action);
            } catch (Exception e) {
                Log.w(TAG, "Upload failed (non-critical): " + e.getMessage());
            }
        }, "FiscalArchiveUpload").start();
    }

    /**
     * Upload a synthetic archive record for a document that has no raw XML.
     *
     * @param saleId         Unique identifier of the record
     * @param documentType   Document type label ("Synthetic" when null)
     * @param pointOfService POS/outlet name
     * @param serie          Fiscal serie
     * @param number         Fiscal number
     */
    public static void uploadSyntheticAsync(final String saleId,
                                            final String documentType,
                                            final String pointOfService,
                                            final String serie,
                                            final String number) {
        uploadSyntheticAsync(saleId, documentType, pointOfService, serie, number, null);
    }

    /**
     * Overload that includes the TableInstance SaleId.
     * When provided it is persisted into TableInstanceSaleId on the archive record.
     */
    public static void uploadSyntheticAsync(final String saleId,
                                           final String documentType,
                                           final String pointOfService,
                                           final String serie,
                                           final String number,
                                           final String tableInstanceSaleId) {
        uploadSyntheticAsync(saleId, documentType, pointOfService, serie, number, tableInstanceSaleId, null);
    }

    /**
     * Full overload including an optional request JSON, which is PATCHed as the
     * record's last-request JSON after the upload.
     */
    public static void uploadSyntheticAsync(final String saleId,
                                           final String documentType,
                                           final String pointOfService,
                                           final String serie,
                                           final String number,
                                           final String tableInstanceSaleId,
                                           final String requestJson) {
        // Only saleId is required. Every other field may be null and is sent as JSON null, or as
        // "Synthetic" for the document type.
        if (saleId == null || saleId.isEmpty()) return;

        new Thread(() -> {
            try {
                // Runs on the same thread as the PATCH below, so the POST is always sent first. If
                // the POST throws, the JSON is not sent. If the server rejects the POST with an
                // error code, the PATCH is still attempted.
                uploadSynthetic(saleId, documentType, pointOfService, serie, number, tableInstanceSaleId);
                // After the record exists, PATCH the JSON if provided.
                if (requestJson != null && !requestJson.isEmpty()) {
                    updateJson(saleId, requestJson);
                }
            } catch (Exception e) {
                Log.w(TAG, "Synthetic upload failed (non-critical): " + e.getMessage());
            }
        }, "FiscalArchiveUpload").start();
    }

    /**
     * Record that a sale was transferred from one SaleId to another.
     *
     * @param oldSaleId       Original SaleId
     * @param newSaleId       New SaleId
     */
    public static void recordTableTransferAsync(final String oldSaleId, final String newSaleId) {
        if (oldSaleId == null || oldSaleId.isEmpty() || newSaleId == null || newSaleId.isEmpty()) return;

        new Thread(() -> {
            try {
                String companyId = Settings.getCompanyId();
                // Without a company id the body cannot be built, so the transfer is dropped with
                // no log entry. The same holds in every method that checks it.
                if (companyId == null || companyId.isEmpty()) return;

                JSONObject body = new JSONObject();
                body.put("hioposInstanceGuid",  companyId);
                body.put("oldSaleId",           oldSaleId);
                body.put("newSaleId",           newSaleId);

                post("/api/cloud2ecr/fiscal/table-transfers", body);
                AppLogger.debug("FiscalArchive: table transfer recorded " + oldSaleId + " -> " + newSaleId);

            } catch (Exception e) {
                Log.w(TAG, "recordTableTransferAsync failed (non-critical): " + e.getMessage());
            }
        }, "FiscalArchiveTransfer").start();
    }

    /**
     * Stamp a successful fiscal transmission onto an already-archived record.
     *
     * @param saleId      Same SaleId used in the original upload call.
     * @param response    The full SendResponse — Mark/UID/QR/AuthCode are extracted from
     *                    response.signing and ProcessId from response.processId.
     * @param durationMs  Transmission duration in milliseconds.
     */
    public static void updateTransmittedAsync(final String saleId,
                                              final SendResponse response,
                                              final int durationMs) {
        // A SaleId that is the literal text "null" is dropped like a missing one, so no record is
        // keyed by that text.
        if (saleId == null || saleId.isEmpty() || saleId.equals("null")) return;

        new Thread(() -> {
            try {
                updateStatus(saleId, STATUS_TRANSMITTED, response, null, null, durationMs);
            } catch (Exception e) {
                Log.w(TAG, "Status update failed (non-critical): " + e.getMessage());
            }
        }, "FiscalArchiveStatus").start();
    }

    /**
     * Stamp a transmission failure onto an already-archived record.
     *
     * @param saleId       Same SaleId used in the original upload call.
     * @param errorCode    Error code string.
     * @param errorMessage Human-readable error description.
     * @param durationMs   Transmission duration in milliseconds.
     */
    public static void updateFailedAsync(final String saleId,
                                         final String errorCode,
                                         final String errorMessage,
                                         final int durationMs) {
        if (saleId == null || saleId.isEmpty() || saleId.equals("null")) return;

        new Thread(() -> {
            try {
                updateStatus(saleId, STATUS_FAILED, null, errorCode, errorMessage, durationMs);
            } catch (Exception e) {
                Log.w(TAG, "Status update failed (non-critical): " + e.getMessage());
            }
        }, "FiscalArchiveStatus").start();
    }

    /**
     * Mark a document as not requiring fiscal transmission.
     *
     * @param saleId       Same SaleId used in the original upload call.
     * @param errorMessage Human-readable reason.
     */
    public static void updateNotRequiredAsync(final String saleId, final String errorMessage) {
        if (saleId == null || saleId.isEmpty() || saleId.equals("null")) return;

        new Thread(() -> {
            try {
                // A not-required record has no transmission, so the duration is sent as 0 and
                // errorCode is omitted.
                updateStatus(saleId, STATUS_NOT_REQUIRED, null, null, errorMessage, 0);
            } catch (Exception e) {
                Log.w(TAG, "Status update failed (non-critical): " + e.getMessage());
            }
        }, "FiscalArchiveStatus").start();
    }

    /**
     * Update the last-request JSON for an existing document (PATCH /last-request).
     */
    public static void updateJsonAsync(final String saleId, final String requestJson) {
        if (saleId == null || saleId.isEmpty() || saleId.equals("null")) return;
        if (requestJson == null || requestJson.isEmpty()) return;

        new Thread(() -> {
            try {
                updateJson(saleId, requestJson);
            } catch (Exception e) {
                Log.w(TAG, "Json update failed (non-critical): " + e.getMessage());
            }
        }, "FiscalArchiveJson").start();
    }

    // ================================================================== core logic

    private static void updateJson(String saleId, String requestJson) throws Exception {
        String companyId = Settings.getCompanyId();
        if (companyId == null || companyId.isEmpty()) return;

        JSONObject body = new JSONObject();
        body.put("hioposInstanceGuid", companyId);
        body.put("requestJson",        requestJson);

        patch(String.format(JSON_PATH, urlEncode(saleId)), body);
        AppLogger.debug("FiscalArchive: last-request json updated " + saleId);
    }

    /**
     * Delete the OrderTicket archive rows for the supplied sale ids.
     *
     * <p>Fire-and-forget on a background thread. Failures are logged but
     * never propagate.</p>
     *
     * <p>Safe to call with an empty or null list (no-op).</p>
     */
    public static void deleteOrderTicketsForClosedTableAsync(final List<String> saleIds) {
        if (saleIds == null || saleIds.isEmpty()) return;
        // All deletes run one after another on a single thread, in list order.
        new Thread(() -> deleteOrderTickets(saleIds), "FiscalArchiveOtCleanup").start();
    }

    private static void deleteOrderTickets(List<String> saleIds) {
        String companyId = Settings.getCompanyId();
        if (companyId == null || companyId.isEmpty()) return;

        for (String saleId : saleIds) {
            if (saleId == null || saleId.isEmpty()) continue;
            // Each id is deleted independently, so one failure does not stop the rest. Null or
            // empty entries are skipped.
            try {
                String path = String.format(DELETE_OT_PATH, urlEncode(saleId))
                    + "?hioposInstanceGuid=" + urlEncode(companyId);
                httpDelete(path);
                AppLogger.debug("FiscalArchive: deleted archived OrderTicket " + saleId);
            } catch (Exception e) {
                // DELETE is best-effort.
                Log.w(TAG, "Delete OrderTicket failed for " + saleId
                    + " (non-critical): " + e.getMessage());
            }
        }
    }

    /**
     * Resolve an order ticket Serie/Number to its archived SaleId.
     *
     * @return The order ticket's SaleId, or {@code null} when not found / on error.
     *         Never throws.
     */
    public static String resolveOrderTicketId(String serie, String number) {
        String companyId = Settings.getCompanyId();
        // serie is required. A null number is sent as an empty string, not omitted.
        if (companyId == null || companyId.isEmpty() || serie == null || serie.isEmpty()) return null;

        try {
            String path = RESOLVE_OT_PATH
                + "?hioposInstanceGuid=" + urlEncode(companyId)
                + "&serie="   + urlEncode(serie)
                + "&number="  + urlEncode(number != null ? number : "");

            String responseBody = httpGet(path);
            if (responseBody == null || responseBody.isEmpty()) return null;

            JSONObject json = new JSONObject(responseBody);
            // A missing saleId key gives null, the same result as not found.
            String saleId = json.optString("saleId", null);
            AppLogger.debug("FiscalArchive: resolveOrderTicketId " + serie + "-" + number + " → " + saleId);
            return saleId;
        } catch (Exception e) {
            Log.w(TAG, "resolveOrderTicketId failed (non-critical): " + e.getMessage());
            return null;
        }
    }

    /**
     * Fetch the stored RawXml for a document by its SaleId.
     *
     * @return The RawXml string, or {@code null} when the document is not found
     *         or on error.
     */
    public static String fetchRawXmlBySaleId(String saleId) {
        String companyId = Settings.getCompanyId();
        if (companyId == null || companyId.isEmpty() || saleId == null || saleId.isEmpty()) return null;

        try {
            String path = String.format(GET_BY_SALEID_PATH, urlEncode(saleId))
                + "?hioposInstanceGuid=" + urlEncode(companyId);

            String responseBody = httpGet(path);
            if (responseBody == null || responseBody.isEmpty()) return null;

            JSONObject json   = new JSONObject(responseBody);
            String     rawXml = json.optString("rawXml", null);
            AppLogger.debug("FiscalArchive: fetchRawXmlBySaleId " + saleId + " → " + (rawXml != null ? rawXml.length() + " chars" : "not found"));
            return rawXml;
        } catch (Exception e) {
            Log.w(TAG, "fetchRawXmlBySaleId failed (non-critical): " + e.getMessage());
            return null;
        }
    }

    /**
     * Fetch the stored LastRequestJson for a document by its SaleId.
     *
     * Returns {@code null} when the document is absent, has no JSON stored, or on error.
     */
    public static String fetchLastRequestJsonBySaleId(String saleId) {
        String companyId = Settings.getCompanyId();
        if (companyId == null || companyId.isEmpty() || saleId == null || saleId.isEmpty()) return null;

        try {
            String path = String.format(GET_BY_SALEID_PATH, urlEncode(saleId))
                + "?hioposInstanceGuid=" + urlEncode(companyId);

            String responseBody = httpGet(path);
            if (responseBody == null || responseBody.isEmpty()) return null;

            JSONObject json = new JSONObject(responseBody);
            String     lastRequestJson = json.optString("lastRequestJson", null);
            AppLogger.debug("FiscalArchive: fetchLastRequestJsonBySaleId " + saleId + " → " + (lastRequestJson != null ? lastRequestJson.length() + " chars" : "not found"));
            return lastRequestJson;
        } catch (Exception e) {
            Log.w(TAG, "fetchLastRequestJsonBySaleId failed (non-critical): " + e.getMessage());
            return null;
        }
    }

    /**
     * Returns true when the remote archive holds a {@code Transmitted}
     * record for {@code saleId}.
     *
     * Never throws — returns {@code false} on any error.
     */
    public static boolean isTransmitted(String saleId) {
        // Synchronous network call; returns false, not an exception, when the company id is unset
        // or the request fails. On Android it must run off the main thread.
        Integer status = fetchStatus(saleId);
        return status != null && status == STATUS_TRANSMITTED;
    }

    /**
     * Returns true when the remote archive records {@code saleId} as
     * {@code NotRequired}.
     *
     * Never throws — returns {@code false} on any error.
     */
    public static boolean isNotRequired(String saleId) {
        Integer status = fetchStatus(saleId);
        return status != null && status == STATUS_NOT_REQUIRED;
    }

    /**
     * Shared status fetch: GET the remote document and return its
     * transmission status code, or {@code null} on error or missing document.
     */
    private static Integer fetchStatus(String saleId) {
        String companyId = Settings.getCompanyId();
        if (companyId == null || companyId.isEmpty() || saleId == null || saleId.isEmpty()) return null;

        try {
            String path = String.format(GET_BY_SALEID_PATH, urlEncode(saleId))
                + "?hioposInstanceGuid=" + urlEncode(companyId);

            String responseBody = httpGet(path);
            if (responseBody == null || responseBody.isEmpty()) return null;

            JSONObject json = new JSONObject(responseBody);
            // The status may arrive as a number or as its name, compared case-insensitively. Any
            // other value, or a missing field, gives null, which the isX checks read as false.
            Object val = json.opt("transmissionStatus");
            if (val instanceof Number) return ((Number) val).intValue();
            if (val instanceof String) {
                // Also accept the status name as a string.
                String s = (String) val;
                if ("Pending".equalsIgnoreCase(s))      return STATUS_PENDING;
                if ("Transmitted".equalsIgnoreCase(s))  return STATUS_TRANSMITTED;
                if ("Failed".equalsIgnoreCase(s))       return STATUS_FAILED;
                if ("NotRequired".equalsIgnoreCase(s))  return STATUS_NOT_REQUIRED;
            }
            return null;
        } catch (Exception e) {
            Log.w(TAG, "fetchStatus failed (non-critical): " + e.getMessage());
            return null;
        }
    }

    /**
     * Updates the status of a record already in the remote archive and, when
     * given, its serie, number and reason.
     *
     * PATCH /api/cloud2ecr/fiscal/{saleId}/reclassify
     *
     * Pass {@code null} for {@code serie}, {@code number} or {@code reason}
     * to omit that field from the request.
     */
    public static void reclassifyAsync(final String saleId, final int status,
                                       final String serie,  final String number,
                                       final String reason) {
        // The status value is sent as given and is not checked against the STATUS_ constants.
        if (saleId == null || saleId.isEmpty()) return;

        new Thread(() -> {
            try {
                String companyId = Settings.getCompanyId();
                if (companyId == null || companyId.isEmpty()) return;

                JSONObject body = new JSONObject();
                body.put("hioposInstanceGuid", companyId);
                body.put("status", status);
                if (serie    != null) body.put("serie",  serie);
                if (number   != null) body.put("number", number);
                if (reason   != null) body.put("reason", reason);

                patch(String.format("/api/cloud2ecr/fiscal/%s/reclassify", urlEncode(saleId)), body);
                AppLogger.debug("FiscalArchive: reclassified " + saleId
                    + " → status=" + status
                    + (serie    != null ? " serie="  + serie  : "")
                    + (number   != null ? " number=" + number : ""));
            } catch (Exception e) {
                Log.w(TAG, "reclassifyAsync failed (non-critical): " + e.getMessage());
            }
        }, "FiscalArchiveReclassify").start();
    }

    /**
     * Fetch the SaleIds of every archived OrderTicket document linked
     * to {@code billSaleId}.
     *
     * <p>Returns an empty list on any error. Synchronous.</p>
     */
    public static List<String> fetchOrderTicketsForSale(String billSaleId) {
        // Never returns null. Callers get an empty, mutable list when the company id or billSaleId
        // is missing, on any error, or when saleIds is absent.
        List<String> result = new ArrayList<>();
        String companyId = Settings.getCompanyId();
        if (companyId == null || companyId.isEmpty() || billSaleId == null || billSaleId.isEmpty()) return result;

        try {
            String path = String.format(FOR_SALE_PATH, urlEncode(billSaleId))
                + "?hioposInstanceGuid=" + urlEncode(companyId);

            String responseBody = httpGet(path);
            if (responseBody == null || responseBody.isEmpty()) return result;

            JSONObject json = new JSONObject(responseBody);
            JSONArray  arr  = json.optJSONArray("saleIds");
            if (arr == null) return result;

            for (int i = 0; i < arr.length(); i++) {
                // Blank and null entries in saleIds are dropped, so the list size can be smaller
                // than the array length.
                String sid = arr.optString(i, null);
                if (sid != null && !sid.isEmpty()) result.add(sid);
            }
            AppLogger.debug("FiscalArchive: fetchOrderTicketsForSale " + billSaleId + " → " + result.size() + " tickets");
        } catch (Exception e) {
            Log.w(TAG, "fetchOrderTicketsForSale failed (non-critical): " + e.getMessage());
        }
        return result;
    }

    /**
     * Flag a list of OrderTicket archive rows as correlated with
     * {@code correlatingSaleId}.
     *
     * <p>Fire-and-forget on a background thread. Failures are logged but
     * never propagate.</p>
     */
    public static void markCorrelatedAsync(final List<String> orderTicketSaleIds,
                                           final String correlatingSaleId) {
        if (orderTicketSaleIds == null || orderTicketSaleIds.isEmpty()) return;
        new Thread(() -> {
            try {
                String companyId = Settings.getCompanyId();
                if (companyId == null || companyId.isEmpty()) return;

                JSONObject body = new JSONObject();
                body.put("hioposInstanceGuid", companyId);

                JSONArray arr = new JSONArray();
                for (String sid : orderTicketSaleIds) arr.put(sid);
                body.put("orderTicketSaleIds", arr);
                // A null correlatingSaleId is sent as an explicit JSON null rather than left out
                // of the body.
                body.put("correlatingSaleId", correlatingSaleId != null ? correlatingSaleId : JSONObject.NULL);

                patch("/api/cloud2ecr/fiscal/order-tickets/mark-correlated", body);
                AppLogger.debug("FiscalArchive: marked correlated " + orderTicketSaleIds.size() + " ticket(s) via " + correlatingSaleId);
            } catch (Exception e) {
                Log.w(TAG, "markCorrelatedAsync failed (non-critical): " + e.getMessage());
            }
        }, "FiscalArchiveCorrelate").start();
    }

    /**
     * Extracts the key fields from rawXml and sends them together with
     * rawXml to POST /api/cloud2ecr/fiscal.
     */
    private static void upload(String rawXml, String action) throws Exception {
        String companyId = Settings.getCompanyId();
        if (companyId == null || companyId.isEmpty()) {
            Log.d(TAG, "Skipping: CompanyId not yet initialized");
            return;
        }

        // Skip if neither SaleId nor OrderTicketId is present.
        String orderNumber = extractField(rawXml, "OrderTicketId");
        if (orderNumber.isEmpty()) {
            orderNumber = extractField(rawXml, "SaleId");
        }
        if (orderNumber.isEmpty()) {
            Log.d(TAG, "Skipping: no SaleId or OrderTicketId found in XML");
            return;
        }

        String  posId        = extractField(rawXml, "PosId");
        String  zNumber      = extractField(rawXml, "Z");
        String  date         = extractField(rawXml, "Date");
        String  time         = extractField(rawXml, "Time");
        String  serie        = extractField(rawXml, "Serie");
        String  number       = extractField(rawXml, "Number");
        // This is always the SaleId field, so for a plain sale it equals saleId. For an order
        // ticket it links the ticket to its sale.
        String  tableInstSid = extractField(rawXml, "SaleId");
        String  pos          = extractField(rawXml, "RoomName");
        String  tableNo      = extractField(rawXml, "TableNumber");
        // Only set for a real table. With RoomName "Terrace" and TableNumber "5" it becomes
        // "Terrace - 5". An empty RoomName gives " - 5". A table number of "0" or an empty one
        // sends null.
        String  pointOfService = (!tableNo.isEmpty() && !tableNo.equals("0"))
            ? pos + " - " + tableNo
            : null;

        JSONObject body = new JSONObject();
        body.put("hioposInstanceGuid", companyId);
        body.put("saleId", orderNumber);
        body.put("posId", posId);
        body.put("serie", serie);
        // Empty Z, number and table ids go out as JSON null. An empty posId or serie is sent as an
        // empty string.
        body.put("zNumber", zNumber.isEmpty() ? JSONObject.NULL : zNumber);
        body.put("number", number.isEmpty() ? JSONObject.NULL : number);
        body.put("tableInstanceSaleId", tableInstSid.isEmpty() ? JSONObject.NULL : tableInstSid);
        body.put("pointOfService", pointOfService != null ? pointOfService : JSONObject.NULL);
        // Known fiscal-printer actions are mapped to short labels. Any other action is stored as
        // its own text.
        body.put("documentType", toDocumentType(action));
        body.put("action", action != null ? action : "");
        body.put("rawXml", rawXml);

        // Optional ISO 8601 transaction timestamp.
        String dateIssued = toIso8601(date, time);
        if (dateIssued != null) {
            body.put("dateIssued", dateIssued);
        }

        post(UPLOAD_PATH, body);
        AppLogger.debug("FiscalArchive: archived " + orderNumber);
    }

    /**
     * Upload a synthetic record for a document that has no native XML.
     */
    private static void uploadSynthetic(String saleId, String documentType,
                                        String pointOfService, String serie,
                                        String number, String tableInstanceSaleId) throws Exception {
        String companyId = Settings.getCompanyId();
        if (companyId == null || companyId.isEmpty()) {
            Log.d(TAG, "Skipping synthetic upload: CompanyId not yet initialized");
            return;
        }

        JSONObject body = new JSONObject();
        body.put("hioposInstanceGuid",    companyId);
        body.put("saleId",                saleId);
        // A synthetic record takes posId from local settings rather than from XML, and its action
        // is always "Synthetic".
        body.put("posId",                 String.valueOf(Settings.getPosId()));
        body.put("pointOfService",        pointOfService != null ? pointOfService : JSONObject.NULL);
        body.put("serie",                 serie  != null ? serie  : JSONObject.NULL);
        body.put("number",                number != null ? number : JSONObject.NULL);
        body.put("tableInstanceSaleId",   tableInstanceSaleId != null ? tableInstanceSaleId : JSONObject.NULL);
        body.put("documentType",          documentType != null ? documentType : "Synthetic");
        body.put("action",                "Synthetic");
        body.put("isSynthetic",           true);

        post(UPLOAD_PATH, body);
        AppLogger.debug("FiscalArchive: archived synthetic " + documentType + " " + saleId);
    }

    /**
     * Stamps transmission status on an existing archive record.
     * Signing details from {@code response} are only sent with {@code STATUS_TRANSMITTED};
     * {@code errorCode}/{@code errorMessage} are sent whenever non-null.
     */
    private static void updateStatus(String saleId, int status,
                                     SendResponse response,
                                     String errorCode, String errorMessage,
                                     int durationMs) throws Exception {
        String companyId = Settings.getCompanyId();
        if (companyId == null || companyId.isEmpty()) return;

        JSONObject body = new JSONObject();
        body.put("hioposInstanceGuid", companyId);
        body.put("status",             status);
        body.put("durationMs",         durationMs);

        // Signing fields go out only for a transmitted status with a non-null signing block.
        // processId is sent only when signing is also present.
        if (status == STATUS_TRANSMITTED && response != null && response.signing != null) {
            if (response.processId != null) body.put("parochosProcessId", response.processId);
            if (response.signing.mark != null) body.put("parochosMark",   response.signing.mark);
            if (response.signing.uid  != null) body.put("parochosUid",    response.signing.uid);
            if (response.signing.authenticationCode != null) body.put("parochosAuthCode", response.signing.authenticationCode);
            if (response.signing.qrCode != null) body.put("parochosQrUrl", response.signing.qrCode);
        }

        // Error fields are sent for any status when non-null. The not-required path uses
        // errorMessage to carry its reason.
        if (errorCode    != null) body.put("errorCode",    errorCode);
        if (errorMessage != null) body.put("errorMessage", errorMessage);

        patch(String.format(STATUS_PATH, urlEncode(saleId)), body);
        AppLogger.debug("FiscalArchive: status updated " + saleId + " → " + statusLabel(status));
    }

    /**
     * Used only for the log line. updateStatus is only called here with transmitted, failed or
     * not-required.
     */
    private static String statusLabel(int status) {
        switch (status) {
            case STATUS_TRANSMITTED:  return "Transmitted";
            case STATUS_FAILED:       return "Failed";
            case STATUS_NOT_REQUIRED: return "NotRequired";
            default:                  return "Unknown(" + status + ")";
        }
    }

    // ================================================================== HTTP helpers

    private static void post(String path, JSONObject body) throws Exception {
        httpRequest("POST", path, body);
    }

    private static void patch(String path, JSONObject body) throws Exception {
        httpRequest("PATCH", path, body);
    }

    private static void httpDelete(String path) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(BASE_URL + path).openConnection();
        try {
            conn.setRequestMethod("DELETE");
            conn.setRequestProperty("X-API-KEY", API_KEY);
            conn.setConnectTimeout(CONNECT_TIMEOUT);
            conn.setReadTimeout(READ_TIMEOUT);
            int code = conn.getResponseCode();
            AppLogger.debug("FiscalArchive: DELETE " + path + " → HTTP " + code);
        } finally {
            conn.disconnect();
        }
    }

    private static String httpGet(String path) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(BASE_URL + path).openConnection();
        try {
            conn.setRequestMethod("GET");
            conn.setRequestProperty("X-API-KEY", API_KEY);
            conn.setConnectTimeout(CONNECT_TIMEOUT);
            conn.setReadTimeout(READ_TIMEOUT);
            int code = conn.getResponseCode();
            AppLogger.debug("FiscalArchive: GET " + path + " → HTTP " + code);
            // Any status other than 200, including 404, becomes null. Callers treat that the same
            // as an empty body: not found.
            if (code != HttpURLConnection.HTTP_OK) return null;
            StringBuilder sb = new StringBuilder();
            try (BufferedReader br = new BufferedReader(
                new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8))) {
                // Lines are joined without separators. That is fine for JSON, but it would merge
                // lines of any text body.
                String line;
                while ((line = br.readLine()) != null) sb.append(line);
            }
            return sb.toString();
        } finally {
            conn.disconnect();
        }
    }

    private static String urlEncode(String value) {
        // UTF-8 is always supported, so the fallback to the raw value is not expected to run. A
        // value that cannot be encoded would otherwise be sent unescaped.
        try { return URLEncoder.encode(value, "UTF-8"); }
        catch (Exception e) { return value; }
    }

    /**
     * The response code is only logged. A non-2xx reply does not throw, so callers' catch blocks
     * see only I/O and setup errors.
     */
    private static void httpRequest(String method, String path, JSONObject body) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(BASE_URL + path).openConnection();
        try {
            // Android's HttpURLConnection accepts PATCH. The desktop JDK implementation rejects it
            // with a ProtocolException, so this class depends on the Android runtime.
            conn.setRequestMethod(method);
            conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            conn.setRequestProperty("X-API-KEY", API_KEY);
            conn.setConnectTimeout(CONNECT_TIMEOUT);
            conn.setReadTimeout(READ_TIMEOUT);
            conn.setDoOutput(true);

            try (OutputStreamWriter w = new OutputStreamWriter(conn.getOutputStream(), StandardCharsets.UTF_8)) {
                w.write(body.toString());
            }

            // Reading the response code is what sends the request and blocks until the server
            // replies or a timeout fires.
            int code = conn.getResponseCode();
            AppLogger.debug("FiscalArchive: " + method + " " + path + " → HTTP " + code);
        } finally {
            conn.disconnect();
        }
    }

    // ================================================================== field extraction

    private static String extractField(String xml, String key) {
        // Matches the first element carrying the attribute Key="key" and captures its text up to
        // the next '<'. Pattern.quote makes the key literal, and the closing quote stops "Z" from
        // also matching a key such as "ZNumber". The captured text is trimmed but entities are not
        // decoded. Returns "" when there is no match.
        Pattern p = Pattern.compile("Key=\"" + Pattern.quote(key) + "\"[^>]*>([^<]*)");
        Matcher m = p.matcher(xml);
        return m.find() ? m.group(1).trim() : "";
    }

    /**
     * Maps an action string to a human-readable DocumentType label.
     */
    private static String toDocumentType(String action) {
        if (action == null) return "Unknown";
        if (action.equals("icg.actions.fiscalPrinter.SALE"))                return "Sale";
        if (action.equals("icg.actions.fiscalPrinter.VOID_SALE"))           return "Void";
        if (action.equals("icg.actions.fiscalPrinter.SUBTOTAL"))            return "Subtotal";
        if (action.equals("icg.actions.fiscalPrinter.PRINT_ORDER_TICKETS")) return "OrderTicket";
        // Unknown actions pass through unchanged. Only a null action becomes "Unknown".
        return action;
    }

    /**
     * Converts POS date (MM-dd-yyyy) + time (HH:mm:ss) to ISO 8601 (yyyy-MM-dd'T'HH:mm:ss).
     *
     * POS format: "01-21-2026" and "10:58:58".
     * Returns null on parse failure — caller omits the field.
     */
    private static String toIso8601(String date, String time) {
        if (date == null || date.isEmpty()) return null;
        try {
            // A missing time defaults to midnight. The output has no zone offset; both formats use
            // the device default zone, so the wall-clock time is kept as given.
            String combined = date + " " + (time != null && !time.isEmpty() ? time : "00:00:00");
            // A new formatter is built on every call because SimpleDateFormat is not thread-safe
            // and uploads run on many threads. Parsing is lenient by default, so out-of-range
            // fields roll over instead of failing.
            SimpleDateFormat in  = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss", Locale.US);
            Date              dt = in.parse(combined);
            // Any parse failure returns null, and upload then leaves dateIssued out of the body.
            if (dt == null) return null;
            SimpleDateFormat out = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
            return out.format(dt);
        } catch (Exception e) {
            return null;
        }
    }

    private FiscalArchiveService() {}
}
