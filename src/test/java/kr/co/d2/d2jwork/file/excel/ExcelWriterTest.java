/*
 * Tests ExcelWriter by writing .xls files into a temporary folder and reading them back.
 * ExcelReader returns them as a string grid, and the jxl Workbook API is used where sheet counts
 * and names matter. The cases cover table data with a subject row, column names and column types,
 * rows split across sheets, and rows drawn from maps or beans by property name. They also cover
 * the checks that make write throw before producing output. Each case builds a new writer.
 */
package kr.co.d2.d2jwork.file.excel;

import static org.junit.Assert.*;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import jxl.Workbook;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ExcelWriterTest {
    
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    
    /**
     * A bean exposing only getters; the test expects the property names "name" and "qty" to
     * resolve to these values.
     */
    public static class Item {
        private final String name;
        private final int qty;
        public Item(String name, int qty) { this.name = name; this.qty = qty; }
        public String getName() { return name; }
        public int getQty() { return qty; }
    }
    
    private String path() {
        // Every write in a test targets this same path, so each write replaces the previous file.
        return new File(tmp.getRoot(), "out.xls").getPath();
    }
    
    @Test
    public void writeTableReadBack() throws Exception {
        ExcelWriter writer = new ExcelWriter();
        writer.setFilePath(path());
        writer.setSubject("Stock");
        writer.setColName(new String[] {"name", "qty", "price"});
        writer.setColType(new String[] {"text", "int", "float"});
        // The tags <br>, <br /> and <br/> are all expected to become newlines. Float cells read
        // back with two decimals ("1.5" gives "1.50"), and null int and float cells read back as
        // "0" and "0.00".
        writer.setData(new String[][] {{"a<br>b<br />c<br/>d", "3", "1.5"}, {"e", null, null}});
        
        assertTrue(writer.write());
        
        ExcelReader reader = new ExcelReader();
        String[][] result = reader.read(path());
        // Four rows: subject, column names, then the two data rows.
        assertEquals(4, reader.getRowSize());
        assertEquals(3, reader.getColumnSize());
        assertEquals("Stock", result[0][0]);
        assertArrayEquals(new String[] {"name", "qty", "price"}, result[1]);
        assertArrayEquals(new String[] {"a\nb\nc\nd", "3", "1.50"}, result[2]);
        assertArrayEquals(new String[] {"e", "0", "0.00"}, result[3]);
    }
    
    @Test
    public void rowsOverRowsPerSheetContinueOnNextSheet() throws Exception {
        ExcelWriter writer = new ExcelWriter();
        writer.setFilePath(path());
        writer.setColName(new String[] {"name"});
        writer.setData(new String[][] {{"r1"}, {"r2"}, {"r3"}});
        writer.setRowsPerSheet(2);
        
        assertTrue(writer.write());
        
        Workbook workbook = Workbook.getWorkbook(new File(path()));
        // With two data rows per sheet, Sheet1 holds the header plus r1 and r2 (3 rows), and
        // Sheet2 repeats the header before r3 (2 rows).
        assertEquals(2, workbook.getNumberOfSheets());
        assertEquals(3, workbook.getSheet("Sheet1").getRows());
        assertEquals("r2", workbook.getSheet("Sheet1").getCell(0, 2).getContents());
        assertEquals(2, workbook.getSheet("Sheet2").getRows());
        assertEquals("name", workbook.getSheet("Sheet2").getCell(0, 0).getContents());
        assertEquals("r3", workbook.getSheet("Sheet2").getCell(0, 1).getContents());
        
        // an .xls sheet holds 65536 rows at most
        String[][] data = new String[70000][];
        Arrays.fill(data, new String[] {"r"});
        writer = new ExcelWriter();
        writer.setFilePath(path());
        writer.setData(data);
        
        // With no column names and no rowsPerSheet set, the 70000 rows are expected to spread over
        // two sheets whose row counts add up to exactly 70000.
        assertTrue(writer.write());
        workbook = Workbook.getWorkbook(new File(path()));
        assertEquals(2, workbook.getNumberOfSheets());
        assertEquals(70000, workbook.getSheet(0).getRows() + workbook.getSheet(1).getRows());
    }
    
    @Test
    public void writeFromMapsAndBeans() throws Exception {
        ArrayList<Map<String, Object>> maps = new ArrayList<Map<String, Object>>();
        Map<String, Object> row = new HashMap<String, Object>();
        row.put("name", "pen");
        row.put("qty", "2");
        row.put("price", 1.5);
        maps.add(row);
        ExcelWriter writer = new ExcelWriter();
        writer.setFilePath(path());
        writer.setSubject("Stock");
        writer.setColPropertyName(new String[] {"qty", "name", "price"});
        writer.setDataList(maps);
        
        assertTrue(writer.write());
        // The property names pick and order each map's values: qty, name, price. With no column
        // names, only the subject row precedes the data, padded with empty cells to three columns,
        // and the double 1.5 reads back as "1.5".
        assertArrayEquals(new String[][] {{"Stock", "", ""}, {"2", "pen", "1.5"}}, new ExcelReader().read(path()));
        
        writer = new ExcelWriter();
        writer.setFilePath(path());
        writer.setColName(new String[] {"qty"});
        writer.setColPropertyName(new String[] {"qty"});
        writer.setDataList(new ArrayList<Object>());
        
        assertTrue(writer.write());
        // An empty list yields only the column-name row.
        assertArrayEquals(new String[][] {{"qty"}}, new ExcelReader().read(path()));
        
        ArrayList<Item> beans = new ArrayList<Item>();
        beans.add(new Item("ink", 5));
        writer = new ExcelWriter();
        writer.setFilePath(path());
        writer.setColPropertyName(new String[] {"name", "qty"});
        writer.setDataList(beans);
        
        // The "bean" argument is used for a list of beans; the row reads back as "ink" and "5".
        assertTrue(writer.write("bean"));
        assertArrayEquals(new String[][] {{"ink", "5"}}, new ExcelReader().read(path()));
    }
    
    /**
     * Expects write to throw, then checks only the end of the message, so any prefix before the
     * specific reason is accepted.
     */
    private void assertWriteFails(ExcelWriter writer, String message) {
        try {
            writer.write();
            fail("no exception");
        } catch(Exception ex) {
            assertTrue(ex.getMessage(), ex.getMessage().endsWith(message));
        }
    }
    
    @Test
    public void writeWithoutDataListOrPathFails() {
        ExcelWriter writer = new ExcelWriter();
        // Each setter clears one failure and exposes the next: first no data list, then no column
        // property names, then no file path once plain data is set.
        assertWriteFails(writer, "DATA_LIST_NULL");
        
        writer.setDataList(new ArrayList<Object>());
        assertWriteFails(writer, "COL_PROPERTY_NAME_NULL");
        
        writer.setData(new String[][] {{"a"}});
        assertWriteFails(writer, "FilePath Is Needed!");
    }
    
}
