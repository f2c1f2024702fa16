package com.selmevia.insight.web.tags;

import com.selmevia.insight.core.utils.JsonUtils;

import java.io.IOException;

import javax.servlet.jsp.tagext.TagSupport;

/**
 * Prints the object as JSON into the page. On any failure it prints the literal "ERROR" instead.
 */
public class JsonParser extends TagSupport {
	private static final long serialVersionUID = 1L;
	private Object object = null;
	/**
	 * Passed unchanged to JsonUtils; -1 is used when the attribute is not set.
	 */
	private int recursion = -1;

	public Object getObject() {
		return object;
	}

	public void setObject(Object object) {
		this.object = object;
	}

	public int getRecursion() {
		return recursion;
	}

	public void setRecursion(int recursion) {
		this.recursion = recursion;
	}

	public int doStartTag() {

		try {

			// Construct the JSON object from the pageContext variable.
			String json = JsonUtils.constrcutJsonObject(getObject(), getRecursion()).toString();

			// Write the JSON to the page.
			pageContext.getOut().print(json);

		} catch (Exception ex) {
			try {
				pageContext.getOut().print("ERROR");
			} catch (IOException e) {
				// nothing more can be written to the page
			}
		}

		// The tag body is never evaluated.
		return SKIP_BODY;

	}

	public int doEndTag() {
		return 0;
	}
}
