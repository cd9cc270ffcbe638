/*
 * Runs TranslateExport.main on strings.xml files placed under a temporary src/main/res tree, then
 * reads the first sheet of the export/values.xls workbook it writes. main finds its files relative
 * to the user.dir property, so export points user.dir at the temporary folder and restores it in a
 * finally block. The tests expect a header row, then one row per string name, and a fixed column
 * for each language. A string-array missing from one language must not shift the later languages'
 * columns.
 */
package com.lib.service;

import static org.junit.Assert.assertEquals;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;

public class TranslateExportTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The body is wrapped in a resources element and written as UTF-8 so the Cyrillic text
     * survives.
     */
    private void strings(String folder, String body) throws Exception {
        File dir = new File(tmp.getRoot(), "src/main/res/" + folder);
        dir.mkdirs();
        Files.write(new File(dir, "strings.xml").toPath(), ("<resources>" + body + "</resources>").getBytes("UTF-8"));
    }

    /** Runs the tool in the temporary folder and reads the sheet it writes. */
    private Sheet export() throws Exception {
        String dir = System.getProperty("user.dir");
        // Restoring user.dir in finally keeps a failing run from leaving later tests resolving
        // paths against a deleted folder.
        System.setProperty("user.dir", tmp.getRoot().getPath());
        try {
            TranslateExport.main(new String[0]);
        } finally {
            System.setProperty("user.dir", dir);
        }
        return new HSSFWorkbook(new FileInputStream(new File(tmp.getRoot(), "export/values.xls"))).getSheetAt(0);
    }

    @Test
    public void exportsARowPerStringAndAColumnPerLanguage() throws Exception {
        strings("values-ru", "<string name=\"start\">Старт</string><string name=\"stop\">Стоп</string>"
                + "<string-array name=\"sky\"><item>Облачно</item></string-array>");
        strings("values", "<string name=\"start\">Start</string><string-array name=\"sky\"><item>Cloudy</item></string-array>");
        strings("values-es", "<string name=\"start\">Iniciar</string><string-array name=\"sky\"><item>Nublado</item></string-array>");
        Sheet sheet = export();
        // Four rows means the header plus start, stop and sky; stop exists only in values-ru yet
        // still gets its own row.
        assertEquals(4, sheet.getPhysicalNumberOfRows());
        Row header = sheet.getRow(0);
        // Columns are fixed per language, not taken from the folders present: values-ru is 3,
        // values 4 and values-es 5. The header still names values-et in column 6 although no such
        // folder was written.
        assertEquals("values-ru", header.getCell(3).getStringCellValue());
        assertEquals("values-et", header.getCell(6).getStringCellValue());
        Row start = sheet.getRow(1);
        assertEquals("start", start.getCell(0).getStringCellValue());
        assertEquals("Старт", start.getCell(3).getStringCellValue());
        assertEquals("Start", start.getCell(4).getStringCellValue());
        assertEquals("Iniciar", start.getCell(5).getStringCellValue());
        // Rows follow the order in which names first appear, start then stop then sky, not
        // alphabetical order.
        assertEquals("stop", sheet.getRow(2).getCell(0).getStringCellValue());
        Row sky = sheet.getRow(3);
        assertEquals("Cloudy", sky.getCell(4).getStringCellValue());
        assertEquals("Nublado", sky.getCell(5).getStringCellValue());
    }

    @Test
    public void anArrayMissingInOneLanguageKeepsTheNextLanguageInItsColumn() throws Exception {
        strings("values-ru", "<string-array name=\"sky\"><item>Облачно</item></string-array>");
        strings("values", "<string name=\"start\">Start</string>");
        strings("values-es", "<string-array name=\"sky\"><item>Nublado</item></string-array>");
        // values has no sky here, yet the sky row must still hold its Spanish item in column 5
        // rather than sliding left into column 4.
        Row sky = export().getRow(1);
        assertEquals("sky", sky.getCell(0).getStringCellValue());
        assertEquals("Nublado", sky.getCell(5).getStringCellValue());
    }
}
