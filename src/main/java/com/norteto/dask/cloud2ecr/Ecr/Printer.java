package com.norteto.dask.cloud2ecr.Ecr;

/**
 * One receipt printer of the settings list (stored with Gson under "Printers"). A document goes
 * to the printer whose keyword it contains, else to the default one.
 */
public class Printer {

    public enum PrinterType {
        NETWORK,
        BLUETOOTH
    }

    private String name;
    private String keyword;
    private String address;
    private PrinterType type;
    private Integer paperWidth;
    private boolean isDefault;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getKeyword() {
        return keyword;
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public PrinterType getType() {
        return type;
    }

    public void setType(PrinterType type) {
        this.type = type;
    }

    public Integer getPaperWidth() {
        return paperWidth;
    }

    public void setPaperWidth(Integer paperWidth) {
        this.paperWidth = paperWidth;
    }

    public boolean isDefault() {
        return isDefault;
    }

    public void setDefault(boolean isDefault) {
        this.isDefault = isDefault;
    }
}
