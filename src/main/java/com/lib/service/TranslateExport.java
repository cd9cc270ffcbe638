/*
 * Exports string resources that still need translating into a spreadsheet. It reads strings.xml
 * from each folder under the working directory's src/main/res in VALUES_FOLDERS order. The first
 * folder becomes the source entry list and is backed up, and each later one becomes a tag-keyed
 * map. Every source entry becomes a semicolon-separated row of name, type, index and one value per
 * folder. Rows missing any translation, or whose source changed since the previous backup, are
 * written to export/values.xls under a bold header row, and array resources expand to one row per
 * non-empty item.
 */
package com.lib.service;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.xml.sax.SAXException;

public class TranslateExport {

    public static final String EXPORT_FORMAT = ".xls";
    public static String[] VALUES_FOLDERS = {"values-ru", "values", "values-es", "values-et"};
    /**
     * These folder paths are appended to the project root, which is the JVM's working directory.
     */
    public static String stringPath = "/src/main/res/";
    public static String TEMP_FOLDER = "/backups/";
    public static String IMPORT_FOLDER = "/import/";
    public static String EXPORT_FOLDER = "/export/";
    /**
     * Source entries taken from the first folder in VALUES_FOLDERS.
     */
    private static List<Entry> entries;
    /**
     * One map per later folder, in VALUES_FOLDERS order, so list position decides the spreadsheet
     * column; an empty placeholder map keeps positions aligned when a folder or file is absent or
     * fails to parse.
     */
    private static List<HashMap<String, Entry>> maps;
    /**
     * Entries saved by the previous run, loaded before the new backup overwrites them so that
     * changed source texts can be detected.
     */
    private static List<Entry> backup;

