/*
 * Resolves the theme name by choosing extended collection properties and returning their theme.
 * The order is: the session theme, then the collection of the media named by the request, then the
 * single collection in context, then the all-collections properties when several are in context,
 * and finally the default properties. The chosen properties are stored in the session unless the
 * session theme returned early.
 */
package com.selmevia.insight.web.servlet.theme;

import com.selmevia.insight.core.domain.ExtendedCollectionProperties;
import com.selmevia.insight.core.domain.Media;
import com.selmevia.insight.core.domain.MediaCollection;
import com.selmevia.insight.core.domain.logic.InsightFacade;
import com.selmevia.insight.web.ParameterManager;
import com.selmevia.insight.web.SessionManager;

import java.security.InvalidParameterException;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.springframework.dao.DataAccessException;
import org.springframework.util.CollectionUtils;
import org.springframework.web.servlet.theme.SessionThemeResolver;

/**
 * Determines the theme used for rendering the Insight service.
 * 
 * Precedence is as follows: 1. URL request parameter (in MVC controller code) 2. User session theme 3.
 * MediaCollection theme
 * 
 */
public class CollectionThemeResolver extends SessionThemeResolver {

    private InsightFacade insight;

    public void setInsight(InsightFacade insight) {
        this.insight = insight;
    }

    public String resolveThemeName(HttpServletRequest request) {

        ExtendedCollectionProperties ecp = null;
        Media media = null;

        // The media lookup runs even when a session theme will be returned; a data access or
        // invalid parameter failure leaves media null.
        if (ParameterManager.getMediaId(request) != null) {
            try {
                media = insight.getMedia(SessionManager.getCredentials(request), ParameterManager.getMediaId(request));
            } catch (DataAccessException dae) {
            } catch (InvalidParameterException ie) {
                media = null;
            }
        }

        if (SessionManager.getTheme(request) != null) {
            return SessionManager.getTheme(request);
        } else if (media != null && media.getCollection() != null
                && media.getCollection().getExtendedCollectionProperties() != null) {
            ecp = media.getCollection().getExtendedCollectionProperties();
        } else {
            List<MediaCollection> mediaCollections = SessionManager.getCollectionsInContext(request);
            // A single null entry leaves ecp null, which falls through to the default below.
            if (!CollectionUtils.isEmpty(mediaCollections) && mediaCollections.size() == 1) {
                if (mediaCollections.get(0) != null)
                    ecp = mediaCollections.get(0).getExtendedCollectionProperties();
            } else if (!CollectionUtils.isEmpty(mediaCollections) && mediaCollections.size() > 1) {
                ecp = insight.getAllCollectionsExtendedCollectionProperties();
            }
        }

        // This is reached when no collections are in context, or when the one in context has no
        // extended properties.
        if (ecp == null) {
            ecp = insight.getDefaultExtendedCollectionProperties();
        }

        SessionManager.setExtendedCollectionProperties(request, ecp);

        return ecp.getTheme();
    }
}
