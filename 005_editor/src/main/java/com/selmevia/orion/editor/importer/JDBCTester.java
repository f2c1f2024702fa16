/*
 * Command-line check of the JDBC file import: it reads a data file through JDBCReader, prints the
 * schema's template field names and the file's column names, then runs JDBCLoader over every row.
 * The arguments are type, file path and schema id, in that order.
 */
package com.selmevia.orion.editor.importer;

import com.selmevia.insight.core.domain.User;
import com.selmevia.orion.editor.domain.Schema;
import com.selmevia.orion.editor.domain.service.Editor;
import com.selmevia.orion.editor.jobs.LogObject;

import java.sql.ResultSet;
import java.util.ArrayList;

import org.apache.commons.lang.StringUtils;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;

public class JDBCTester {

	private static final ApplicationContext ac=new ClassPathXmlApplicationContext(System.getProperty("editor.context", "file:src/main/webapp/WEB-INF/editor-context.xml"));

	public static void main(String[] args) {
		String type="csv";
		String file="";
		String cid="";
		LogObject logObj=new LogObject();
		try {
			// If fewer than three arguments are given, the index exception is swallowed and the
			// values already read stay. Type keeps csv, and file and id stay empty.
			type=args[0];
			file=args[1];
			cid=args[2];
		} catch (Exception ex){}
		try {
			JDBCReader reader=new JDBCReader();
			// Only csv is configured, with a comma separator; any other type leaves the reader as
			// constructed.
			if (type.equalsIgnoreCase("csv"))
				reader.configureCSV(file, ",");
			Editor inscribe = (Editor) ac.getBean("inscribe");
			Schema s=inscribe.getSchema(cid);
			System.out.println(StringUtils.join(s.getTemplate().getFieldList(),", "));
			ResultSet results=reader.getFileResults();
			JDBCLoader loader=new JDBCLoader(inscribe,s,results, file, logObj);
			loader.validateStructure();
			ArrayList<String> cols=new ArrayList<String>();
			for (int i=1; i<=results.getMetaData().getColumnCount(); i++)
				cols.add(results.getMetaData().getColumnName(i));
			System.out.println(cols.toString());
			// Each constructRecord call takes the next row with a fresh User. Any exception ends
			// the whole run without output.
			while (loader.hasMore()) {
				loader.constructRecord(new User());
			}
			results.close();
			reader.close();
		} catch (Exception ex) {
		}
	}

}
