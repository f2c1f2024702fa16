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
 * Stores export rows in a local HSQLDB table named per user, USER<userId>PROCESS<n>. Columns are
 * added as LONGVARCHAR on demand as new field names appear in inserted rows.
 */
public class HSQLDBLoader {

    public final static String TABLE_NAME_PREFIX = "USER";
    public final static String TABLE_NAME_PROCESS = "PROCESS";
    public final static String RESERVED_COLUMN_NAME = "LN_ROWID";
    
    public final static String DEFAULT_DB_FILENAME = "db_file";

    public LocalDB localDb;

    public User user;

    private String tableName = "";

    /**
     * No Args Constructor
     */
    public HSQLDBLoader() {
        this(null);
    }

    /**
     * Single Arg Constructor
     *
     * @param user user executing this method
     */
    public HSQLDBLoader(User user) {
        this(user, DEFAULT_DB_FILENAME); // local disk file
    }

    /**
     * Creates a loader backed by the given db file
     */
    public HSQLDBLoader(User user, String dbFilename) {
        this.user = user;
        this.initialize(dbFilename);
    }

    /**
     * Initialize the class
     *
     */
    public void initialize() {
    	this.initialize(DEFAULT_DB_FILENAME);
    }
    
    /**
     * Initialize the class
     *
     */
    public void initialize(String dbFilename) {
        try {
            // The "file:" prefix makes the database disk-backed at the given path.
            localDb = new LocalDB("file:" + dbFilename);

            // create new table to store the rows
            if (user != null) {
            	
            	// With false, the search skips past existing tables instead of dropping them, so
            	// concurrent exports by the same user get distinct tables.
            	boolean deleteExisting = false;
                tableName = this.getAvailableTableName(deleteExisting);
                
                // make sure prior table of same name is dropped
                localDb.update("DROP TABLE " + tableName
                        + " IF EXISTS");

                // now create a new table
                localDb.update("CREATE CACHED TABLE " + tableName
                        + " ("
                        + RESERVED_COLUMN_NAME + " IDENTITY"
                        + ")");
            }

        } catch (SQLException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns an available table name
     *
     * @return a table name, unique to all currently existing tables
     */
    private String getAvailableTableName() throws SQLException {
        return this.getAvailableTableName(false);
    }

    /**
     * Returns an available table name
     *
     * @return a table name, unique to all currently existing tables
     * @throws SQLException 
     */
    private String getAvailableTableName(boolean deleteExisting) throws SQLException {
        // Process numbers start at 1 and increase until an unused name is found. For example, with
        // USER5PROCESS1 taken, the result is USER5PROCESS2.
        int processId = 1;
        // make sure table does not exist
        String tableName = TABLE_NAME_PREFIX + user.getId() + TABLE_NAME_PROCESS
                + processId;
        while (tableExists(tableName)) {
        	if (deleteExisting) {
        		localDb.update("DROP TABLE " + tableName + " IF EXISTS");
        	}
        	
            tableName = TABLE_NAME_PREFIX + user.getId()
                    + TABLE_NAME_PROCESS + ++processId;
        }
        return tableName;
    }

    /**
     * Determines if the given table exists
     *
     * @param tableName table name
     * @return true if it exists
     */
    private boolean tableExists(String tableName) throws SQLException {
        if (tableName == null){
            return false;
        }

        DatabaseMetaData md = localDb.getMetaData();

        // The pattern is passed as given, so a match depends on the metadata's case handling of
        // unquoted names.
        ResultSet rs = md.getTables(null, null, tableName, null);
        if (rs.next()) {
            return true;
        }
        return false;
    }
    
    /**
     * Returns the resultset of the table
     * 
     * @param columnList column list e.g. dc:title, or null for all columns
     * @return resultset containing the columns in the given order
     * @throws SQLException 
     */
    public ResultSet selectWithColumnNames(List<String> columnList) throws SQLException {
        
        // add field list
        String fl = "";
        if (columnList == null) {
        	
        	fl = "*";
        }
        else {
        	
            for (String c : columnList) {
            	
                if (fl.length() > 0) {
                    fl += ",";
                }
                // Quoting keeps names such as "dc:title" usable as identifiers.
                fl += quoteIdentifier(c);
            }
        }
        
        // no column asked for: return an empty result instead of an invalid query
        if (fl.length() == 0) {
            return localDb.query("SELECT " + RESERVED_COLUMN_NAME + " FROM " + tableName + " WHERE 1=0");
        }
        
        // build query
        return localDb.query("SELECT " + fl + " FROM " + tableName);
    }
    
    /**
     * Returns the resultset of the table
     * 
     * @param fieldList field list e.g. dc:title
     * @return resultset containing the fields, order is undetermined
     * @throws SQLException 
     */
    public ResultSet select(List<String> fieldList) throws SQLException {
        
        // add field list
        String fl = "";
        
        List<String> cols = this.listColumnsForTable();
        
        for (String c : cols) {
            if (fieldList == null || fieldList.size() == 0 || this.columnMatched(fieldList, c)) {
                if (fl.length() > 0) {
                    fl += ",";
                }
                fl += quoteIdentifier(c);
            }
        }
        
        // no matching column: return an empty result instead of an invalid query
        if (fl.length() == 0) {
            return localDb.query("SELECT " + RESERVED_COLUMN_NAME + " FROM " + tableName + " WHERE 1=0");
        }
        
        // build query
        return localDb.query("SELECT " + fl + " FROM " + tableName);
    }
    
    private boolean columnMatched(List<String> fieldList, String columnName) {
    	
    	if (fieldList == null || columnName == null) {
    		
    		return false;
    	}
    	
		String columnToCheck = columnName;
		// Anything from "#" on is ignored, so a column "dc:subject#2" matches the field
		// "dc:subject".
		if (columnName.contains("#")) {
		    columnToCheck = columnToCheck.substring(0, columnToCheck.indexOf("#"));
		}
    	for (String f : fieldList) {
    		
    		if (columnToCheck.equals(f) ) {
    			
    			return true;
    		}
    	}
    	return false;
    }

    /**
     * Inserts the items into the table
     *
     * @param itemList list of name value pairs and maps of nested item lists
     */
    public void insert(List<Object> itemList) throws SQLException {
        
        this.insert(itemList, null, null);
    }
    /**
     * Inserts the items into the table
     *
     * @param itemList list of name value pairs and maps of nested item lists
     * @param additionalFields additional fields to add which are not in the original record.
     * @param additionalValues values to be used in conjunction with the additional fields.
     */
    public void insert(List<Object> itemList, List<String> additionalFields, List<String> additionalValues) throws SQLException {
        // An empty item list inserts nothing, including no additional fields.
        if (itemList == null || itemList.size() == 0) {
            return;
        }

        List<String> fieldList = new ArrayList<String>();
        List<String> valueList = new ArrayList<String>();
        StringBuffer sqlFieldList = new StringBuffer();
        StringBuffer sqlValueList = new StringBuffer();

        this.contructFieldValueList(itemList, fieldList, valueList);

        // add fields if they do not exist
        for (String field : fieldList) {
            // Columns are created before the INSERT is built, because the statement names every
            // field and HSQLDB rejects unknown columns.
            if (!this.columnExists(field)) {
                this.addColumn(field);
            }
        }
        
        if (additionalFields != null) {
        		for (String field : additionalFields) {
        			if (!this.columnExists(field)) {
        				this.addColumn(field);
        			}
        		}
        }
        
        // insert the row into the table
        SqlQueryGenerator sqlGen = new SqlQueryGenerator(1, null, null);
        sqlGen.addTable(tableName, "*");

        for (int i = 0; i < fieldList.size(); i++) {
            try {
                sqlGen.appendFieldAndValue(sqlFieldList, quoteIdentifier(fieldList.get(i)), 1, sqlValueList, valueList.get(i));
            } catch (IndexOutOfBoundsException ie) {
                ie.printStackTrace();
            }
        }
        
        if (additionalFields != null) {
        		for (int i = 0; i < additionalFields.size(); i++) {
        			try {
        				// additionalValues must be at least as long as additionalFields. A missing
        				// value is only printed and that field is skipped.
        				sqlGen.appendFieldAndValue(sqlFieldList, quoteIdentifier(additionalFields.get(i)), 1, sqlValueList, additionalValues.get(i));
        			} catch (IndexOutOfBoundsException ie) {
                    ie.printStackTrace();
        			}
        		}
        }

        String q = "INSERT INTO " + tableName + " ("
                + sqlFieldList + ") VALUES (" + sqlValueList
                + ")";
        
        localDb.update(q);
    }

    /**
     * Organize the list of items into a list of field names and
     * field values
     *
     * @param itemList list of name value pairs and maps of nested item lists
     * @param fieldList list of field names
     * @param valueList list of field values
     */
    private void contructFieldValueList(List<Object> itemList, List<String> fieldList, List<String> valueList) {
        if (itemList == null) {
            return;
        }

        // the first value of each field name wins; maps are walked recursively
        for (Object item : itemList) {
            if (item instanceof NameValuePair) {
            	String fn = ((NameValuePair) item).getName();
            	// Only the first value of a repeated field name is kept; later duplicates are
            	// dropped.
            	if (!fieldList.contains(fn)) {
	            	fieldList.add(((NameValuePair) item).getName());
	                valueList.add(((NameValuePair) item).getValue());
            	}
            } else if (item instanceof HashMap) {
                @SuppressWarnings("unchecked")
                HashMap<String, List<Object>> map = (HashMap<String, List<Object>>) item;
                for (String key : map.keySet()) {
                    this.contructFieldValueList(map.get(key), fieldList, valueList);
                }
            }
        }
    }

    /**
     * Determines if the given column exists
     *
     * @param columnName
     * @return true if the column exists
     */
    private boolean columnExists(String columnName) throws SQLException {

        DatabaseMetaData md = localDb.getMetaData();

        // Column lookup is case sensitive and uses the unquoted name, while the column is created
        // quoted. Names must match exactly, or the ALTER is attempted again.
        ResultSet rs = md.getColumns(null, null, tableName, columnName); // case sensitive

        if (rs.next()){
            return true;
        }
        return false;
    }

    /**
     * Adds a column to the table
     *
     * @param columnName name of column
     */
    private void addColumn(String columnName) {
        String q = "ALTER TABLE " + tableName + " ADD COLUMN " + quoteIdentifier(columnName) + " LONGVARCHAR";
        localDb.update(q);
    }

    /**
     * Returns the column name as a delimited SQL identifier
     *
     * @param columnName name of column
     * @return the quoted identifier
     */
    private static String quoteIdentifier(String columnName) {
        // An embedded double quote is doubled, so a"b becomes "a""b". A null name becomes "null".
        return "\"" + String.valueOf(columnName).replace("\"", "\"\"") + "\"";
    }

    /**
     * Returns all the columns for the current table
     *
     * @return list of all the columns in the table
     */
    public List<String> listColumnsForTable() throws SQLException {
        List<String> columns = new ArrayList<String>();

        String columnName;

        DatabaseMetaData metadata = localDb.getMetaData();

        ResultSet resultSet = metadata.getColumns(null, null, tableName, null);

        while (resultSet.next()) {
            columnName = resultSet.getString("COLUMN_NAME");

            // The identity column is internal and never returned as data.
            if (!columnName.equals(RESERVED_COLUMN_NAME)) { // exclude reserved column names from list

                columns.add(columnName);

            }
        }

        return columns;
    }

    /**
     * Drops the table used by this loader.
     */
    public void cleanup() {
    	
        localDb.update("DROP TABLE " + tableName
                + " IF EXISTS");
    }
    
    /**
     * shutdown the local db.
     */
    public void shutdown() {
    	try {
    		localDb.shutdown();
		}
    	catch (SQLException e) {
    		
			e.printStackTrace();
		}
    }
    
    public void refresh() {
    	try {
    		localDb.refresh();
		}
    	catch (SQLException e) {
    		
			e.printStackTrace();
		}
    }
}
