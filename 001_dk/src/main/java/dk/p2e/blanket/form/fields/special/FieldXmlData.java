/*
 * Stores an XML document as the field's text value and renders it through an XSLT stylesheet
 * chosen by FieldConfig1. Depending on FieldConfig3, editing shows either a raw textarea or the
 * same transformed view, or the field is hidden. fetchValue lets the script engine read single
 * nodes by XPath, and parseXml embeds the value, without its header, under the field name. The two
 * built-in stylesheets expect a root element named linjer whose children are the records.
 */
package dk.p2e.blanket.form.fields.special;

import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.Security;
import dk.p2e.blanket.form.fields.Field;
import dk.p2e.blanket.form.fields.InterfaceFetchValues;
import dk.p2e.blanket.html.ElementInput;
import dk.p2e.blanket.html.HttpNames;
import dk.p2e.blanket.html.StyleNames;
import dk.p2e.util.Parser;
import dk.p2e.util.XmlHelper;
import dk.p2e.util.XpathHelper;
import dk.p2e.util.XslHelper;

public class FieldXmlData extends Field implements InterfaceFetchValues {
	String xsl = "";
	boolean allowEditing = true;
	// Konstruktør
	public FieldXmlData() {
		this.isTypeText 	= true;
		this.isGroupable = false;
		this.isInLists = false;
	}

	public void initialize(Command c, Security s){
		super.initialize(c, s);

		// Valg af stylesheet: 0 = eget fra FieldConfig2 eller standard tabel, 1 = tabel, 2 = liste
		switch( Parser.getInteger(FieldConfig1) ) {
		// A FieldConfig1 value other than 0, 1 or 2 leaves xsl empty, so renderItemShow returns an
		// empty string.
		case 0:
			xsl = Parser.isEmpty(FieldConfig2)?XSLT_STANDARD_TABLE:FieldConfig2;
			break;
		case 1:
			xsl = XSLT_STANDARD_TABLE;
			break;
		case 2:
			xsl = XSLT_STANDARD_LISTING;
			break;
		}

		// Redigering: 1 = kun visning, 2 = skjult
		switch( Parser.getInteger(FieldConfig3) ) {
		case 1:
			allowEditing = false;
			break;
		case 2:
			this.showField = false;
			break;
		}
	}

	public String renderItemShow() {
		// Returns an empty string unless both a stylesheet and a stored value exist.
		if( !Parser.isEmpty(this.xsl) ) {
			if( !Parser.isEmpty(FieldValue) ) {
				return XslHelper.transform(this.FieldValue ,this.xsl);
			}
		}
		return "";
	}

	@Override
	public String renderItemEdit() {
		if (allowEditing) {
			return ElementInput.htmlTextArea( getFieldName(), FieldValue, StyleNames.FIELD_MEMO, 20, 80);
		} else {
			// In view-only mode the edit form shows the transformed view, so no input carries a
			// value back.
			return this.renderItemShow();
		}
	}

	// XML data uden header indpakket i feltnavnet
	public String parseXml() {
		return XmlHelper.wrapRawXML( FieldName, XmlHelper.stripHeaderXml(FieldValue) );
	}


	// Specialiseret ift standard til at generere HTML søgefelt
	public String renderItemSearchField(int index) {
		String name = HttpNames.QUERY_VALUE_PREFIX + index;
		return ElementInput.htmlInput(name, "");
	}


	/* ************************************************************************************************** */
	/*                       Fetch metoder til script engine                                     */
	/* ************************************************************************************************** */

	public String fetchValue(String name) throws Exception {
		// Treats name as an XPath expression evaluated against the stored XML.
		return XpathHelper.getXmlNodeValue( FieldValue, name);
	}

	public boolean hasLoadError() {
		// An empty value counts as a load error, so a record without XML data reports one.
		return Parser.isEmpty(FieldValue);
	}


	// Standard stylesheets til visning af XML data
	public static final String XSLT_STANDARD_LISTING =
		"<?xml version=\"1.0\"?>" +
		"<xsl:stylesheet xmlns:xsl='http://www.w3.org/1999/XSL/Transform' version='1.0'>" +
			"<xsl:template match='/'><xsl:apply-templates select='linjer' /></xsl:template>" +
			"<xsl:template match='*'>" +
				"<xsl:for-each select='*'>" +
					"<table class='"+StyleNames.TABLE_XMLDATA+"'>" +
						"<xsl:for-each select='*'>" +
							"<tr><th><xsl:value-of select=\"name()\"/></th><td><xsl:value-of select=\"text()\"/></td></tr>" +
						"</xsl:for-each>" +
					"</table>" +
				"</xsl:for-each>" +
			"</xsl:template>" +
		"</xsl:stylesheet>"
		;
	/**
	 * Produces a single table whose header row takes the child tag names of the first record only,
	 * followed by one row of text values per record. For example, linjer holding two records with
	 * children a and b gives the header a, b and two data rows.
	 */
	public static final String XSLT_STANDARD_TABLE =
		"<?xml version=\"1.0\"?>" +
		"<xsl:stylesheet xmlns:xsl='http://www.w3.org/1999/XSL/Transform' version='1.0'>" +
			"<xsl:template match='/'><xsl:apply-templates select='linjer' /></xsl:template>" +
			"<xsl:template match='*'>" +
				"<table class='"+StyleNames.TABLE_XMLDATA+"'>" +
					"<xsl:for-each select='*[1]'>" +
						"<tr>" +
							"<xsl:for-each select='*'><th><xsl:value-of select=\"name()\"/></th></xsl:for-each>" +
						"</tr>" +
					"</xsl:for-each>" +
					"<xsl:for-each select='*'>" +
						"<tr>" +
							"<xsl:for-each select='*'><td><xsl:value-of select=\"text()\"/></td></xsl:for-each>" +
						"</tr>" +
					"</xsl:for-each>" +
				"</table>" +
			"</xsl:template>" +
		"</xsl:stylesheet>"
		;
}
