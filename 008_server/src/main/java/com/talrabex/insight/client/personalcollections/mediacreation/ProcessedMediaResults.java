package com.talrabex.insight.client.personalcollections.mediacreation;

import java.io.Serializable;

/**
 * The result of processing one media file: its media type code and the generated resolutions, indexed
 * by resolution number (an entry is null if that resolution was not generated).
 */
public class ProcessedMediaResults implements Serializable
{
    private static final long serialVersionUID = 1L;

    private final int mediaType;

    private final ProcessedMediaResolutionResults[] generatedResolutions;

    public ProcessedMediaResults(int mediaType, ProcessedMediaResolutionResults[] generatedResolutions)
    {
        this.mediaType = mediaType;
        // The array is stored as given and returned as the same array, so changes made through
        // either reference are shared.
        this.generatedResolutions = generatedResolutions;
    }

    public int getMediaType()
    {
        return mediaType;
    }

    public ProcessedMediaResolutionResults[] getGeneratedResolutions()
    {
        return generatedResolutions;
    }
}
