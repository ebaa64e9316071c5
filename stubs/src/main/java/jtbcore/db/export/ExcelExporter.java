// Stand-in for the maker's framework (jtbcore): writes a header and rows to an .xlsx file with Apache POI (streaming workbook).
package jtbcore.db.export;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

import jtbcore.exception.InvalidArgument;

public class ExcelExporter {

	protected String path;
	protected SXSSFWorkbook workbook = new SXSSFWorkbook(100);
	protected Sheet sheet = workbook.createSheet("Export");
	protected CellStyle headerStyle;
	protected CellStyle dateStyle;
	protected int rowNo = 0;

	/** The file is written to path by closeFile(). */
	public ExcelExporter(String path) throws InvalidArgument {
		if (path == null || path.isEmpty())
			throw new InvalidArgument("No path for the Excel file");
		this.path = path;
		Font bold = workbook.createFont();
		bold.setBold(true);
		headerStyle = workbook.createCellStyle();
		headerStyle.setFont(bold);
		dateStyle = workbook.createCellStyle();
		dateStyle.setDataFormat(workbook.getCreationHelper().createDataFormat().getFormat("yyyy-mm-dd hh:mm"));
	}

	/** Adds a bold row of column titles, sizes the columns to them and keeps the row in view. */
	public void writeHeader(String[] titles) {
		Row row = sheet.createRow(rowNo++);
		for (int i = 0; i < titles.length; i++) {
			Cell c = row.createCell(i);
			c.setCellValue(titles[i]);
			c.setCellStyle(headerStyle);
			int chars = Math.max(18, titles[i] == null ? 0 : titles[i].length() + 4);
			sheet.setColumnWidth(i, Math.min(chars, 60) * 256);
		}
		sheet.createFreezePane(0, rowNo);
	}

	/** Adds a row: numbers as numeric cells, dates as date cells, anything else as text, null as an empty cell. */
	public void writeRow(Object[] values) {
		Row row = sheet.createRow(rowNo++);
		for (int i = 0; i < values.length; i++) {
			Object v = values[i];
			if (v == null)
				continue;
			Cell c = row.createCell(i);
			if (v instanceof Number) {
				c.setCellValue(((Number) v).doubleValue());
			} else if (v instanceof Date) {
				c.setCellValue((Date) v);
				c.setCellStyle(dateStyle);
			} else {
				c.setCellValue(v.toString());
			}
		}
	}

	/** Writes the workbook to the file; closing the workbook also removes its temporary files. */
	public void closeFile() throws IOException {
		try (OutputStream os = new FileOutputStream(path)) {
			workbook.write(os);
		} finally {
			workbook.close();
		}
	}
}
