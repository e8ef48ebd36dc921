/*
 * Runs an xlsx workbook as a calculation. execute loads the file into memory, writes every input
 * value into its cell on the first sheet, recalculates all formulas and reads every output cell
 * back into the field's value, which getResult then returns. The workbook file on disk is left
 * unchanged; only in debug mode is a timestamped copy written beside it.
 */
package dk.lanlarex.external.service;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.poi.ss.util.CellReference;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFFormulaEvaluator;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class InteractionHandlerExcel extends InteractionHandler {
	static final int sheetNumber = 0;

	@Override
	public void execute(String filePath) {
		long start = System.currentTimeMillis();
		try {
			FileInputStream file = new FileInputStream(filePath);
			XSSFWorkbook workbook = new XSSFWorkbook(file);
			XSSFSheet sheet = workbook.getSheetAt(sheetNumber);
			
    		// The workbook is fully loaded into memory by now, so the stream can be closed before
    		// any cell is touched.
    		file.close();
    		
			// write all input values into the workbook
			if(this.debugMode) System.out.println("--- input ---");
			for(int i=0;i<this.fieldList.size();i++) {
				FieldValue field = this.fieldList.get(i);
				if(field.isInput) {
					setValue(sheet, field);
					if(this.debugMode) System.out.println(field.name + "\t" + field.value);
				}
			}
			
			// write file back to disc
			if (this.debugMode) System.out.println("--- output ---");
			if (this.debugMode) {
				// The copy is saved before evaluation, so this flag makes the spreadsheet program
				// recalculate it on opening.
				workbook.setForceFormulaRecalculation(true);
				FileOutputStream outFile = new FileOutputStream(new File(filePath + "." + System.currentTimeMillis() + ".xlsx" ));
				workbook.write(outFile);
				outFile.close();
			}
			
			// recalculate the workbook
			XSSFFormulaEvaluator.evaluateAllFormulaCells(workbook);

			// read all output values from the workbook
			for(int i=0;i<this.fieldList.size();i++) {
				FieldValue field = this.fieldList.get(i);
				if(!field.isInput) {
					getValue(sheet, field);
					if(this.debugMode) System.out.println(field.name + "\t" + field.value);
				}
			}

			// print elapsed time
			if(this.debugMode) System.out.println("----------");
			if(this.debugMode) System.out.println("Completed in: " + (System.currentTimeMillis() - start) + " ms");
			if(this.debugMode) System.out.println("----------");

		} catch (FileNotFoundException e) {
			e.printStackTrace();
			// Failures are printed and rethrown unchecked, so the caller's result loop never runs.
			throw new UncheckedIOException(e);
		} catch (IOException e) {
			e.printStackTrace();
			throw new UncheckedIOException(e);
		}

		
	}

	private void setValue(XSSFSheet sheet, FieldValue field) {
		XSSFCell cell = getCell(sheet, field.remoteReference);
		
		// Number text goes through Double.parseDouble, so "0.15" works but "0,15" or an empty
		// string throws NumberFormatException; an unknown datatype writes nothing.
		switch(field.datatype) {
			case FieldValue.TYPE_STRING : cell.setCellValue(field.value); break;
			case FieldValue.TYPE_NUMBER : cell.setCellValue(parseDouble(field.value)); break;
			case FieldValue.TYPE_DATE : cell.setCellValue(parseDate(field.value)); break;
			case FieldValue.TYPE_BOOLEAN : cell.setCellValue(parseBoolean(field.value)); break;
		}
	}

	private void getValue(XSSFSheet sheet, FieldValue field) {
		XSSFCell cell = getCell(sheet, field.remoteReference);
		try {
		// toPlainString below also avoids exponent form, e.g. 1.0E7 comes back as "10000000".
		switch(field.datatype) {
			case FieldValue.TYPE_STRING : field.value = cell.getStringCellValue(); break;
			// A whole number comes back without a fraction ("1981", not "1981.0").
			case FieldValue.TYPE_NUMBER : field.value = BigDecimal.valueOf(cell.getNumericCellValue()).stripTrailingZeros().toPlainString(); break;
			// Dates come back in Date.toGMTString form, e.g. "22 Mar 1974 00:00:00 GMT" when local
			// time equals GMT.
			case FieldValue.TYPE_DATE : field.value = cell.getDateCellValue().toGMTString(); break;
			case FieldValue.TYPE_BOOLEAN : field.value = String.valueOf(cell.getBooleanCellValue()); break;
		}}catch(Exception e) {
			// A wrong cell type, such as reading text from a numeric cell, throws; the field name
			// and cell are printed before rethrowing.
			System.out.println("Error in:" + field.name + " > " + field.remoteReference + " (" + e.getMessage() + ")");
			throw e;
		}
	}

	private XSSFCell getCell(XSSFSheet sheet, String reference) {
		CellReference cr = new CellReference(reference);
		// CellReference is zero-based, so "E3" gives row 2, column 4. The row and cell must
		// already exist in the sheet, otherwise the null result makes the caller throw
		// NullPointerException.
		return sheet.getRow(cr.getRow()).getCell(cr.getCol());
	}

	private double parseDate(String s) {
		// Tries the ISO form first, then day/month/year. "22/03/1974" fails the first pattern at
		// the slash and parses as 22 March 1974 with the second; text matching neither gives 0.
		SimpleDateFormat dateFormat1 = new SimpleDateFormat("yyyy-MM-dd");
		try {
			Date d = dateFormat1.parse(s);
			return DateUtil.getExcelDate(d);
		} catch(Exception e){
			SimpleDateFormat dateFormat2 = new SimpleDateFormat("dd/MM/yyyy");
			try {
				Date d2 = dateFormat2.parse(s);
				return DateUtil.getExcelDate(d2);
			}catch(Exception ee) {
				return 0;
			}
		}
	}
	private double parseDouble(String s) {
		return Double.parseDouble(s);
	}
	private boolean parseBoolean(String s) {
		// Only "true", in any letter case, gives true; anything else, including an empty string,
		// gives false.
		return Boolean.parseBoolean(s);
	}
}
