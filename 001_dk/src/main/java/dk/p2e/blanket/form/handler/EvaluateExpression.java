/*
 * Evaluates a comparison between an observed value and a criterion, both given as strings and
 * chosen by an integer operator code. test passes the pair to one helper per operator. The
 * equality and ordering helpers first classify each string with getDataType, promote a
 * decimal/integer mix to decimal, and then compare as numbers, as date times in milliseconds, or
 * as exact text. When the observed value is a plain string, the larger and smaller tests compare
 * its length with the criterion read as an integer. The class keeps no state, and the unittest
 * methods print sample results to standard output.
 */
package dk.p2e.blanket.form.handler;

import dk.p2e.util.Parser;
import dk.p2e.util.ParserDate;

public class EvaluateExpression {

	/**
	 * Operator codes accepted by test.
	 */
	static final int TEST_EQUALS = 1;
	static final int TEST_NOTEQUAL = 2;
	static final int TEST_EMPTY = 3;
	static final int TEST_LARGER = 4;
	static final int TEST_SMALLER = 5;
	static final int TEST_CONTAINS = 6;
	static final int TEST_STARTSWITH = 7;
	static final int TEST_ENDSWITH = 8;
	static final int TEST_INLIST = 9;
	static final int TEST_NOTINLIST = 10;
	
	
	/**
	 * Type codes returned by getDataType.
	 */
	static final int TYPE_STRING = 0;
	static final int TYPE_DECIMAL = 1;
	static final int TYPE_INTEGER = 2;
	static final int TYPE_DATE = 3;
	static final int TYPE_DATETIME = 4;
	
	public static boolean test(String observed,int operator,String criterion){
		switch (operator){
			case TEST_EQUALS: return testEQUALS(observed, criterion);
			case TEST_NOTEQUAL: return !testEQUALS(observed, criterion);
			case TEST_EMPTY: return testEMPTY(observed, criterion);
			case TEST_LARGER: return testLARGER(observed, criterion);
			case TEST_SMALLER: return testSMALLER(observed, criterion);
			case TEST_CONTAINS: return testCONTAINS(observed, criterion);
			case TEST_STARTSWITH: return testSTARTSWITH(observed, criterion);
			case TEST_ENDSWITH: return testENDSWITH(observed, criterion);
			case TEST_INLIST: return testINLIST(observed, criterion);
			case TEST_NOTINLIST: return !testINLIST(observed, criterion);
		}
		// Unknown operator codes fall through to false.
		return false;
	}

	private static boolean testEQUALS(String observed,String criterion){
		int oType = getDataType(observed);
		int cType = getDataType(criterion);
		// Mixed decimal and integer values are both treated as decimal, so "100" equals "100.0"
		// because each parses to 100.0.
		if ((oType == TYPE_DECIMAL) && (cType == TYPE_INTEGER)) cType = TYPE_DECIMAL;
		if ((cType == TYPE_DECIMAL) && (oType == TYPE_INTEGER)) oType = TYPE_DECIMAL;
		if ((oType == TYPE_DECIMAL) && (cType == TYPE_DECIMAL)) {
			return (Parser.getDouble(observed) == Parser.getDouble(criterion));
		} else if (oType == cType){
			return (observed.equals(criterion));
		}
		return false;
	}
	
	private static boolean testEMPTY(String observed,String criterion){
		// The criterion is ignored, and a value made only of whitespace counts as empty.
		return (observed.trim().equals(""));
	}
	
	private static boolean testCONTAINS(String observed,String criterion){
		return (observed.contains(criterion));
	}
	private static boolean testSTARTSWITH(String observed,String criterion){
		return (observed.startsWith(criterion));
	}
	private static boolean testENDSWITH(String observed,String criterion){
		return (observed.endsWith(criterion));
	}
	
	private static boolean testINLIST(String observed,String criterion){
		// The criterion is a space-separated list, so "b" matches "a b c". Two spaces in a row
		// give an empty token, which an empty observed value then matches.
		String[] values = criterion.split(" ");
		for (int i=0; i < values.length; i++ ){
			String test = values[i].trim();
			if (observed.equals(test)) return true;
		}
		return false;
	}
	
