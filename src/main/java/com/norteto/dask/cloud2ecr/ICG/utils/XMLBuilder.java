/*
 * Converts between the program's entities and XML strings. The builder methods assemble a DOM tree
 * whose entries mostly take the shape <Tag Key="name">value</Tag> and copy it into a String
 * through a Transformer with no stylesheet; most of them return "" on any error.
 * getDocumentFromXML and getDeltioDocumentFromXML parse a sale or order-ticket XML once and pass
 * the same DOM Document to private extractors for the header, seller, shop, customer, amounts,
 * lines, payment means and taxes. Each extractor selects elements by tag name and switches on
 * their Key attribute. Two SAX handlers read flat key/value XML back into maps.
 */
package com.norteto.dask.cloud2ecr.ICG.utils;

import android.util.Log;
import android.util.SparseArray;

import com.norteto.dask.cloud2ecr.Hotelizer.HotelizerResult;
import com.norteto.dask.cloud2ecr.ICG.entities.AdditionalFields;
import com.norteto.dask.cloud2ecr.ICG.entities.CashTransaction;
import com.norteto.dask.cloud2ecr.ICG.entities.CustomField;
import com.norteto.dask.cloud2ecr.ICG.entities.Customer;
import com.norteto.dask.cloud2ecr.ICG.entities.Discount;
import com.norteto.dask.cloud2ecr.ICG.entities.DocumentHeader;
import com.norteto.dask.cloud2ecr.ICG.entities.DocumentLine;
import com.norteto.dask.cloud2ecr.ICG.entities.DocumentLineTax;
import com.norteto.dask.cloud2ecr.ICG.entities.DocumentPaymentMean;
import com.norteto.dask.cloud2ecr.ICG.entities.DocumentTax;
import com.norteto.dask.cloud2ecr.ICG.entities.InvoiceCustomer;
import com.norteto.dask.cloud2ecr.ICG.entities.Seller;
import com.norteto.dask.cloud2ecr.ICG.entities.ServiceCharge;
import com.norteto.dask.cloud2ecr.ICG.entities.Shop;
import com.norteto.dask.cloud2ecr.Stiq.StiqResponse;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.sql.Time;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Every member is static, and decimalFormat is the only class-level field, so calls share nothing
 * except that formatter.
 */
public class XMLBuilder {

    /**
     * Used only by getBigDecimalFromStr; the other parsers declare a local formatter of the same
     * name, which hides this one. US symbols make '.' the decimal point whatever the device
     * locale, so text such as 12.50 is read the same way on any device.
     */
    private static DecimalFormat decimalFormat = new DecimalFormat("0.0000", DecimalFormatSymbols.getInstance(Locale.US));

    /**
     * Generates XML from a KeyValuePair list
     * @param rootName The name of the root element
     * @param elementName The name of the child element
     * @param params A list of key value pairs
     * @return The generated XML
     */
    public static String getXMLFromKeyValueList(String rootName, String elementName, String paramTag, SparseArray<String> params){
        // Builds <rootName><elementName> with one <paramTag Key="k">v</paramTag> child per entry,
        // then serializes the tree. Example: rootName "R", elementName "F", paramTag "P" and the
        // entry {3:"a"} give <R><F><P Key="3">a</P></F></R>. getKeyValuesFromXML, given the same
        // paramTag, reads this shape back.
        try {
            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            Document doc = dBuilder.newDocument();

            // root element
            Element rootElement = (Element) doc.appendChild(doc.createElement(rootName));
            // Entries hang under this second-level element, not under the root; the SAX readers
            // match on paramTag alone, so the two wrapper names do not affect reading.
            Element fieldsElement = (Element)rootElement.appendChild(doc.createElement(elementName));

            // SparseArray is walked by index, and keyAt yields keys in ascending order, so output
            // order follows the numeric keys rather than insertion order.
            for (int i=0; i < params.size(); i++){
                Integer key = params.keyAt(i);
                String value = params.valueAt(i);
                Element paramElement = (Element) fieldsElement.appendChild(doc.createElement(paramTag));
                // The int key becomes decimal text in the Key attribute; KeyValueMapHandler turns
                // it back into an Integer with Integer.valueOf.
                paramElement.setAttribute("Key", String.valueOf(key));
                paramElement.setTextContent(value);
            }

            // A Transformer created without a stylesheet copies the DOM tree unchanged into the
            // StringWriter; every DOM-based builder here produces its String this way.
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            DOMSource source = new DOMSource(doc);
            StringWriter writer = new StringWriter();
            StreamResult result = new StreamResult(writer);

            transformer.transform(source, result);
            writer.flush();

            return  writer.toString();
        } catch (Exception e) {
            // Every failure, including a null params (NullPointerException), ends here and yields
            // "", so callers can detect an error only through this empty result.
            return "";
        }
    }

    /**
     * Generates SparseArray<String> from an XML
     * @param paramTag The tag of the value nodes
     * @param xml THe XML string
     * @return The resulting SparseArray
     */
    public static SparseArray<String> getKeyValuesFromXML(String paramTag, String xml){
        // SAX-parses xml and collects each paramTag element's integer Key and text into a
        // SparseArray through KeyValueMapHandler. Returns null when xml is null or cannot be
        // parsed, and an empty array when no element matches paramTag.
        try {
            SAXParserFactory parserFactory = SAXParserFactory.newInstance();
            SAXParser parser = parserFactory.newSAXParser();
            KeyValueMapHandler handler = new KeyValueMapHandler();
            // The handler compares element names against this field, so it has to be set before
            // parse; elements with any other name are ignored.
            handler.paramTag = paramTag;
            // The string is turned into bytes with the platform default charset and parsed as a
            // byte stream.
            parser.parse(new ByteArrayInputStream(xml.getBytes()), handler);

            // Returns the handler's own map object, filled during parse.
            return handler.getMap();
        }catch (Exception e){
            return null;
        }
    }

    /**
     * Returns the DocumentPaymentMean xml based on a PaymentMean entity
     * @param paymentMean The document payment mean
     * @param transactionResponse The payment mean transaction response code
     * @param cardType The payment mean card type
     * @return A ModifyDocumentResult xml
     */
    public static String getDocumentPaymentMeanXML(DocumentPaymentMean paymentMean, String transactionResponse, String cardType){
        // Builds ModifyDocumentResult > PaymentMeans > one PaymentMean whose PaymentMeanField
        // children come from the entity and whose CustomPaymentMeanFields child carries the two
        // response values. Unlike most builders here it does not return "" on failure: parser and
        // transformer errors are rethrown unchecked, and a null paymentMean throws
        // NullPointerException out of the method.
        try {
            // Document initialization
            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            Document doc = dBuilder.newDocument();

            // ModifyDocumentResult
            Element modifyDocElement = (Element) doc.appendChild(doc.createElement("ModifyDocumentResult"));

            // PaymentMeans
            Element paymentMeansElement = (Element)modifyDocElement.appendChild(doc.createElement("PaymentMeans"));
            // PaymentMean
            Element paymentMeanElement = (Element)paymentMeansElement.appendChild(doc.createElement("PaymentMean"));
            // PaymentMeanFields
            addAttributeNode(doc, paymentMeanElement, "PaymentMeanField", "PaymentMeanId", String.valueOf(paymentMean.paymentMeanId));
            // Integer fields are written with String.valueOf, so a type of 3 becomes the text "3".
            addAttributeNode(doc, paymentMeanElement, "PaymentMeanField", "Type", String.valueOf(paymentMean.type));
            addAttributeNode(doc, paymentMeanElement, "PaymentMeanField", "LineNumber", String.valueOf(paymentMean.lineNumber));
            addAttributeNode(doc, paymentMeanElement, "PaymentMeanField", "Description", paymentMean.description);
            // The key is spelled PaymenMeanName, the same spelling getPaymentMeans matches when it
            // reads a PaymentMean back; changing only one side breaks the round trip.
            addAttributeNode(doc, paymentMeanElement, "PaymentMeanField", "PaymenMeanName", paymentMean.paymentMeanName);
            // CustomPaymentMeanFields
            Element customPaymentMeanElement = (Element)paymentMeanElement.appendChild(doc.createElement("CustomPaymentMeanFields"));
            // The custom values are nested inside the PaymentMean element, mirroring the
            // CustomPaymentMeanFields block that getPaymentMeans reads; a null argument gives an
            // element with no text.
            addAttributeNode(doc, customPaymentMeanElement, "CustomPaymentMeanField", "TransactionResponse", transactionResponse);
            addAttributeNode(doc, customPaymentMeanElement, "CustomPaymentMeanField", "CardType", cardType);

            // wrap DOM Document to XML
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            // Serialization is the same as in the other builders: the whole document is copied
            // into a StringWriter.
            DOMSource source = new DOMSource(doc);
            StringWriter writer = new StringWriter();
            StreamResult result = new StreamResult(writer);

            transformer.transform(source, result);
            writer.flush();

            return writer.toString();
        } catch(ParserConfigurationException ex){
            // Each checked exception is wrapped in a RuntimeException, so callers get an unchecked
            // failure instead of an empty string.
            throw new RuntimeException(ex);
        } catch(TransformerConfigurationException ex){
            throw new RuntimeException(ex);
        } catch(TransformerException ex){
            throw new RuntimeException(ex);
        }
    }

    /**
     * Returns the DocumentPaymentMean xml based on dynamic parameters
     * @param paymentMeanId The payment mean id
     * @param type The payment mean type
     * @param lineNumber The payment mean index
     * @param description The payment mean description
     * @param paymentMeanName The payment mean name
     * @param transactionResponse The payment transaction response code
     * @return A ModifyDocumentResult xml
     */
    public static String getDocumentPaymentMeanXML(int paymentMeanId, int type, int lineNumber, String description, String paymentMeanName, String transactionResponse){
        // Same ModifyDocumentResult layout as the entity overload, built from plain arguments, so
        // a caller can report a payment mean without holding a DocumentPaymentMean.
        try {
            // Document initialization
            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            Document doc = dBuilder.newDocument();

            // ModifyDocumentResult
            Element modifyDocElement = (Element) doc.appendChild(doc.createElement("ModifyDocumentResult"));

            // PaymentMeans
            Element paymentMeansElement = (Element)modifyDocElement.appendChild(doc.createElement("PaymentMeans"));
            // PaymentMean
            Element paymentMeanElement = (Element)paymentMeansElement.appendChild(doc.createElement("PaymentMean"));
            // PaymentMeanFields
            addAttributeNode(doc, paymentMeanElement, "PaymentMeanField", "PaymentMeanId", String.valueOf(paymentMeanId));
            // The int arguments are written with String.valueOf; for example lineNumber 2 becomes
            // the text "2".
            addAttributeNode(doc, paymentMeanElement, "PaymentMeanField", "Type", String.valueOf(type));
            addAttributeNode(doc, paymentMeanElement, "PaymentMeanField", "LineNumber", String.valueOf(lineNumber));
            addAttributeNode(doc, paymentMeanElement, "PaymentMeanField", "Description", description);
            addAttributeNode(doc, paymentMeanElement, "PaymentMeanField", "PaymenMeanName", paymentMeanName);
            // CustomPaymentMeanFields
            Element customPaymentMeanElement = (Element)paymentMeanElement.appendChild(doc.createElement("CustomPaymentMeanFields"));
            // Only TransactionResponse goes into the custom block here; this overload writes no
            // CardType entry.
            addAttributeNode(doc, customPaymentMeanElement, "CustomPaymentMeanField", "TransactionResponse", transactionResponse);

            // wrap DOM Document to XML
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            DOMSource source = new DOMSource(doc);
            StringWriter writer = new StringWriter();
            StreamResult result = new StreamResult(writer);

            transformer.transform(source, result);
            writer.flush();

            return writer.toString();
        } catch(ParserConfigurationException ex){
            // Errors are rethrown unchecked, as in the entity overload.
            throw new RuntimeException(ex);
        } catch(TransformerConfigurationException ex){
            throw new RuntimeException(ex);
        } catch(TransformerException ex){
            throw new RuntimeException(ex);
        }
    }

    /**
     * Generates XML from a HashMap<String, Boolean> list
     * @param rootName The name of the root element
     * @param elementName The name of the child element
     * @param fields A map of boolean keys and values
     * @return The generated XML
     */
    public static String getXMLFromBooleanMap(String rootName, String elementName, String paramTag, HashMap<String, Boolean> fields){
        // Writes each map entry as <paramTag Key="key">True|False</paramTag> under
        // rootName/elementName and serializes the result; getBooleanMapFromXML reads this shape
        // back.
        try {
            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            Document doc = dBuilder.newDocument();

            // root element
            Element rootElement = (Element) doc.appendChild(doc.createElement(rootName));
            Element fieldsElement = (Element)rootElement.appendChild(doc.createElement(elementName));

            // HashMap iteration order is unspecified, so the order of the children can differ from
            // the order in which entries were put.
            for (Map.Entry<String, Boolean> entry : fields.entrySet()){
                String key = entry.getKey();
                Boolean value = entry.getValue();
                Element paramElement = (Element) fieldsElement.appendChild(doc.createElement(paramTag));
                paramElement.setAttribute("Key", key);
                // Booleans are written capitalised; the reading handler lower-cases the text
                // before comparing it with "true", so the round trip still works. A null value
                // fails to unbox, and the catch below turns that into "".
                paramElement.setTextContent(value ? "True" : "False");
            }

            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            DOMSource source = new DOMSource(doc);
            StringWriter writer = new StringWriter();
            StreamResult result = new StreamResult(writer);

            transformer.transform(source, result);
            writer.flush();

            return  writer.toString();
        } catch (Exception e){
            // Any failure, such as a null map or a null value, returns "" instead of throwing.
            return "";
        }
    }

