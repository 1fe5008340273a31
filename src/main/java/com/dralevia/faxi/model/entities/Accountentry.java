/*
 * Maps one wallet history entry to the accountentry table through ORMLite column annotations, with
 * setters that fill the fields one by one.
 */
package com.dralevia.faxi.model.entities;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * One row of the digital wallet history, filled field by field by ResponseParser.
 */
@DatabaseTable(tableName = "accountentry")
public class Accountentry {

    /**
     * The column is declared NOT NULL; as an int the field always has a value, 0 when setId was
     * never called.
     */
    @DatabaseField(columnName = "id", canBeNull = false)
    private int id;

    @DatabaseField(columnName = "commission", canBeNull = true)
    private Double commission;

    @DatabaseField(columnName = "user", canBeNull = true)
    private String user;

    @DatabaseField(columnName = "ts", canBeNull = true)
    private String ts;

    @DatabaseField(columnName = "description", canBeNull = true)
    private String description;

    @DatabaseField(columnName = "type", canBeNull = true)
    private String type;

    /**
     * A nullable wrapper, while setAmount takes a primitive that is autoboxed, so the field is
     * null only when it was never set or was loaded as null.
     */
    @DatabaseField(columnName = "amount", canBeNull = true)
    private Double amount;

    /**
     * Marks the last row of the list shown on screen. Not stored.
     */
    public boolean lastAccountentryItem;

    public void setId(int id) {
        this.id = id;
    }

    public void setCommission(double commission) {
        this.commission = commission;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getTs() {
        return ts;
    }

    public void setTs(String ts) {
        this.ts = ts;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * May return null; a caller that unboxes it to double then gets a NullPointerException.
     */
    public Double getAmount() {
        return amount;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }
}
