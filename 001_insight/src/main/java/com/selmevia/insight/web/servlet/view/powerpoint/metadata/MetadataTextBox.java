/*
 * Builds one text shape for a slide out of styled pieces of text. Each piece is appended to a
 * buffer, gets paragraph and character style ranges of its own length, and returns a RichTextRun
 * whose font, size and bold the calling method then sets. buildText writes the whole buffer into
 * the text atom, rebuilds the runs from the collected styles and stores the fitted bounds.
 * position anchors the shape with those bounds and adds it to the slide, so buildText must run
 * before position or getBoxRectangle.
 */
package com.selmevia.insight.web.servlet.view.powerpoint.metadata;

import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.util.List;

import org.apache.poi.hslf.model.Slide;
import org.apache.poi.hslf.model.TextBox;
import org.apache.poi.hslf.model.TextRun;
import org.apache.poi.hslf.model.TextShape;
import org.apache.poi.hslf.model.textproperties.TextPropCollection;
import org.apache.poi.hslf.record.Record;
import org.apache.poi.hslf.record.StyleTextPropAtom;
import org.apache.poi.hslf.record.TextCharsAtom;
import org.apache.poi.hslf.usermodel.RichTextRun;
import org.apache.poi.hslf.usermodel.SlideShow;

public class MetadataTextBox {

    // class data
    protected SlideShow ppt = null;
    protected Slide slide = null;
    protected TextShape shape = null;

    protected StyleTextPropAtom styleAtom = null;
    protected TextCharsAtom textAtom = null;
    protected StringBuffer text = null;

    protected String fontName = "Arial";
    protected int fontSize = 12;

    protected Rectangle2D boxRectangle = null;

    /**
     * The style and text atoms are found once here and shared by every later add and by buildText.
     */
    public MetadataTextBox(SlideShow ss, Slide s) {
        text = new StringBuffer();
        ppt = ss;
        slide = s;
        shape = new TextBox();
        shape.setSheet(slide);
        TextRun run = shape.getTextRun();
        // find the style and text atoms, then clear the default styles
        for (Record record : run.getRecords()) {
            if (record instanceof StyleTextPropAtom) {
                styleAtom = (StyleTextPropAtom)record;
            } else if (record instanceof TextCharsAtom) {
                textAtom = (TextCharsAtom)record;
            }
        }
        // Clearing the default styles lets the ranges added by addText start at the first
        // character; this relies on the new TextBox's run holding a StyleTextPropAtom.
        styleAtom.getParagraphStyles().clear();
        styleAtom.getCharacterStyles().clear();
    }

    public RichTextRun addText(String str) {
        text.append(str);
        // Style ranges are appended in the same order as the text, so each range of str.length()
        // characters lines up with the piece just appended to the buffer.
        TextPropCollection prProps = styleAtom.addParagraphTextPropCollection(str.length());
        TextPropCollection chProps = styleAtom.addCharacterTextPropCollection(str.length());
        RichTextRun rt = new RichTextRun(shape.getTextRun(), text.length(), str.length(), prProps, chProps, false, false);

        rt.supplySlideShow(ppt);
        return rt;
    }

    public void buildText(double preferredWidth) {
        // Adds one more character of paragraph and character style past the end of the text, so
        // the style ranges cover one character beyond the buffer.
        styleAtom.addParagraphTextPropCollection(1);
        styleAtom.addCharacterTextPropCollection(1);
        String txt = text.toString();
        textAtom.setText(txt);
        // Runs are rebuilt from the collected styles before resizing, so the fit is measured on
        // the styled text.
        shape.getTextRun().buildRichTextRuns(styleAtom.getParagraphStyles(), styleAtom.getCharacterStyles(), txt);
        // boxRectangle stays null until this line runs.
        boxRectangle = shape.resizeToFitText();

        // adjust the text box to auto fit the real text box
        if(preferredWidth <= 0) {
            preferredWidth = boxRectangle.getWidth();
        }
        // Only the stored rectangle changes here; the shape's anchor is set later in position.
        boxRectangle.setRect(boxRectangle.getX(), boxRectangle.getY(), preferredWidth, boxRectangle.getHeight());
    }

    public void position(int x, int y) {
        // Width and height are cut to int, so 120.7 becomes 120.
        shape.setAnchor(new Rectangle(x, y, (int)boxRectangle.getWidth(), (int)boxRectangle.getHeight()));
        slide.addShape(shape);
    }

    public void addFieldName(String name) {
        RichTextRun rt = addText(name);
        rt.setFontSize(this.fontSize);
        rt.setBold(true);
        rt.setFontName(this.fontName);
    }

    public void addFieldValue(String value) {
        RichTextRun rt = addText(value);
        rt.setFontSize(this.fontSize);
        rt.setBold(false);
        rt.setFontName(this.fontName);
    }

    public void addSpace() {
        RichTextRun rt = addText(" ");
        rt.setFontSize(this.fontSize);
        rt.setBold(false);
        rt.setFontName(this.fontName);
    }

    public void addNewLine() {
        // A line break is a space followed by a carriage return; only its size is set.
        RichTextRun rt = addText(" \r");
        rt.setFontSize(this.fontSize);
    }

    public void addFieldNameValue(String fieldName, String value) {
        // A null field name drops the whole entry, while a null value becomes empty so the bold
        // name, space and line break are still written.
        if (fieldName != null) {
            this.addFieldName(fieldName);
            addSpace();
            if(value == null) {
                value = "";
            }
            this.addFieldValue(value);
            addNewLine();
        }
    }

    /**
     * Add a list of fieldnames and values
     * 
     * @param fieldNames
     * @param values
     */
    public void addFieldNameValueList(List<String> fieldNames, List<String> values) {
        // values must have at least as many entries as fieldNames, or get throws
        // IndexOutOfBoundsException.
        int size = fieldNames.size();
        for (int i = 0; i < size; i++) {
            String fieldName = fieldNames.get(i);
            String value = values.get(i);
            this.addFieldNameValue(fieldName, value);
        }
    }

    public void drawLine() {
        RichTextRun rt = addText("-------------");
        rt.setFontSize(this.fontSize);
        rt.setBold(true);
        rt.setUnderlined(false);
        rt.setFontName(this.fontName);
        this.addNewLine();
    }

    public void addTitle(String title) {
        // The title is framed as: line break, dashes and line break, title, line break, dashes and
        // line break.
        this.addNewLine();
        drawLine();
        RichTextRun rt = addText(title);
        rt.setFontSize(this.fontSize);
        rt.setBold(true);
        rt.setUnderlined(false);
        rt.setFontName(this.fontName);
        this.addNewLine();
        drawLine();
    }

    public void addSubtitle(String subtitle) {
        // The subtitle sits between two line breaks.
        this.addNewLine();
        RichTextRun rt = addText(subtitle);
        rt.setFontSize(this.fontSize);
        rt.setBold(true);
        rt.setUnderlined(false);
        rt.setFontName(this.fontName);

        this.addNewLine();
    }

    public Rectangle2D getBoxRectangle() {
        return this.boxRectangle;
    }

    public String getFontName() {
        return fontName;
    }

    public void setFontName(String f) {
        this.fontName = f;
    }

    public int getFontSize() {
        return this.fontSize;
    }

    public void setFontSize(int size) {
        this.fontSize = size;
    }
}
