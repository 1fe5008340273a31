/*
 * Holds one bought ticket as an ORMLite row of the ticket table, created empty and filled through
 * its setters. Most fields are Strings or primitive ints, which hold 0 when unset. amount is the
 * one boxed number, so getAmount can return null, while setAmount takes a primitive double that is
 * boxed when it is assigned.
 */
package com.dralevia.faxi.model.entities;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A ticket the user has bought, filled field by field by ResponseParser.
 */
@DatabaseTable(tableName = "ticket")
public class Ticket {

    /**
     * Required column, but not declared as the table's id, so ORMLite has no primary key for this
     * table.
     */
    @DatabaseField(columnName = "id", canBeNull = false)
    private int id;

    /**
     * Kept as text; this class does not parse the timestamp.
     */
    @DatabaseField(columnName = "ts", canBeNull = true)
    private String ts;

    /**
     * Id of the car park the ticket is for.
     */
    @DatabaseField(columnName = "ocpid", canBeNull = true)
    private int ocpid;

    /**
     * PNR, PARK, RIDE, FREE, PREMIUM...
     */
    @DatabaseField(columnName = "code", canBeNull = true)
    private String code;

    @DatabaseField(columnName = "name", canBeNull = true)
    private String name;

    /**
     * idj and idt are -1 when the server sent null for them.
     */
    @DatabaseField(columnName = "idj", canBeNull = true)
    private int idj;

    /**
     * idj and idt have setters only, so they are written to the table but not read back through
     * this class.
     */
    @DatabaseField(columnName = "idt", canBeNull = true)
    private int idt;

    @DatabaseField(columnName = "description", canBeNull = true)
    private String description;

    @DatabaseField(columnName = "type", canBeNull = true)
    private String type;

    @DatabaseField(columnName = "user", canBeNull = true)
    private String user;

    /**
     * Boxed, so it stays null when the ticket came without an amount.
     */
    @DatabaseField(columnName = "amount", canBeNull = true)
    private Double amount;

    /**
     * passphrase and carparkspace are plain text columns that stay null until their setters are
     * called.
     */
    @DatabaseField(columnName = "passphrase", canBeNull = true)
    private String passphrase;

    @DatabaseField(columnName = "carparkspace", canBeNull = true)
    private String carparkspace;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTs() {
        return ts;
    }

    public void setTs(String ts) {
        this.ts = ts;
    }

    public int getOcpid() {
        return ocpid;
    }

    public void setOcpid(int ocpid) {
        this.ocpid = ocpid;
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

    public void setIdj(int idj) {
        this.idj = idj;
    }

    public void setIdt(int idt) {
        this.idt = idt;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setUser(String user) {
        this.user = user;
    }

    /**
     * May return null, so a caller that unboxes it into a double without a check gets a
     * NullPointerException.
     */
    public Double getAmount() {
        return amount;
    }

    /**
     * Once this is called, amount can no longer be null; it stays null only while the setter has
     * never been called.
     */
    public void setAmount(double amount) {
        this.amount = amount;
    }

    public String getPassphrase() {
        return passphrase;
    }

    public void setPassphrase(String passphrase) {
        this.passphrase = passphrase;
    }

    public String getCarparkspace() {
        return carparkspace;
    }

    public void setCarparkspace(String carparkspace) {
        this.carparkspace = carparkspace;
    }
}