    /**
     * Generates XML from a HashMap<String, Object> list
     * @param rootName The name of the root element
     * @param elementName The name of the child element
     * @param fields A map of keys and values
     * @return The generated XML
     */
    public static String getXMLFromObjectMap(String rootName, String elementName, String paramTag, HashMap<String, Object> fields) {
        // Like getXMLFromBooleanMap, but each value is written according to its type: Boolean as
        // True/False, any other non-null object as its string form, and null as an element with no
        // text. Example: {"Count": 4, "On": true} gives children with the texts "4" and "True", in
        // HashMap order.
        try {
            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            Document doc = dBuilder.newDocument();

            // root element
            Element rootElement = (Element) doc.appendChild(doc.createElement(rootName));
            Element fieldsElement = (Element)rootElement.appendChild(doc.createElement(elementName));

            for (Map.Entry<String, Object> entry : fields.entrySet()) {
                String key = entry.getKey();
                Object obj = entry.getValue();
                Element paramElement = (Element) fieldsElement.appendChild(doc.createElement(paramTag));
                paramElement.setAttribute("Key", key);
                // Booleans are tested first so they get the capitalised True/False text rather
                // than the lowercase form toString would give.
                if(obj instanceof Boolean){
                    Boolean value = (Boolean)obj;
                    paramElement.setTextContent(value ? "True" : "False");
                } else if (obj instanceof Integer){
                    // Integers get their decimal form, so 42 becomes "42".
                    paramElement.setTextContent(String.valueOf(obj));
                } else if (obj != null) {
                    // Any other non-null value uses toString; a null value matches no branch and
                    // leaves the element empty.
                    paramElement.setTextContent(obj.toString());
                }
            }

            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            DOMSource source = new DOMSource(doc);
            StringWriter writer = new StringWriter();
            StreamResult result = new StreamResult(writer);

            transformer.transform(source, result);
            writer.flush();

            return  writer.toString();
        } catch (Exception e){
            // Errors return "", as in the other map builders.
            return "";
        }
    }

    /**
    * Transforms an XML String into a HashMap<String, Boolean>
    * @param xml The XML string
    * @return The HashMap<String, Boolean> representation of the XML string
     */
    public static HashMap<String, Boolean> getBooleanMapFromXML(String paramTag, String xml){
        // SAX-parses xml into a Boolean map through BooleanMapHandler, keyed by each paramTag
        // element's Key attribute. Returns null on a parse failure or a null xml.
        try {
            SAXParserFactory parserFactory = SAXParserFactory.newInstance();
            SAXParser parser = parserFactory.newSAXParser();
            BooleanMapHandler handler = new BooleanMapHandler();
            // Must be set before parse, because startElement and endElement both match against it.
            handler.paramTag = paramTag;
            parser.parse(new ByteArrayInputStream(xml.getBytes()), handler);

            // The handler's map is returned as is; a key seen twice keeps its last value.
            return handler.getMap();
        }catch (Exception e){
            return null;
        }
    }

    /**
    * Generates SaleResult xml
    * @param documentSerial The document serial
    * @param documentNumber The document number
    * @param documentServiceNumber The document service number
    * @param documentAFM The document afm
    * @param blockToPrintValue The block to print value
    * @return The generated XML
     */
    public static String getSaleResultXML(String documentSerial, int documentNumber, int documentServiceNumber,
        String documentAFM, String blockToPrintValue, Object... hotelizerResult){
        // Builds SaleResult with six fixed Field entries, then, when any extra argument is passed,
        // a CustomDocHeaderFields block filled from each HotelizerResult and StiqResponse in
        // argument order. Null string arguments are written as empty text and PosId is the fixed
        // text "1". Any exception, including a null saleId in a result, yields "".
        try {
            // document
            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            Document doc = dBuilder.newDocument();

            // SaleResult element
            Element saleResultElement = (Element) doc.appendChild(doc.createElement("SaleResult"));
            // Null strings become "" here, so each Field still appears, with empty text.
            addAttributeNode(doc, saleResultElement, "Field", "Serie", documentSerial != null ? documentSerial : "");
            addAttributeNode(doc, saleResultElement, "Field", "PosId", "1");
            addAttributeNode(doc, saleResultElement, "Field", "Number", String.valueOf(documentNumber));
            addAttributeNode(doc, saleResultElement, "Field", "ServiceNumber", String.valueOf(documentServiceNumber));
            // The ControlCode field carries the documentAFM argument.
            addAttributeNode(doc, saleResultElement, "Field", "ControlCode", documentAFM != null ? documentAFM : "");
            addAttributeNode(doc, saleResultElement, "Field", "BlockToPrint", blockToPrintValue != null ? blockToPrintValue : "");

            // The container is created whenever any extra argument is passed, so a call whose
            // extras are all Strings produces an empty CustomDocHeaderFields element.
            if (hotelizerResult.length > 0) {
                // CustomDocHeaderFields element
                Element customDocHeaderFieldsElement = doc.createElement("CustomDocHeaderFields");
                saleResultElement.appendChild(customDocHeaderFieldsElement);
                for (Object obj : hotelizerResult) {
                    // String extras contribute nothing to the block.
                    if (obj instanceof String){
                        continue;
                    } else if (obj instanceof HotelizerResult) {
                        HotelizerResult hotelizerResult1 = (HotelizerResult)obj;
                        // SaleId and IsCommited are appended before the result is inspected, so
                        // they lead this result's entries in the block.
                        Element saleIdElement = (Element)customDocHeaderFieldsElement.appendChild(doc.createElement("CustomDocHeaderField"));
                        saleIdElement.setAttribute("Key", "SaleId");
                        Element isCommitedElement = (Element)customDocHeaderFieldsElement.appendChild(doc.createElement("CustomDocHeaderField"));
                        isCommitedElement.setAttribute("Key", "IsCommited");
                        if (hotelizerResult1 != null) {
                            // saleId is written with toString; a null saleId throws, and the outer
                            // catch then returns "" for the whole result.
                            saleIdElement.setTextContent(hotelizerResult1.saleId.toString());
                            Element hotResElement = (Element)customDocHeaderFieldsElement.appendChild(doc.createElement("CustomDocHeaderField"));
                            hotResElement.setAttribute("Key", "1000");
                            // On success IsCommited gets lowercase "true", key 1000 gets "True"
                            // and key 1001 gets the OrderId. getAdditionalFields lower-cases key
                            // 1000 before comparing, so either casing reads back as success, and
                            // it parses 1001 as an integer only after a successful 1000.
                            if (hotelizerResult1.Success) {
                                isCommitedElement.setTextContent("true");
                                hotResElement.setTextContent("True");
                                Element chargeIdElement = (Element)customDocHeaderFieldsElement.appendChild(doc.createElement("CustomDocHeaderField"));
                                chargeIdElement.setAttribute("Key", "1001");
                                chargeIdElement.setTextContent(String.valueOf(hotelizerResult1.OrderId));
                            } else {
                                // On failure key 1000 is False and IsCommited is false; the 1001
                                // and CommitError entries appear only if ErrorMessage has text.
                                hotResElement.setTextContent("False");
                                isCommitedElement.setTextContent("false");
                                if (hotelizerResult1.ErrorMessage != null && !hotelizerResult1.ErrorMessage.isEmpty()) {
                                    Element chargeIdElement = (Element)customDocHeaderFieldsElement.appendChild(doc.createElement("CustomDocHeaderField"));
                                    chargeIdElement.setAttribute("Key", "1001");
                                    // Key 1001 carries the error text here; getAdditionalFields
                                    // does not parse 1001 after a false 1000, so the text is not
                                    // read as a charge id.
                                    chargeIdElement.setTextContent(hotelizerResult1.ErrorMessage);
                                    Element errorElement = (Element)customDocHeaderFieldsElement.appendChild(doc.createElement("CustomDocHeaderField"));
                                    errorElement.setAttribute("Key", "CommitError");
                                    errorElement.setTextContent(hotelizerResult1.ErrorMessage);
                                }
                            }
                        }
                    } else if (obj instanceof StiqResponse){
                        StiqResponse stiqResponse = (StiqResponse)obj;
                        if (stiqResponse != null) {
                            Element saleIdElement = (Element)customDocHeaderFieldsElement.appendChild(doc.createElement("CustomDocHeaderField"));
                            saleIdElement.setAttribute("Key", "SaleId");
                            // As above, a null saleId throws and the whole method returns "".
                            saleIdElement.setTextContent(stiqResponse.saleId.toString());
                            Element isCommitedElement = (Element)customDocHeaderFieldsElement.appendChild(doc.createElement("CustomDocHeaderField"));
                            isCommitedElement.setAttribute("Key", "IsCommited");
                            if(stiqResponse.ok) {
                                isCommitedElement.setTextContent("true");
                            } else {
                                isCommitedElement.setTextContent("false");
                                // CommitError is added only for a non-null, non-empty error.
                                if (stiqResponse.error != null && !stiqResponse.error.isEmpty()) {
                                    Element errorElement = (Element)customDocHeaderFieldsElement.appendChild(doc.createElement("CustomDocHeaderField"));
                                    errorElement.setAttribute("Key", "CommitError");
                                    errorElement.setTextContent(stiqResponse.error);
                                }
                            }
                        }
                    }
                }
            }
            // wrap DOM Document to XML
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            // Serialization follows the same pattern as the other builders.
            DOMSource source = new DOMSource(doc);
            StringWriter writer = new StringWriter();
            StreamResult result = new StreamResult(writer);

            transformer.transform(source, result);
            writer.flush();

            return writer.toString();
        } catch (Exception e){
            // Every error collapses into "".
            return "";
        }
    }

    /**
     * Generates SaleResult xml
     * @param documentSerial The document serial
     * @param documentNumber The document number
     * @param documentServiceNumber The document service number
     * @param documentAFM The document afm
     * @param blockToPrintValue The block to print value
     * @return The generated XML
     */
    public static String getSaleResultXML2(String documentSerial, int documentNumber, int documentServiceNumber,
                                                  String documentAFM, String blockToPrintValue){
        // SaleResult variant with the five caller fields, no PosId, a fixed NewDocumentTypeId and
        // no custom header block. Null strings become empty text and failures return "".
        try {
            // document
            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            Document doc = dBuilder.newDocument();

            // SaleResult element
            Element saleResultElement = (Element) doc.appendChild(doc.createElement("SaleResult"));
            addAttributeNode(doc, saleResultElement, "Field", "Serie", documentSerial != null ? documentSerial : "");
            addAttributeNode(doc, saleResultElement, "Field", "Number", String.valueOf(documentNumber));
            addAttributeNode(doc, saleResultElement, "Field", "ServiceNumber", String.valueOf(documentServiceNumber));
            // The NewDocumentTypeId text is the literal "60" whatever the arguments.
            addAttributeNode(doc, saleResultElement, "Field", "NewDocumentTypeId", "60");
            addAttributeNode(doc, saleResultElement, "Field", "ControlCode", documentAFM != null ? documentAFM : "");
            addAttributeNode(doc, saleResultElement, "Field", "BlockToPrint", blockToPrintValue != null ? blockToPrintValue : "");

            // wrap DOM Document to XML
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            DOMSource source = new DOMSource(doc);
            StringWriter writer = new StringWriter();
            StreamResult result = new StreamResult(writer);

            transformer.transform(source, result);
            writer.flush();

            return writer.toString();
        } catch (Exception e){
            // Errors return "".
            return "";
        }
    }

    /**
     * Generates DeltioParaggelias SaleResult xml
     * @param documentSerial The document serial
     * @param documentNumber The document number
     * @param documentServiceNumber The document service number
     * @param orderTicketId The OrderTicketId field
     * @param documentAFM The document afm
     * @param blockToPrintValue The block to print value
     * @return The generated XML
     */
    public static String getDeltioParaggeliasResultXML(String documentSerial, int documentNumber, int documentServiceNumber,
                                             String orderTicketId, String documentAFM, String blockToPrintValue, Object... extraParams){
        // Builds an OrderTicket root with Field entries for the serial, number, service number,
        // OrderTicketId, ControlCode and BlockToPrint, a fixed GroupRegisters "true", a
        // ShouldPrint flag and an optional NewDocumentTypeId taken from the positional extras.
        // Example: extras (false, 5) give ShouldPrint false and NewDocumentTypeId 5; no extras
        // give ShouldPrint true and no NewDocumentTypeId entry.
        try {
            // document
            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            Document doc = dBuilder.newDocument();

            // OrderTicket element
            Element orderTicketElement = (Element) doc.appendChild(doc.createElement("OrderTicket"));
            addAttributeNode(doc, orderTicketElement, "Field", "Serie", documentSerial != null ? documentSerial : "");
            addAttributeNode(doc, orderTicketElement, "Field", "Number", String.valueOf(documentNumber));
            addAttributeNode(doc, orderTicketElement, "Field", "ServiceNumber", String.valueOf(documentServiceNumber));
            // A null OrderTicketId is written as empty text.
            addAttributeNode(doc, orderTicketElement, "Field", "OrderTicketId", orderTicketId != null ? orderTicketId : "");
            addAttributeNode(doc, orderTicketElement, "Field", "ControlCode", documentAFM != null ? documentAFM : "");
            addAttributeNode(doc, orderTicketElement, "Field", "BlockToPrint", blockToPrintValue != null ? blockToPrintValue : "");
            // GroupRegisters is the literal text "true" in every result.
            addAttributeNode(doc, orderTicketElement, "Field", "GroupRegisters", "true");

            // Defaults used when the extras are absent or of the wrong type.
            boolean shouldPrint = true;
            int newDocumentTypeId = 0;

            if (extraParams.length > 0) {
                if (extraParams[0] instanceof Boolean) {
                    // Only a Boolean in the first slot changes shouldPrint; a null or any other
                    // type keeps true.
                    shouldPrint = (Boolean) extraParams[0];
                }

                // The second slot is checked on its own, so extras ("x", 7) still yield
                // NewDocumentTypeId 7 while ShouldPrint stays true.
                if (extraParams.length > 1 && extraParams[1] instanceof Integer) {
                    newDocumentTypeId = (Integer) extraParams[1];
                }
            }

            // Boolean.toString writes lowercase "true" or "false".
            addAttributeNode(doc, orderTicketElement, "Field", "ShouldPrint", Boolean.toString(shouldPrint));

            // Zero or a negative value leaves the field out entirely.
            if (newDocumentTypeId > 0) {
                addAttributeNode(doc, orderTicketElement, "Field", "NewDocumentTypeId", Integer.toString(newDocumentTypeId));
            }

            // wrap DOM Document to XML
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            DOMSource source = new DOMSource(doc);
            StringWriter writer = new StringWriter();
            StreamResult result = new StreamResult(writer);

            transformer.transform(source, result);
            writer.flush();

            return writer.toString();
        } catch (Exception e){
            // Errors return "".
            return "";
        }
    }

