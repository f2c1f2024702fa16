package com.selmevia.insight.web.tags;

import com.selmevia.insight.core.utils.ParsingUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.jsp.tagext.TagSupport;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.validator.UrlValidator;
import org.owasp.esapi.ESAPI;
import org.owasp.esapi.errors.ValidationException;

/**
 * render complex text, newlines, and urls from user input data.
 *
 */
public class RenderComplexText extends TagSupport
{
    protected static final long serialVersionUID = 8263930289308387494L;

    protected static final String DEFAULT_SUFFIX = "&#133;";     // "..."   horizontal ellipsis
    protected static final String FORCE_BREAK_DELIMETER = " ";
    protected static final String[] HTML_ANCHOR_PREFIXES = new String[]{"<a "};
    protected static final UrlValidator URL_VALIDATOR = new UrlValidator(new String[] { "http", "https", "ftp" });

    protected String value;
    protected int maxWordLength = 20;
    protected String suffix = DEFAULT_SUFFIX;
    protected String var;

    /**
     * Begin outputting the value.
     *
     * @see javax.servlet.jsp.tagext.TagSupport#doStartTag()
     */
    @Override
    public int doStartTag()
    {
        try
        {
            // if var has been set just render but don't output to the jsp.
            // this var will be attached to the pageContext
            if (var != null && !var.isEmpty())
                renderText();
            // otherwise, the value of the jsp should be rendered
            else
                pageContext.getOut().print(renderText());
        }
        catch (Exception e)
        {
            // Any failure, including an IOException while writing, is rethrown as an Error.
            throw new Error(e.fillInStackTrace());
        }
        return SKIP_BODY;
    }

    /**
     * Finish the tag.
     */
    @Override
    public int doEndTag()
    {
        // var and maxWordLength are not reset, so they keep their values between uses of the tag.
        resetFields();
        return SKIP_BODY;
    }

    public String getRenderedText()
    {
        return renderText();
    }

    /*
     * Render the complex text
     */
    protected String renderText()
    {
        // first make we have html that is not double escaped or the newlines get screwed up
        String temp = replaceNewLine(StringEscapeUtils.escapeHtml(value));
        temp = StringEscapeUtils.unescapeHtml(temp);

        // a string builder to hold the rendered text
        StringBuilder toReturn = new StringBuilder();

        // if some value has been sent to this tag
        if (temp != null)
        {
            // is the value an anchor, just send the value back
            if (isAnchor(value))
            {
                // An anchor is appended as given, but the result still passes through sanitizeHtml
                // below.
                toReturn.append(value);
            }
            // if the value is not an anchor, then render its content
            else
            {
                // split the passed in value into an array of words
                temp = temp.replaceAll("<br/>", " <br/> ");
                temp = temp.replaceAll("<BR/>", " <br/> ");
                String[] words = StringUtils.split(temp);

                // number of words in this text
                int n = words.length;
                // loop over the words
                for (int i = 0; i < n; i++)
                {
                    // one word in the text to render
                    String word = words[i];
                    if (StringUtils.isNotEmpty(word))
                    {
                        // if this word is a url, render as an anchor
                        if (isUri(word))
                            toReturn.append(renderAsAnchor(word, word) + " ");

                        // word is over the max number of characters
                        else if (word.length() > maxWordLength && !word.contains("href="))
                            toReturn.append(word + " ");

                        // otherwise, put this word in the value to return
                        else
                        {
                            toReturn.append(word);

                            // if there is another word, add a space after it
                            if (i < n - 1)
                                toReturn.append(" ");
                        }
                    }
                }
            }
        }

        String str = toReturn.toString();

        // Rewrites each anchor as a target=_blank anchor; quotes are removed from the match
        // because the quoting inside the regex is literal.
        Pattern p = Pattern.compile("<a(\\s+)href=([^<>\\s]+)([^<>]*)>([^<>]+)</a>",
                Pattern.CASE_INSENSITIVE);
        Matcher m = p.matcher(str);
        while (m.find())
        {
            // replaceAll runs over the whole string, so every copy of a matched anchor is
            // replaced, not only the first.
            str = str.replaceAll("\\Q" + m.group(0).replace("\"", "") + "\\E", Matcher.quoteReplacement(renderAsAnchor(
                    m.group(2), m.group(4))));
        }

        str = sanitizeHtml(str);

        if (var != null && !var.isEmpty())
            pageContext.setAttribute(var, str);

        // return the rendered value
        return str;
    }

