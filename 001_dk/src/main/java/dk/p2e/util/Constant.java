/*
 * Fixed integer sizes shared across the program; as compile-time constants they are copied into
 * classes that read them, so a change needs those classes recompiled.
 */
package dk.p2e.util;

public class Constant
{
	
	public static final int PAGESIZE = 20000;
	
	
	public static final int MAINPAGESIZE = 20000;
	public static final int LISTPAGESIZE = 20000;
	public static final int ITEMPAGESIZE = 54000;
	
	public static final int MAINMENUSIZE = 4000;
	public static final int LISTMENUSIZE = 6400;
	public static final int ITEMMENUSIZE = 4000;
	
	public static final int ITEMSENDSIZE = 1000;

}
