package dk.p2e.blanket;

import static org.junit.Assert.assertEquals;

import dk.lanlarex.external.service.ExecutorExcel;
import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.SecurityFactory;
import dk.p2e.blanket.form.view.FormViewSingleDataload;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

import org.apache.catalina.Context;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The Excel executor (dk.lanlarex.external.service): a record's fields, loaded as the program
 * loads a record for a codeunit, go into the input cells of a workbook model; the recalculated
 * output cells come back into the record's fields.
 */
public class ExcelExecutorTest {

    static AppServer app;

    @BeforeClass
    public static void start() throws Exception {
        app = SolutionCodeunits.start(Map.of());
    }

    @AfterClass
    public static void stop() throws Exception {
        app.close();
    }

    @Test
    public void aRecordIsCalculatedByAWorkbookModel() throws Exception {
        int SagID = SolutionCodeunits.deploy(app, "Pension", "Name;Birthdate;Salary;Rate;Yearly;Note;Born;Year\nAnn;1974-03-22;520000;0.15;0.5;none;1900.5;2000\n", null, null);
        // the model: inputs in B1-B4, formulas in B6-B8
        File model = new File(AppServer.CATALINA_BASE, "pension.xlsx");
        try (XSSFWorkbook workbook = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(model)) {
            XSSFSheet sheet = workbook.createSheet("Model");
            String[] formulas = { null, null, null, null, null, "B2*B3", "B4&\" saves\"", "YEAR(B1)" };
            for (int r = 0; r < formulas.length; r++) {
                XSSFRow row = sheet.createRow(r);
                row.createCell(1);
                if (formulas[r] != null) {
                    row.getCell(1).setCellFormula(formulas[r]);
                }
            }
            workbook.write(out);
        }
        // the record as the program loads it for a codeunit, on the application's class loader
        Thread.currentThread().setContextClassLoader(((Context) app.tomcat.getHost().findChild("/" + AppServer.APP)).getLoader().getClassLoader());
        Command c = new Command(SagID, SolutionCodeunits.dataID("pension", "NAME='Ann'"), "edit", true);
        c.initialize();
        new FormViewSingleDataload().loadData(c, SecurityFactory.getSystemUser());

        new ExecutorExcel().executeXlModel(model.getPath(), "BIRTHDATE B1\nSALARY B2\nRATE B3\r\nNAME B4\nUNKNOWN B5", "YEARLY B6\nNOTE B7\nBORN B8\nYEAR B8", c);
        c.closeConnection();
        assertEquals(78000.0, Double.parseDouble(c.fields.getElementByFieldName("YEARLY").FieldValue), 0.001);
        assertEquals("Ann saves", c.fields.getElementByFieldName("NOTE").FieldValue);
        assertEquals(1974.0, Double.parseDouble(c.fields.getElementByFieldName("BORN").FieldValue), 0.001);
        // a whole number goes into an integer field as one
        assertEquals("1974", c.fields.getElementByFieldName("YEAR").FieldValue);
    }
}
