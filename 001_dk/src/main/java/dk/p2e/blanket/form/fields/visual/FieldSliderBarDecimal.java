/*
 * Edits a decimal as a jQuery UI slider. The value lives in a hidden input, a div hosts the
 * slider, and an inline script copies each slide position into the hidden input. The slider's
 * range comes from the validator's min and max.
 */
package dk.p2e.blanket.form.fields.visual;

import dk.p2e.blanket.form.fields.basic.FieldNumberDecimal;
import dk.p2e.blanket.html.ElementInput;
import dk.p2e.blanket.html.ScriptElements;

public class FieldSliderBarDecimal extends FieldNumberDecimal {

	@Override
	public String renderItemEdit() {

		// The suffix keeps the slider div's id apart from the hidden input's name.
		String FieldNameSlider = this.FieldName + "_sliderbar";
		String FieldNameHidden = getFieldName();

		return ElementInput.htmlHidden( FieldNameHidden, FieldValue ) +
				getSliderHtml(FieldNameSlider) +
				getSliderCode( FieldNameHidden, FieldNameSlider, this.validator.validateMinValue,
								this.validator.validateMaxValue, this.FieldConfig3 );
  }

	
	private String getSliderHtml(String FieldNameSlider)
	{
		return "<div id=\"" + FieldNameSlider + "\"></div>";
	}

	
	private String getSliderCode( String FieldNameHidden, String FieldNameSlider,
									double min, double max, String options )
	{
		// FieldConfig3 is inserted verbatim ahead of "range", so non-empty options must be
		// complete "key: value," entries.
		if(options==null) options = "";
		StringBuilder js = new StringBuilder();
		js.append("$(function() {\n")
			.append("    $( \"#" + FieldNameSlider + "\" ).slider({\n")
			.append("      " + options + "\n")
			.append("      range: \"min\",\n")
			.append("      min: " + min + ",\n")
			.append("      max: " + max + ",\n")
			.append("      slide: function( event, ui ) {\n")
			.append("        $( \"#" + FieldNameHidden + "\" ).val( ui.value );\n");
		// The client validation function is called only when the validator has rules or actions to
		// run.
		if( this.validator.anyValidate || this.validator.anyActions )
		{
			js.append("        validate_" + FieldNameHidden + "();\n");
		}
		js.append("      }\n")
			.append("    });\n")
			.append("    $( \"#" + FieldNameSlider + "\" ).slider( \"value\",  $( \"#" + FieldNameHidden + "\" ).val() );\n")
			.append("});");
		return ScriptElements.javaScriptInline( js.toString() );
	}
	
}
