package com.selmevia.orion.editor.exporter;

import com.talrabex.insight.server.backend.SqlQueryGenerator;
import com.selmevia.insight.core.domain.User;
import com.selmevia.orion.editor.util.db.LocalDB;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.httpclient.NameValuePair;

/**
 * This class creates a new db and provides methods to insert
 * and select items into/from it.
 *
 */
public class HSQLDBLoader {
	/**
	 * Per-user tables are named prefix + user id + PROCESS + counter, for example USER42PROCESS1,
	 * then USER42PROCESS2 when that one already exists.
	 */
	public static final String TABLE_NAME_PREFIX = "USER";
	public static final String TABLE_NAME_PROCESS = "PROCESS";
	/**
	 * Identity column added to every result table; listColumnsForTable leaves it out so it never
	 * shows up as a data field.
	 */
	public static final String RESERVED_COLUMN_NAME = "LN_ROWID";
	
	public LocalDB localDb;
	
	public User user; //Current logged in user.
	private String tableName = ""; //Table name for HSQLDB for this export process.

    public static final String DEFAULT_DB_FILENAME = "db_file";
	
	/**
	 * Without a user, only the db file is opened and no result table is created.
	 */
	public HSQLDBLoader()
	{
		this(null);
	}
	
	public HSQLDBLoader(User user)
	{
        this(user, DEFAULT_DB_FILENAME);
	}

    public HSQLDBLoader(User user, String dbFilename)
    {
        this.user = user;
        initialize(dbFilename);
    }
	
    public void initialize() {
        initialize(DEFAULT_DB_FILENAME);
    }

