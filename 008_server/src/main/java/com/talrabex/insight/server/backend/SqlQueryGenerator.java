package com.talrabex.insight.server.backend;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the parts of SQL statements: the tables (and their selected columns) of a query, and the
 * matching column and value lists of an INSERT, with values written as SQL literals.
 */
public class SqlQueryGenerator
{
    /** Field type of a text value: written as a quoted string literal. */
    public static final int FIELD_TYPE_STRING = 1;

    /** Field type of a numeric value: written as a number (quoted text if it is not a number). */
    public static final int FIELD_TYPE_NUMBER = 2;

    private final int databaseType;

    private final String schemaName;

    private final String catalogName;

    private final List<String> tables = new ArrayList<String>();

    private final List<String> columns = new ArrayList<String>();

    /**
     * @param databaseType The kind of database the statements are for.
     * @param schemaName The schema that qualifies table names, or null.
     * @param catalogName The catalog that qualifies table names, or null.
     */
    public SqlQueryGenerator(int databaseType, String schemaName, String catalogName)
    {
        this.databaseType = databaseType;
        this.schemaName = schemaName;
        this.catalogName = catalogName;
    }

    /**
     * Adds a table to the query with the columns selected from it ("*" for all), as a comma separated
     * list.
     */
    public void addTable(String tableName, String selectedColumns)
    {
        // The schema is put before the table and the catalog before that, giving
        // catalog.schema.table. Either one is left out when null or empty.
        String qualified = tableName;
        if (schemaName != null && schemaName.length() > 0) {
            qualified = schemaName + "." + qualified;
        }
        if (catalogName != null && catalogName.length() > 0) {
            qualified = catalogName + "." + qualified;
        }
        // The table is listed even when no columns are selected from it.
        tables.add(qualified);

        if (selectedColumns == null || selectedColumns.trim().length() == 0) {
            return;
        }
        // Example: table "t" with schema "s" and columns "id, *" adds "s.t.id" and "s.t.*". Empty
        // entries from extra commas are skipped.
        for (String column : selectedColumns.split(",")) {
            column = column.trim();
            if (column.length() > 0) {
                columns.add("*".equals(column) ? qualified + ".*" : qualified + "." + column);
            }
        }
    }

    /**
     * Appends a field name to the field list and its value, as an SQL literal of the given field type,
     * to the value list, separating entries from earlier ones with commas. A null value is written as
     * NULL.
     */
    public void appendFieldAndValue(StringBuffer fieldList, String fieldName, int fieldType, StringBuffer valueList, String value)
    {
        // A buffer that already holds text gets a comma first, so a new statement needs two empty
        // buffers that then grow together.
        if (fieldList.length() > 0) {
            fieldList.append(", ");
        }
        fieldList.append(fieldName);

        if (valueList.length() > 0) {
            valueList.append(", ");
        }
        valueList.append(toLiteral(fieldType, value));
    }

    /** Returns the value as an SQL literal: numbers as they are, anything else quoted and escaped. */
    protected String toLiteral(int fieldType, String value)
    {
        if (value == null) {
            // NULL is written unquoted whatever the field type.
            return "NULL";
        }
        // Only a plain decimal number with an optional sign, fraction and exponent is written
        // bare. "-12.5e3" stays as is, while "1e" or ".5" is quoted.
        if (fieldType == FIELD_TYPE_NUMBER && value.trim().matches("-?[0-9]+(\\.[0-9]+)?([eE][-+]?[0-9]+)?")) {
            return value.trim();
        }
        // Single quotes are doubled, so it's becomes 'it''s'.
        return "'" + value.replace("'", "''") + "'";
    }

    /** Returns the SELECT statement for the tables and columns added so far. */
    @Override
    public String toString()
    {
        StringBuilder sql = new StringBuilder("SELECT ");
        // With no columns added, all columns are selected. With no tables, the FROM clause is left
        // out.
        sql.append(columns.isEmpty() ? "*" : join(columns));
        if (!tables.isEmpty()) {
            sql.append(" FROM ").append(join(tables));
        }
        return sql.toString();
    }

    private static String join(List<String> parts)
    {
        StringBuilder sb = new StringBuilder();
        for (String part : parts) {
            // Commas go only between entries.
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(part);
        }
        return sb.toString();
    }
}
