/*
 * Holds one parsed piece of content, a type code plus its text, and turns it either into a type
 * name for printing or into the matching call on an AbstractTemplate. DocxParser creates these
 * parts and reads the package-private content field directly.
 */
package dk.p2e.util;

import dk.p2e.template.AbstractTemplate;

public class DocxParserPart
{

    public DocxParserPart( int type, String content )
    {
        this.type = type;
        this.content = content;
    }

    /**
     * Compared against the constants below; any other code prints as UNKNOWN and adds nothing to a
     * template.
     */
    int type = 0;
    String content = "";

    /**
     * Codes are grouped by tens: 1x for plain and styled text, 20 for a list, 3x for headings,
     * whose last digit is the level passed to addHeading, and 40 for a line break.
     */
    public static final int TEXT = 10;
    public static final int TEXT_BOLD = 11;
    public static final int TEXT_ITALICS = 12;
    public static final int TEXT_UNDERLINE = 13;

    public static final int LIST_ITEM = 20;

    public static final int HEADING1 = 31;
    public static final int HEADING2 = 32;
    public static final int HEADING3 = 33;
    public static final int HEADING4 = 34;
    public static final int NEWLINE = 40;

    public String getType()
    {
        switch( type )
        {
            case TEXT:
                return "TEXT";
            case TEXT_BOLD:
                return "TEXT_BOLD";
            case TEXT_ITALICS:
                return "TEXT_ITALICS";
            case TEXT_UNDERLINE:
                return "TEXT_UNDERLINE";
            case HEADING1:
                return "HEADING1";
            case HEADING2:
                return "HEADING2";
            case HEADING3:
                return "HEADING3";
            case HEADING4:
                return "HEADING4";
            case NEWLINE:
                return "NEWLINE";
            case LIST_ITEM:
                return "LIST_ITEM";
            default:
                return "UNKNOWN";
        }
    }

    /**
     * Headings get a trailing newline appended, and a NEWLINE part adds only "\n". A list is split
     * on newlines into one bullet per item, so "En \nTo \nTre " gives three items, each keeping
     * its trailing space.
     */
    public void addContentToTemplate( AbstractTemplate template, String renderTarget ) throws Exception
    {
        switch( type )
        {
            case TEXT:
                template.addText( renderTarget, content );
                break;
            case TEXT_BOLD:
                template.addTextStyled( renderTarget, content, AbstractTemplate.BOLD );
                break;
            case TEXT_ITALICS:
                template.addTextStyled( renderTarget, content, AbstractTemplate.ITALIC );
                break;
            case TEXT_UNDERLINE:
                template.addTextStyled( renderTarget, content, AbstractTemplate.UNDERLINE );
                break;
            case HEADING1:
                template.addHeading( renderTarget, content + "\n", 1 );
                break;
            case HEADING2:
                template.addHeading( renderTarget, content + "\n", 2 );
                break;
            case HEADING3:
                template.addHeading( renderTarget, content + "\n", 3 );
                break;
            case HEADING4:
                template.addHeading( renderTarget, content + "\n", 4 );
                break;
            case NEWLINE:
                template.addText( renderTarget, "\n" );
                break;
            case LIST_ITEM:
                template.addBulletList( renderTarget, content.split( "\n" ) );
                break;
        }
    }
}
