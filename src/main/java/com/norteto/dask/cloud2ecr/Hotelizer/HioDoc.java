/*
 * One sale document built by HioDocsMerger: header fields, its lines, summed payments, net total
 * and warning texts.
 */
package com.norteto.dask.cloud2ecr.Hotelizer;

import java.util.ArrayList;

public class HioDoc {
    public String guid,series,date,time;
    public int number,totalLines;
    public boolean isCommited,selected;
    public double totalNet;
    public String commitError;
    public ArrayList<HioLine> lines=new ArrayList<>();
    public ArrayList<HioPayment> payments=new ArrayList<>();
    public ArrayList<String> warnings=new ArrayList<>();
}