	private static boolean testLARGER(String observed,String criterion){
		int oType = getDataType(observed);
		int cType = getDataType(criterion);
		if ((oType == TYPE_DECIMAL) && (cType == TYPE_INTEGER)) cType = TYPE_DECIMAL;
		if ((cType == TYPE_DECIMAL) && (oType == TYPE_INTEGER)) oType = TYPE_DECIMAL;
		// A typed observed value only compares with a criterion of the same type and is otherwise
		// false. A string observed value skips this check and is compared by length.
		if ((oType != TYPE_STRING) && (oType != cType)) return false;
		switch (oType){
			case TYPE_STRING: return testLARGER_string(observed,criterion);
			case TYPE_DECIMAL: return testLARGER_decimal(observed,criterion);
			case TYPE_INTEGER: return testLARGER_integer(observed, criterion);
			case TYPE_DATE: return testLARGER_date(observed,criterion);
			case TYPE_DATETIME: return testLARGER_datetime(observed, criterion);
		}
		return false;
	}
	private static boolean testSMALLER(String observed,String criterion){
		// For a string observed value this is a length test: "Hello" < "10" is true because 5 <
		// 10.
		if (getDataType(observed) == TYPE_STRING) return (observed.length() < Parser.getInteger(criterion));
		if (getDataType(criterion) == TYPE_STRING) return false;
		// Swapping the arguments turns observed < criterion into criterion > observed. "100" <
		// "100.5" runs testLARGER("100.5","100") and returns true, and the criterion's type now
		// leads the type check.
		return testLARGER(criterion, observed);
	}
	private static boolean testLARGER_decimal(String observed,String criterion){
		double o = Parser.getDouble(observed);
		double c = Parser.getDouble(criterion);
		if (o > c) return true;
		else return false;
	}
	private static boolean testLARGER_integer(String observed,String criterion){
		int o = Parser.getInteger(observed);
		int c = Parser.getInteger(criterion);
		if (o > c) return true;
		else return false;
	}
	private static boolean testLARGER_date(String observed,String criterion){
		// Both dates are compared as epoch milliseconds.
		long o = ParserDate.getDateFromDBFormat(observed).getTime();
		long c = ParserDate.getDateFromDBFormat(criterion).getTime();
		if (o > c) return true;
		else return false;
	}
	private static boolean testLARGER_datetime(String observed,String criterion){
		// Datetime values go through the same DB-format parser as dates.
		return testLARGER_date(observed, criterion);
	}
	
	private static boolean testLARGER_string(String observed, String criterion) {
		int length = Parser.getInteger(criterion);
		if (observed.length() > length) return true;
		else return false;
	}

	private static int getDataType(String value){
		// Date parsing is tried only when the fourth character is not a hyphen, and a colon
		// selects datetime over date. Otherwise the value falls through to decimal, then integer,
		// then string. Values shorter than four characters make startsWith return false, so date
		// parsing is still tried for them.
		if (!value.startsWith("-", 3) ){
			if (value.contains(":")){
				if (isDbDate(value)) return TYPE_DATETIME;
			} else {
				if (isDbDate(value)) return TYPE_DATE;				
			}
		}
		if (isDecimal(value)) return TYPE_DECIMAL;
		if (Parser.isInteger(value)) return TYPE_INTEGER;
		return TYPE_STRING;
	}
	
	private static boolean isDbDate(String testValue){
		// Any exception from the date parser counts as not a date.
		try {
			ParserDate.getDateFromDBFormat(testValue);
			return true;
		} catch (Exception e){
			return false;
		}
	}
	
	private static boolean isDecimal(String testValue){
		try{
			// Any text that Double.parseDouble accepts counts as decimal.
			Double.parseDouble(testValue);
			return true;
		} catch (Exception e){
			return false;
		}
	}
	
	public static void unittest(String s){
		System.out.println(s+" = "+getTypeName(getDataType(s)));
	}
	
	public static String getTypeName(int o){
		switch (o){
		case TYPE_STRING: return "String";
		case TYPE_DECIMAL: return "Double";
		case TYPE_INTEGER: return "Integer";
		case TYPE_DATE: return "Date";
		case TYPE_DATETIME: return "TimeStamp";
		}
		return "?";
	}
	
	public static void unittest(String a,int o,String b){
		System.out.println("'"+a+"' "+getOperatorName(o)+" '"+b+"' >>> "+test(a, o, b));
	}

	public static String getOperatorName(int o){
		// Only four operators have symbols; all others print as "?".
		switch (o){
		case TEST_EQUALS: return "=";
		case TEST_NOTEQUAL: return "!=";
		case TEST_LARGER: return ">";
		case TEST_SMALLER: return "<";
		}
		return "?";
	}

	
	/**Main for unittest of class*/
	public static void main(String[] args) {
		// Prints the type classification of sample values first, then sample comparisons with
		// their results.
		unittest("11.0");
		unittest("0.0");
		unittest("-1.0");
		unittest("500");
		unittest("0");
		unittest("-500");
		unittest("2012-01-01");
		unittest("2012-01-01 12:00:00");
		unittest("Hello-");
		unittest("Hello-World:");
		unittest("100",TEST_LARGER,"100.5");
		unittest("100",TEST_SMALLER,"100.5");
		unittest("100",TEST_EQUALS,"100.0");
		unittest("100.0",TEST_EQUALS,"100");
		unittest("",TEST_EQUALS,"100");
		unittest("100",TEST_EQUALS,"");
		unittest("2012-01-01",TEST_LARGER,"2012-01-02");
		unittest("2012-01-01",TEST_SMALLER,"2012-01-02");
		unittest("2012-01-01",TEST_EQUALS,"2012-01-01");
		unittest("FOO",TEST_EQUALS,"BAR");
		unittest("FOO",TEST_EQUALS,"FOO");
		
	}
	
}
