package com.talrabex.webadmin.util;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.cache.Cache;
import org.apache.shiro.mgt.RealmSecurityManager;
import org.apache.shiro.mgt.SecurityManager;
import org.apache.shiro.realm.AuthorizingRealm;
import org.apache.shiro.realm.Realm;

/**
 * Helpers around the Shiro security manager of the running application.
 */
public final class LunaSecurityUtils
{
    private LunaSecurityUtils()
    {
    }

    /**
     * Drops the cached roles and permissions of every subject, so that changed permissions (e.g. for
     * a new collection) are read again on the next check.
     */
    public static void clearAllCachedAuthorizationInfo()
    {
        SecurityManager securityManager = SecurityUtils.getSecurityManager();
        // Only a realm-based security manager has realms with caches; with any other, nothing is
        // cleared.
        if (!(securityManager instanceof RealmSecurityManager)) {
            return;
        }
        for (Realm realm : ((RealmSecurityManager) securityManager).getRealms()) {
            if (realm instanceof AuthorizingRealm) {
                // This clears the cached information of every subject, not just one, so each
                // subject's next check reads from its realm again.
                Cache<Object, ?> cache = ((AuthorizingRealm) realm).getAuthorizationCache();
                // The cache is null when a realm does not cache authorization.
                if (cache != null) {
                    cache.clear();
                }
            }
        }
    }
}
