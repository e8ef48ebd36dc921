package dk.p2e.blanket.form.fields.special;

import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.Security;
import dk.p2e.blanket.form.fields.Field;
import dk.p2e.blanket.form.server.ServletURL;
import dk.p2e.util.Parser;

/**Dette viser værdiet og tillader ikke editering af den**/
public class FieldTokenShow extends Field  {
	// Konstruktør
	public FieldTokenShow() {
		// Vis i liste som default, kan ændres i initialize
		isInLists = true;
		isSearchable = false;
		isValueSelect = false;
		isValueVirtual = true;
	}

	String interfaceName = "";
	boolean hasTitle = false;

	// Bruges til ikke database afhængig initiering af feltet inden formularen vises
	public void initialize(Command c, Security s) {
		// interfaceName er i config 1
		if (Parser.isEmpty(this.FieldConfig1)) {
			// Without an interface name from FieldConfig1 the field is never shown.
			this.showField = false;
		} else {
			this.interfaceName = this.FieldConfig1;
		}
		this.hasTitle = !Parser.isEmpty(this.FieldConfig2);


		// Visning: 1 = kun i liste, 2 = kun i enkeltvisning
		int display = Parser.getInteger(FieldConfig3);
		// Any other value, 0 included, leaves visibility unchanged.
		switch( display ) {
		case 1:
			if( !c.listMode ) {
				this.showField = false;
			}
			break;
		case 2:
			if( !c.itemMode ) {
				this.showField = false;
			}
		}
	}

	public String renderItemShow() {
		return getToken( c.DataID );
	}

	private String getToken( int DataID ) {
		String url = ServletURL.getServerInterfaceUrl(c.SagID, DataID, this.interfaceName);
		// FieldConfig2, when not empty, is the link text; otherwise the URL itself is shown.
		String title = (this.hasTitle)?FieldConfig2:url;
		// Undertrykkelse af HTML tag hvis return skal renderes i PDF
		if( c.flagNoLinks ) {
			// With flagNoLinks set, the plain URL is returned with no anchor tag.
			return url;
		} else {
			return "<a href='"+url+"'>"+title+"</a>";
		}
	}


	// Editerbar visning af værdien
	// Den skal altid se ud som en statisk værdi
	public String renderItemEdit() {
		return renderItemShow();
	}

	public String getItemValue(int nr) {
		// In lists each row's own DataID is read from the DataID field, because c.DataID only
		// holds the single record.
		String DataID = c.fields.getElementByFieldName("DataID").getItemValue( nr );
		return getToken( Parser.getInteger( DataID ) );
	}
}
