/*
 * Static helpers that reshape a dom4j schema tree: flattening "fields" and "entity" wrappers into
 * their parent, renaming elements, renumbering and sorting children by their order attribute, and
 * collecting field and entity names or removing entity ids by walking nested "entity" elements.
 * The methods change the passed elements in place, except the two that return name lists. Errors
 * on single children are logged so the rest of the walk continues.
 */
package com.selmevia.orion.editor.util;

import com.selmevia.orion.editor.domain.Template;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.dom4j.Attribute;
import org.dom4j.Element;

public class XmlUtil {

  private static final Logger log = Logger.getLogger(XmlUtil.class);

  /**
   * Keeps only children whose fType attribute is present and non-blank, and renames each kept
   * child to "field" in place; the others are left out of the result.
   */
  public static List<Element> getFieldElements(Element fieldsElement) throws Exception {

    List<Element> feList = new ArrayList<Element>();
    List<Element> fEle = fieldsElement.elements();
	for (Element el : fEle) {
		if ( el.attribute("fType") != null )
			if(StringUtils.isNotBlank( el.attributeValue("fType")) ) {
				el.setName("field");
				feList.add(el);
			}
    }
	
    return feList;
  }

  /**
   * Repeats until a full pass finds no "fields" or "entity" child, because each flattening changes
   * the child list and can move further wrappers up into this element. Elements named "_e" are
   * normalized recursively.
   */
  public static void normalize(Element thisElement) {
    List<Element> childElements = null;
    boolean dirty = false;
    do {
      childElements = thisElement.elements();
      dirty = false;
      for (Element el : childElements) {
        try {
            if (el.getName() == "_e") {
                normalize(el);
            } else if (el.getName() == "fields") {
                // The field list is taken from a clone, so the detached original is not the source
                // of the moved elements; each moved field has a cleaned name and is appended at
                // the end of this element.
                List<Element> fieldElements = getFieldElements((Element) el.clone());
                el.detach();
                for (Element fe : fieldElements) {
                    String fname = Template.cleanName(fe.attributeValue("name"));
                    fe.addAttribute("name", fname);
                    fe.detach();
                    thisElement.add(fe);
                }
                dirty = true;
            } else if (el.getName() == "entity") {
                // The children of an entity element are lifted into this element with cleaned
                // names, removing one level of nesting per pass.
                Element currentEl = (Element) el.clone();
                List<Element> childrenEl = currentEl.elements();
                el.detach();
                for (Element ce : childrenEl) {
                    String fname = Template.cleanName(ce.attributeValue("name"));
                    ce.addAttribute("name", fname);
                    ce.detach();
                    thisElement.add(ce);
                }
                dirty = true;
            }
		} catch (Exception e) {
			log.error(e.getMessage());
		}
      }
    } while (dirty);
    return;
  }

  /**
   * Descends only through children already named oldName and renames the inner ones before their
   * parent, so a match below a child with a different name is not renamed.
   */
  public static void renameElements(Element thisElement, String oldName, String replacement) {
    List<Element> childElements = thisElement.elements();
    for (Element ce : childElements) {
      if (ce.getName().equals(oldName)) {
        renameElements(ce, oldName, replacement);
        ce.setName(replacement);
      }
    }
    return;
  }

  /**
   * Nested entities are ordered first. Then all children are detached, sorted by order attribute
   * and appended again, and each child that has an order attribute is renumbered from 1 in sorted
   * order: orders 5, 10 and 20 become 1, 2 and 3. Arrays.sort is stable for objects, so children
   * with equal orders keep their document order.
   */
  public static void orderElements(Element thisElement) {
    List<Element> childElements = thisElement.elements();
	for (Element ce : childElements) {
		if (ce.getName() == "entity") {
			orderElements(ce);
		}
	}
	Element[] reorderedElements = new Element[childElements.size()];
	for (int i = 0; i < childElements.size(); i++) {
		reorderedElements[i] = childElements.get(i);
		reorderedElements[i].detach();
	}
	Arrays.sort(reorderedElements,sortByOrder);
	int order = 1;
	for(int i = 0; i < reorderedElements.length; i++) {
		if (reorderedElements[i].attributeValue("order","no_order") != "no_order"){
			reorderedElements[i].addAttribute("order",String.valueOf(order));
			order++;
		}
	}
	for(int i = 0; i < reorderedElements.length; i++) {
		thisElement.add(reorderedElements[i]);
	}
  }
  
  /**
   * Returns cleaned field names in document order, descending depth-first into nested entity
   * elements.
   */
  public static List<String> getFieldList(Element thisElement) {
    List<Element> childElements = null;
    List<String> fieldNames = new ArrayList<String>();
    childElements = thisElement.elements();
    for (Element el : childElements) {
      try {
          if (el.getName() == "field") {
              String fname = Template.cleanName(el.attributeValue("name"));
              fieldNames.add(fname);
          } else if (el.getName() == "entity") {
              fieldNames.addAll(getFieldList(el));
          }
      } catch (Exception e) {
          log.error(e.getMessage());
      }
    }
    return fieldNames;
  }
  
  /**
   * The list starts with this element's own name and continues with the names of nested entities
   * in pre-order; dom4j returns null for a missing name attribute.
   */
  public static List<String> getEntityList(Element thisElement) {
	    List<Element> childElements = null;
	    List<String> entityNames =new ArrayList<String>();
	    boolean hasFieldElementsOnly = true;
	    childElements = thisElement.elements();
	    entityNames.add(thisElement.attributeValue("name"));
	    for (Element el : childElements) {
	      try {
	          if (el.getName() == "entity") {
	        	  hasFieldElementsOnly = false;
	        	  entityNames.addAll(getEntityList(el));
	          } 
	      } catch (Exception e) {
	          log.error(e.getMessage());
	      }
	    }
	    return entityNames;
	}
  	/**
  	 * Removes the id attribute from every nested entity, at any depth; the element passed in keeps
  	 * its own id.
  	 */
  	public static void removeIdAttribute(Element thisElement) {
	    List<Element> childElements = null;
	    childElements = thisElement.elements();
	    for (Element el : childElements) {
	      try {
	          if (el.getName() == "entity") {
	        	  Attribute idAttr = el.attribute("id");
	        	  el.remove(idAttr);
	        	  removeIdAttribute(el);
	          } 
	      } catch (Exception e) {
	          log.error(e.getMessage());
	      }
	    }
	}
  // Elements without a parseable "order" attribute sort first.
  private static Comparator sortByOrder = new Comparator() {
    // A missing or non-numeric order is treated as -1: orders "3", none and "1" sort as none, "1",
    // "3".
    public int compare(Object c1, Object c2) {
    	int order1 =0;
    	int order2 = 0;
    	try {
        	order1 = Integer.parseInt(((Element) c1).attributeValue("order"));
    	} catch (Exception e) { order1=-1;	}
    	try {
        	order2 = Integer.parseInt(((Element) c2).attributeValue("order"));

    	} catch (Exception e) { order2=-1;	}
        return (order1 - order2);
    }
  };
}
