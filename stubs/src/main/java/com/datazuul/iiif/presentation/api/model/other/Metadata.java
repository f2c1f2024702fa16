// Stand-in for the IIIF presentation model of com.datazuul's iiif-presentation-api, which no registry serves:
// only the members IIIFController calls.
package com.datazuul.iiif.presentation.api.model.other;

/**
 * An entry of a resource's IIIF "metadata" list (a label/value pair to show to the user).
 */
public interface Metadata {
}