    /**
     * Generates SaleResult xml
     * @param documentSerial The document serial
     * @param documentNumber The document number
     * @param documentServiceNumber The document service number
     * @param documentAFM The document afm
     * @param blockToPrintValue The block to print value
     * @return The generated XML
     */
    public static String getDeltioResultXML(String documentSerial, int documentNumber, int documentServiceNumber,
                                                   String documentAFM, String blockToPrintValue){
        // Minimal SaleResult with only the five caller-supplied fields and no PosId,
        // NewDocumentTypeId or custom block; null strings are written as empty text and any
        // failure returns "".
        try {
            // document
            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            Document doc = dBuilder.newDocument();

            // SaleResult element
            Element saleResultElement = (Element) doc.appendChild(doc.createElement("SaleResult"));
            addAttributeNode(doc, saleResultElement, "Field", "Serie", documentSerial != null ? documentSerial : "");
            addAttributeNode(doc, saleResultElement, "Field", "Number", String.valueOf(documentNumber));
            addAttributeNode(doc, saleResultElement, "Field", "ServiceNumber", String.valueOf(documentServiceNumber));
            addAttributeNode(doc, saleResultElement, "Field", "ControlCode", documentAFM != null ? documentAFM : "");
            addAttributeNode(doc, saleResultElement, "Field", "BlockToPrint", blockToPrintValue != null ? blockToPrintValue : "");

            // wrap DOM Document to XML
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            DOMSource source = new DOMSource(doc);
            StringWriter writer = new StringWriter();
            StreamResult result = new StreamResult(writer);

            transformer.transform(source, result);
            writer.flush();

            return writer.toString();
        } catch (Exception e){
            return "";
        }
    }

    /**
    * Returns a customer xml
    * @param customer The customer entity
    * @return The customer xml
     */
    public static String getCustomerResultXML(InvoiceCustomer customer){
        // Builds a Customer element with twelve Field entries, null strings written as empty text,
        // plus a CustomCustomerFields block when the entity has custom fields. A null customer or
        // a null customerCustomFields list throws inside the try, so the method returns "".
        try{
            // document
            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            Document doc = dBuilder.newDocument();

            // Customer element
            Element customerElement = (Element) doc.appendChild(doc.createElement("Customer"));
            addAttributeNode(doc, customerElement, "Field", "FiscalId", customer.fiscalId != null ? customer.fiscalId : "");
            addAttributeNode(doc, customerElement, "Field", "Name", customer.name != null ? customer.name : "");
            addAttributeNode(doc, customerElement, "Field", "Phone", customer.phone != null ? customer.phone : "");
            addAttributeNode(doc, customerElement, "Field", "Phone2", customer.phone2 != null ? customer.phone2 : "");
            addAttributeNode(doc, customerElement, "Field", "Address", customer.address != null ? customer.address : "");
            addAttributeNode(doc, customerElement, "Field", "PostalCode", customer.postalCode != null ? customer.postalCode : "");
            addAttributeNode(doc, customerElement, "Field", "City", customer.city != null ? customer.city : "");
            addAttributeNode(doc, customerElement, "Field", "State", customer.state != null ? customer.state : "");
            addAttributeNode(doc, customerElement, "Field", "Email", customer.email != null ? customer.email : "");
            // Written under the key TaxExemption but read from the entity's taxExcemption field.
            addAttributeNode(doc, customerElement, "Field", "TaxExemption", customer.taxExcemption != null ? customer.taxExcemption : "");
            addAttributeNode(doc, customerElement, "Field", "Country", customer.country != null ? customer.country : "");
            // String.valueOf writes the textual form of generateInvoice.
            addAttributeNode(doc, customerElement, "Field", "GenerateInvoice", String.valueOf(customer.generateInvoice));
            // ----- Custom Customer Fields ------
            if(!customer.customerCustomFields.isEmpty()){
                // The block is emitted only for a non-empty list, so a customer without custom
                // fields has no CustomCustomerFields element at all.
                Element customFieldsElement = (Element)customerElement.appendChild(doc.createElement("CustomCustomerFields"));
                // The block opens with CustomerId set to the fiscal id, which here is not replaced
                // by "" when null, so a null fiscal id gives an empty element.
                addAttributeNode(doc, customFieldsElement, "CustomCustomerField", "CustomerId", customer.fiscalId);
                // Version is written with no text: a null setTextContent leaves the element empty.
                addAttributeNode(doc, customFieldsElement, "CustomCustomerField", "Version", null);
                for (CustomField field : customer.customerCustomFields) {
                    // Each custom field becomes one entry, in list order; duplicate keys are all
                    // written.
                    addAttributeNode(doc, customFieldsElement, "CustomCustomerField", field.key, field.value);
                }
            }

            // wrap DOM Document to XML
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            DOMSource source = new DOMSource(doc);
            StringWriter writer = new StringWriter();
            StreamResult result = new StreamResult(writer);

            transformer.transform(source, result);
            writer.flush();

            return writer.toString();
        } catch (Exception e){
            // Errors return "".
            return "";
        }
    }

    /**
     * Returns a customer xml V2
     * @param customer The customer entity
     * @return The customer xml
     */
    public static String getCustomerResultXMLV2(InvoiceCustomer customer){
        // Builds customer XML as text instead of through DOM. It first copies the entity's
        // properties into customer.fields and its custom list into customer.customFields, so the
        // entity passed in is changed, then writes twelve escaped Field entries in a fixed order
        // and a nested Field block for the custom values. Any exception, such as a null customer,
        // returns "".
        try{
            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            Document doc = dBuilder.newDocument();

            // These puts overwrite whatever customer.fields held under the same keys, so repeated
            // calls always write the current property values.
            customer.fields.put("FiscalId", customer.fiscalId);
            customer.fields.put("Name", customer.name);
            customer.fields.put("Phone", customer.phone);
            customer.fields.put("Phone2", customer.phone2);
            customer.fields.put("Address", customer.address);
            customer.fields.put("PostalCode", customer.postalCode);
            customer.fields.put("City", customer.city);
            customer.fields.put("State", customer.state);
            customer.fields.put("Email", customer.email);
            customer.fields.put("TaxExemption", customer.taxExcemption);
            customer.fields.put("Country", customer.country);
            // GenerateInvoice is stored as text so the map holds only Strings.
            customer.fields.put("GenerateInvoice", String.valueOf(customer.generateInvoice));

            // A custom key that appears twice keeps the later value in customFields, so the output
            // lists each key once.
            for (CustomField field : customer.customerCustomFields) {
                customer.customFields.put(field.key, field.value);
            }

            StringBuilder xml = new StringBuilder();
            // The declaration states UTF-8, but the method returns a Java String; the bytes
            // actually used depend on how the caller encodes it.
            xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
            xml.append("<Customer>\n");
            // Fixed output order, the same order the DOM-based getCustomerResultXML uses.
            String[] fieldKeys = new String[] {
                        "FiscalId", "Name", "Phone", "Phone2", "Address",
                        "PostalCode", "City", "State", "Email", "TaxExemption",
                        "Country", "GenerateInvoice"
            };

            for (String key : fieldKeys) {
                // A missing key falls back to ""; a key stored with a null value yields null here,
                // which escapeXml turns into "".
                String v = customer.fields.getOrDefault(key, "");
                // The key comes from the fixed list and is written without escaping; only the
                // value is escaped. Example: Name "A & B" becomes <Field Key="Name">A &amp;
                // B</Field>.
                xml.append("\t<Field Key=\"").append(key).append("\">")
                        .append(escapeXml(v))
                        .append("</Field>\n");
            }
            // Custom values sit inside a Field whose Key is CustomCustomerFields, unlike the DOM
            // builder, which uses a CustomCustomerFields element and adds CustomerId and Version
            // entries.
            xml.append("\t<Field Key=\"CustomCustomerFields\">\n");
            // The order of the custom entries follows the map's own iteration order.
            Set<Map.Entry<String, String>> set = customer.customFields.entrySet();
            for (Map.Entry<String, String> entry : set) {
                String key = entry.getKey();
                String value = entry.getValue();
                // Custom keys come from data, so both key and value are escaped.
                xml.append("\t\t<Field Key=\"")
                        .append(escapeXml(key))
                        .append("\">")
                        .append(escapeXml(value))
                        .append("</Field>\n");
            }
            xml.append("\t</Field>\n");
            xml.append("</Customer>");

            return xml.toString();
        } catch (Exception e){
            return "";
        }
    }

    /**
     * Replaces the five characters XML reserves with entity references and turns null into "".
     */
    private static String escapeXml(String s){
        if (s == null) return "";
        // The ampersand is replaced first so the '&' of the entities added afterwards is not
        // escaped again: a<b&"c" becomes a&lt;b&amp;&quot;c&quot;.
        return s.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&apos;");
    }

    /**
    * Adds an xml attribute
    * @param doc The document
     * @param parentNode The parent node
     * @param childNodeName The child node name
     * @param attributeName The attribute name
     * @param attributeValue The attribute value
     */
    private static void addAttributeNode(Document doc, Element parentNode, String childNodeName, String attributeName, String attributeValue) {
        // Appends <childNodeName Key="attributeName">attributeValue</childNodeName> to parentNode.
        // The name is stored as a Key attribute and the value as element text, the shape the
        // readers in this class match on; a null value leaves the element empty.
        Element childElement = (Element)parentNode.appendChild(doc.createElement(childNodeName));
        childElement.setAttribute("Key", attributeName);
        childElement.setTextContent(attributeValue);
    }

    /**
    * Generates a VoidSaleResult xml
    * @param documentSerial The document serial
     * @param documentNumber The document number
     * @param documentServiceNumber The document service number
     * @param documentAFM The document afm
     * @param blockToPrintValue The block to print
     * @return The xml string
     */
    public static String getVoidSaleResultXML(String documentSerial, int documentNumber, int documentServiceNumber,
        String documentAFM, String blockToPrintValue){
        // Builds VoidSaleResult with five Field entries. Unlike the SaleResult builders, null
        // strings are passed straight through, which produces empty elements rather than errors;
        // any failure returns "".
        try {
            // document
            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            Document doc = dBuilder.newDocument();

            // VoidSaleResult element
            Element voidSaleResultElement = (Element) doc.appendChild(doc.createElement("VoidSaleResult"));
            addAttributeNode(doc, voidSaleResultElement, "Field", "Serie", documentSerial);
            addAttributeNode(doc, voidSaleResultElement, "Field", "Number", String.valueOf(documentNumber));
            addAttributeNode(doc, voidSaleResultElement, "Field", "ServiceNumber", String.valueOf(documentServiceNumber));
            addAttributeNode(doc, voidSaleResultElement, "Field", "ControlCode", documentAFM);
            addAttributeNode(doc, voidSaleResultElement, "Field", "BlockToPrint", blockToPrintValue);

            // wrap DOM Document to XML
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            DOMSource source = new DOMSource(doc);
            StringWriter writer = new StringWriter();
            StreamResult result = new StreamResult(writer);

            transformer.transform(source, result);
            writer.flush();

            return writer.toString();
        } catch (Exception e){
            return "";
        }
    }

    /**
    * Returns a Seller entity from an xml
    * @param xml The xml string
    * @return The Seller entity
     */
    public static com.norteto.dask.cloud2ecr.ICG.entities.Seller getSellerFromXML(String xml){
        // Parses xml with DOM and fills a Seller from every Field element in the document, matched
        // by its Key attribute; unknown keys are ignored and a key seen twice keeps the later
        // value. A malformed document, a null xml or a non-numeric SellerId makes the whole call
        // return null.
        try{
            com.norteto.dask.cloud2ecr.ICG.entities.Seller seller = new com.norteto.dask.cloud2ecr.ICG.entities.Seller();
            DocumentBuilder dBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            // StringReader lets the parser read the String directly, with no byte conversion.
            Document xmlDoc = dBuilder.parse(new InputSource(new StringReader(xml)));
            // Merges adjacent text nodes under the root, so each Field's text is held in one node.
            xmlDoc.getDocumentElement().normalize();

            // Finds Field elements at any depth, in document order.
            NodeList nodes = xmlDoc.getElementsByTagName("Field");
            for(int i =0 ; i<nodes.getLength(); i++){
                Node node = nodes.item(i);
                if(node.getNodeType() == Node.ELEMENT_NODE){
                    Element element = (Element)node;
                    String key = element.getAttribute("Key");
                    String value = element.getTextContent();
                    // Integer.valueOf throws on text such as "" or "12a"; with no per-field catch,
                    // that abandons the whole seller.
                    if(key.equals("SellerId")){seller.sellerId = Integer.valueOf(value);}
                    else if(key.equals("FiscalId")){seller.fiscalId = value;}
                    else if(key.equals("Name")){seller.name = value;}
                    else if(key.equals("Address")){seller.address = value;}
                    else if(key.equals("Address")){seller.address = value;}
                    else if(key.equals("PostalCode")){seller.postalCode = value;}
                    else if(key.equals("City")){seller.city = value;}
                    else if(key.equals("State")){seller.state = value;}
                    else if(key.equals("Phone")){seller.phone = value;}
                    else if(key.equals("Email")){seller.email = value;}
                }
            }
            return seller;
        } catch (Exception e){
            return null;
        }
    }

