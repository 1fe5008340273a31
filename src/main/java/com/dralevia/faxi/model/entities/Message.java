/*
 * Holds one message as an ORMLite row of the message table; the kind inherited from Entity is not
 * one of its columns. The class declares no constructor, so Java's default no-argument one is what
 * ORMLite uses when it reads rows back, and every value is then set one field at a time through
 * the setters.
 */
package com.dralevia.faxi.model.entities;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * One message between two users. id is the database key, so createIfNotExists skips a message
 * that is already stored.
 */
@DatabaseTable(tableName = "message")
public class Message extends Entity {

    /**
     * As a primitive int the key is 0 until setId is called, so setId must run before the row is
     * written.
     */
    @DatabaseField(columnName = "id", id = true)
    private int id;

    /**
     * Has a setter but no getter here; as a primitive it is stored as 0, never null, when setOid
     * is not called.
     */
    @DatabaseField(columnName = "oid", canBeNull = true)
    private int oid;

    @DatabaseField(columnName = "text", canBeNull = true)
    private String text;

    /**
     * UTC "yyyy-MM-dd HH:mm:ss".
     */
    @DatabaseField(columnName = "ts", canBeNull = true)
    private String ts;

    @DatabaseField(columnName = "fromName", canBeNull = true)
    private String fromName;

    /**
     * fromId and toId are the two ends of the message; both are required columns, but as ints they
     * hold 0 if never set.
     */
    @DatabaseField(columnName = "fromId", canBeNull = false)
    private int fromId;

    /**
     * fromKind and toKind only have setters, so they are written to the table but not read back
     * through this class.
     */
    @DatabaseField(columnName = "fromKind", canBeNull = true)
    private String fromKind;

    @DatabaseField(columnName = "toName", canBeNull = true)
    private String toName;

    @DatabaseField(columnName = "toId", canBeNull = false)
    private int toId;

    @DatabaseField(columnName = "toKind", canBeNull = true)
    private String toKind;

    /**
     * "" while unread.
     */
    @DatabaseField(columnName = "read", canBeNull = true)
    private String read;

    /**
     * Setting an id that is already stored makes createIfNotExists leave the existing row as it
     * is.
     */
    public void setId(int id) {
        this.id = id;
    }

    public void setOid(int oid) {
        this.oid = oid;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getTs() {
        return ts;
    }

    public void setTs(String ts) {
        this.ts = ts;
    }

    public String getFromName() {
        return fromName;
    }

    public void setFromName(String fromName) {
        this.fromName = fromName;
    }

    public int getFromId() {
        return fromId;
    }

    public void setFromId(int fromId) {
        this.fromId = fromId;
    }

    public void setFromKind(String fromKind) {
        this.fromKind = fromKind;
    }

    public String getToName() {
        return toName;
    }

    public void setToName(String toName) {
        this.toName = toName;
    }

    public int getToId() {
        return toId;
    }

    public void setToId(int toId) {
        this.toId = toId;
    }

    public void setToKind(String toKind) {
        this.toKind = toKind;
    }

    /**
     * An empty string marks the message as unread, so tests should use isEmpty or equals rather
     * than a null check.
     */
    public String getRead() {
        return read;
    }

    public void setRead(String read) {
        this.read = read;
    }
}
