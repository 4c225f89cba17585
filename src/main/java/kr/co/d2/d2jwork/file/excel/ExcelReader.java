/*
 * Loads the first sheet of an Excel workbook into a grid of cell texts using JExcelApi, records
 * the grid's size, and can delete the source file once it has been read.
 */
package kr.co.d2.d2jwork.file.excel;

import java.io.File;
import java.io.IOException;

import jxl.Cell;
import jxl.Sheet;
import jxl.Workbook;
import jxl.read.biff.BiffException;

public class ExcelReader {

	private int columnSize  = 0;
	private int rowSize     = 0;
	
	private boolean isRemoveFile = false;
	
	/**
	 * Any failure, including a null path, is rethrown with a "FILE_READ_ERROR : " prefix; the
	 * sizes and the deletion change only when at least one row was read.
	 */
	public String[][] read(String filePath) throws Exception {
		
		String[][] result = null;
		
		try {
			
			if(filePath == null) {
				throw new Exception("FILE_PATH_NULL");
			}
			
			result = parseExcel(filePath);

			if(result != null && result.length > 0) {
				
				this.rowSize     = result.length;
				// Every row is allocated with the sheet's full column count, so the first row's
				// length is the column count.
				this.columnSize  = result[0].length;
				
				if(isRemoveFile) {
					this.removeFile(filePath);
				}
			}
			
			return result;
			
		} catch(Exception ex) {
			
			throw new Exception("FILE_READ_ERROR : " + ex.getMessage());
			
		}
		
	}
	
	private String[][] parseExcel(String filePath) throws BiffException, IOException {

		Workbook workbook     = Workbook.getWorkbook(new File(filePath));
		Sheet sheet           = workbook.getSheet(0);
		int col               = sheet.getColumns();
		int row               = sheet.getRows();
		Cell[] cell           = null;
		int cellLen           = 0;
	    String[][] resultData = new String[row][col];
	    
	    // Rows shorter than the sheet's column count leave null in their trailing slots.
	    for(int i = 0; i < row; i++) {
	    	cell      = sheet.getRow(i);
	    	cellLen   = cell.length;
	    	
	    	for(int j = 0; j < col; j++) {
	    		if(j < cellLen) {
	    			resultData[i][j] = cell[j].getContents();
	    		}
	    	}
	    }
		
		return resultData;
	}
	
	/**
	 * Errors while deleting are swallowed, so the read result is still returned.
	 */
	private void removeFile(String filePath) {
	    
	    try {
	        File uploadfile = new File(filePath);
	        if(uploadfile.isFile()) uploadfile.delete();
	    } catch(Exception e) { }
	    
	}
	
	public int getColumnSize() {
		return columnSize;
	}

	public int getRowSize() {
		return rowSize;
	}

	public void setRemoveFile(boolean isRemoveFile) {
		this.isRemoveFile = isRemoveFile;
	}

}
