/*
 * Reads a CSV or XLS file, or any JDBC source, as a database table. configureCSV and configureXLS
 * pick the driver class and URL prefix, then the private configure turns the file path into a
 * directory URL, a table name and connection properties. getResults loads the driver, opens a
 * connection and runs a query, and getFileResults selects every row of the configured table. The
 * connection and statement live in fields, so each query replaces the previous pair, and close
 * releases the latest one.
 */
package com.selmevia.orion.editor.importer;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class JDBCReader {
	
	private static final Logger log = Logger.getLogger(JDBCReader.class);
	
	String className = "";
	String prefix = "";
	String user = "";
	String pass = "";
	String tableName = "";
	Properties props = new Properties();
	Connection conn;
	
	private Statement stmt;
	
	
	public void configureCSV(String filename,String sep)
	{
		this.prefix = "jdbc:relique:csv:";
		this.className = "org.relique.jdbc.csv.CsvDriver";
		configure(filename, sep);
	}
	
	public void configureXLS(String filename)
	{
		this.prefix = "jdbc:aarboard:xls:";
		this.className = "org.aarboard.jdbc.xls.XlsDriver";
		configure(filename,null);
	}
	
    // the file's directory becomes part of the connection URL, its base name the table
    private void configure(String filename,String sep)
    {
    	File f = new File(filename);
		// Example: for "/data/in/people.csv" the table becomes "people" and the prefix gains
		// "/data/in/", keeping the trailing separator.
		this.tableName = f.getName().substring(0,f.getName().lastIndexOf("."));
		this.prefix = this.prefix+f.getPath().substring(0, f.getPath().length()-f.getName().length());
		
		// The extension keeps its dot, e.g. ".csv", which the driver receives as fileExtension.
		String ext = filename.substring(filename.lastIndexOf("."));
		props.put("charset","UTF-8");
		if (ext!=null)
			props.put("fileExtension", ext);
		if (sep!=null)
			props.put("separator", sep);

    }
    
    /**
     * Writes into the current property set, so an entry made before configure(String...) is lost
     * when that method swaps in a new Properties object.
     */
    public void changeProperties( String prop, String propValue)
    {
    	props.put(prop, propValue);
    }
	
	public void configure(String className, String prefix,String user,String pass, String tableName,Properties props )
	{
		this.className=className;
		this.prefix = prefix;
		this.user=user;
		this.pass=pass;
		this.props=props;
		this.tableName=tableName;
	}
	
	public ResultSet getFileResults()throws ClassNotFoundException, SQLException
	{
		return getResults("SELECT * FROM "+tableName);
	}
	
    public ResultSet getResults(String query ) throws ClassNotFoundException, SQLException
    { 
        Class.forName(className); 
        // The properties (charset, extension, separator) reach the driver only when no user is
        // set; with a user, only user and password are passed.
        if ( StringUtils.isEmpty(user))
            conn = DriverManager.getConnection(prefix, props);
        else 
        	conn = DriverManager.getConnection(prefix,user,pass);
            
        stmt = conn.createStatement(); 
        
        return stmt.executeQuery(query); 
    }

    /**
     * Closing the statement also closes its ResultSet, so rows must be read before this call.
     */
    public void close() throws SQLException
    {
         stmt.close(); 
         conn.close(); 
    }

}
