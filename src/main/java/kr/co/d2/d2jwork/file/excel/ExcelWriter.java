/*
 * Writes a table of strings to an Excel file with JExcelApi. The table is either given directly
 * through setData or built from a list of beans or maps, reading the columns named in
 * colPropertyName. write spreads the rows over sheets of at most rowsPerSheet data rows. Each
 * sheet begins with an optional merged subject row and an optional header row, then holds number
 * or text cells chosen by colType, with columns widened to fit. filePath must be set before write,
 * along with either data or dataList plus colPropertyName.
 */
package kr.co.d2.d2jwork.file.excel;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;

import jxl.Workbook;
import jxl.format.Alignment;
import jxl.format.Border;
import jxl.format.BorderLineStyle;
import jxl.format.Colour;
import jxl.format.VerticalAlignment;
import jxl.write.Label;
import jxl.write.NumberFormats;
import jxl.write.WritableCell;
import jxl.write.WritableCellFormat;
import jxl.write.WritableFont;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;

import kr.co.d2.d2jwork.util.StringUtil;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.beanutils.ConvertUtils;

public class ExcelWriter {
    
	/**
	 * Bounds for the column width that write derives from text length.
	 */
	public static final int MIN_COLUMN_WIDTH = 7;
	public static final int MAX_COLUMN_WIDTH = 55;
	
	private Colour headerBgColor = Colour.GRAY_25;
	/**
	 * Counts data rows per sheet, not the subject and header rows.
	 */
	private int rowsPerSheet     = 65000;
	private ArrayList dataList   = null;
	
	private String subject      = null;
	private String[] colName    = null;
	private String[] colType    = null;
	
	private String[]   colPropertyName = null;
	private String[][] data            = null;
	
	/**
	 * With division "bean", each list element's properties are read through BeanUtils.describe;
	 * any other value casts each element to a Map. Errors are rethrown as a new Exception that
	 * carries the original message.
	 */
	public boolean write(String division) throws Exception{
		
		boolean result = false;
		
		try {
			
			// A table built here stays in data, so a later write reuses it and ignores any new
			// dataList.
			if(this.data == null) {
				
				if(this.dataList == null) {
					throw new Exception("DATA_LIST_NULL");
				}
				
				if(this.colPropertyName == null) {
					throw new Exception("COL_PROPERTY_NAME_NULL");
				}
				
				this.data = new String[dataList.size()][this.colPropertyName.length];
				
				Map<String, Object> map = null;
				
				for(int i = 0; i < dataList.size(); i++) {
				    
				    if(division.equals("bean")) {
				        map = BeanUtils.describe(dataList.get(i));
				    } else {
				        map = (Map<String, Object>)dataList.get(i);
				    }

					for(int j = 0; j < colPropertyName.length; j++){
						this.data[i][j] = ConvertUtils.convert(map.get(this.colPropertyName[j]));
					}
				}
				
			}
			
			if(this.filePath == null) {
				throw new Exception("FilePath Is Needed!");
			}
			
			WritableWorkbook workbook = Workbook.createWorkbook(new File(this.filePath));

			WritableSheet   sheet     = null;
			Object          newCell   = null;
			String          cellData  = null;			
			int[]           colWidth  = null;
			int             sheetCount =1;
			int             width      = 0;
			int             maxRowNum  =0;
			int             firstRowNum=0;
			WritableCellFormat writableCellFormat = null;
			WritableCellFormat textFormat         = null;
			int             colCount   = this.data.length > 0 ? this.data[0].length : 0;
			// The sheet count is the row count divided by rowsPerSheet, rounded up, e.g. 130001
			// rows at 65000 give 3 sheets with 1 row on the last; up to rowsPerSheet rows give one
			// sheet.
			if(this.data.length > this.rowsPerSheet) {
				
				if(this.data.length % this.rowsPerSheet == 0 ) {
					sheetCount = this.data.length / this.rowsPerSheet; 	
				} else {
					sheetCount = this.data.length / this.rowsPerSheet + 1;
				}
			}
			
			for(int iSheet = 0; iSheet < sheetCount; iSheet++) {
			
				sheet          = workbook.createSheet("Sheet" + ( iSheet+1 ), iSheet);
				firstRowNum    = 0;
			
				if(subject != null && subject.length() > 0) {
					createSubject(workbook, sheet, subject, colCount);
					firstRowNum  = firstRowNum + 1;
				}
		
				if(this.colName != null && this.colName.length > 0) {
					createHeader(workbook, sheet, this.colName, firstRowNum);
					firstRowNum  = firstRowNum + 1;
				}

				// maxRowNum is an exclusive bound in sheet rows, shifted down by the subject and
				// header rows above the data.
				if(this.data.length > 0 && this.data.length  % this.rowsPerSheet == 0) {
					
				    maxRowNum = this.rowsPerSheet + firstRowNum;
				    
				} else if((sheetCount - 1) == iSheet ) {
					
					maxRowNum = this.data.length % this.rowsPerSheet + firstRowNum;
					
				} else {
					
					maxRowNum = this.rowsPerSheet + firstRowNum;
					
				}
				
				// Widths are tracked per sheet, so each sheet sizes its columns from its own rows
				// only.
				colWidth       = new int[colCount];
				
				
				for(int rowNum = firstRowNum; rowNum < maxRowNum; rowNum++) {
					
					for(int cellNum = 0; cellNum < this.data[0].length; cellNum++){
						
						newCell        = null;
						
						// Maps a sheet row back to a data row, e.g. the second sheet (iSheet 1)
						// with subject and header (firstRowNum 2) starts at data[65000].
						cellData = this.data[(iSheet * rowsPerSheet) + rowNum - firstRowNum][cellNum];
						
						// colType is indexed by column, so when set it needs an entry for every
						// data column.
						if(this.colType != null && "int".equals(this.colType[cellNum])) {
							
							writableCellFormat = new WritableCellFormat(NumberFormats.INTEGER);
							
							// "int" values are parsed as double and shown in integer format; a
							// null cell becomes 0, and unparsable text aborts the whole write.
							newCell = new jxl.write.Number(cellNum, rowNum, cellData != null ? Double.parseDouble(cellData) : 0, writableCellFormat);
			
						} else if(this.colType != null && "float".equals(this.colType[cellNum])) {			
							
							writableCellFormat = new WritableCellFormat(NumberFormats.FLOAT);
							newCell = new jxl.write.Number(cellNum, rowNum, cellData != null ? Float.parseFloat(cellData) : 0, writableCellFormat);
			
						} else {
							
							textFormat = new WritableCellFormat(NumberFormats.TEXT);
							// HTML line breaks in any of the three spellings become newlines in
							// the cell.
							cellData = cellData != null ? StringUtil.replaceStr(StringUtil.replaceStr(StringUtil.replaceStr(cellData, "<br>", "\n"), "<br />", "\n"), "<br/>", "\n") : cellData;
							newCell   = new Label(cellNum, rowNum, cellData, textFormat);
			
						}
						
						sheet.addCell((WritableCell)newCell);
						
						if(cellData != null) {
							
							// Width is about 1.7 units per character, clamped to 7..55, and never
							// shrinks within a sheet, e.g. a 5-character value gives 8 unless the
							// column is already wider.
							width   = (int)(cellData.length() * 1.7);
							width   = width < MIN_COLUMN_WIDTH ? MIN_COLUMN_WIDTH : width;
							width   = width > MAX_COLUMN_WIDTH ? MAX_COLUMN_WIDTH : width;
							width   = colWidth != null && width < colWidth[cellNum] ? colWidth[cellNum] : width;
							
							sheet.setColumnView(cellNum, width);
							colWidth[cellNum] = width;
							
						}
					}//for : cellNum
					
				}//for : rowNum
				
			}//for : iSheet
			
			// Nothing reaches the file until write is called; close then releases the workbook.
			workbook.write();
			
			workbook.close();
			
			result = true;
			
		} catch(Exception ex) {
			
			throw new Exception("엑셀 저장 오류 : " + ex.getMessage());
			
		}
		
		return result;
		
	}
	
