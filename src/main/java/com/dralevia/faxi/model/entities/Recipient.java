/*
 * Holds one messaging contact as an ORMLite row of the recipient table, created empty and filled
 * through its setters. Getters exist for id, firstName, name, login, tspic and oid, while email
 * and activated are written but not read back through this class.
 */
package com.dralevia.faxi.model.entities;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A user the current user can message, filled field by field by ResponseParser.
 */
@DatabaseTable(tableName = "recipient")
public class Recipient {

    @DatabaseField(columnName = "id", canBeNull = false)
    private int id;

    /**
     * The Java field firstName maps to the column "firstname", and the field name maps to the
     * column "name", so field and column names differ here.
     */
    @DatabaseField(columnName = "firstname", canBeNull = true)
    private String firstName;

    /**
     * Last name.
     */
    @DatabaseField(columnName = "name", canBeNull = true)
    private String name;

    @DatabaseField(columnName = "login", canBeNull = true)
    private String login;

    @DatabaseField(columnName = "email", canBeNull = true)
    private String email;

    @DatabaseField(columnName = "activated", canBeNull = true)
    private String activated;

    /**
     * A primitive long, so it is 0 rather than null when setTspic is not called.
     */
    @DatabaseField(columnName = "tspic", canBeNull = true)
    private long tspic;

    /**
     * A primitive int: 0 when setOid is not called, even though the column allows null.
     */
    @DatabaseField(columnName = "oid", canBeNull = true)
    private int oid;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLogin() {
        return login;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setActivated(String activated) {
        this.activated = activated;
    }

    public long getTspic() {
        return tspic;
    }

    public void setTspic(long tspic) {
        this.tspic = tspic;
    }

    public int getOid() {
        return oid;
    }

    public void setOid(int oid) {
        this.oid = oid;
    }
}
