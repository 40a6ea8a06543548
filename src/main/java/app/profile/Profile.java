/*
 * Represents a named profile whose identity is its name, compared case-insensitively, so equals,
 * hashCode and compareTo treat "Work" and "work" as the same profile. It carries an optional
 * SecureRecord holding the keys, a storage row id that stays null until set, and a pending sync
 * code.
 */
package app.profile;

import app.crypto.IdLabel;

import java.util.Locale;

public class Profile implements Comparable {
    private SecureRecord record;
    private Long rowId;
    private String name;
    private IdLabel syncCode;
    public Profile(String name) { super(); this.name = name; rowId = null; }
    @Override
    protected Object clone() { return new CloneNotSupportedException(); }
    public String toString() { return name; }
    public void setRecord(SecureRecord record) { this.record = record; }
    public Long getRowId() { return rowId; }
    public IdLabel getSyncCode() { return syncCode; }
    public SecureRecord getRecord() {
        return record;
    }
    public void setRowId(Long l) {
        this.rowId = l;
    }
    public void setName(String s) { this.name = s; }
    public boolean equals(Object o) {
        if (o instanceof Profile)
            return name.equalsIgnoreCase(((Profile)o).getName());
        else
            return false;
    }
    /**
     * Complete only when a record exists with both a primary and a secondary key; a record without
     * a primary key already fails hasKeys.
     */
    public boolean isComplete() { return this.hasKeys() && record.getSecondaryKey() != null; }
    public void setSyncCode(IdLabel syncCode) {
        this.syncCode = syncCode;
    }
    @Override
    public int compareTo(Object o) { if (!(o instanceof Profile) ) { throw new IllegalArgumentException("Argumento deve ser uma inst\ufffdncia da classe Perfil"); } else { return this.name.toLowerCase().compareTo(((Profile) o).getName().toLowerCase()); } }
    public int hashCode() { return name.toLowerCase(Locale.US).hashCode(); }
    public String getName() { return name; }
    /**
     * Clears the record's keys, time offset and used flag before dropping it, so any other holder
     * of the same record object sees it emptied too.
     */
    public void reset() {
        name = null; rowId = null; syncCode = null;
        if (record != null) {
            record.setSecondaryKey(null); record.setPrimaryKey(null); record.setTimeOffset(0); record.setUsed(false);
        }
        record = null;
    }
    public boolean hasRecord() { return record != null; }
    public boolean hasKeys() {
        return hasRecord() && record.getPrimaryKey() != null;
    }
}
