/*
 * Plain data holder for one terminal: id, merchant, acquirer and terminal ID.
 */
package com.norteto.dask.cloud2ecr.EftPos;

public class NexiWebEcrTerminal
{
    public String id;
    public String Merchant;
    public String Acquirer;
    public String TerminalID;
}
