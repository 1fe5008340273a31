/*
 * Maps one ticket entry to the tickettobuy table through ORMLite, with every column declared NOT
 * NULL and each one reached through a getter and setter.
 */
package com.dralevia.faxi.model.entities;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * No field here is marked id = true, so ORMLite sees no id column on this table.
 */
@DatabaseTable(tableName = "tickettobuy")
public class TicketToBuy {


    @DatabaseField(columnName = "code", canBeNull = false)
    private String code;

    @DatabaseField(columnName = "name", canBeNull = false)
    private String name;

    /**
     * amount is a boxed Double, so the object can hold null even though the column refuses it. A
     * null has to be replaced before the row is written.
     */
    @DatabaseField(columnName = "amount", canBeNull = false)
    private Double amount;

    @DatabaseField(columnName = "ido", canBeNull = false)
    private int ido;

    @DatabaseField(columnName = "ocpid", canBeNull = false)
    private int ocpid;

    public int getOcpid() {
        return ocpid;
    }

    public void setOcpid(int ocpid) {
        this.ocpid = ocpid;
    }

    public int getIdo() {
        return ido;
    }

    public void setIdo(int ido) {
        this.ido = ido;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Double getAmount() {
        return amount;
    }

    public void setAmount(Double amount) {
        this.amount = amount;
    }
}
