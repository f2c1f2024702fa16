/*
 * Serves the /media_collection REST endpoint. GET and PUT only build or echo a collection with a
 * fixed name. POST hands the request body to the content-distribution DAO to update or save it.
 * POST then reports the outcome in both the HTTP status and a custom response header. The DAO
 * comes in through a setter and has to be set before a POST can store anything.
 */
package com.selmevia.insight.web.controller;

import com.selmevia.insight.core.dao.jdbc.JdbcContentDistributionDao;
import com.selmevia.insight.core.domain.MediaCollection;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * REST Service Controller
 *
 **/
@Controller
public class CollectionServiceController
{
    protected final Log logger = LogFactory.getLog(getClass());
    /**
     * Injected by setContentDistributionDao and null until then.
     */
    protected JdbcContentDistributionDao contentDistributionDao = null;
    
    /**
     * Ignores the request and returns a new collection whose only set field is the fixed name.
     */
    @RequestMapping(value = "/media_collection", method = RequestMethod.GET)
    public @ResponseBody MediaCollection mediaCollectionSave()
    {
        logger.debug("mediaCollectionSave(): GET");
        MediaCollection mc = new MediaCollection();
        mc.setCollectionName("GET: This is a test from LUNA");
        return mc;
    }

    /**
     * Returns the object it was sent, with its name overwritten; nothing is stored.
     */
    @RequestMapping(value = "/media_collection", method = RequestMethod.PUT)
    public @ResponseBody MediaCollection mediaCollectionRenew(@RequestBody MediaCollection mc)
    {
        logger.debug("mediaCollectionRenew(..): PUT, Collection name = " + mc.getCollectionName());
        mc.setCollectionName("PUT: This is a test from LUNA");
        return mc;
    }

    /**
     * Matches only POSTs whose Accept header lists XML or JSON.
     */
    @RequestMapping(value = "/media_collection", method = RequestMethod.POST, headers = {"Accept=application/xml, application/json"})
    public ResponseEntity<MediaCollection> mediaCollectionSave(@RequestBody MediaCollection mc)
    {
        logger.info("mediaCollectionSave(..): POST, Passed collection name = " + mc.getCollectionName());
 
        // prepare response headers
        HttpHeaders responseHeaders = new HttpHeaders();
        
        ResponseEntity<MediaCollection> responseEntity = null;
        
        try
        {
            contentDistributionDao.updateOrSaveMediaCollection(mc);
            // The header mirrors the status code for callers: "created" goes with 201 here, and
            // "failed" goes with 420 below.
            responseHeaders.set("LunaStatus", "created");
            responseEntity = new ResponseEntity<MediaCollection>(mc, responseHeaders, HttpStatus.CREATED);
        }
        catch (Exception e)
        {
            // Any exception from the save lands here, and the caller gets its own body back
            // unchanged.
            responseHeaders.set("LunaStatus", "failed");
            responseEntity = new ResponseEntity<MediaCollection>(mc, responseHeaders, HttpStatus.METHOD_FAILURE);
            e.printStackTrace();
        }
            
        return responseEntity;
    }

    public void setContentDistributionDao(JdbcContentDistributionDao dao)
    {
        this.contentDistributionDao = dao;
    }

}
