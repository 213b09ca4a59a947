package com.norteto.dask.cloud2ecr.MyData;

import jakarta.xml.bind.annotation.XmlRegistry;

/**
 * This object contains factory methods for each 
 * Java content interface and Java element interface 
 * in this package. 
 * <p>An ObjectFactory allows you to programatically 
 * construct new instances of the Java representation 
 * for XML content. The Java representation of XML 
 * content can consist of schema derived interfaces 
 * and classes representing the binding of schema 
 * type definitions, element declarations and model 
 * groups.  Factory methods for each of these are 
 * provided in this class.
 * 
 */
@XmlRegistry
public class ObjectFactory {


    /**
     * Create a new ObjectFactory that can be used to create new instances of schema derived classes for this package
     * 
     */
    public ObjectFactory() {
    }

    /**
     * Create an instance of {@link ResponseType }
     * 
     */
    public ResponseType createResponseType() {
        // Each factory method returns a new empty instance on every call; nothing is cached or
        // shared between calls.
        return new ResponseType();
    }

    /**
     * Create an instance of {@link ResponseDoc }
     * 
     */
    public ResponseDoc createResponseDoc() {
        return new ResponseDoc();
    }

    /**
     * Create an instance of {@link ErrorType }
     * 
     */
    public ErrorType createErrorType() {
        return new ErrorType();
    }

    /**
     * Create an instance of {@link ReceptionEmailsType }
     * 
     */
    public ReceptionEmailsType createReceptionEmailsType() {
        return new ReceptionEmailsType();
    }

    /**
     * Create an instance of {@link ReceptionProvidersType }
     * 
     */
    public ReceptionProvidersType createReceptionProvidersType() {
        return new ReceptionProvidersType();
    }

    /**
     * Create an instance of {@link ProviderInfoType }
     * 
     */
    public ProviderInfoType createProviderInfoType() {
        return new ProviderInfoType();
    }

    /**
     * Create an instance of {@link ResponseType.Errors }
     * 
     */
    public ResponseType.Errors createResponseTypeErrors() {
        // Errors is a static nested class of ResponseType, so it gets its own factory method.
        // getResponseFromXML builds it directly with new instead of going through this factory.
        return new ResponseType.Errors();
    }

}
