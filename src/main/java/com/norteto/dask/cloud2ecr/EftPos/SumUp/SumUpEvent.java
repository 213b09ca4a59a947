/*
 * Transaction event record: id, type, status, timestamp and transaction id, with amount, fee and
 * deducted amounts as doubles and a nullable instalment number.
 */
package com.norteto.dask.cloud2ecr.EftPos.SumUp;

public class SumUpEvent {

    public Integer id;
    public String type;
    public String timestamp;
    public double amount;
    public String status;
    public String transaction_id;
    public double fee_amount;

    public double deducted_amount;
    public double deducted_fee_amount;
    public Integer installment_number;

}
