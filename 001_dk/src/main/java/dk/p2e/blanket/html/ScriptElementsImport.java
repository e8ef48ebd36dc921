/*
 * Holds the relative paths of the JavaScript files that pages can import, as public static strings
 * grouped by origin: base libraries, a third-party editor, the application's own scripts, the
 * jQuery and Bootstrap libraries, and the file-upload plugin files. The fields are not final, so
 * any code can reassign a path at run time, and every later reader sees the new value.
 */
package dk.p2e.blanket.html;

public class ScriptElementsImport {
	// Standardbiblioteker
	public static String PROTOTYPE			= "scriptaculous/prototype.js";
	public static String SCRIPTACULOUS		= "scriptaculous/scriptaculous.js";

	// Tredjeparts biblioteker
	public static String RTFEDITOR			= "editor/nicEdit.js";

	// Eget afledte biblioteker
	public static String DATEPICKER         = "script/datepicker.js";
	public static String DRAGGABLE          = "script/dom-drag.js";
	public static String VALIDATE			= "script/validation.js";
	public static String TOOLTIPS			= "script/tooltips.js";
	public static String TOOLTIPS2			= "script/tooltips2.js";
    public static String QUICKSEARCH		= "script/quicksearch.js";
    public static String QUICKSEARCH2		= "script/quicksearch2.js";
    public static String TABLEHELPER		= "script/tablehandler.js";
    public static String PAGESELECTOR		= "script/pageselector.js";
    public static String CONCURRENCY		= "script/concurrency.js";
    public static String CONCURRENCY2		= "script/concurrency2.js";
    public static String CONCURRENCY2_AJAX	= "script/concurrency2_ajaxmode.js";
    public static String POSITION			= "script/position.js";
    public static String WINDOWS			= "script/windowhelper.js";
    public static String WINDOWS2			= "script/windowhelper2.js";
    public static String UPLOADER			= "script/uploadhelper.js";
    public static String COPYPASTE			= "script/copypaste.js";
    public static String SMARTKEYS			= "script/smartkeys.js";
    public static String TOUCHENHANCE		= "script/tabletenhance.js";

    /**
     * The jQuery and jQuery UI file names carry their release numbers, so replacing one of these
     * library files means changing the matching constant here as well.
     */
    public static String JQUERY			    = "script/jquery-1.11.1.min.js";
    public static String JQUERY2			= "script/jquery-migrate-1.2.1.min.js";
    public static String JQUERYUI		    = "script/jquery-ui-1.10.4.min.js";
    public static String IE8CANVAS			= "script/excanvas.min.js";
    public static String TIMEPICKER			= "script/plugins/jquery-ui-timepicker-addon.js";
    public static String BOOTSTRAP			= "script/bootstrap.min.js";


    public static String LISTCLICK			= "script/listhandler.js";

	public static String ADMINBUTTONS		= "script/adminbuttons.js";

	/**
	 * The UPLOAD and UPLOADRESIZE groups all point under script/upload/, with the vendor widget
	 * file and the blueimp image helpers in their own subfolders beside the fileupload plugin
	 * files.
	 */
	public static String UPLOAD1			= "script/upload/vendor/jquery.ui.widget.js";
    public static String UPLOADRESIZE1		= "script/upload/blueimp/load-image.min.js";
    public static String UPLOADRESIZE2		= "script/upload/blueimp/canvas-to-blob.min.js";
	public static String UPLOAD2			= "script/upload/jquery.iframe-transport.js";
	public static String UPLOAD3			= "script/upload/jquery.fileupload.js";
    public static String UPLOADRESIZE3		= "script/upload/jquery.fileupload-process.js";
    public static String UPLOADRESIZE4		= "script/upload/jquery.fileupload-image.js";



}