    /**
    * Tries to extract a cash transaction from the xml
    * @param xml The xml string
    * @return A cash transaction entity
     */
    public static CashTransaction getCashTransactionFromXML(String xml){
        // Reads Amount, PosId and Type from the Field elements of xml into a new CashTransaction.
        // Unparseable numbers become zero through the helper parsers, so only a null xml or XML
        // that fails to parse returns null. Example: Amount "12.50" and PosId "abc" give amount
        // 12.50 and posId 0.
        if (xml != null) {
            try {
                CashTransaction cashTransaction = new CashTransaction();
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                // Namespace awareness matches the other document parsers here;
                // getElementsByTagName still matches on the full tag name.
                factory.setNamespaceAware(true);
                DocumentBuilder builder = factory.newDocumentBuilder();
                Document doc = builder.parse(new InputSource(new StringReader(xml)));
                NodeList fields = doc.getElementsByTagName("Field");
                for (int i = 0; i < fields.getLength(); i++) {
                    Node nNode = fields.item(i);
                    if (nNode.getNodeType() == Node.ELEMENT_NODE) {
                        Element element = (Element) nNode;
                        String attributeName = "";
                        // A Field without a Key attribute keeps the empty name and so matches none
                        // of the branches.
                        if (element.hasAttribute("Key")) {
                            attributeName = element.getAttribute("Key");
                        }
                        String value = element.getTextContent();
                        // The amount goes through setAmount, while posId and type are assigned
                        // directly.
                        if (attributeName.equals("Amount")) {
                            cashTransaction.setAmount(getBigDecimalFromStr(value));
                        } else if (attributeName.equals("PosId")) {
                            cashTransaction.posId = getIntegerFromStr(value);
                        } else if (attributeName.equals("Type")) {
                            cashTransaction.type = getIntegerFromStr(value);
                        }
                    }
                }
                // Fields absent from the XML keep the CashTransaction's initial values.
                return cashTransaction;
            } catch (Exception e) {
                return null;
            }
        }
        // A null xml returns null without touching the parser.
        return null;
    }

    /**
     * Parses str as a BigDecimal with the shared US-symbol format; null, or text that does not
     * start with a number, gives BigDecimal.ZERO. Parsing reads from the start and stops at the
     * first character it cannot use, so "12.5x" yields 12.5.
     */
    private static BigDecimal getBigDecimalFromStr(String str) {
        try {
            // Set on every call because the formatter is a shared static; BigDecimal mode makes
            // parse return a BigDecimal, which the cast below needs.
            decimalFormat.setParseBigDecimal(true);
            return (BigDecimal)decimalFormat.parse(str);
        } catch (Exception e) {
            return BigDecimal.ZERO;
        }
    }

    /**
     * Parses str with Integer.valueOf and returns 0 for null, empty, non-numeric or out-of-range
     * text. Example: "7" gives 7, while " 7" and "2147483648" give 0, because valueOf neither
     * trims nor accepts overflow.
     */
    private static int getIntegerFromStr(String str) {
        try {
            return Integer.valueOf(str);
        } catch (Exception e) {
            return Integer.valueOf(0);
        }
    }

    /**
     * Returns a document entity from the field attributes of the xml
     * @param xml The xml string
     * @return A document entity
     */
    public static com.norteto.dask.cloud2ecr.ICG.entities.Document getDocumentFromXML(String xml) throws Exception {
        // Main parser for a sale document: it builds the entity by running each extractor over one
        // DOM tree. The header must be set first, because the additional fields, seller, shop,
        // customer, discount and service charge are stored on it. Errors from the XML parser are
        // not caught and reach the caller, while the extractors mostly catch their own. Null or
        // empty xml throws at once.
        if (xml == null || xml.isEmpty()) {
            throw new Exception("Xml document is empty");
        }

        com.norteto.dask.cloud2ecr.ICG.entities.Document document = new com.norteto.dask.cloud2ecr.ICG.entities.Document();

        DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
        // Namespace-aware parsing gives nodes a local name, which getLines, getShop, getCustomer
        // and getPaymentMeans compare against; without it getLocalName returns null and those
        // nested blocks would not be recognised.
        dbFactory.setNamespaceAware(true);

        DocumentBuilder docBuilder = dbFactory.newDocumentBuilder();
        Document xmlDoc = docBuilder.parse(new InputSource(new StringReader(xml)));
        // Merges adjacent text nodes under the root before any text is read.
        xmlDoc.getDocumentElement().normalize();

        // Εχένω την κεφαλίδα του παραστατικού (Πελάτης, Πωλητής, Έκπτωση, κτλπ)
        DocumentHeader header = getHeader(xmlDoc);
        // getHeader returns a header even when no HeaderField exists; it returns null only if its
        // own scan throws.
        document.setHeader(header);

        // Additional fields
        AdditionalFields ot = getAdditionalFields(xmlDoc);
        // getAdditionalFields returns null when none of its known keys occurs; a fresh
        // AdditionalFields with HasDeltiaParaggelias false takes its place so later code can read
        // the flag.
        if (ot != null) {
            document.getHeader().setAdditionalFields(ot);
        } else {
            AdditionalFields otFields = new AdditionalFields();
            otFields.HasDeltiaParaggelias = false;
            document.getHeader().setAdditionalFields(otFields);
        }

        // Seller, shop, customer, discount and service charge are extracted independently; any of
        // them may be null if its own parse failed.
        if(document.getHeader() != null) {
            document.getHeader().setSeller(getSeller(xmlDoc));
            document.getHeader().setShop(getShop(xmlDoc));
            document.getHeader().setCustomer(getCustomer(xmlDoc));
            document.getHeader().setDiscount(getDiscount(xmlDoc));
            document.getHeader().setServiceCharge(getServiceCharge(xmlDoc));
        }

        // Ερχώνω τις γραμμές του παραστατικού (Είδη, ποσότητες, κτλπ)
        List<DocumentLine> lines = getLines(xmlDoc);
        // Lines come from every Line element; a line that throws while being built is dropped.
        document.setLines(lines);


        // Payment means arrive with Tip and Change entries already folded into earlier payment
        // means.
        document.setPaymentMeans(getPaymentMeans(xmlDoc));
        document.setTaxes(getTaxes(xmlDoc));
        // OrderTicket Ids are collected in document order for the fallback below.
        List<String> orderTickets = getOrderTickets(xmlDoc);
        document.setOrderTickets(orderTickets);

        // Only when no AdditionalField with key 7500000 was present are the order tickets turned
        // into the DeltiaParaggelias list; a value from that key takes precedence, and the tickets
        // then stay only in document.getOrderTickets().
        if (!document.getHeader().getAdditionalFields().HasDeltiaParaggelias) {
            if (document.getOrderTickets().size() > 0) {
                AdditionalFields otFields = document.getHeader().getAdditionalFields();
                otFields.HasDeltiaParaggelias = true;
                otFields.DeltiaParaggelias = "";
                for (String orderTicketId : document.getOrderTickets()) {
                    // Each Id is followed by a comma and the trailing comma is kept: tickets "A"
                    // and "B" give "A,B,". An OrderTicket without an Id contributes just ",".
                    otFields.DeltiaParaggelias += orderTicketId + ",";
                }
                document.getHeader().setAdditionalFields(otFields);
            } else {
                // With no tickets the flag stays false on the existing object.
                AdditionalFields otFields = document.getHeader().getAdditionalFields();
                otFields.HasDeltiaParaggelias = false;
                document.getHeader().setAdditionalFields(otFields);
            }
        }

        return document;
    }

    /**
    * Transforms a deltionParaggelias xml to the appropriate document entity
    * @param xml The document xml
    * @return The deltionParaggelia entity
     */
    public static com.norteto.dask.cloud2ecr.ICG.entities.Document getDeltioDocumentFromXML(String xml) {
        // Parses an order-ticket XML into a Document: the header comes from generic Field elements
        // through getDeltioHeader, and seller, shop, customer, discount, service charge, lines,
        // payment means and taxes follow as in getDocumentFromXML. There are no additional fields
        // or order-ticket list here. Any failure, including a null xml, is logged and null is
        // returned instead of throwing.
        try {
            com.norteto.dask.cloud2ecr.ICG.entities.Document document = new com.norteto.dask.cloud2ecr.ICG.entities.Document();

            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            dbFactory.setNamespaceAware(true);

            DocumentBuilder docBuilder = dbFactory.newDocumentBuilder();
            Document xmlDoc = docBuilder.parse(new InputSource(new StringReader(xml)));
            xmlDoc.getDocumentElement().normalize();

            // Εχένω την κεφαλίδα του παραστατικού (Πελάτης, Πωλητής, Έκπτωση, κτλπ)
            DocumentHeader header = getDeltioHeader(xmlDoc);
            // The header comes first, since the setters that follow write into it.
            document.setHeader(header);

            if(document.getHeader() != null) {
                document.getHeader().setSeller(getSeller(xmlDoc));
                document.getHeader().setShop(getShop(xmlDoc));
                document.getHeader().setCustomer(getCustomer(xmlDoc));
                document.getHeader().setDiscount(getDiscount(xmlDoc));
                document.getHeader().setServiceCharge(getServiceCharge(xmlDoc));
            }

            // Ερχώνω τις γραμμές του παραστατικού (Είδη, ποσότητες, κτλπ)
            List<DocumentLine> lines = getLines(xmlDoc);
            document.setLines(lines);

            // Ερχώνω τους τρόπους πληρωμής του παραστατικού (μετρητοίς, κάρτα, κτλπ)
            try {
                // Wrapped separately so a payment-mean failure does not discard the rest of the
                // document; the missing list is then replaced below.
                document.setPaymentMeans(getPaymentMeans(xmlDoc));
            } catch(Exception e) {
                e.printStackTrace();
            }

            // Callers get a non-null payment-mean list from any successful parse.
            if (document.getPaymentMeans() == null) {
                document.setPaymentMeans(new ArrayList<DocumentPaymentMean>());
            }

            // Ερχώνω τους φόρους του παραστατικού
            document.setTaxes(getTaxes(xmlDoc));
            return document;
        } catch (Exception e) {
            // Logged with the exception; the method then falls through to return null.
            Log.e("E", "Failed to parse deltio document", e);
        }
        return null;
    }

    /**
    * Scans an xml node to create a document header
    * @param doc The document node
    * @return The extracted header
     */
    private static DocumentHeader getHeader(Document doc) {
        // Fills a DocumentHeader from every HeaderField element, switching on Key. Each field is
        // parsed in its own try, so a malformed value is logged and skipped while the other fields
        // still load, and keys not listed are ignored. Dates use MM-dd-yyyy and times HH:mm:ss,
        // both with the default locale; amounts use a local US-symbol DecimalFormat.
        SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd-yyyy", Locale.getDefault());
        SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
        DecimalFormat decimalFormat = new DecimalFormat("0.0000", DecimalFormatSymbols.getInstance(Locale.US));
        // BigDecimal mode makes parse return BigDecimal, which the casts on the amount fields
        // depend on.
        decimalFormat.setParseBigDecimal(true);
        try {
            DocumentHeader dh = new DocumentHeader();
            NodeList nodes = doc.getElementsByTagName("HeaderField");
            for (int i = 0; i < nodes.getLength(); i++) {
                Node node = nodes.item(i);
                if (node.getNodeType() == Node.ELEMENT_NODE) {
                    Element element = (Element) node;

                    // Per-field catch: one bad value does not abort the header.
                    try {
                    String key = element.getAttribute("Key");
                    String value = element.getTextContent();
                    if (key.equals("SaleId")) {
                        // UUID.fromString throws on text that is not a UUID; the field then keeps
                        // its previous value and the error is logged.
                        dh.documentId = value != null ? UUID.fromString(value) : null;
                    }else if (key.equals("PosId")) {
                        // parseInt accepts only an optional sign and digits, so "" or " 1" is
                        // logged and posId stays unchanged.
                        dh.posId = value != null ? Integer.parseInt(value) : 0;
                    }else if (key.equals("Alias")) {
                        dh.alias = value;
                    }else if (key.equals("Serie")) {
                        dh.serie = value;
                    }else if (key.equals("Number")) {
                        dh.number = value != null ? Integer.parseInt(value) : 0;
                    }else if (key.equals("Z")) {
                        dh.z = value != null ? Integer.parseInt(value) : 0;
                    }else if (key.equals("Date")) {
                        // dateString is set only when the date parses, because a parse failure
                        // throws before the next line runs.
                        dh.date = value != null ? dateFormat.parse(value) : null;
                        dh.dateString = value;
                    }else if (key.equals("Time") && value != null) {
                        Date time = timeFormat.parse(value);
                        // The parsed time of day is wrapped in java.sql.Time through its
                        // millisecond value.
                        dh.time = new Time(time.getTime());
                        dh.timeString = value;
                    }else if (key.equals("IsTaxIncluded") && value != null) {
                        // Case-insensitive: "True" and "TRUE" give true, any other text false.
                        dh.isTaxIncluded = value.toLowerCase(Locale.getDefault()).equals("true");
                    }else if (key.equals("IsSubtotalized") && value != null) {
                        dh.isSubTotalized = value.toLowerCase(Locale.getDefault()).equals("true");
                    }else if (key.equals("TaxesAmount") && value != null) {
                        // Numbers use '.' as the decimal point, so "23.0000" gives the BigDecimal
                        // 23.0000.
                        dh.taxesAmount = (BigDecimal) decimalFormat.parse(value);
                    }else if (key.equals("NetAmount")) {
                        // With no null check here, unparseable text is logged by the per-field
                        // catch and netAmount keeps its previous value.
                        dh.netAmount = (BigDecimal) decimalFormat.parse(value);
                    }else if (key.equals("BlockToPrint")) {
                        dh.blockToPrint = value;
                    }else if (key.equals("ControlCode")) {
                        dh.controlCode = value;
                    }else if (key.equals("CurrencyISOCode")) {
                        dh.currencyISOCode = value;
                    }else if (key.equals("DocumentTypeId")) {
                        // Non-numeric text is logged and documentTypeId keeps its previous value.
                        dh.documentTypeId = value != null ? Integer.parseInt(value) : 0;
                    } else if(key.equals("ServiceTypeId")) {
                        // No null or empty check: empty text is logged through the per-field
                        // catch.
                        dh.serviceTypeId = Integer.parseInt(value);
                    } else if(key.equals("RoomId")) {
                        dh.roomId = (value != null ? Integer.parseInt(value) : 0);
                    } else if(key.equals("TableNumber")) {
                        // Empty TableNumber text maps to 0 instead of being logged, unlike RoomId
                        // and the other integer keys.
                        dh.tableNumber = (value != null && !value.equals("") ? Integer.parseInt(value) : 0);
                    } else if(key.equals("RoomName")) {
                        dh.roomName = value;
                    }
                    } catch (Exception e) {
                        // Logs and moves on to the next HeaderField.
                        Log.e("E", "Invalid header field", e);
                    }
                }
            }
            return dh;
        } catch (Exception e) {
            // Reached only if the scan itself throws; the caller then receives a null header.
            return null;
        }
    }


