package com.talrabex.insight.server;

import java.io.Serializable;

/**
 * Identifies a collection by its institution id, collection id and virtual collection id, written
 * as "institution~collection~vc" like the collection part of a media id.
 */
public class CollectionKey implements Serializable
{
    private static final long serialVersionUID = 1L;

    private final String institutionId;

    private final String collectionId;

    private final String vcId;

    public CollectionKey(String institutionId, String collectionId, String vcId)
    {
        this.institutionId = institutionId;
        this.collectionId = collectionId;
        this.vcId = vcId;
    }

    public String getInstitutionId()
    {
        return institutionId;
    }

    public String getCollectionId()
    {
        return collectionId;
    }

    public String getVcId()
    {
        return vcId;
    }

    @Override
    public boolean equals(Object o)
    {
        if (!(o instanceof CollectionKey)) {
            return false;
        }
        // Keys are equal when their joined text is equal, and null parts are written as "null".
        return toString().equals(o.toString());
    }

    @Override
    public int hashCode()
    {
        // Hashes the same text that equals compares, which keeps the two consistent.
        return toString().hashCode();
    }

    @Override
    public String toString()
    {
        // For example, institution "a", collection "b" and vc "c" give "a~b~c".
        return institutionId + "~" + collectionId + "~" + vcId;
    }
}
