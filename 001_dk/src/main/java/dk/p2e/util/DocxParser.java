/*
 * Turns an HTML fragment into a flat, ordered list of DocxParserPart entries, each a type code
 * plus text, and then replays that list either as printed lines or into an AbstractTemplate.
 * parseCentent first rewrites the fragment with wrapHtml so it parses as XML. It then streams the
 * result through an anonymous SAX handler, whose text buffer, current type and heading/list flags
 * decide where one part ends and the next begins. Parts accumulate in the shared parts list, so a
 * second parseCentent call appends after the first; the render methods only read that list.
 */
package dk.p2e.util;

import dk.p2e.template.AbstractTemplate;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class DocxParser
{

    /**
     * Output of every parseCentent call on this instance, in document order; nothing in this class
     * clears it.
     */
    ArrayList<DocxParserPart> parts = new ArrayList<>();

    /**
     * After the rewrites in wrapHtml, the fragment must be well-formed XML using no named entities
     * other than those replaced there, or the parser throws SAXException; parts flushed before the
     * error stay in the list.
     */
    public void parseCentent( String rawContent ) throws ParserConfigurationException, UnsupportedEncodingException, SAXException, IOException
    {
        String s = wrapHtml( rawContent );

        // The text is encoded as UTF-8 and the wrapper has no XML declaration, and UTF-8 is what
        // an XML parser assumes by default.
        SAXParserFactory.newInstance().newSAXParser().parse( new ByteArrayInputStream( s.getBytes( "UTF-8" ) ), new DefaultHandler()
        {

            // A part is emitted only by flushPart, and only when this buffer is non-empty, so
            // elements without text add nothing.
            StringBuilder p = new StringBuilder();
            // Type stamped on the next flushed part; closing b, i, u or a list resets it to plain
            // TEXT, not to any enclosing style.
            int type = DocxParserPart.TEXT;
            // While either flag is set, b, i, u and br are ignored, so their text stays in the
            // heading's or list's single part.
            boolean insideHeading = false;
            boolean insideList = false;

            @Override
            public void startElement( String uri, String localName, String name, Attributes attributes )
            {
                if( ( name.equalsIgnoreCase( "div" ) ) || ( name.equalsIgnoreCase( "p" ) ) )
                {
                    p = new StringBuilder();
                    type = DocxParserPart.TEXT;
                }
                else if( name.equalsIgnoreCase( "h1" ) )
                {
                    // Heading levels differ only in the type code; text of nested elements such as
                    // spans joins the heading's buffer until its closing tag.
                    p = new StringBuilder();
                    insideHeading = true;
                    type = DocxParserPart.HEADING1;
                }
                else if( name.equalsIgnoreCase( "h2" ) )
                {
                    p = new StringBuilder();
                    insideHeading = true;
                    type = DocxParserPart.HEADING2;
                }
                else if( name.equalsIgnoreCase( "h3" ) )
                {
                    p = new StringBuilder();
                    insideHeading = true;
                    type = DocxParserPart.HEADING3;
                }
                else if( name.equalsIgnoreCase( "h4" ) )
                {
                    p = new StringBuilder();
                    insideHeading = true;
                    type = DocxParserPart.HEADING4;
                }
                else if( ( name.equalsIgnoreCase( "ul" ) ) || ( name.equalsIgnoreCase( "ol" ) ) )
                {
                    // Pending paragraph text is flushed under its old type before the switch, so
                    // all items of this list collect into one LIST_ITEM part.
                    endInlineStream();
                    type = DocxParserPart.LIST_ITEM;
                    insideList = true;
                }
                else if( name.equalsIgnoreCase( "li" ) )
                {
                    // Items are separated by newlines inside that one buffer, and
                    // addContentToTemplate splits them back out; the first item gets no leading
                    // newline, so items En, To, Tre give "En \nTo \nTre ".
                    if( p.length() != 0 )
                        p.append( "\n" );
                }
                else if( ( !insideHeading ) && ( !insideList ) )
                {
                    // Each style start flushes the text before it, so "uden <b>fed</b> tekst"
                    // yields a TEXT part, a TEXT_BOLD part "fed " and then further TEXT.
                    if( name.equalsIgnoreCase( "b" ) )
                    {
                        endInlineStream();
                        type = DocxParserPart.TEXT_BOLD;
                    }
                    else if( name.equalsIgnoreCase( "i" ) )
                    {
                        endInlineStream();
                        type = DocxParserPart.TEXT_ITALICS;
                    }
                    else if( name.equalsIgnoreCase( "u" ) )
                    {
                        endInlineStream();
                        type = DocxParserPart.TEXT_UNDERLINE;
                    }
                    else if( name.equalsIgnoreCase( "br" ) )
                    {
                        // Emits the pending text, then an empty NEWLINE part, and restores the
                        // type so that text after the break keeps its style.
                        int oldType = this.type;
                        endInlineStream();
                        type = DocxParserPart.NEWLINE;
                        parts.add( new DocxParserPart( type, "" ) );
                        p = new StringBuilder();
                        type = oldType;
                    }
                }
            }

            private void endInlineStream()
            {
                flushPart();
            }

            private void flushPart()
            {
                if( p.length() > 0 )
                {
                    parts.add( new DocxParserPart( type, p.toString() ) );
                    p = new StringBuilder();
                }
            }

            @Override
            public void endElement( String uri, String localName, String name )
            {
                if( ( name.equalsIgnoreCase( "div" ) ) || ( name.equalsIgnoreCase( "p" ) ) )
                    flushPart();
                else if( ( name.equalsIgnoreCase( "h1" ) ) || ( name.equalsIgnoreCase( "h2" ) ) || ( name.equalsIgnoreCase( "h3" ) ) || ( name.equalsIgnoreCase( "h4" ) ) )
                {
                    insideHeading = false;
                    flushPart();
                }
                else if( ( name.equalsIgnoreCase( "ol" ) ) || ( name.equalsIgnoreCase( "ul" ) ) )
                {
                    // Closing a list flushes all its items as one LIST_ITEM part and returns to
                    // plain TEXT for what follows.
                    insideList = false;
                    endInlineStream();
                    type = DocxParserPart.TEXT;
                }
                else if( ( !insideHeading ) && ( !insideList ) && ( ( name.equalsIgnoreCase( "b" ) ) || ( name.equalsIgnoreCase( "i" ) ) || ( name.equalsIgnoreCase( "u" ) ) ) )
                {
                    endInlineStream();
                    type = DocxParserPart.TEXT;
                }
            }

            @Override
            public void characters( char[] ch, int start, int length )
            {
                // A space is appended after every chunk the parser reports, which keeps adjacent
                // text nodes apart, so "Hello" and "World" in separate elements give "Hello  World
                // " after the nbsp rewrite.
                if( p != null )
                    p.append( new String( ch, start, length ) ).append( ' ' );
            }

            @Override
            public InputSource resolveEntity( String publicId, String systemId ) throws SAXException, IOException
            {
                // Any external entity or DTD the parser requests is answered from this in-memory
                // declaration of nbsp as a space, and nothing is fetched.
                String fake = "<!ENTITY nbsp \" \">";
                return new InputSource( new StringReader( fake ) );
            }
        } );
    }

    private static String wrapHtml( String html )
    {
        // Only the exact lowercase "<br>" becomes self-closing; &nbsp; becomes a plain space
        // because XML predefines no such entity.
        html = html.replace( "<br>", "<br/>" );
        html = html.replace( "&nbsp;", " " );
        // XML requires a single root element, and the fragment may have several top-level
        // elements.
        return "<html><body>" + html + "</body></html>";
    }

    public void renderCentent()
    {
        for( int i = 0; i < parts.size(); i++ )
        {
            DocxParserPart dp = parts.get( i );
            System.out.println( dp.getType() + ": " + dp.content );
        }
    }

    /**
     * Parts are sent in list order; an exception from the template stops the loop, leaving the
     * earlier parts already added.
     */
    public void renderTemplate( AbstractTemplate template, String renderTarget ) throws Exception
    {
        for( int i = 0; i < parts.size(); i++ )
        {
            DocxParserPart dp = parts.get( i );
            dp.addContentToTemplate( template, renderTarget );
        }
    }

    public static void main( String[] args ) throws ParserConfigurationException, SAXException, IOException
    {
        String s = "<h1>Hello&nbsp;<span style='font-size: 11pt;'>World</span></h1><div>Nedenfor er en liste uden <b>fed</b> tekst<br><div><ul><li><span style='font-size: 11pt;'>En</span></li><li><span style='font-size: 11pt;'>To</span></li><li><span style='font-size: 11pt;'>Tre</span></li></ul></div><div>Ok, det ser ud til at fungere</div></div>";
        DocxParser d = new DocxParser();
        d.parseCentent( s );
        d.renderCentent();
    }
}
