package com.selmevia.inscribe.domain.rest;

import javax.xml.bind.annotation.XmlSeeAlso;

/**
 * One entry of an answer of the editor's REST API: a result or an error.
 */
@XmlSeeAlso({RestResult.class, RestError.class})
public abstract class RestResponse {
}
