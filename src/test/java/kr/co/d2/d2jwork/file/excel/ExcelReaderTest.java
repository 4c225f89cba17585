/*
 * Tests ExcelReader on a sheet that ExcelWriter writes into a temporary folder, and the exception
 * raised for a null path.
 */
package kr.co.d2.d2jwork.file.excel;

import static org.junit.Assert.*;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ExcelReaderTest {
    
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    
    @Test
    public void readFirstSheetAndRemoveFile() throws Exception {
        File file = new File(tmp.getRoot(), "in.xls");
        ExcelWriter writer = new ExcelWriter();
        writer.setFilePath(file.getPath());
        writer.setData(new String[][] {{"a", "b"}, {"c", null}});
        writer.write();
        
        ExcelReader reader = new ExcelReader();
        reader.setRemoveFile(true);
        
        // The null cell is expected back as an empty string. With setRemoveFile(true), the file is
        // gone after reading.
        assertArrayEquals(new String[][] {{"a", "b"}, {"c", ""}}, reader.read(file.getPath()));
        assertEquals(2, reader.getRowSize());
        assertEquals(2, reader.getColumnSize());
        assertFalse(file.exists());
    }
    
    @Test
    public void readNullPathFails() {
        try {
            new ExcelReader().read(null);
            fail("no exception");
        } catch(Exception ex) {
            // The message joins a general read-error code with the specific cause.
            assertEquals("FILE_READ_ERROR : FILE_PATH_NULL", ex.getMessage());
        }
    }
    
}
