/*
 * Lists the supported database kinds, each with a display label. The label is used both as
 * toString and as the EnumModel value, and the constant name is the key.
 */
package com.cynotor.wasup.common.domain.enums;

public enum DBType implements EnumModel {

    ORACLE("Oracle Database"),
    MSSQL("MS SQL Server"),
    SQLSERVER("SQL Server"),
    MYSQL("MySQL"),
    POSTGRESQL("PostgreSQL"),
    MARIADB("MariaDB"),
    DB2("Db2"),
    SYBASE("Sybase"),
    SAPHANA("SAP HANA"),
    CUBRID("CUBRID"),
    TIBERO("Tibero"),
    INFORMIX("Informix"),
    HSQLDB("HSQLDB"),
    H2("H2"),
    DERBY("Derby"),
    OTHER("Other Database");

    private String description;

    DBType(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public String toString() {
        return getDescription();
    }

    /**
     * The key is the constant name, such as SAPHANA rather than "SAP HANA", which is the form that
     * valueOf, and so DBTypeConverter, can parse back.
     */
    @Override
    public String getKey() {
        return this.name();
    }

    @Override
    public String getValue() {
        return this.description;
    }

}