    public static void main(String[] args) {

        System.out.println("Get string files to convert:");
        String projectRoot = System.getProperty("user.dir");
        System.out.println("Project root directory: " + projectRoot);

        maps = new ArrayList<>();
        File file = null;
        int index = 0;
        // index 0 is the source folder; for each later folder exactly one map is added.
        for (String s : VALUES_FOLDERS) {
            file = null;
            File currentFolder = new File(projectRoot + stringPath + s);
            if (currentFolder.exists() && currentFolder.isDirectory()) {
                File[] strings = currentFolder.listFiles();
                for (File string : strings) {
                    if (string.getName().equals("strings.xml")) {
                        System.out.println("Found string values resource: " + string.getAbsolutePath());
                        file = string;
                    }
                }
                if (file != null && file.exists()) {

                    try {
                        if (index == 0) {
                            entries = XmlParser.parseXmlFileToList(file);
                            if (entries != null && entries.size() != 0) {
                                // Order matters: the old backup is loaded first, and only then
                                // replaced by the current entries.
                                backup = XmlParser.getBackup(projectRoot + TEMP_FOLDER);
                                XmlParser.backupExportedStrings(projectRoot + TEMP_FOLDER, entries);
                            }
                        } else {
                            maps.add(XmlParser.parseXmlFileToMap(file));
                        }
                    } catch (ParserConfigurationException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (SAXException e) {
                        e.printStackTrace();
                    }
                    // After a parse failure no map was added, so maps.size() is one short of index
                    // and an empty map fills the gap, e.g. index 2 with only one map so far.
                    if (index != 0 && maps.size() < index) {
                        maps.add(new HashMap<>());
                    }

                } else if (index != 0) {
                    System.out.println("File string.xml with " + s + " in " + currentFolder.getAbsolutePath() + " is epsent. Add empty map.");
                    maps.add(new HashMap<>());
                }
            } else if (index != 0) {
                System.out.println("Folder " + currentFolder.getAbsolutePath() + " is epsent. Add empty map.");
                maps.add(new HashMap<>());
            }
            index++;
        }

        // Nothing is exported when the source list is missing or empty.
        if (entries != null && entries.size() != 0 && maps != null && maps.size() != 0) {

            // With the default folders this reads
            // name;type;index;values-ru;values;values-es;values-et, and its split gives the
            // first-row cells.
            String header = "name" + ";" + "type" + ";" + "index";
            for (String s : VALUES_FOLDERS) {
                if (!header.isEmpty()) {
                    header += ";";
                }
                header += s;
            }
            System.out.println(header);

            File exportDir = new File(projectRoot + EXPORT_FOLDER);
            if (!exportDir.exists()) {
                exportDir.mkdir();
            }

            File xlsx = new File(exportDir.getAbsolutePath(), "values" + ".xls");
            Workbook workbook = new HSSFWorkbook();
            Sheet sheet = workbook.createSheet();
            int rowId = 0, index2 = 0, childCount = 1;
            Row row = sheet.createRow(rowId);
            CellStyle rowStyle = workbook.createCellStyle();
            Font font = workbook.createFont();
            font.setBold(true);
            font.setColor(HSSFColor.HSSFColorPredefined.BLUE.getIndex());
            rowStyle.setFont(font);
            CellStyle alignmentStyle = workbook.createCellStyle();
            alignmentStyle.setWrapText(true);
            String[] tmp = header.split(";");
            if (tmp != null) {
                for (int i = 0; i < tmp.length; i++) {
                    // The three key columns are narrower than the per-language text columns; POI
                    // widths are in 1/256 of a character.
                    if (i < 3) {
                        sheet.setColumnWidth(i, 6000);
                    } else {
                        sheet.setColumnWidth(i, 12000);
                    }
                    Cell cell = row.createCell(i);
                    cell.setCellValue(tmp[i]);
                    cell.setCellStyle(rowStyle);
                }
            }

            // Data rows start below the header row.
            int row2 = 1;

            for (int i = 0; i < entries.size(); i++) {
                Entry entry = entries.get(i);
                // translated starts true and is cleared by any language lacking the entry; array
                // is decided by the type here, while Entry keys its item list on the tag.
                boolean translated = true, array = entry.getType().contains("array");
                String tmpString = "";
                List<String> childes = null;
                // Each non-empty source item becomes its own row string numbered from childCount,
                // so numbering skips blanks, e.g. items "A", "", "B" get indexes 1 and 2.
                if (array) {
                    childes = new ArrayList<>();
                    for (; index2 < entry.getItems().size(); index2++) {
                        String item = entry.getItems().get(index2).trim().replace("\n", "");
                        if (!item.isEmpty()) {
                            childes.add(entry.getTag() + ";" + entry.getType() + ";" + childCount + ";" + item + ";");
                            childCount++;
                        }
                    }
                } else {
                    // Plain strings always use index 1.
                    tmpString = entry.getTag() + ";" + entry.getType() + ";" + 1 + ";" + entry.getText() + ";";
                }
                // Each map appends one column in folder order, e.g. source text "A", "B" in the
                // values map and no entry in the other two maps give "tag;string;1;A;B;;;" with
                // translated false.
                for (HashMap<String, Entry> map : maps) {
                    if (map != null && map.containsKey(entry.getTag())) {
                        boolean valueArray = map.get(entry.getTag()).getType().contains("array");
                        String value = "";
                        if (valueArray) {
                            if (((Entry) map.get(entry.getTag())).getItems().size() != 0) {
                                System.out.println("Array name tag: " + entry.getTag() + " default array size = " + childes.size() + " map size = " + ((Entry) map.get(entry.getTag())).getItems().size());
                                ArrayList<String> list = (ArrayList<String>) ((Entry) map.get(entry.getTag())).getItems();
                                // Blank translated items are removed back to front so each removal
                                // does not shift the indexes still to visit.
                                for (int j = list.size() - 1; j >= 0; j--) {
                                    if (list.get(j).trim().isEmpty()) {
                                        list.remove(j);
                                    }
                                }
                                ((Entry) map.get(entry.getTag())).setItems(list);
                                // append each translated item to the matching default row
                                for (int j = 0; j < list.size(); j++) {
                                    // Translated item j goes onto source row j, both counted after
                                    // blanks are dropped; translated items beyond the number of
                                    // source rows are ignored.
                                    String item = list.get(j).trim().replace("\n", "");
                                    if (!item.isEmpty() && childes != null && j < childes.size()) {
                                        childes.set(j, childes.get(j) + item + ";");
                                    }
                                }
                            } else {
                                translated = false;
                            }
                        } else {
                            value = ((Entry) map.get(entry.getTag())).getText();
                        }
                        // For arrays the row block is rebuilt from all children joined by ";\n",
                        // so it can later be split back into separate rows.
                        if (valueArray) {
                            if (childes != null) {
                                tmpString = "";
                                for (String child : childes) {
                                    tmpString += child + ";\n";
                                }
                            }
                        } else if (!value.isEmpty()) {
                            tmpString += value + ";";
                        } else {
                            tmpString += ";";
                            translated = false;
                        }
                    } else {
                        // A missing tag adds one empty cell, either to the plain row or to every
                        // child row of an array.
                        if (childes == null) {
                            tmpString += ";";
                        } else {
                            childes.replaceAll(child -> child + ";");
                            tmpString = "";
                            for (String child : childes) {
                                tmpString += child + ";\n";
                            }
                        }
                        translated = false;
                    }
                }
                String backupString = "";
                // an already translated entry is exported again if it changed since the last backup
                if (translated) {
                    // Only the first backup entry with the same tag is compared; with no backup, a
                    // fully translated entry is skipped.
                    if (backup != null && backup.size() != 0) {
                        for (Entry entry1 : backup) {
                            if (entry1.getTag().equals(entry.getTag())) {
                                if (entry1.getType().contains("array")) {
                                    List<String> childes2 = null;
                                    // A changed array is exported again with only its source
                                    // columns, renumbered from 1, so the old translations are not
                                    // carried over.
                                    if (!entry1.itemsEqual(entry.getItems())) {
                                        childes2 = new ArrayList<>();
                                        childCount = 1;
                                        for (int j = 0; j < entry.getItems().size(); j++) {
                                            String item = entry.getItems().get(j).trim().replace("\n", "");
                                            if (!item.isEmpty()) {
                                                childes2.add(entry.getTag() + ";" + entry.getType() + ";" + childCount + ";" + item + ";");
                                                childCount++;
                                            }
                                        }
                                        translated = false;
                                        for (String s : childes2) {
                                            backupString += s + ";\n";
                                        }
                                        tmpString = backupString;
                                    }
                                } else {
                                    // A changed plain string likewise drops its translated
                                    // columns.
                                    if (!entry1.getText().equals(entry.getText())) {
                                        tmpString = entry.getTag() + ";" + entry.getType() + ";" + 1 + ";" + entry.getText() + ";";
                                        translated = false;
                                    }
                                }
                                break;
                            }
                        }
                    }
                }

                System.out.println(tmpString + " - Translated: " + translated);

                // Fully translated, unchanged entries produce no row.
                if (!translated && sheet != null) {

                    if (!array) {
                        int cellId = 0;
                        // String.split drops trailing empty strings, so empty trailing language
                        // cells are not created.
                        String[] tmp2 = tmpString.split(";");
                        if (tmp2 != null) {
                            Row row3 = sheet.createRow(row2);
                            row2++;
                            for (String s : tmp2) {
                                Cell cell = row3.createCell(cellId);
                                cell.setCellStyle(alignmentStyle);
                                cell.setCellValue(s);
                                cellId++;
                            }
                        }
                    } else {
                        String toXls = tmpString;
                        System.out.println("Convert array string to xls: " + toXls);
                        System.out.println("Rows contains enter: " + toXls.contains("\n"));
                        // Each child ends with ";" and was joined with ";\n", so splitting on
                        // ";\n" restores one string per item row.
                        String[] childs = toXls.split(";\n");
                        System.out.println("Rows size: " + childs.length);
                        if (childs != null) {
                            for (String section2 : childs) {
                                System.out.println("string to xls: " + section2);
                                String[] tmp2 = section2.split(";");
                                int cellId2 = 0;
                                System.out.println("Create row num =  " + row2);
                                Row row3 = sheet.createRow(row2);
                                row2++;
                                if (tmp2 != null) {
                                    for (String s : tmp2) {
                                        System.out.println("Create col num =  " + cellId2);
                                        Cell cell = row3.createCell(cellId2);
                                        cell.setCellStyle(alignmentStyle);
                                        cell.setCellValue(s);
                                        cellId2++;
                                    }
                                }
                            }
                        }
                    }
                }
                // Reset so the next array reads items from 0 and numbers from 1; the backup branch
                // may also have reset childCount.
                index2 = 0;
                childCount = 1;

            }

            if (sheet != null) {
                try {
                    System.out.println("Write Excel file " + xlsx.getAbsolutePath());
                    // try-with-resources closes the stream, and the finally closes the workbook
                    // even if writing fails.
                    try (FileOutputStream out = new FileOutputStream(xlsx)) {
                        workbook.write(out);
                    } finally {
                        workbook.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns an array as long as the whole list, with the non-empty items stripped of newlines
     * and packed at the front; skipped blanks leave null slots at the end, e.g. ["a", " ", "b"]
     * gives ["a", "b", null].
     */
    private static String[] getArrayAsString(List<String> items) {
        String[] tmp = new String[items.size()];
        System.out.println("Childes elements count: " + items.size());
        int tmpSize = 0;
        for (String item : items) {
            if (!item.trim().isEmpty()) {
                tmp[tmpSize] = item.replace("\n", "");
                tmpSize++;
            }
        }
        return tmp;
    }
}