	public boolean write() throws Exception {
		return write("");
	}

	/**
	 * The subject goes in row 0 and is merged across all colCount columns.
	 */
	private void createSubject(WritableWorkbook workbook, WritableSheet sheet, String subject, int colCount)  throws WriteException{
		WritableFont subjectFont = new WritableFont(WritableFont.ARIAL, 14,
				WritableFont.BOLD);
		WritableCellFormat subjectFormat = new WritableCellFormat(subjectFont);
		subjectFormat.setAlignment(Alignment.LEFT);
		subjectFormat.setVerticalAlignment(VerticalAlignment.CENTRE);
		Label subjectLabel = new Label(0, 0, subject, subjectFormat);
		
		sheet.addCell(subjectLabel);
		sheet.setRowView(subjectLabel.getRow(), 600);
		sheet.mergeCells(0, 0, colCount -1, 0);
	}

	/**
	 * Header labels share one bold, centred, bordered format with headerBgColor as the background,
	 * and each column's label sets the same row height again.
	 */
	private void createHeader(WritableWorkbook workbook, WritableSheet sheet, String[] colName, int headerRow)  throws WriteException{

		WritableFont titleFont = new WritableFont(WritableFont.ARIAL, 10, WritableFont.BOLD);
		WritableCellFormat titleFormat = new WritableCellFormat(titleFont);
		titleFormat.setAlignment(Alignment.CENTRE);
		titleFormat.setVerticalAlignment(VerticalAlignment.CENTRE);
		titleFormat.setBackground(this.headerBgColor);
		titleFormat.setBorder(Border.ALL, BorderLineStyle.THIN, Colour.BLACK);
		Label titleLabel = null;

		for(int i = 0; i < colName.length; i++) {

			titleLabel = new Label(i, headerRow, colName[i], titleFormat);
			sheet.addCell(titleLabel);

			sheet.setRowView(titleLabel.getRow(), 400);

		}

	};

	public Colour getHeaderBgColor() {
		return headerBgColor;
	}

	public void setHeaderBgColor(Colour headerBgColor) {
		this.headerBgColor = headerBgColor;
	}

	public int getRowsPerSheet() {
		return rowsPerSheet;
	}

	public void setRowsPerSheet(int rowsPerSheet) {
		this.rowsPerSheet = rowsPerSheet;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String[] getColName() {
		return colName;
	}

	public void setColName(String[] colName) {
		this.colName = colName;
	}

	public String[] getColType() {
		return colType;
	}

	public void setColType(String[] colType) {
		this.colType = colType;
	}

	public String[] getColPropertyName() {
		return colPropertyName;
	}

	public void setColPropertyName(String[] colPropertyName) {
		this.colPropertyName = colPropertyName;
	}

	public String[][] getData() {
		return data;
	}

	public void setData(String[][] data) {
		this.data = data;
	}

	public ArrayList getDataList() {
		return dataList;
	}

	public void setDataList(ArrayList dataList) {
		this.dataList = dataList;
	}

	private String filePath = null;
	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}
	
	
	
}
