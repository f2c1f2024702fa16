/*
 * Represents a node in a tree of entities whose subFields list mixes Field leaves and nested
 * Entity nodes. The map builders walk that list in order, recursing into child entities when deep
 * is set, and flatten the results into insertion-ordered maps. getEntity searches the same tree by
 * name. The parent is kept only as a name string, so every method here walks the tree downward.
 */
package com.selmevia.orion.editor.domain;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Entity {

    private String       name;
    private String       display;   
    private String       parent;
    private String       id;
    private Template.entityType type;
    /**
     * Holds Field and Entity objects in display order, and every method here skips entries of any
     * other type. It stays null until setSubFields or addSubField supplies a list.
     */
    private List<Object> subFields;

    /**
     * Gets the field display map.
     *
     * @param deep include entity
     * @return the field display map
     */
    public HashMap<String, String> getFieldDisplayMap(boolean deep) {
    	// Returns null, not an empty map, when there are no sub fields. The LinkedHashMap keeps
    	// sub field order, and a later field with the same cleaned name replaces the earlier value
    	// but keeps its first position. Nested maps are merged where their entity appears, e.g.
    	// [a, E{b}, c] gives a, b, c when deep and a, c when not.
    	HashMap<String, String> fieldMap = null;

    	if (hasChildren()) {
    		fieldMap = new LinkedHashMap<String, String>();
    		for (Object child : subFields) {
    			if (child instanceof Field) {
    				fieldMap.put(Template.cleanName(((Field)child).getName()), ((Field)child).getDisplay());
    			}
    			else if (child instanceof Entity) {
					if (deep) {
						Map<String, String> descendantFieldMap = ((Entity)child).getFieldDisplayMap(true);
						if (descendantFieldMap != null) {
							fieldMap.putAll(descendantFieldMap);
						}
					}
    			}
    		}
    	}
    	return fieldMap;
    }
    
    public HashMap<String, String> getFieldDisplayMap(boolean deep, boolean getAuthorityFields) {
    	HashMap<String, String> fieldMap = null;

    	if (hasChildren()) {
    		fieldMap = new LinkedHashMap<String, String>();
    		for (Object child : subFields) {
    			if (child instanceof Field) {
    				fieldMap.put(Template.cleanName(((Field)child).getName()), ((Field)child).getDisplay());
    			}
    			else if (child instanceof Entity) {
					if (deep) {
						Entity entityField = (Entity)child;
						// When getAuthorityFields is true only independent child entities are
						// flattened, and when it is false only the others are. The flag has no
						// effect unless deep is set.
						if ((getAuthorityFields && entityField.isIndependentEntity()) ||
						    (!getAuthorityFields && !entityField.isIndependentEntity())) {
							// The recursive call uses the one-argument overload, so descendants
							// below this level are merged without the independence filter.
							Map<String, String> descendantFieldMap = ((Entity)child).getFieldDisplayMap(true);
							if (descendantFieldMap != null) {
								fieldMap.putAll(descendantFieldMap);
							}
						}
					}
    			}
    		}
    	}
    	return fieldMap;
    }

    /**
     * Gets the entity display map.
     *
     * @param deep includes child entities
     * @return LinkedHashMap&lt;String, String&gt;
     */
    public HashMap<String, String> getEntityDisplayMap(boolean deep) {

    	// Unlike the field map, this is never null. It always starts with this entity's own name
    	// and display, followed by descendants in depth-first order, and a repeated name keeps its
    	// first position.
    	HashMap<String, String> entityMap = new LinkedHashMap<String, String>();
    	entityMap.put(this.getName(), this.getDisplay());
    	
    	if (hasChildren()) {
	        for (Object child : subFields) {
	        	if (child instanceof Entity) {
	        		if (deep) {
	        			Map<String, String> descendantEntityMap = ((Entity)child).getEntityDisplayMap(deep);
	        			if (descendantEntityMap != null) {
	        				entityMap.putAll(descendantEntityMap);
	        			}
	        		}
	        	}
	        }
    	}
    	return entityMap;
    }
    
    /**
     * method for checking child nodes.
     *
     * @return true, if successful
     */
    public boolean hasChildren() {
    	if ((subFields != null) && (!subFields.isEmpty())) {
    		return true;
    	}
    	return false;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDisplay() {
        return display;
    }

    public void setDisplay(String display) {
        this.display = display;
    }

    public String getParent() {
        return parent;
    }

    public void setParent(String parent) {
        this.parent = parent;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Template.entityType getType() {
        return type;
    }

    public void setType(Template.entityType type) {
        this.type = type;
    }

    public List<Object> getSubFields() {
        return subFields;
    }

    public void setSubFields(List<Object> subFields) {
        this.subFields = subFields;
    }

    public void addSubField(Object subField) {
        // Creates the list lazily, so an entity built by repeated addSubField calls needs no
        // setSubFields first.
        if (subFields == null) {
            subFields = new ArrayList<Object>();
        }
        subFields.add(subField);
    }

    // helper methods
    public static Entity getEntity(Entity entityElement, String entityName) {
        Entity result = null;
        // Depth-first, pre-order search that returns the first entity with the given name, or
        // null. Each visited entity's name must be non-null, because equals is called on it.
        if (!entityElement.getName().equals(entityName)) {
            if (entityElement.getSubFields() == null)
                return result;
            for (Object obj : entityElement.getSubFields()) {
                if (obj instanceof Entity) {
                    // Stops at the first subtree that yields a match, so earlier siblings win over
                    // later ones.
                    result = getEntity((Entity) obj, entityName);

                    if (result != null)
                        break;
                }
            }
        } else {
            result = entityElement;
        }

        return result;
    }
    
    public boolean isIndependentEntity() {

		// A null type counts as not independent.
		if ((type != null) && (type == Template.entityType.Independent)) {
			return true;
		}
		return false;
    }
}
