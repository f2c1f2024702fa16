/*
 * Holds a list of users and its count for XML output under a users root, with each user written as
 * a user element; unknown properties are ignored when it is read as JSON. A summary getter blanks
 * the personal fields of the held users before returning them.
 */
package com.selmevia.orion.editor.domain.jaxb;

import com.selmevia.insight.core.domain.User;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * 
 * Responsible for created users xml
 * 
 */
@XmlRootElement(name = "users")
@JsonIgnoreProperties(ignoreUnknown = true)
public class UserList {

    private int count;
    private List<User> allUsers;
    
    public UserList(){

    }

    /**
     * The list must be non-null because its size is read here; count keeps that size and is not
     * changed by setAllUsers or by later edits to the list.
     */
    public UserList(List<User> users){
        this.allUsers = users;
        this.count = users.size();
    }
    
    @XmlElement(name = "user")
    public List<User> getAllUsers() {
        return this.allUsers;
    }

    public void setAllUsers(List<User> users) {
        this.allUsers = users;
    }

    /**
     * returns summary version of Users to user listings. It filters out
     * sensitive information about user.
     * 
     * @return
     */
    public List<User> getUsersSummary() {
        // The fields are nulled on the same User objects the list holds, so getAllUsers afterwards
        // also returns the stripped users; a null list is returned as null.
        if (this.allUsers != null) {
            for (User user : this.allUsers) {
                user.setCredentials(null);
                user.setDefaultCollectionIds(null);
                user.setDefaultMediaCollections(null);
                user.setDisplayHelpfulTips(null);
                user.setEmail(null);
                user.setMediaCollections(null);
            }
        }
        
        return this.allUsers;
    }

}
