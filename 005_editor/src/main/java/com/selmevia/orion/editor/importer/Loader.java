/*
 * Bulk-loads numbered XML export files into one schema. Each file is parsed with dom4j, reshaped
 * into the record layout (entities keyed by padded ids, flat field elements, isPartOf relations
 * for list numbers) and saved through the Editor. All the work runs inside the constructor, which
 * reads the static arguments that main sets first. Files are handled one at a time, and a failure
 * in one is printed and skipped. The Editor is shut down after the last file.
 */
package com.selmevia.orion.editor.importer;

import com.selmevia.insight.core.domain.User;
import com.selmevia.orion.editor.domain.Record;
import com.selmevia.orion.editor.domain.Schema;
import com.selmevia.orion.editor.domain.Template;
import com.selmevia.orion.editor.domain.service.Editor;
import com.selmevia.orion.editor.support.SearchDAO;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;

public class Loader {
	private static final Logger log = Logger.getLogger(Loader.class);
	/** main's arguments: the collection id, the folder of the numbered XML files, their name prefix. */
	private static String[] arguments;
	private static final ApplicationContext ac=new ClassPathXmlApplicationContext(System.getProperty("editor.context", "file:src/main/webapp/WEB-INF/editor-context.xml"));
	
	/**
	 * Needs arguments to hold at least three entries. If it is called before main stores them, it
	 * fails on the null array.
	 */
	public Loader(Editor inscribe) throws Exception{
		String cid=arguments[0];
		String cid_=arguments[2];
		Schema s=inscribe.getSchema(cid);
    	File dir=new File(arguments[1]);
    	int count=0;
    	log.info(dir.getAbsolutePath());
    	// The folder's entry count bounds the loop. With N entries, the names prefix1.xml to
    	// prefixN.xml are tried, so a gap in the numbering or an extra file yields names that do
    	// not exist.
    	int size=dir.list().length;
    	for (int i=1; i<=size; i++) {
    		File file=new File(dir, cid_+i+".xml");
    		log.info(file.getAbsolutePath());
    		count++;
	        try {
	        	log.info("RECORD: "+file.getName()+" ---- "+count+" ---- "+new Date(System.currentTimeMillis()).toString());
	        	// readFile returns an empty buffer for a file it cannot read, so parseText throws
	        	// and the catch moves on to the next number.
	        	Document d=DocumentHelper.parseText(readFile(file.getAbsolutePath()).toString()); 
	        	String id=d.getRootElement().elementText("itemID");
	        	// These three sections are removed before the record is built.
	        	if (d.getRootElement().element("indexProperty")!=null)
	        		d.getRootElement().element("indexProperty").detach();
	        	if (d.getRootElement().element("media")!=null)
	        		d.getRootElement().element("media").detach();
	        	if (d.getRootElement().element("collectionInfo")!=null)
	        		d.getRootElement().element("collectionInfo").detach();
	        	// Keys take the form relatedEntityID-relatedEntityTypeID, such as 45-3, which is
	        	// the form used below to find an entity's placeholder. A later duplicate key
	        	// overwrites an earlier one.
	        	HashMap<String,Element> rels=new HashMap<String,Element>();
	        	//Build related entity list and turn them all into proper entities
	        	for (Element e_:(List<Element>)d.selectNodes("//descendant-or-self::relatedEntity")) {
	        		String rid=e_.elementText("relatedEntityID")+"-"+e_.elementText("relatedEntityTypeID");
	        		log.debug("related:"+rid);
	        		rels.put(rid, e_);
	        		
	        	}
	        	for (Element e_:(List<Element>)d.selectNodes("//descendant-or-self::entity")) {
	        		String eName=fixName(e_.elementText("entityTypeName"));
        			e_.addAttribute("name", eName);
	        		if (e_.element("entityID")!=null) {
	        			String id_=e_.elementText("entityID");
	        			String entityTypeID=e_.elementText("entityTypeID");
	        			Element old=rels.get(id_+"-"+entityTypeID);
	        			// An entity that matches a relatedEntity is appended to that placeholder's
	        			// grandparent, and the placeholder is then dropped.
	        			if (old!=null) {
	        				e_.detach();
	        				old.getParent().getParent().add(e_);
	        				old.detach();
	        			}
	        			// Ids are left-padded to eight digits, then prefixed by type. EntityID 123
	        			// of an author becomes 00000123 and then 100000123, while other types keep
	        			// the eight-digit form.
	        			while (8-id_.length()>0)
	        				id_="0"+id_;
	        			if (eName.equals("author"))
	        				id_="1"+id_;
	        			else if (eName.equals("publisher"))
	        				id_="2"+id_;
	        			else if (eName.equals("publication_author"))
	        				id_="3"+id_;
	        			e_.addAttribute("id", id_);
	        			e_.element("entityID").detach();
	        		}
	        		// These five children are detached unconditionally, so each must be present;
	        		// otherwise the entity raises and the whole file is skipped.
	        		e_.element("entityTypeName").detach();
	        		e_.element("entityTypeID").detach();
	        		e_.element("institutionID").detach();
	        		e_.element("collectionID").detach();
	        		e_.element("vcID").detach();
	        		// Each entityFieldValue becomes a field element named by its fixed fieldName,
	        		// with its value children lifted out of the values wrapper. A field left with
	        		// no child elements is not added back.
	        		for (Element f:(List<Element>)e_.element("entityFieldValues").elements("entityFieldValue")) {
	        			f.detach();
	        			f.addAttribute("name", fixName(f.elementText("fieldName")));
	        			f.element("fieldName").detach();
	        			f.setName("field");
	        			if (f.element("values")!=null) {
		        			for (Element g:(List<Element>)f.element("values").elements("value")) {
		        				g.detach();
		        				f.add(g);
		        			}
		        			f.element("values").detach();
	        			}
	        			if (f.elements().size()>0)
	        				e_.add(f);
	        			// A list_no that has a dot and does not end in 000 links to its parent.
	        			// For 12.005 the query is pub_list_no:12.000 AND series_no:1, and the
	        			// first matching record id becomes an isPartOf relationship under a new
	        			// relations element. With no match, reading t fails and the file is
	        			// skipped.
	        			if (f.attributeValue("name").equalsIgnoreCase("list_no")) {
	        				String id_=f.elementText("value");
	        				if (id_.indexOf(".")!=-1 && !id_.endsWith("000")) {
	        					Element rl=d.getRootElement().addElement(Record.RELATIONS);
	        					String query="pub_list_no:"+id_.substring(0,id_.indexOf("."))+".000 AND series_no:1";
	        					ArrayList<String> flds=new ArrayList<String>();
	        					flds.add(SearchDAO.INTERNAL._ID.toString());
	        					Map resp=inscribe.findRecord(s.getLunaCollectionId(), Template.entityType.Record, 
	        							null, query, flds, null, null);
	        					ArrayList<String> t=(ArrayList)resp.get(SearchDAO.INTERNAL._ID.toString());
	        					rl.addElement(Record.RELATIONSHIP).addAttribute("id", t.get(0))
	        						.addAttribute(Record.RELTYPE, "isPartOf");
	        				}
	        			}
	        		}
	        		e_.element("entityFieldValues").detach();
	        	}
	        	// Every relEntities element is detached along with whatever it still contains.
	        	for (Element e_:(List<Element>)d.selectNodes("//descendant-or-self::relEntities")) {
	        		e_.detach();
	        	}
	        	// The record id is the text after the last dash, so abc-00-17 gives 17. An itemID
	        	// without a dash is kept whole.
	        	id=id.substring(id.lastIndexOf("-")+1);
	        	Record r=new Record(s, id, d);
	        	log.debug(r.toString());
	        	inscribe.saveRecord(s, r, new User(), "loader");
	        } catch (Exception ex) {
	        	ex.printStackTrace();
	        }
    	}

        // Runs after every file, even when some failed. An exception from getSchema leaves the
        // constructor before this line.
        inscribe.shutdown();
	}
	
	/**
	 * Lowercases the name and replaces each non-word character with an underscore, so Entity
	 * Type-Name becomes entity_type_name.
	 */
	public String fixName(String name) {
		name=name.toLowerCase().replaceAll("\\W", "_");
		return name;
	}
	
	/**
	 * Reads the file as UTF-8 and ends each line with CRLF. On an IOException it prints the trace
	 * and returns what was read so far, possibly nothing.
	 */
	public StringBuffer readFile(String fn) {
		StringBuffer data=new StringBuffer();
        BufferedReader in = null;
        try {
            in = new BufferedReader(new InputStreamReader(new FileInputStream(fn), "UTF-8"));
            String s="";
            while ((s=in.readLine())!=null)
            	data.append(s+"\r\n");
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (in != null) {
                try { in.close(); } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
        }
        return data;
	}	
	
	
	public static void main(String[] args) {
		// Must be stored before the constructor runs, because the constructor reads the static
		// field.
		arguments = args;
		Editor inscribe = (Editor) ac.getBean("inscribe");
		try {
			new Loader(inscribe);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