    private String sanitizeHtml(String html)
    {
        if (StringUtils.isEmpty(html))
            return html;
        try
        {
            // On a validation failure the whole text falls back to being HTML escaped, so no links
            // render.
            return ESAPI.validator().getValidSafeHTML("RenderComplexText", html, Integer.MAX_VALUE, true);
        }
        catch (ValidationException e)
        {
            return StringEscapeUtils.escapeHtml(html);
        }
    }

    protected String replaceNewLine(String s)
    {
        if ( s == null ){
            return null;
        }
        // Covers CRLF, LF and CR together with the NEL, line separator and paragraph separator
        // characters; CRLF is listed first so it gives a single break.
        Pattern pattern = Pattern.compile("\r\n|\n|\r|\u0085|\u2028|\u2029");
        Matcher matcher = pattern.matcher(s);
        return matcher.replaceAll("<br/>");
    }

    protected String forceWordBreaks(String word)
    {
        StringBuilder toReturn = new StringBuilder();
        int index = 0;
        // Example: with maxWordLength 20, a 45-character word becomes 20 + space + 20 + space + 5.
        for (; (index + maxWordLength) < word.length(); index += maxWordLength)
        {
            toReturn.append(word.substring(index, index + maxWordLength));
            toReturn.append(FORCE_BREAK_DELIMETER);
        }

        if (index < word.length())
            toReturn.append(word.substring(index));
        return toReturn.toString();
    }

    /*
     * Render the passed in string value into an HTML anchor
     *
     * @param href the value to use in the href
     * @return the "rendered" value
     */
    protected String renderAsAnchor(String href, String displayText)
    {
        StringBuilder toReturn = new StringBuilder();
        if (href != null)
        {
            // setup the opening anchor tag
            toReturn.append("<a target=\"_blank\"");

            // add the href attribute
            toReturn.append(" href=\"");
            toReturn.append(StringUtils.trim(href));
            toReturn.append("\"");

            // if the value is longer than the allowed max word length
            if (displayText.length() > maxWordLength)
            {
                toReturn.append(" title=\"");
                toReturn.append(displayText);
                toReturn.append("\">");
                // Keeps maxWordLength-1 characters plus the suffix, e.g. 19 characters and an
                // ellipsis for a limit of 20; the full text goes in the title.
                toReturn.append(displayText.substring(0, maxWordLength - 1));
                toReturn.append(suffix);
            }
            // otherwise, print the value
            else
            {
                toReturn.append(">");
                toReturn.append(displayText);
            }
            toReturn.append("</a>");
        }
        return toReturn.toString();
    }

    /*
     * Is value a uri?
     *
     * @param value to test
     * @return true if the value is a proper url, false otherwise
     */
    protected boolean isUri(String value)
    {
        if (value != null && URL_VALIDATOR.isValid(value))
            return true;
        return false;
    }

    /*
     * Is value an anchor?
     *
     * @param value to test
     * @return true if the value starts with <a , false otherwise
     */
    protected boolean isAnchor(String value)
    {
        if (value != null && ParsingUtils.startsWithIgnoreCaseTrim(value, HTML_ANCHOR_PREFIXES))
            return true;
        return false;
    }

    /*
     * Reset some fields in the tag
     */
    protected void resetFields()
    {
        value = null;
        suffix = DEFAULT_SUFFIX;
    }

    /* Setters */
    public void setValue(String value)
    {
        this.value = value;
    }

    public void setMaxWordLength(int maxWordLength)
    {
        this.maxWordLength = maxWordLength;
    }

    public void setSuffix(String suffix)
    {
        this.suffix = suffix;
    }

    public void setVar(String var) {
        this.var = var;
    }

}