    /**
     * Scans an xml node to create an additionalFields
     *
     * @param doc The document node
     * @return The extracted AdditionalFields
     */
    private static AdditionalFields getAdditionalFields(Document doc) {
        // Reads AdditionalField elements into an AdditionalFields object that is created lazily:
        // the result stays null when none of the keys 7500000, 1000 or 1001 appears, and is null
        // on any error outside the inner parseInt catch.
        SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd-yyyy", Locale.getDefault());
        SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
        DecimalFormat decimalFormat = new DecimalFormat("0.0000", DecimalFormatSymbols.getInstance(Locale.US));
        decimalFormat.setParseBigDecimal(true);
        try {
            // AdditionalField elements are read from anywhere in the document, in document order.
            NodeList nodes = doc.getElementsByTagName("AdditionalField");
            AdditionalFields af = null;
            for (int i = 0; i < nodes.getLength(); i++) {
                Node node = nodes.item(i);
                if (node.getNodeType() == Node.ELEMENT_NODE) {
                    Element element = (Element) node;

                    String key = element.getAttribute("Key");
                    String value = element.getTextContent();
                    // Each key is logged at debug level before matching.
                    Log.d("D", "Addition field key:" + key);
                    if (key.equals("7500000")) {
                        // Key 7500000 starts a new object, so values set by earlier 1000 or 1001
                        // elements are not kept.
                        af = new AdditionalFields();
                        af.DeltiaParaggelias = value;
                        af.HasDeltiaParaggelias = true;
                    } else if (key.equals("1000")) {
                        // Created on demand, so key 1000 is recorded whether or not key 7500000
                        // came first.
                        if (af == null) {
                            af = new AdditionalFields();
                        }
                        // Lower-cased before comparing, so the "True" written by getSaleResultXML
                        // reads back as success.
                        af.HotelizerSuccess = value.toLowerCase(Locale.getDefault()).equals("true");
                    } else if (key.equals("1001")) {
                        if (af == null) {
                            af = new AdditionalFields();
                        }
                        // The charge id is read only after a 1000 element set success; a 1001
                        // arriving first, or after a false 1000, is ignored.
                        if (af.HotelizerSuccess) {
                            try {
                                // Non-numeric text, such as an error message written under 1001,
                                // is swallowed and the id keeps its previous value.
                                af.HotelizerChargeId = Integer.parseInt(value);
                            }catch (Exception e){}
                        }
                    }
                }
            }
            return af;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Scans an xml node to create an additionalFields
     *
     * @param doc The document node
     * @return The extracted AdditionalFields
     */
    private static AdditionalFields getAdditionalFieldsFromOrderTickets(Document doc) {
        // Reads the Key attribute of OrderTickets elements and copies the text of those keyed
        // 7500000 into a new AdditionalFields, which is returned even when nothing matched; an
        // error gives null.
        SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd-yyyy", Locale.getDefault());
        SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
        DecimalFormat decimalFormat = new DecimalFormat("0.0000", DecimalFormatSymbols.getInstance(Locale.US));
        decimalFormat.setParseBigDecimal(true);
        try {
            NodeList nodes = doc.getElementsByTagName("OrderTickets");
            AdditionalFields af = new AdditionalFields();
            for (int i = 0; i < nodes.getLength(); i++) {
                Node node = nodes.item(i);
                if (node.getNodeType() == Node.ELEMENT_NODE) {
                    Element element = (Element) node;

                    String key = element.getAttribute("Key");
                    String value = element.getTextContent();
                    Log.d("D", "Addition field key:" + key);
                    if (key.equals("7500000")) {
                        af.DeltiaParaggelias = value;
                        af.HasDeltiaParaggelias = true;
                    }
                }
            }
            return af;
        } catch (Exception e) {
            return null;
        }
    }

    /**
    * Extracts a header from a delionParaggelias xml
    * @param doc The document node
    * @return The resulting header
     */
    private static DocumentHeader getDeltioHeader(Document doc) {
        // Header extractor for order-ticket XML. It reads every Field element in the document
        // rather than HeaderField, so any Field with a matching Key anywhere in the tree feeds the
        // header and a later one overwrites an earlier one. Compared with getHeader it adds
        // SellerName, OrderTicketId and IsFirstOrderTicket and has no BlockToPrint, ControlCode,
        // CurrencyISOCode or DocumentTypeId. Each field is parsed in its own try.
        SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd-yyyy", Locale.getDefault());
        SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
        DecimalFormat decimalFormat = new DecimalFormat("0.0000", DecimalFormatSymbols.getInstance(Locale.US));
        decimalFormat.setParseBigDecimal(true);

        try {
            DocumentHeader dh = new DocumentHeader();
            NodeList nodes = doc.getElementsByTagName("Field");
            for (int i = 0; i < nodes.getLength(); i++) {
                Node node = nodes.item(i);
                if (node.getNodeType() == Node.ELEMENT_NODE) {
                    Element element = (Element) node;

                    // Per-field catch, as in getHeader: a bad value is logged and the other fields
                    // still load.
                    try {
                    String key = element.getAttribute("Key");
                    String value = element.getTextContent();
                    if (key.equals("SaleId")) {
                        dh.documentId = value != null ? UUID.fromString(value) : null;
                    } else if (key.equals("PosId")) {
                        dh.posId = value != null ? Integer.valueOf(value) : 0;
                    } else if (key.equals("Alias")) {
                        dh.alias = value;
                    } else if (key.equals("Serie")) {
                        dh.serie = value;
                    } else if (key.equals("Number")) {
                        dh.number = value != null ? Integer.valueOf(value) : 0;
                    }else if(key.equals("SellerName")){
                        // Stored in a header field of its own rather than in a Seller object.
                        dh.deltioSellerName = value;
                    }  else if (key.equals("Z")) {
                        dh.z = value != null ? Integer.valueOf(value) : 0;
                    } else if (key.equals("Date")) {
                        dh.date = value != null ? dateFormat.parse(value) : null;
                        dh.dateString = value;
                    } else if (key.equals("Time") && value != null) {
                        Date time = timeFormat.parse(value);
                        dh.time = new Time(time.getTime());
                        dh.timeString = value;
                    } else if (key.equals("IsTaxIncluded") && value != null) {
                        dh.isTaxIncluded = value.toLowerCase(Locale.getDefault()).equals("true");
                    } else if (key.equals("IsSubtotalized") && value != null) {
                        dh.isSubTotalized = value.toLowerCase(Locale.getDefault()).equals("true");
                    } else if (key.equals("TaxesAmount") && value != null) {
                        dh.taxesAmount = (BigDecimal) decimalFormat.parse(value);
                    } else if (key.equals("NetAmount")) {
                        dh.netAmount = (BigDecimal) decimalFormat.parse(value);
                    } else if(key.equals("ServiceTypeId")){
                        dh.serviceTypeId = Integer.valueOf(value);
                    }  else if(key.equals("OrderTicketId")){
                        // Kept as text, with no numeric parsing.
                        dh.orderTicketId = value;
                    }
                    else if(key.equals("RoomName")){
                        dh.roomName = value;
                    } else if (key.equals("RoomId")) {
                        dh.roomId = (value != null ? Integer.parseInt(value) : 0);
                    } else if (key.equals("TableNumber")) {
                        // No empty-string guard here: an empty TableNumber is logged and
                        // tableNumber keeps its previous value, whereas getHeader maps it to 0.
                        dh.tableNumber = (value != null ? Integer.parseInt(value) : 0);
                    } else if(key.equals("IsFirstOrderTicket")) {
                        // Boolean.parseBoolean accepts "true" in any case and treats every other
                        // text, including empty text, as false.
                        dh.isFirstOrderTicket = Boolean.parseBoolean(value);
                    }
                    } catch (Exception e) {
                        // Logs and continues with the next Field.
                        Log.e("E", "Invalid header field", e);
                    }
                }
            }
            return dh;
        } catch (Exception e) {
            // Null only if the scan itself throws.
            return null;
        }
    }

    /**
     * Scans an xml node to create a seller
     * @param doc The document node
     * @return The extracted seller
     */
    private static Seller getSeller(Document doc) {
        // Fills a Seller from SellerField elements by Key; unknown keys are ignored. There is no
        // per-field catch, so a non-numeric SellerId makes the whole method return null.
        try {
            Seller s = new Seller();
            NodeList nodes = doc.getElementsByTagName("SellerField");
            for (int i = 0; i < nodes.getLength(); i++) {
                Node node = nodes.item(i);
                if (node.getNodeType() == Node.ELEMENT_NODE) {
                    Element element = (Element) node;

                    String key = element.getAttribute("Key");
                    String value = element.getTextContent();
                    // Integer.valueOf rejects empty or non-numeric text, which ends the scan
                    // through the outer catch.
                    if(key.equals("SellerId")){s.sellerId = Integer.valueOf(value);}
                    else if(key.equals("FiscalId")){s.fiscalId = value;}
                    else if(key.equals("Name")){s.name = value;}
                    else if(key.equals("Address")){s.address = value;}
                    else if(key.equals("PostalCode")){s.postalCode = value;}
                    else if(key.equals("City")){s.city = value;}
                    else if(key.equals("State")){s.state = value;}
                    else if(key.equals("Phone")){s.phone = value;}
                    else if(key.equals("Email")){s.email = value;}
                }
            }
            return s;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Extracts shop fields from an xml node
     * @param doc The document node
     * @return The extracted shop
     */
    private static Shop getShop(Document doc) {
        // Fills a Shop from ShopField elements, then attaches custom fields from a
        // CustomShopFields element. As in getSeller, a non-numeric ShopId or any other exception
        // returns null for the whole shop.
        try {
            Shop s = new Shop();
            NodeList nodes = doc.getElementsByTagName("ShopField");
            for (int i = 0; i < nodes.getLength(); i++) {
                Node node = nodes.item(i);
                if (node.getNodeType() == Node.ELEMENT_NODE) {
                    Element element = (Element) node;

                    String key = element.getAttribute("Key");
                    String value = element.getTextContent();
                    if(key.equals("ShopId")){s.shopId = Integer.valueOf(value);}
                    else if(key.equals("Name")){s.name = value;}
                    else if(key.equals("Address")){s.address = value;}
                    else if(key.equals("PostalCode")){s.postalCode = value;}
                    else if(key.equals("City")){s.city = value;}
                    else if(key.equals("State")){s.state = value;}
                    else if(key.equals("Phone")){s.phone = value;}
                    else if(key.equals("Email")){s.email = value;}
                    else if(key.equals("FiscalId")){s.fiscalId = value;}
                }
            }

            // Second pass for the custom block; if several CustomShopFields elements exist, the
            // last one's fields replace the earlier ones.
            NodeList nodes1 = doc.getElementsByTagName("CustomShopFields");
            for (int i = 0; i < nodes1.getLength(); i++) {
                Node node = nodes1.item(i);
                String localName = node.getLocalName();
                Element element = (Element) node;
                String key = element.getAttribute("Key");
                String value = element.getTextContent();
                // getLocalName is non-null only for nodes built by a namespace-aware parser, which
                // both document parsers configure.
                if (node.getLocalName() != null && node.getLocalName().equals("CustomShopFields")) {
                    // getCustomFields leaves out children whose text is empty.
                    s.setCustomFields(getCustomFields(node));
                }
            }

            return s;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Extracts customer from a document node
     * @param doc The document node
     * @return The extracted customer
     */
    private static Customer getCustomer(Document doc) {
        // Fills a Customer from CustomerField elements and a CustomCustomerFields block, following
        // the same pattern as getShop; a non-numeric CustomerId or any other exception returns
        // null.
        try {
            Customer c = new Customer();
            NodeList nodes = doc.getElementsByTagName("CustomerField");
            for (int i = 0; i < nodes.getLength(); i++) {
                Node node = nodes.item(i);
                if (node.getNodeType() == Node.ELEMENT_NODE) {
                    Element element = (Element) node;

                    String key = element.getAttribute("Key");
                    String value = element.getTextContent();
                    // Keys are compared exactly; the CountryIso2 key is stored in countryIso.
                    if(key.equals("CustomerId")){c.customerId = Integer.valueOf(value);}
                    else if(key.equals("FiscalId")){c.fiscalId = value;}
                    else if(key.equals("Name")){c.name = value;}
                    else if(key.equals("Address")){c.address = value;}
                    else if(key.equals("PostalCode")){c.postalCode = value;}
                    else if(key.equals("City")){c.city = value;}
                    else if(key.equals("State")){c.state = value;}
                    else if(key.equals("Phone")){c.phone = value;}
                    else if(key.equals("Email")){c.email = value;}
                    else if(key.equals("CountryIso2")){c.countryIso = value;}
                }
            }
            NodeList nodes1 = doc.getElementsByTagName("CustomCustomerFields");
            for (int i = 0; i < nodes1.getLength(); i++) {
                Node node = nodes1.item(i);
                String localName = node.getLocalName();
                Element element = (Element) node;
                String key = element.getAttribute("Key");
                String value = element.getTextContent();
                if (node.getLocalName() != null && node.getLocalName().equals("CustomCustomerFields")) {
                    // A later CustomCustomerFields element replaces the custom fields taken from
                    // an earlier one.
                    c.setCustomFields(getCustomFields(node));
                }
            }
            return c;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Extracts global discount
     * @param doc The document object model
     * @return The extracted discount
     */
    private static Discount getDiscount(Document doc) {
        // Reads the document-level discount from DiscountField elements. Percentage is parsed as
        // BigDecimal and converted to double, so "10.5" gives 10.5; Amount and AmountWithTaxes
        // stay BigDecimal. Any parse failure returns null rather than a partly filled discount.
        DecimalFormat decimalFormat = new DecimalFormat("#.0000", DecimalFormatSymbols.getInstance(Locale.US));
        decimalFormat.setParseBigDecimal(true);
        try {
            Discount d = new Discount();
            NodeList nodes = doc.getElementsByTagName("DiscountField");
            for (int i = 0; i < nodes.getLength(); i++) {
                Node node = nodes.item(i);
                if (node.getNodeType() == Node.ELEMENT_NODE) {
                    Element element = (Element) node;
                    String key = element.getAttribute("Key");
                    String value = element.getTextContent();
                    // No per-field catch: a bad DiscountReasonId or amount discards the whole
                    // discount.
                    if(key.equals("DiscountReasonId")){d.discountReasonId = Integer.valueOf(value);}
                    else if(key.equals("Percentage")){d.percentage = ((BigDecimal) decimalFormat.parse(value)).doubleValue();}
                    else if(key.equals("Amount")){d.amount = (BigDecimal) decimalFormat.parse(value);}
                    else if(key.equals("AmountWithTaxes")){d.amountWithTaxes = (BigDecimal) decimalFormat.parse(value);}
                }
            }
            // With no DiscountField elements an empty Discount is returned, not null.
            return d;
        } catch (Exception e) {
            return null;
        }
    }

    /**
    * Extracts global service charge
    * @param doc The document node
    * @return The extracted service charge
     */
    private static ServiceCharge getServiceCharge(Document doc) {
        // Same scheme as getDiscount for ServiceChargeField elements, without a reason id; an
        // empty ServiceCharge comes back when none exist, and null on any parse failure.
        DecimalFormat decimalFormat = new DecimalFormat("#.0000", DecimalFormatSymbols.getInstance(Locale.US));
        decimalFormat.setParseBigDecimal(true);
        try {
            ServiceCharge s = new ServiceCharge();
            NodeList nodes = doc.getElementsByTagName("ServiceChargeField");
            for (int i = 0; i < nodes.getLength(); i++) {
                Node node = nodes.item(i);
                if (node.getNodeType() == Node.ELEMENT_NODE) {
                    Element element = (Element) node;
                    String key = element.getAttribute("Key");
                    String value = element.getTextContent();
                    // Percentage is converted to double, while the two amounts stay BigDecimal.
                    if(key.equals("Percentage")){s.percentage = ((BigDecimal) decimalFormat.parse(value)).doubleValue();}
                    else if(key.equals("Amount")){s.amount = (BigDecimal) decimalFormat.parse(value);}
                    else if(key.equals("AmountWithTaxes")){s.amountWithTaxes = (BigDecimal) decimalFormat.parse(value);}
                }
            }
            return s;
        } catch (Exception e) {
            return null;
        }
    }

    /**
    * Extracts lines from document node
    * @param doc The document node
    * @return The extracted lines
     */
    private static List<DocumentLine> getLines(Document doc) {
        // Builds one DocumentLine per Line element. Each element child is either a nested block
        // (Modifiers, LineTaxes, CustomProductFields) handed to its own reader, or a Key/value
        // field parsed in its own try. A line is added after all its children are read; an
        // exception outside the per-field try drops that line silently.
        DecimalFormat decimalFormat = new DecimalFormat("#.0000", DecimalFormatSymbols.getInstance(Locale.US));
        decimalFormat.setParseBigDecimal(true);
        List<DocumentLine> lines = new ArrayList<DocumentLine>();
        // Line elements are collected at any depth, in document order, so the list order follows
        // the XML.
        NodeList nodeLst = doc.getElementsByTagName("Line");

        for(int i = 0; i < nodeLst.getLength(); i++){
            // Per-line try: a failure loses only this line.
            try {
                Node nNode = nodeLst.item(i);
                if (nNode.getNodeType() != Node.ELEMENT_NODE){
                    continue;
                }

                // A fresh line per element; fields absent from the XML keep DocumentLine's initial
                // values.
                DocumentLine line = new DocumentLine();

                NodeList childNodes = nNode.getChildNodes();
                // Only direct children are examined; deeper structure is reached through the
                // nested-block readers.
                for (int k=0; k<childNodes.getLength(); k++){
                    Node childNode = childNodes.item(k);
                    if (childNode.getNodeType() != Node.ELEMENT_NODE){
                        continue;
                    }

                    // The local-name checks need the namespace-aware parse; the three nested
                    // blocks are consumed here and skip the field parsing below.
                    if (childNode.getLocalName() != null && childNode.getLocalName().equals("Modifiers")) {
                        line.setModifiers(getModifiers(childNode));
                        continue;
                    } else if (childNode.getLocalName() != null && childNode.getLocalName().equals("LineTaxes")) {
                        // Taxes are read recursively, so a LineTaxes block nested inside a tax
                        // entry is captured as well.
                        line.setTaxes(getDocumentLineTaxes(childNode));
                        continue;
                    } else if (childNode.getLocalName() != null && childNode.getLocalName().equals("CustomProductFields")) {
                        // The line is passed in because the custom-field reader sets
                        // classification, designation and HotelizerServiceId on it directly.
                        line.setCustomFields(getDocumentLineCustomFields(childNode, line));
                        continue;
                    }

                    // Per-field try: a bad value is logged and the line keeps its other fields.
                    try {
                    Element element = (Element) childNode;
                    String key = element.getAttribute("Key");
                    String value = element.getTextContent();
                    if(value == null){continue;}
                    // Keys are matched exactly, including WharehouseId as spelled; Name and
                    // Description both set name, so whichever comes later wins. Integer keys use
                    // Integer.valueOf, amounts use the local BigDecimal format, Units and
                    // DiscountPercentage become doubles, and IsMenu and IsGift are true only for
                    // "true" in any case.
                    if(key.equals("LineId")){line.lineId = UUID.fromString(value);}
                    else if(key.equals("LineNumber")){line.lineNumber = Integer.valueOf(value);}
                    else if(key.equals("LineType")){line.lineType = Integer.valueOf(value);}
                    else if(key.equals("ProductId")){line.productId = Integer.valueOf(value);}
                    else if(key.equals("ProductSizeId")){line.productSizeId = Integer.valueOf(value);}
                    else if(key.equals("ExternalProductId")){line.externalProductId = Integer.valueOf(value);}
                    else if (key.equals("Name") || key.equals("Description")) {line.name = value;}
                    else if(key.equals("Size")){line.size = value;}
                    else if(key.equals("Units")){line.units = ((BigDecimal) decimalFormat.parse(value)).doubleValue();}
                    else if(key.equals("MeasureInitials")){line.measureInitials = value;}
                    else if(key.equals("IsMenu")){line.isMenu = value.toLowerCase(Locale.getDefault()).equals("true");}
                    else if(key.equals("IsGift")){line.isGift = value.toLowerCase(Locale.getDefault()).equals("true");}
                    else if(key.equals("PriceListId")){line.priceListId = Integer.valueOf(value);}
                    else if(key.equals("Price")){line.price = (BigDecimal) decimalFormat.parse(value);}
                    else if(key.equals("SellerId")){line.sellerId = Integer.valueOf(value);}
                    else if(key.equals("WharehouseId")){line.warehouseId = Integer.valueOf(value);}
                    else if(key.equals("DiscountReasonId")){line.discountReasonId = Integer.valueOf(value);}
                    else if(key.equals("DiscountPercentage")){line.discountPercentage = ((BigDecimal) decimalFormat.parse(value)).doubleValue();}
                    else if(key.equals("DiscountAmount")){line.discountAmount = (BigDecimal) decimalFormat.parse(value);}
                    else if(key.equals("DiscountAmountWithTaxes")){line.discountAmountWithTaxes = (BigDecimal) decimalFormat.parse(value);}
                    else if(key.equals("BaseAmount")){line.baseAmount = (BigDecimal) decimalFormat.parse(value);}
                    else if(key.equals("TaxesAmount")){line.taxesAmount = (BigDecimal) decimalFormat.parse(value);}
                    else if(key.equals("NetAmount")){line.netAmount = (BigDecimal) decimalFormat.parse(value);}
                    else if(key.equals("GrossAmount")){line.grossAmount = (BigDecimal) decimalFormat.parse(value);}
                    else if(key.equals("ProductReference")){line.productReference = value;}
                    } catch (Exception e) {
                        // Logged with the exception; parsing continues with the next child.
                        Log.e("E", "Invalid line field", e);
                    }
                }

                // A designation still null after the children were read, as when no recognised
                // ItemClassification was seen, becomes category1_1, the value the classification
                // table also maps its first entry to.
                if (line.designation == "" || line.designation == null) {line.designation = "category1_1";}

                // Added even when some of its fields failed to parse.
                lines.add(line);
            }
            catch (Exception e){

            }


        }

        return lines;
    }

    /**
    * Extracts item modifiers
    * @param node The document node
    * @return The extracted items
     */
    private static List<DocumentLine> getModifiers(Node node){
        // Reads each element child of a Modifiers block into a DocumentLine. A modifier may
        // contain its own Modifiers block, read recursively, so nesting of any depth is kept.
        // Field errors are swallowed without logging, and a modifier is added even if all its
        // fields failed.
        DecimalFormat decimalFormat = new DecimalFormat("#.0000", DecimalFormatSymbols.getInstance(Locale.US));
        decimalFormat.setParseBigDecimal(true);
        List<DocumentLine> modifiers = new ArrayList<DocumentLine>();
        Node modifiersNode = node;
        NodeList nodeLst = modifiersNode.getChildNodes();
        for (int m = 0; m < nodeLst.getLength(); m++) {
            // Created before the node-type check, so a whitespace text node just discards an
            // unused object.
            DocumentLine modifier = new DocumentLine();
            Node nNode = nodeLst.item(m);
            if (nNode.getNodeType() != Node.ELEMENT_NODE){
                continue;
            }
            NodeList childNodes = nNode.getChildNodes();
            for (int k=0; k<childNodes.getLength(); k++){
                Node childNode = childNodes.item(k);
                if (childNode.getNodeType() != Node.ELEMENT_NODE){
                    continue;
                }

                // Nested modifiers are attached to this modifier and skip the field parsing.
                if (childNode.getLocalName() != null && childNode.getLocalName().equals("Modifiers")) {
                    modifier.setModifiers(getModifiers(childNode));
                    continue;
                }

                // Per-field try with an empty catch: a bad value leaves that field unset and
                // nothing is logged.
                try {
                    Element element = (Element) childNode;
                    String key = element.getAttribute("Key");
                    String value = element.getTextContent();
                    if(value == null){continue;}
                    // Recognises a smaller key set than getLines, but includes ModifierGroupId and
                    // ModifierType, which lines do not read.
                    if(key.equals("LineId")){modifier.lineId = UUID.fromString(value);           }
                    else if(key.equals("ModifierGroupId")){modifier.modifierGroupId = Integer.valueOf(value);          }
                    else if(key.equals("ModifierType")){modifier.modifierType = Integer.valueOf(value);     }
                    else if (key.equals("Name")){modifier.name = value;}
                    else if (key.equals("Units")){modifier.units =  ((BigDecimal) decimalFormat.parse(value)).doubleValue();            }
                    else if(key.equals("ProductId")){modifier.productId = Integer.valueOf(value);        }
                    else if(key.equals("ProductSizeId")){modifier.productSizeId = Integer.valueOf(value);       }
                    else if(key.equals("ExternalProductId")){modifier.externalProductId = Integer.valueOf(value); }
                    else if(key.equals("NetAmount")){modifier.netAmount = (BigDecimal) decimalFormat.parse(value);               }
                    else if(key.equals("Price")){modifier.price = (BigDecimal) decimalFormat.parse(value);                    }
                    else if (key.equals("DiscountPercentage")){modifier.discountPercentage = ((BigDecimal) decimalFormat.parse(value)).doubleValue();}
                    else if(key.equals("MeasureInitials")){modifier.measureInitials = value;        }
                    else if(key.equals("DiscountAmount")){modifier.discountAmount = (BigDecimal) decimalFormat.parse(value);             }
                    else if(key.equals("DiscountAmountWithTaxes")){modifier.discountAmountWithTaxes = (BigDecimal) decimalFormat.parse(value);}
                }
                catch (Exception e){

                }

            }

            // Each element child yields one modifier, in document order.
            modifiers.add(modifier);
        }

        return modifiers;
    }

    /**
    * Reads item taxes
    * @param node The document node
    * @return The item taxes
     */
    private static List<DocumentLineTax> getDocumentLineTaxes(Node node){
        // Reads each element child of a LineTaxes block into a DocumentLineTax. Inside a tax
        // entry, a nested LineTaxes block is read recursively and a CustomTaxFields block goes to
        // getDocumentLineTaxCustomFields; other children are Key/value fields. Bad values are
        // logged and skipped, and the tax is still added.
        DecimalFormat decimalFormat = new DecimalFormat("#.0000", DecimalFormatSymbols.getInstance(Locale.US));
        decimalFormat.setParseBigDecimal(true);
        List<DocumentLineTax> taxes = new ArrayList<DocumentLineTax>();
        Node tTaxes = node;
        NodeList tTaxesLst = tTaxes.getChildNodes();
        for (int j = 0; j < tTaxesLst.getLength(); j++) {
            // Created before the element check, so a non-element child simply discards it.
            DocumentLineTax dlt = new DocumentLineTax();
            Node tTax = tTaxesLst.item(j);
            if (tTax.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            NodeList nodeLst = tTax.getChildNodes();
            for (int m = 0; m < nodeLst.getLength(); m++) {
                Node nNode = nodeLst.item(m);
                if (nNode.getNodeType() != Node.ELEMENT_NODE) {
                    continue;
                }

                if (nNode.getLocalName() != null && nNode.getLocalName().equals("LineTaxes")) {
                    dlt.setDocumentLineTaxes(getDocumentLineTaxes(nNode));
                    continue;
                } else if (nNode.getLocalName() != null && nNode.getLocalName().equals("CustomTaxFields")) {
                    // The tax is passed in so the custom-field reader can set the VAT exemption
                    // fields and HotelizerId on it.
                    dlt.setCustomFields(getDocumentLineTaxCustomFields(nNode, dlt));
                    continue;
                }

                try {
                    Element element = (Element) nNode;
                    String key = element.getAttribute("Key");
                    String value = element.getTextContent();
                    if(value == null){continue;}
                    // TaxPercentage goes through Double.valueOf and Percentage through the
                    // US-symbol format; TaxId is read with Integer.valueOf.
                    if(key.equals("TaxId")){dlt.taxID = Integer.valueOf(value);}
                    else if(key.equals("TaxPercentage")){dlt.taxPercentage = Double.valueOf(value);}
                    else if(key.equals("Percentage")){dlt.percentage = ((BigDecimal) decimalFormat.parse(value)).doubleValue();}
                }
                catch (Exception e){
                    // Logs only the exception message, not the stack trace.
                    Log.e("E", e.getMessage());
                }
            }

            // Each element child yields one tax entry, in document order.
            taxes.add(dlt);
        }

        return taxes;
    }

    /**
     * Turns each element child of CustomProductFields into a CustomField and also sets fields on
     * the line: ItemClassification sets classification and, for the listed values, designation,
     * and HotelizerServiceId sets a positive service id. Unlike getCustomFields, entries with
     * empty text are kept in the list.
     */
    private static List<CustomField> getDocumentLineCustomFields(Node node, DocumentLine dl){
        DecimalFormat decimalFormat = new DecimalFormat("#.0000", DecimalFormatSymbols.getInstance(Locale.US));
        decimalFormat.setParseBigDecimal(true);
        List<CustomField> customFields = new ArrayList<CustomField>();

        NodeList nodeLst = node.getChildNodes();
        for (int m = 0; m < nodeLst.getLength(); m++) {
            Node nNode = nodeLst.item(m);
            if (nNode.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            Element element = (Element) nNode;
            String key = element.getAttribute("Key");
            String value = element.getTextContent();
            if (key.equals("ItemClassification")) {
                // Empty classification text leaves the line unchanged but still produces a
                // CustomField below.
                if (!value.equals("")) {
                    dl.classification = value;
                    // Exact string match; a classification not in this chain sets classification
                    // but leaves designation alone, so getLines supplies category1_1 if
                    // designation is still null.
                    if (value.equals("Εμπόρευμα")) {dl.designation = "category1_1";}
                    else if (value.equals("Προϊόν")) {dl.designation = "category1_2";}
                    else if (value.equals("Υπηρεσία")) {dl.designation = "category1_3";}
                    else if (value.equals("Περιβαλλοντικό τέλος")) {dl.designation = "category1_1";}
                    else if (value.equals("Εισφορά προστασίας περιβάλλοντος")) {dl.designation = "category1_1";}
                    else if (value.equals("Εισφορά προστασίας περβάλλοντος")) {dl.designation = "category1_1";}
                }
            } else if(key.equals("HotelizerServiceId")) {
                try {
                    // Whitespace is trimmed first, so " 12 " gives 12.
                    int temp = Integer.parseInt(value.trim());
                    // Zero or negative ids are ignored, and non-numeric text is logged.
                    if (temp > 0) {
                        dl.HotelizerServiceId = temp;
                    }
                } catch (Exception e) {
                    Log.e("E",  e.getMessage());
                }
            }

            // Recorded for every child, including the two keys handled above.
            CustomField customField = new CustomField();
            customField.key = key;
            customField.value = value;
            customFields.add(customField);
        }

        return customFields;
    }

    /**
     * Turns the non-empty children of CustomTaxFields into CustomFields and also sets exemption
     * data and HotelizerId on the tax. Children with empty text are skipped entirely and do not
     * appear in the returned list.
     */
    private static List<CustomField> getDocumentLineTaxCustomFields(Node node, DocumentLineTax tax){
        DecimalFormat decimalFormat = new DecimalFormat("#.0000", DecimalFormatSymbols.getInstance(Locale.US));
        decimalFormat.setParseBigDecimal(true);
        List<CustomField> customFields = new ArrayList<CustomField>();

        NodeList nodeLst = node.getChildNodes();
        for (int m = 0; m < nodeLst.getLength(); m++) {
            Node nNode = nodeLst.item(m);
            if (nNode.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            Element element = (Element) nNode;
            String key = element.getAttribute("Key");
            String value = element.getTextContent();
            // Null or empty text skips the child before any key handling.
            if (value == null || value.isEmpty() || value.equals("")) {continue;}
            if(key.equals("VatExcemption")){
                try {
                    // Only the part before the first '-' is parsed, so text such as "12 - note"
                    // yields 12; text starting with a non-digit is logged and ignored.
                    int vatExcemption = Integer.parseInt(value.split("-")[0].trim());
                    // A positive number is stored; zero or a negative number leaves both exemption
                    // fields unchanged. Example: 12 gives vatExcemptionUbl "VATEX-EU-148-A", and 3
                    // gives "VATEX-EU-143".
                    if (vatExcemption > 0) {
                        tax.vatExcemption = vatExcemption;
                        // Maps the exemption category to its UBL exemption code
                        switch (vatExcemption) {
                            case 1:
                                tax.vatExcemptionUbl = "VATEX-EU-132-1F";
                                break;
                            case 2:
                                tax.vatExcemptionUbl = "VATEX-EU-79-C";
                                break;
                            case 7:
                                case 14:
                                case 30:
                                tax.vatExcemptionUbl = "VATEX-EU-132";
                                break;
                            case 3:
                                case 4:
                                case 5:
                                case 6:
                                case 15:
                                case 16:
                                case 18:
                                case 21:
                                case 24:
                                case 26:
                                case 27:
                                case 29:
                                tax.vatExcemptionUbl = "VATEX-EU-143";
                                break;
                            case 25:
                                case 8:
                                case 28:
                                tax.vatExcemptionUbl = "VATEX-EU-143-1B";
                                break;
                            case 9:
                                case 31:
                                tax.vatExcemptionUbl = "VATEX-EU-143-1C";
                                break;
                            case 10:
                                case 11:
                                case 17:
                                tax.vatExcemptionUbl = "VATEX-EU-148";
                                break;
                            case 12:
                                    case 13:
                                            tax.vatExcemptionUbl = "VATEX-EU-148-A";
                                break;
                            case 19:
                                tax.vatExcemptionUbl = "VATEX-EU-143-1K";
                                break;
                            case 20:
                                tax.vatExcemptionUbl = "VATEX-EU-D";
                                break;
                            case 22:
                                    tax.vatExcemptionUbl = "VATEX-EU-F";
                                break;
                            case 23:
                                tax.vatExcemptionUbl = "VATEX-EU-J";
                                break;
                            // Numbers without a case keep vatExcemption set but leave
                            // vatExcemptionUbl untouched.
                            default:
                                break;
                        }
                    }
                } catch (Exception e) {
                    Log.e("E", e.getMessage());
                }
            } else if (key.equals("HotelizerTaxId")) {
                // Trimmed and stored only when positive, as for HotelizerServiceId on lines.
                try {
                    int temp = Integer.parseInt(value.trim());
                    if (temp > 0) {
                        tax.HotelizerId = temp;
                    }
                } catch (Exception e) {
                    Log.e("E",  e.getMessage());
                }
            }

            // Every non-empty child is recorded, the two special keys included.
            CustomField customField = new CustomField();
            customField.key = key;
            customField.value = value;
            customFields.add(customField);
        }

        return customFields;
    }

    /**
     * Collects each element child's Key and text as a CustomField, in document order.
     */
    private static List<CustomField> getCustomFields(Node node){
        DecimalFormat decimalFormat = new DecimalFormat("#.0000", DecimalFormatSymbols.getInstance(Locale.US));
        decimalFormat.setParseBigDecimal(true);
        List<CustomField> customFields = new ArrayList<CustomField>();

        NodeList nodeLst = node.getChildNodes();
        for (int m = 0; m < nodeLst.getLength(); m++) {
            Node nNode = nodeLst.item(m);
            if (nNode.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            Element element = (Element) nNode;
            String key = element.getAttribute("Key");
            String value = element.getTextContent();
            // Children with empty text are left out, so callers get only fields that carry a
            // value.
            if (!value.equals("")) {
                CustomField customField = new CustomField();
                customField.key = key;
                customField.value = value;
                customFields.add(customField);
            }
        }

        return customFields;
    }

    /**
     * Looks two levels down from node for an element whose Key is ItemClassification and returns
     * its text, recursing into any child whose local name is ItemClassification; returns "" when
     * nothing is found. Text nodes fail the Element cast and are logged.
     */
    private static String getItemDesignation(Node node){
        DecimalFormat decimalFormat = new DecimalFormat("#.0000", DecimalFormatSymbols.getInstance(Locale.US));
        decimalFormat.setParseBigDecimal(true);

        String itemClassification = "";
        NodeList nodeLst = node.getChildNodes();
        for (int m = 0; m < nodeLst.getLength(); m++) {
            Node nNode = nodeLst.item(m);
            NodeList nList = nNode.getChildNodes();
            for (int l=0; l<nList.getLength(); l++){
                Node tNode = nList.item(l);
                if (tNode != null && tNode.getLocalName() != null && tNode.getLocalName().equals("ItemClassification")){
                    itemClassification = getItemDesignation(tNode);
                    continue;
                }

                try {
                    Element element = (Element) tNode;
                    String key = element.getAttribute("Key");
                    String value = element.getTextContent();
                    if(value == null){continue;}
                    // The first matching key ends the search immediately.
                    if(key.equals("ItemClassification")){return value;}
                }
                catch (Exception e){
                    Log.e("E", e.getMessage());
                }
            }
        }

        // Falls back to the value from the last recursive call, or "" when there was none.
        return itemClassification;
    }

    /**
     * Extracts order tickets from delionParaggelias
     * @param doc The document node
     * @return The extracted lines
     */
    private static List<String> getOrderTickets(Document doc) {

        // Collects the Id attribute of every OrderTicket element, in document order.
        List<String> orderTickets = new ArrayList<>();
        NodeList nodes = doc.getElementsByTagName("OrderTicket");

        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                // An element without an Id adds "", because DOM getAttribute returns an empty
                // string for a missing attribute.
                orderTickets.add(((Element)node).getAttribute("Id"));
            }
        }

        return orderTickets;
    }

    /**
     * Extracts PaymentMeans from document node
     * @param doc The document node
     * @return The extracted payment means
     */
    private static List<DocumentPaymentMean> getPaymentMeans(Document doc) {
        // Builds the payment-mean list from every PaymentMean element. Currency children are
        // skipped, CustomPaymentMeanFields supplies EFT and flag settings, and the rest are
        // Key/value fields. Entries whose description is one of the two tip texts or the two
        // change texts tested below are not added; their amount is moved from an earlier payment
        // mean into its tipAmount. Any exception drops that payment mean silently.
        DecimalFormat decimalFormat = new DecimalFormat("#.0000", DecimalFormatSymbols.getInstance(Locale.US));
        decimalFormat.setParseBigDecimal(true);

        List<DocumentPaymentMean> paymentMeans = new ArrayList<>();
        // PaymentMean elements are handled in document order, which the Tip and Change folding
        // depends on: they can only adjust a payment mean added before them.
        NodeList nodes = doc.getElementsByTagName("PaymentMean");
        for (int j1 = 0; j1 < nodes.getLength(); j1++) {
            // Per-element try: a failure anywhere, such as an unparseable EcrID or EftTcpPort,
            // drops just this payment mean.
            try {
			    Node pmLst = nodes.item(j1);
                if (pmLst.getNodeType() != Node.ELEMENT_NODE){
                    continue;
                }
                // A fresh entity per element; keys absent from the XML keep its initial values.
                DocumentPaymentMean dpm = new DocumentPaymentMean();
                NodeList nodeLst = pmLst.getChildNodes();
                for (int m = 0; m < nodeLst.getLength(); m++) {
				    Node nNode = nodeLst.item(m);
                    if (nNode.getNodeType() != Node.ELEMENT_NODE){
                        continue;
                    }
                    // Currency children carry nothing this reader uses and are skipped.
                    if (nNode.getLocalName() != null && nNode.getLocalName().equals("Currency")){continue;}

                    // Custom block: each element child is a Key/value setting, and boolean
                    // settings go through toBoolean, so "1" or "yes" also count as true.
                    if (nNode.getLocalName() != null && nNode.getLocalName().equals("CustomPaymentMeanFields")) {
                        for (int n = 0; n < nNode.getChildNodes().getLength(); n++) {
                            Node cNode = nNode.getChildNodes().item(n);
                            if (cNode.getNodeType() == Node.ELEMENT_NODE) {
                                Element element = (Element) cNode;
                                String key = element.getAttribute("Key");
                                String value = element.getTextContent();
                                if (value == null){continue;}
                                if (key.equals("ConnectWithEft")) {
                                    dpm.connectWithEft = toBoolean(value);
                                } if (key.equals("Preloaded")) {
                                    dpm.preloaded = toBoolean(value);
                                }
                                if (key.equals("EcrID")) {
                                    // Integer.valueOf and parseInt in this block have no catch of
                                    // their own, so a non-numeric EcrID, port, HotelizerPaymentId
                                    // or TerminalNumber drops the whole payment mean.
                                    dpm.EcrID = Integer.valueOf(value);
                                }
                                else if (key.equals("TerminalID")) {
                                    dpm.terminalId = value;
                                }
                                else if (key.equals("EftType")) {
                                    dpm.eftType = value;
                                }
                                else if (key.equals("EftTcpIp")) {
                                    dpm.eftTcpIp = value;
                                }
                                else if (key.equals("CreditPaymentMean")) {
                                    // Empty text leaves the flag at its previous value instead of
                                    // setting it false.
                                    if(value != null && !value.isEmpty()) {
                                        dpm.isCreditPayment = toBoolean(value);
                                    }
                                }
                                else if (key.equals("DepositPaymentMean")) {
                                    if(value != null && !value.isEmpty()) {
                                        dpm.isDepositPayment = toBoolean(value);
                                    }
                                }
                                else if (key.equals("OfflineCardPaymentMean")) {
                                    if(value != null && !value.isEmpty()) {
                                        dpm.isOfflineCardPayment = toBoolean(value);
                                    }
                                }
                                else if (key.equals("EftTcpPort")) {
                                    dpm.eftTcpPort = Integer.parseInt(value);
                                }
                                else if (key.equals("TransactionResponse")) {
                                    dpm.TransactionResponse = value;
                                }
                                else if (key.equals("AuthorizationCode")) {
                                    dpm.authorizationCode = value;
                                }
                                else if (key.equals("IRIS")) {
                                    if(value != null && !value.isEmpty()) {
                                        dpm.isIrisPayment = toBoolean(value);
                                    }
                                }
                                else if (key.equals("HotelizerPaymentId")) {
                                    if(value != null && !value.isEmpty()) {
                                        // Only non-empty text is parsed, but non-numeric text
                                        // still drops the payment mean.
                                        dpm.HotelizerId = Integer.parseInt(value);
                                    }
                                }
                                else if (key.equals("TerminalNumber")) {
                                    if(value != null && !value.isEmpty()) {
                                        dpm.TerminalNumber = Integer.parseInt(value);
                                    }
                                }
                            }
                        }
                        // The custom block is fully consumed here and is not parsed again as a
                        // plain field.
                        continue;
                    }

                    Element element = (Element) nNode;
                    String key = element.getAttribute("Key");
                    String value = element.getTextContent();
                    if(value == null){continue;}
                    // Matches PaymenMeanName with the spelling the builders write; PaymentMeanId
                    // and LineNumber have no catch, so bad text drops the payment mean, and
                    // amounts and the exchange rate are parsed as BigDecimal with '.' as the
                    // decimal point.
                    if(key.equals("PaymentMeanId")){dpm.paymentMeanId = Integer.valueOf(value);}
                    else if(key.equals("LineNumber")){dpm.lineNumber = Integer.valueOf(value);}
                    else if(key.equals("PaymenMeanName")){dpm.paymentMeanName = value;}
                    else if(key.equals("Amount")){dpm.amount = (BigDecimal) decimalFormat.parse(value);}
                    else if(key.equals("CurrencyExchangeRate")){dpm.currencyExchangeRate = (BigDecimal) decimalFormat.parse(value);}
                    else if(key.equals("TransactionId")){dpm.transactionId = value;}
                    else if(key.equals("AuthorizationId")){dpm.authorizationId = value;}
                    else if(key.equals("CurrencyISOCode")){dpm.currencyISOCode = value;}
                    else if(key.equals("Description")){
                        dpm.description = value;
                    }
                    else if(key.equals("Type")){
                        // Type, ChargeDiscountType and ChargeDiscountValue have their own catch,
                        // so a bad value is logged and the payment mean is kept.
                        try {
                            if (value != null && !value.isEmpty()) {
                                dpm.type = Integer.parseInt(value);
                            }
                        } catch (Exception e) {Log.e("E", e.getMessage());}
                    }
                    else if (key.equals("ChargeDiscountType")) {
                        try {
                            if (value != null && !value.isEmpty()) {
                                dpm.chargeDiscountType = Integer.parseInt(value);
                            }
                        } catch (Exception e) {Log.e("E", e.getMessage());}
                        }
                    else if (key.equals("ChargeDiscountValue")) {
                        try {
                            if (value != null && !value.isEmpty()) {
                                dpm.chargeDiscountValue = (BigDecimal) decimalFormat.parse(value);
                            }
                        } catch (Exception e) {Log.e("E", e.getMessage());}
                    }
                }

                // A tip entry is never added itself. Example: a card payment of 50.00 with id 2
                // followed by a tip of 5.00 with id 2 leaves the card with amount 45.00 and
                // tipAmount 5.00.
                if(dpm.description.equals("Φιλοδώρημα") || dpm.description.equals("Tip")){
                    DocumentPaymentMean tpm = null;
                    // A tip that precedes every payment mean has nothing to adjust and is
                    // discarded.
                    if(paymentMeans.size() > 0){
                        for(int i=0; i<paymentMeans.size(); i++){
                            // The first earlier payment mean with the same paymentMeanId is
                            // preferred; otherwise the last one added takes the tip.
                            if(paymentMeans.get(i).paymentMeanId == dpm.paymentMeanId){
                                tpm = paymentMeans.get(i);
                                break;
                            }
                        }
                        if(tpm == null){
                            tpm = paymentMeans.get(paymentMeans.size()-1);
                        }
                        tpm.amount = tpm.amount.subtract(dpm.amount); // Subtracts the value from the paymentMean amount
                        if(tpm.tipAmount != null){ // Adds the value to the paymentMean tipAmount
                            tpm.tipAmount = tpm.tipAmount.add(dpm.amount);
                        }
                        else{
                            tpm.tipAmount = dpm.amount;
                        }
                    }

                    // Skips the append at the end of the loop body.
                    continue;
                }
                else if (dpm.description.equals("Change") || dpm.description.equals("Ρέστα")) {
                    // A change entry is handled like a tip but matched more strictly. Example:
                    // cash of 20.00 with id 1 followed by change of 3.50 with id 1 leaves the cash
                    // with amount 16.50 and tipAmount 3.50.
                    DocumentPaymentMean tpm = null;
                    if (paymentMeans.size() > 0) {
                            for (int i = 0; i < paymentMeans.size(); i++) {
                                // A same-id payment mean qualifies only if its amount, compared as
                                // a double, is strictly greater than the change.
                                if (paymentMeans.get(i).paymentMeanId == dpm.paymentMeanId &&
                                        paymentMeans.get(i).amount.doubleValue() > dpm.amount.doubleValue()) { // This will subtract only if paymentMean amount is greater than the change amount
                                    tpm = paymentMeans.get(i);
                                    break;
                                }
                            }
                            if (tpm == null) { // couldnt find a similar paymentMean with amount greater than the change amount
                                // Falls back to the last payment mean added, whatever its amount.
                                tpm = paymentMeans.get(paymentMeans.size() - 1);
                            }
                            tpm.amount = tpm.amount.subtract(dpm.amount); // Subtracts the value from the paymentMean amount
                            if (tpm.tipAmount != null) { // Adds the change to the tip amount
                                tpm.tipAmount = tpm.tipAmount.add(dpm.amount);
                            } else {
                                tpm.tipAmount = dpm.amount;
                            }
                        }

                    // Change entries are never added to the list; one that precedes every payment
                    // mean is discarded.
                    continue;
                }

                // Ordinary payment means are appended in document order.
                paymentMeans.add(dpm);
            } catch (Exception e){

            }
        }

        return paymentMeans;
    }

    /**
     * Lenient boolean parse: trims, lower-cases and accepts "true", "1" or "yes"; any other text,
     * and null, is false. Example: " YES " gives true, "on" gives false.
     */
    public static boolean toBoolean(String value) {
        if (value == null) return false;
        // toLowerCase without a locale argument uses the default locale.
        String v = value.trim().toLowerCase();
        return v.equals("true") || v.equals("1") || v.equals("yes");
    }

    /**
    * Extracts document taxes from document
    * @param doc The document
    * @return The extracted taxes
     */
    private static List<DocumentTax> getTaxes(Document doc) {
        // Builds a DocumentTax from every Tax element, reading LineNumber, TaxId, TaxBase,
        // Percentage (as a double) and TaxAmount from its element children. Any parse failure
        // drops that tax silently, with nothing logged.
        DecimalFormat decimalFormat = new DecimalFormat("#.0000", DecimalFormatSymbols.getInstance(Locale.US));
        decimalFormat.setParseBigDecimal(true);

        List<DocumentTax> taxes = new ArrayList<DocumentTax>();
        // Tax elements at any depth are included, in document order.
        NodeList nodes = doc.getElementsByTagName("Tax");
        for(int t = 0; t < nodes.getLength(); t++) {
            // Per-tax try: a failure loses only this tax.
            try {
                Node tTax = nodes.item(t);
                if (tTax.getNodeType() != Node.ELEMENT_NODE){
                    continue;
                }
                DocumentTax dt = new DocumentTax();
                NodeList nodeLst = tTax.getChildNodes();
                for (int m = 0; m < nodeLst.getLength(); m++) {
                    Node nNode = nodeLst.item(m);
                    if (nNode.getNodeType() != Node.ELEMENT_NODE){
                        continue;
                    }

                    Element element = (Element) nNode;
                    String key = element.getAttribute("Key");
                    String value = element.getTextContent();
                    if(value == null){continue;}
                    // Integer fields use Integer.valueOf and amounts the US-symbol BigDecimal
                    // format.
                    if(key.equals("LineNumber")){dt.lineNumber = Integer.valueOf(value);}
                    else if(key.equals("TaxId")){dt.taxID = Integer.valueOf(value);}
                    else if(key.equals("TaxBase")){dt.taxBase = (BigDecimal) decimalFormat.parse(value);}
                    else if(key.equals("Percentage")){dt.percentage = ((BigDecimal) decimalFormat.parse(value)).doubleValue();}
                    else if(key.equals("TaxAmount")){dt.taxAmount = (BigDecimal) decimalFormat.parse(value);}
                }

                // A Tax element with no recognised children still yields a DocumentTax holding
                // initial values.
                taxes.add(dt);
            } catch (Exception e){

            }
        }

        return taxes;
    }

    /**
     * SAX handler that collects <paramTag Key="k">text</paramTag> elements into a map of Booleans.
     * startElement records the key, characters sets the value and endElement stores the pair, so
     * it relies on SAX calling them in that order for each element.
     */
    private static class BooleanMapHandler extends DefaultHandler
    {
        /**
         * Element name to collect; getBooleanMapFromXML sets it before parsing.
         */
        public String paramTag;
        /**
         * Key of the element currently open; reset at each matching start tag.
         */
        private String _currentKey = null;
        /**
         * Value for the current element; it stays null if the element has no text, and null is
         * then stored.
         */
        private Boolean _currentValue = null;
        /**
         * Result map; a repeated key keeps the last value.
         */
        private HashMap<String, Boolean> _map = new HashMap<String, Boolean>();

        /**
         * Returns the map the handler filled, not a copy.
         */
        public HashMap<String, Boolean> getMap(){
            return this._map;
        }

        @Override
        public void startElement(String uri, String name,
                                 String qName, Attributes atts) {
            // Matches on qName, the tag as written including any prefix.
            if (qName.equals(this.paramTag)){
                _currentKey = null;
                _currentValue = null;
                // A missing Key attribute becomes the empty-string key.
                _currentKey = atts.getValue("Key") == null ? "" : atts.getValue("Key");
            }
        }

        /**
         * Called for text anywhere in the document; only text between a matching start and end tag
         * decides what is stored, because startElement resets the value.
         */
        public void characters(char ch[], int start, int length) {
            // Case-insensitive comparison: "True" and "true" give true, any other text false.
            _currentValue = new String(ch, start, length).toLowerCase(Locale.getDefault()).equals("true");
        }

        @Override
        public void endElement(String uri, String name, String qName) {
            if (qName.equals(this.paramTag)){
                // The key is set for every matching element, since a missing Key attribute becomes
                // "", so each matching element yields an entry.
                if (_currentKey != null){
                    _map.put(_currentKey, _currentValue);
                }
            }
        }
    }

    /**
     * SAX handler that collects <paramTag Key="n">text</paramTag> elements into a SparseArray
     * keyed by the integer Key. Elements whose Key is missing or not an integer are skipped, and
     * text is concatenated so it survives being delivered in pieces. Example: Key="4" with text
     * "ab" stores 4 → "ab", while Key="x" stores nothing.
     */
    private static class KeyValueMapHandler extends DefaultHandler
    {
        /**
         * Element name to collect; getKeyValuesFromXML sets it before parsing.
         */
        public String paramTag;
        /**
         * Null when the current element's Key did not parse, which stops the element from being
         * stored.
         */
        private Integer _currentKey = null;
        private String _currentValue = null;
        /**
         * Result; SparseArray.put replaces an existing value, so a repeated key keeps the last
         * text.
         */
        private SparseArray<String> _map = new SparseArray<String>();

        /**
         * Returns the array the handler filled, not a copy.
         */
        public SparseArray<String> getMap(){
            return this._map;
        }

        @Override
        public void startElement(String uri, String name,
                                 String qName, Attributes atts) {
            // Both fields are reset at each matching start tag, so text outside these elements
            // does not carry over.
            if (qName.equals(this.paramTag)){
                _currentKey = null;
                _currentValue = null;
                String keyString = atts.getValue("Key") == null ? "" : atts.getValue("Key");
                try {
                    // Integer.valueOf rejects "", so a missing Key attribute also leads to a
                    // skipped element.
                    _currentKey = Integer.valueOf(keyString);
                } catch (NumberFormatException e){
                    _currentKey = null;
                }
            }
        }

        public void characters(char ch[], int start, int length) {
            // Appends each chunk; an element with no text leaves the value null, and null is
            // stored as its value.
            _currentValue = _currentValue == null ? new String(ch, start, length) : _currentValue + new String(ch, start, length);
        }

        @Override
        public void endElement(String uri, String name, String qName) {
            if (qName.equals(this.paramTag)){
                // Elements whose key did not parse are dropped here.
                if (_currentKey != null){
                    _map.put(_currentKey, _currentValue);
                }
            }
        }
    }
}
