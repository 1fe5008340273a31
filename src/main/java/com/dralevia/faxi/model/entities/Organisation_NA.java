package com.dralevia.faxi.model.entities;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * An organisation the user asked to join that has not approved the membership yet. Filled by Gson
 * from the user's "organisations_na" list; no annotations, so the key is the field name.
 */
@DatabaseTable(tableName = "organisation_na")
public class Organisation_NA {

    @DatabaseField(columnName = "id", canBeNull = false)
    private int id;

    @DatabaseField(columnName = "name", canBeNull = false, defaultValue = "")
    private String name;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