	/**
	 * Opens the db file under a "file:" URL. A table is created only when a user is set, and
	 * failures are printed rather than thrown, so localDb may be set while tableName is still
	 * empty.
	 */
	public void initialize(String dbFilename)
	{
		try {
			localDb = new LocalDB("file:" + dbFilename);
			//user can be null when no result table is needed.
			if (user != null) {
				boolean deleteExisting = false;
				
				// With deleteExisting false, an existing table is skipped rather than dropped, so
				// parallel exports by the same user each get their own table.
				tableName = getAvailableTableName(deleteExisting);
				
				//We always create a new result table.
				//remove any previous table of this name..
				localDb.update("DROP TABLE "+tableName+ " IF EXISTS");
				// CACHED keeps the rows on disk instead of in memory. Data columns are added
				// later, one per field name, as inserts arrive.
				localDb.update("CREATE CACHED TABLE "+tableName+" ("+RESERVED_COLUMN_NAME+" IDENTITY)");
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private String getAvailableTableName() throws SQLException {
		return getAvailableTableName(false);
	}

    /**
     * Returns the first table name for the current user that does not exist yet in the db file.
     * If deleteExisting is set, every existing table passed on the way is dropped.
     */
    private String getAvailableTableName(boolean deleteExisting) throws SQLException
	{
		// Numbering starts at 1 and goes up until a free name is found, so the loop ends at the
		// first gap.
		int processId = 1;
        /*
         * for each table that exists, increment the id so you have unique table per process per user
         */
        String tableName = TABLE_NAME_PREFIX + user.getId() +TABLE_NAME_PROCESS + processId;
		
        while (tableExists(tableName)) {
        	if (deleteExisting) {
    			localDb.update("DROP TABLE "+tableName+ " IF EXISTS");
        	}
			tableName = TABLE_NAME_PREFIX + user.getId() +TABLE_NAME_PROCESS + ++processId;
        }

        return tableName;
	}

    /**
     * check to see if the table exists
     */
    private boolean tableExists(String tableName) throws SQLException
	{
		if(tableName == null)
			return false;

		// The lookup passes the name exactly as built; the prefix and counter are uppercase, so
		// this matches how unquoted names are stored.
		DatabaseMetaData md = localDb.getMetaData();
		ResultSet rs = md.getTables(null, null, tableName, null);
		if (rs.next()) {
			return true;
		}
		return false;
	}
	
	/**
	 * A null list selects every column, including LN_ROWID. Each name given is quoted, so case and
	 * special characters are kept exactly.
	 */
	public ResultSet selectWithColumnNames(List<String> columnList) throws SQLException {
	
		String fl = ""; //field list
		if (columnList == null) {
			fl = "*"; //get all
		} else {
			for (String c : columnList) {
				if (fl.length() > 0) {
					fl += ",";
				}
				fl = fl + "\"" + c + "\"";
			}
		}
		
		return localDb.query("SELECT "+fl+" FROM "+tableName);
	}
	
	/**
	 * Only columns that exist in the table are selected, so unknown names in fieldList are
	 * ignored. A null or empty fieldList selects every data column.
	 */
	public ResultSet select(List<String> fieldList) throws SQLException {
		String fl = ""; //field list, comma separated
		List<String> cols = listColumnsForTable(); //list of columns defined for the table
		
		for (String c : cols) {
			if (fieldList == null || fieldList.size() == 0 || columnMatched(fieldList, c)) {
				if (fl.length() > 0) {
					fl += ",";
				}
				fl = fl + "\"" + c + "\"";
			}
		}
		
		if (fl.length() == 0) { //no matching column: an empty result, not an invalid query
			return localDb.query("SELECT "+RESERVED_COLUMN_NAME+" FROM "+tableName+" WHERE 1=0");
		}
		
		return localDb.query("SELECT "+fl+" FROM "+tableName);
	}
	
	/**
	 * List of columns defined by user is in fieldList.
	 * columnName: column name, can contain # at the end, to append text to the display
	 * 
	 * Return true if column name matches in the list.
	 *
	 * @param fieldList - list of column names the current user interface has
	 * @param columnName - the column name in question
	 */
	private boolean columnMatched(List<String> fieldList, String columnName) {
		if (fieldList == null || columnName == null) {
			return false;
		}
		
		String columnToCheck = columnName;
		// For example "Title#2" is matched as "Title", so each display variant of a field is
		// selected with its base field.
		if (columnName.contains("#")) {
			// display text, use part before #
			columnToCheck = columnToCheck.substring(0, columnToCheck.indexOf("#")); 
		}
		
		for (String f : fieldList) {
			if (columnToCheck.equals(f)) {
				return true;
			}
		}
		
		return false;
	}

	/**
	 * insert xml data to database.
	 */
	public void insert(List<Object> itemList) throws SQLException {
		insert(itemList, null, null);
	}

	/**
     * Preform an insert to the db for the given item list, along with additional key/value pairs.
     * <p/>
     * itemList contains a list of name/value pairs
     */
    public void insert(List<Object> itemList, List<String> additionalFields, List<String> additionalValues) throws SQLException {
        // Nothing is inserted for a null or empty list, and no columns are added.
        if (itemList == null || itemList.size() == 0) {
            return;
        }
        List<String> fieldList = new ArrayList<String>();
        List<String> valueList = new ArrayList<String>();
        StringBuffer sqlFieldList = new StringBuffer();
        StringBuffer sqlValueList = new StringBuffer();
        contructFieldValueList(itemList, fieldList, valueList);
        // Any field without a column gets a new LONGVARCHAR column first, so the INSERT below
        // never names a missing column.
        for (String field : fieldList) {
            if (!columnExists(field)) {
                addColumn(field);
            }
        }
        if (additionalFields != null) {
            for (String field : additionalFields) {
                if (!columnExists(field)) {
                    addColumn(field);
                }
            }
        }
        String q;
        SqlQueryGenerator sqlGen = new SqlQueryGenerator(1, null, null);
        sqlGen.addTable(tableName, "*");
        // fieldList and valueList were filled in pairs, so index i matches the same pair in both.
        for (int i = 0; i < fieldList.size(); i++) {
            try {
                sqlGen.appendFieldAndValue(sqlFieldList, "\"" + fieldList.get(i) + "\"", 1, sqlValueList, valueList.get(i));
            } catch (IndexOutOfBoundsException ie) {
                ie.printStackTrace();
            }
        }
        if (additionalFields != null) {
            // additionalValues must be at least as long as additionalFields; a shorter list only
            // prints a stack trace, and that field is left out of the INSERT.
            for (int i = 0; i < additionalFields.size(); i++) {
                try {
                    sqlGen.appendFieldAndValue(sqlFieldList, "\"" + additionalFields.get(i) + "\"", 1, sqlValueList, additionalValues.get(i));
                } catch (IndexOutOfBoundsException ie) {
                    ie.printStackTrace();
                }
            }
        }
        q = "INSERT INTO " + tableName + " (" + sqlFieldList + ") VALUES (" + sqlValueList + ")";
        localDb.update(q);
    }

    /**
     * This method recursively constructs a name/value pair list with the given objects.
     * Some nested box values have sub boxes in them. Ie... behaviors
     *
     * @param itemList  object list [can be either a map of lists/ or name/value pair] - list is set of name value pairs
     * @param fieldList -list of names for building the data object
     * @param valueList -list of values for building the data object
     */
    private void contructFieldValueList(List<Object> itemList, List<String> fieldList, List<String> valueList) {
        if (itemList == null) {
            return;
        }

        // Items that are neither a NameValuePair nor a HashMap are skipped. Map values are
        // flattened in the map's key order.
        for (Object item : itemList) {
            if (item instanceof NameValuePair) {
                fieldList.add(((NameValuePair) item).getName());
                valueList.add(((NameValuePair) item).getValue());
            }
            //If the value is another box, then call this method recursively
            else if (item instanceof HashMap) {
                HashMap<String, List<Object>> map = (HashMap<String, List<Object>>) item;
                for (String key : map.keySet()) {
                    contructFieldValueList(map.get(key), fieldList, valueList);
                }
            }
        }
    }
	
	private boolean columnExists(String columnName) throws SQLException
	{		
		DatabaseMetaData md = localDb.getMetaData();
		ResultSet rs = md.getColumns(null, null, tableName, columnName);
		try {
			return rs.next();
		} finally {
			rs.close();
		}
	}
	
	private void addColumn(String columnName)
	{
		// Every added column is LONGVARCHAR, so all values are stored as text.
		String q = "ALTER TABLE "+tableName+" ADD COLUMN \"" + columnName + "\" LONGVARCHAR";
		localDb.update(q);
	}
	
	public List<String> listColumnsForTable() throws SQLException {
		List<String> columns = new ArrayList<String>();
		DatabaseMetaData metadata = localDb.getMetaData();
		ResultSet resultSet;
		resultSet = metadata.getColumns(null,null,tableName, null);
		while(resultSet.next()){
			String col = resultSet.getString("COLUMN_NAME");
			if (!col.equals(RESERVED_COLUMN_NAME)) {
				columns.add(col);
			}
		}
		return columns;
	}
	
	/**
	 * Drops the table of this process.
	 */
	public void cleanup() {
        // Only this loader's own table is dropped; other processes' tables in the same file stay.
        localDb.update("DROP TABLE "+tableName+ " IF EXISTS");
	}
	
	public void shutdown() {
		try {
			localDb.shutdown();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public void refresh() {
		try {
			localDb.refresh();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
}
