/*
 * Moves translatable text between resource XML files, a JSON backup and a spreadsheet. The two
 * parse methods read string, string-array, integer-array and array elements into Entry objects,
 * skipping elements marked translatable="false" or with blank text. backupExportedStrings and
 * getBackup store and reload such a list as JSON in windows-1251. readXlsFile flattens the first
 * sheet of an .xls workbook into one string per row; getTranslatedStrings takes one language
 * column from those rows and merges consecutive array rows into single entries; parseToXml writes
 * entries back as a UTF-8 resources file. All methods are static and share only REPLACED_SYMBOLS
 * and CSV_SEPARATOR.
 */
package com.lib.service;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class XmlParser {
  
  // joins the cells of a sheet row: a control character, so that a ';' in a text stays in its field
  public static final String CSV_SEPARATOR = "\u001F";
  /**
   * Search/replacement pairs applied in order with String.replace to text read from XML: the first
   * removes the two-character sequence backslash-n, the second turns backslash-quote into a plain
   * quote, the third drops real tab characters.
   */
  public static String[][] REPLACED_SYMBOLS = {
      {"\\n", ""},
      {"\\\"", "\""},
      {"\t", ""}
      };
  private final String Tag = getClass().getName();

  /**
   * Returns entries grouped by tag kind: all string elements first, then string-array,
   * integer-array and array elements, each group in document order. Duplicate names are kept as
   * separate entries.
   */
  public static List<Entry> parseXmlFileToList(File xmlFile) throws ParserConfigurationException, IOException, SAXException {
    List<Entry> stringsList = new ArrayList<Entry>();
    
    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
    // do not resolve external entities or DTDs
    dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
    dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    dbf.setExpandEntityReferences(false);
    DocumentBuilder db = dbf.newDocumentBuilder();
    Document doc = db.parse(xmlFile);
    // Merges adjacent text nodes so each element's text is held in a single node.
    doc.getDocumentElement().normalize();
    System.out.println("Root element: " + doc.getDocumentElement().getNodeName());

    System.out.println("Get all elements by \"string\" tag...\n");
    NodeList nList = doc.getElementsByTagName("string");
    for (int temp = 0; temp < nList.getLength(); temp++) {
      Node node = nList.item(temp);
      
      // Drops elements with translatable set to anything other than "true" (ignoring case), and
      // elements whose text is only whitespace.
      if (!isNeedTranslate(node)) {
        continue;
      }
      
      // Every element that passes the filter needs a name attribute; otherwise getNamedItem
      // returns null and this line throws NullPointerException.
      String name = node.getAttributes().getNamedItem("name").getNodeValue();
      String value = node.getTextContent();
      
      // For example, the raw text Say \"hi\"<tab> becomes Say "hi" after the three replacements.
      for (String[] symbol : REPLACED_SYMBOLS) {
        value = value.replace(symbol[0], symbol[1]);
      }
      System.out.println(node.getNodeName() + " " + name + " " + value);
      stringsList.add(new Entry(node.getNodeName(), name, value));
    }
    
    System.out.println("Get all elements by \"string-array\" tag...\n");
    nList = doc.getElementsByTagName("string-array");
    addArrayNodes(stringsList, nList);
    
    System.out.println("Get all elements by \"integer-array\" tag...\n");
    nList = doc.getElementsByTagName("integer-array");
    addArrayNodes(stringsList, nList);
    
    System.out.println("Get all elements by \"array\" tag...\n");
    nList = doc.getElementsByTagName("array");
    addArrayNodes(stringsList, nList);
    
    System.out.println("\nCount of elements added: " + stringsList.size());
    
    return stringsList;
  }
  
  /**
   * Same parse as parseXmlFileToList, but keyed by the name attribute. Because arrays are added
   * after strings, an array named "x" replaces a string named "x". The map overload of
   * addArrayNodes also trims items and skips blank ones instead of applying REPLACED_SYMBOLS.
   */
  public static HashMap<String, Entry> parseXmlFileToMap(File xmlFile) throws ParserConfigurationException, IOException, SAXException {
    HashMap<String, Entry> stringsList = new HashMap<String, Entry>();
    
    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
    // do not resolve external entities or DTDs
    dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
    dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    dbf.setExpandEntityReferences(false);
    DocumentBuilder db = dbf.newDocumentBuilder();
    Document doc = db.parse(xmlFile);
    doc.getDocumentElement().normalize();
    
    System.out.println("Root element: " + doc.getDocumentElement().getNodeName());

    System.out.println("Get all elements by \"string\" tag...\n");
    NodeList nList = doc.getElementsByTagName("string");
    
    for (int temp = 0; temp < nList.getLength(); temp++) {
      Node node = nList.item(temp);
      
      if (!isNeedTranslate(node)) {
        continue;
      }
      
      String name = node.getAttributes().getNamedItem("name").getNodeValue();
      String value = node.getTextContent();
      
      for (String[] symbol : REPLACED_SYMBOLS) {
        value = value.replace(symbol[0], symbol[1]);
      }
      
      System.out.println(node.getNodeName() + " " + name + " " + value);
      // A later element with the same name overwrites the earlier entry, so the printed count can
      // be lower than the number of elements read.
      stringsList.put(name, new Entry(node.getNodeName(), name, value));
    }
    
    System.out.println("Get all elements by \"string-array\" tag...\n");
    nList = doc.getElementsByTagName("string-array");
    addArrayNodes(stringsList, nList);
    
    System.out.println("Get all elements by \"integer-array\" tag...\n");
    nList = doc.getElementsByTagName("integer-array");
    addArrayNodes(stringsList, nList);
    
    System.out.println("Get all elements by \"array\" tag...\n");
    nList = doc.getElementsByTagName("array");
    addArrayNodes(stringsList, nList);
    
    System.out.println("\nCount of elements added: " + stringsList.size());
    return stringsList;
  }

  /**
   * Adds one Entry per translatable array element, holding the text of each child node after the
   * REPLACED_SYMBOLS replacements. Unlike the map overload, every child node is kept, including
   * the whitespace text between item elements.
   */
  private static void addArrayNodes(List<Entry> stringsList, NodeList nList) {
    for (int temp = 0; temp < nList.getLength(); temp++) {
      Node arrayNode = nList.item(temp);
      
      if (!isNeedTranslate(arrayNode)) {
        continue;
      }
      
      String arrayName = arrayNode.getAttributes().getNamedItem("name").getNodeValue();
      // getChildNodes returns text nodes as well as item elements, so the list holds one value per
      // child node of either kind.
      NodeList childe = arrayNode.getChildNodes();
      System.out.print(arrayNode.getNodeName() + " " + arrayName);
      List<String> items = new ArrayList<String>();
      
      for (int itemIndex = 0; itemIndex < childe.getLength(); itemIndex++) {
        String itemValue = childe.item(itemIndex).getTextContent();
        
        for (String[] symbol : REPLACED_SYMBOLS) {
          itemValue = itemValue.replace(symbol[0], symbol[1]);
        }
        
        System.out.print(itemValue);
        items.add(itemValue);
      }
      System.out.println("Added childes elements of array: " + items.size());
      
      stringsList.add(new Entry(arrayNode.getNodeName(), arrayName, items));
    }
  }
  
  /**
   * Adds one Entry per translatable array element under its name. Each child's text is trimmed,
   * and empty results are skipped. For `<item> a </item>` plus surrounding indentation, this gives
   * exactly one item, "a".
   */
  private static void addArrayNodes(HashMap<String, Entry> stringsList, NodeList nList) {
    for (int temp = 0; temp < nList.getLength(); temp++) {
      Node arrayNode = nList.item(temp);
      
      if (!isNeedTranslate(arrayNode)) {
        continue;
      }
      
      String arrayName = arrayNode.getAttributes().getNamedItem("name").getNodeValue();
      NodeList childe = arrayNode.getChildNodes();
      System.out.print(arrayNode.getNodeName() + " " + arrayName);
      List<String> items = new ArrayList<String>();
      
      for (int itemIndex = 0; itemIndex < childe.getLength(); itemIndex++) {
        String itemValue = childe.item(itemIndex).getTextContent().trim();
        
        if (itemValue.isEmpty()) {
          continue;
        }
        
        System.out.print(itemValue);
        items.add(itemValue);
      }
      System.out.println();
      
      stringsList.put(arrayName, new Entry(arrayNode.getNodeName(), arrayName, items));
    }
  }
  
  /**
   * Decides whether an element is exported. For example, no translatable attribute with text
   * "Hello" gives true; translatable="false" gives false; translatable="yes" also gives false; any
   * element whose text is only whitespace gives false whatever the attribute says.
   */
  private static boolean isNeedTranslate(Node node) {
    boolean isNeedTranslate = true;
    Node translatable = node.getAttributes().getNamedItem("translatable");
    String translatableValue = translatable != null ? translatable.getNodeValue() : "";
    
    // An absent or empty attribute keeps the default of true. Boolean.parseBoolean never throws:
    // it returns true only for "true" in any case.
    if (translatableValue != null && !translatableValue.isEmpty()) {
      try {
        isNeedTranslate = Boolean.parseBoolean(translatableValue);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    
    // Applied last, so blank text overrides even translatable="true".
    isNeedTranslate = node.getTextContent().trim().isEmpty() ? false : isNeedTranslate; 
    
    return isNeedTranslate;
  }

  /**
   * Writes the list as JSON to default_values_backup.txt in outPath, replacing any existing file.
   * The method returns true when it completes and otherwise throws IOException. getBackup must
   * read the file with the same charset.
   */
  public static boolean backupExportedStrings(String outPath, List<Entry> stringList) throws IOException {
    File backupDir = new File(outPath);
    
    if (!backupDir.exists()) {
      // mkdir creates only the last directory level, so the parent of outPath must already exist
      // for the file to be opened.
      backupDir.mkdir();
    }

    File backupFile = new File(outPath, "default_values_backup.txt");
    
    if (backupFile.exists()) {
      backupFile.delete();
    }
    
    FileOutputStream fos;
    fos = new FileOutputStream(backupFile);
    String json = new Gson().toJson(stringList);
    // getBytes with a charset name replaces characters that windows-1251 cannot encode with a
    // substitute byte, so such characters do not survive a reload.
    fos.write(json.getBytes("windows-1251"));
    fos.flush();
    fos.close();
    
    return true;
  }

  /**
   * Returns null when the backup file is missing or unreadable, when reading fails, when the file
   * is empty, or when Gson yields null. Callers must handle a null result.
   */
  public static List<Entry> getBackup(String outPath) {
    List<Entry> entries = null;
    File backupFile = new File(outPath, "default_values_backup.txt");
    
    if (backupFile.exists() && backupFile.canRead()) {
      String result = "";
      
      try {
        byte[] bytes = Files.readAllBytes(Paths.get(backupFile.getAbsolutePath()));
        result = new String(bytes, "windows-1251");
      } catch (IOException e) {
        e.printStackTrace();
      }
      
      if (!result.isEmpty()) {
        // The anonymous TypeToken subclass carries the generic List<Entry> type, so Gson builds
        // Entry objects instead of generic maps.
        entries = new Gson().fromJson(result, new TypeToken<List<Entry>>(){}.getType());
        
        if (entries != null) {
          System.out.println("Backup loaded " + entries.size() + " items");
        } else {
          System.out.println("Backup file is empty ");
          
        }
      } else {
        System.out.println("Backup file is empty ");
      }
    } else {
      System.out.println("Backup file is not exist ");
    }
    return entries;
  }

  /**
   * Row 0 of the sheet is the header, and its cell matching language picks the column. Each later
   * row is read as name, type and then per-language text. Returns an empty list when the sheet is
   * unreadable or no header matches.
   */
  public static List<Entry> getTranslatedStrings(File importedFile, String language) {
    List<Entry> entries = new ArrayList<>();
    int languageColumn = -1;
    String type = "";
    String name = "";
    List<String> arrayItems = new ArrayList<>();
    
    String[] importedStrings = readXlsFile(importedFile);
    
    if (importedStrings != null && importedStrings.length != 0) {
      String filedNames[] = importedStrings[0].split(CSV_SEPARATOR);
      System.out.println("Search column for language " + language);
      
      for (int i = 0; i < filedNames.length; i++) {
        System.out.println("field " + i + " value is " + filedNames[i]);
        
        // The loop does not break, so if two header cells match, the last one wins.
        if (language.equals(filedNames[i].trim())) {
          System.out.println("Need column is found. Index = " + i);
          languageColumn = i;
        }
      }
    }
    
    if (importedStrings != null && importedStrings.length != 0 && languageColumn != -1) {
      System.out.println("Convert import strings to Entry. Count of strings: " + importedStrings.length);
      
      // start from 1 row
      for (int i = 1; i < importedStrings.length; i++) {
        // split drops trailing empty fields. A row whose language cell is blank and is the last
        // filled cell is therefore shorter than languageColumn + 1, and it takes the "Error. Field
        // is epsent." branch.
        String[] values = importedStrings[i].split(CSV_SEPARATOR);
        
        if((values == null) || (values.length == 0)) {
          continue;
        }
        
        try {
          // a new name or a non-array row ends the pending array
          if (!values[1].trim().contains("array") || !name.equals(values[0].trim())) {
            // Worked trace for rows (colors, string-array, Red), (colors, string-array, Green),
            // (title, string, Hi). Row 1 has a new name and flushes nothing, because getArrayEntry
            // returns null while no items are pending. Row 2 continues the array. Row 3 is not an
            // array, so it flushes colors with [Red, Green] before adding title.
            Entry arrayEntry = getArrayEntry(arrayItems, name, type); 
            
            if (arrayEntry != null) {
              entries.add(arrayEntry);
            }
          }

          name = values[0].trim();
          type = values[1].trim();
          
          if (type.contains("array")) {
            // languageColumn is at least 0 here, so only the upper bound needs checking.
            if (languageColumn < values.length) {
              String value = values[languageColumn].trim();
              System.out.println("Add array item " + value + " to array items for array with name = " + name);
              arrayItems.add(value);
            } else {
              System.out.println("Error. Field is epsent.");
            }
          } else {
            if (languageColumn < values.length) {
              String value = values[languageColumn].trim();
              System.out.println("Add string with name = " + name + " to list.");
              entries.add(new Entry(type, name, value));
            } else {
              System.out.println("Error. Field is epsent.");
            }
          }
        } catch (ArrayIndexOutOfBoundsException e) {
          // Reached when a row has fewer than two fields. The row is skipped, and name and type
          // keep their values from the previous row.
          System.out.println("Error in " + i + " elements. ");
        }
      }
    }
    // Rows of an array that ends the sheet are never followed by a flushing row, so they are
    // turned into an entry here.
    if (type.contains("array")) {
      Entry arrayEntry = getArrayEntry(arrayItems, name, type); 
      
      if (arrayEntry != null) {
        entries.add(arrayEntry);
      }
    }
    return entries;
  }

  /**
   * Builds one array entry from the pending items and empties the shared buffer. Returns null when
   * there are no items, or when the name or type is empty, as before the first row.
   */
  private static Entry getArrayEntry(List<String> arrayItems, String name, String type) {
    Entry arrayEntry = null;
    
    if (arrayItems != null && arrayItems.size() != 0 && !name.isEmpty() && !type.isEmpty()) {
      System.out.println("Add array " + type + " with name = " + name + " to list. Count of items: " + arrayItems.size());
      // The entry gets its own copy because arrayItems is cleared next and reused by
      // getTranslatedStrings for the following array.
      arrayEntry = new Entry(type, name, new ArrayList<>(arrayItems)); 
      arrayItems.clear();
    }
    return arrayEntry;
  }

  /**
   * Reads a text file as windows-1251 and returns its lines. Returns null for a null, missing or
   * unreadable file, a read failure, or content with no non-empty line.
   */
  public static String[] loadImportFile(File importFile) {
    String[] importedStrings = null;
    
    if (importFile != null && importFile.exists() && importFile.canRead()) {
      String result = "";

      try {
        byte[] bytes = Files.readAllBytes(Paths.get(importFile.getAbsolutePath()));
        result = new String(bytes, "windows-1251");
      } catch (IOException e) {
        e.printStackTrace();
      }
      
      if (!result.isEmpty()) {
        // For example, content of only "\n" splits to a zero-length array, because split removes
        // trailing empty strings; the check below then turns that into null.
        importedStrings = result.split("\n");
        System.out.println("Number of row in import file: " + importedStrings.length);
        
        if (importedStrings == null || importedStrings.length == 0) {
          System.out.println("Import file is empty or corrupted.");
          importedStrings = null;
        }
      } else {
        System.out.println("Import file is empty.");
      }
    }
    
    return importedStrings;
  }

  /**
   * Overwrites outFile with a resources document in UTF-8. Arrays are written with one item
   * element per value, and strings are written either escaped or, when they contain one of the
   * listed HTML tags, inside CDATA. Null entries are skipped. I/O errors are printed, not thrown.
   */
  public static void parseToXml(File outFile, List<Entry> entries) {
    if (outFile != null) {
      
      if (outFile.exists()) {
        outFile.delete();
      }
      
      FileOutputStream fos;
      
      try {
        fos = new FileOutputStream(outFile);
        fos.write(("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n").getBytes(StandardCharsets.UTF_8));
        fos.write(("<resources>\n").getBytes(StandardCharsets.UTF_8));

        for (Entry entry : entries) {
          
          if (entry == null) {
            continue;
          }
          
          if(entry.getType().contains("array")) {
            
            if (entry.getType().equals("array")) {
              // This changes the caller's Entry object, not just the output, so a bare "array"
              // entry is written and afterwards kept as "string-array".
              entry.setType("string-array");
            }
            
            fos.write(("\t<" + entry.getType() + " name=\"" + entry.getTag() + "\">\n").getBytes(StandardCharsets.UTF_8));
            
            for (String item : entry.getItems()) {
              // The ampersand is escaped before "<", so the "&" produced by "&lt;" is not escaped
              // again. For example, A & <b> becomes A &amp; &lt;b>. Quotes and apostrophes are
              // given a backslash rather than turned into XML entities.
              fos.write(("\t\t<item>" + item.replace("&", "&amp;").replace("<", "&lt;").replace("'", "\\'").replace("\"", "\\\"") + "</item>\n").getBytes(StandardCharsets.UTF_8));
            }
            fos.write(("\t</" + entry.getType() + ">\n").getBytes(StandardCharsets.UTF_8));
          } else {
            
            // Plain substring match on exact tag spellings. For example, "<br>" selects CDATA,
            // while "<b>" or "<br/>" does not and is escaped instead.
            if (entry.getText().contains("<br>") ||
                entry.getText().contains("<u>") ||
                entry.getText().contains("<h5>") ||
                entry.getText().contains("<h1>") ||
                entry.getText().contains("<h2>") ||
                entry.getText().contains("<h3>") ||
                entry.getText().contains("<h4>") ||
                entry.getText().contains("<href>") ||
                entry.getText().contains("<ul>") ||
                entry.getText().contains("<a>") ||
                entry.getText().contains("<font ") ||
                entry.getText().contains("</font>")) {
              
              // Inside CDATA, "&" and "<" stay literal; only quotes and apostrophes get a
              // backslash.
              fos.write(("\t<string name=\"" + entry.getTag() + "\"><![CDATA[" + entry.getText().replace("'", "\\'").replace("\"", "\\\"") + "]]></string>\n").getBytes(StandardCharsets.UTF_8));
            } else {
              
              fos.write(("\t<string name=\"" + entry.getTag() + "\">" + entry.getText().replace("&", "&amp;").replace("<", "&lt;").replace("'", "\\'").replace("\"", "\\\"") + "</string>\n").getBytes(StandardCharsets.UTF_8));
            }
          }
        } 
        fos.write(("</resources>\n").getBytes(StandardCharsets.UTF_8));
        fos.flush();
        fos.close();
      } catch (FileNotFoundException e1) {
        e1.printStackTrace();
      } catch (UnsupportedEncodingException e) {
        e.printStackTrace();
      } catch (IOException e1) {
        e1.printStackTrace();
      }
    } else {
      System.out.println("Import faluire. Can't open file to write xml");
    }
  }
  
  /**
   * Reads only the first sheet of an .xls workbook and returns one string per row, with cells
   * joined by CSV_SEPARATOR and each cell's value placed at its column index. Only numeric and
   * string cells contribute text. Returns null when nothing was read; after an exception, it
   * returns the rows read up to that point.
   */
  public static String[] readXlsFile(File importFile) {
    FileInputStream file = null;
    HSSFWorkbook workbook = null;
    String result = "";
    
    try {
      file = new FileInputStream(importFile);
      workbook = new HSSFWorkbook(file);
      HSSFSheet sheet = workbook.getSheetAt(0);
      Iterator<Row> rowIterator = sheet.iterator();

      while (rowIterator.hasNext()) {
        Row row = rowIterator.next();
        Iterator<Cell> cellIterator = row.cellIterator();
        String rowString = "";
        int lastColumn = -1;
        
        while (cellIterator.hasNext()) {
          Cell cell = cellIterator.next();
          
          // Adds one separator per column from the previous cell up to this one, except before
          // column 0, so gaps keep their positions. For example, cells at columns 0 and 3 give
          // a␟␟␟d, and a first cell at column 2 gives ␟␟c, which splits to index 2.
          for (int column = lastColumn + 1; column <= cell.getColumnIndex(); column++) {
            if (column > 0) {
              rowString += CSV_SEPARATOR;
            }
          }
          lastColumn = cell.getColumnIndex();
          
          if (cell.getCellType() == CellType.NUMERIC) {
            double number = cell.getNumericCellValue();
            // Whole numbers lose the ".0": 3.0 becomes "3" and 2.5 stays "2.5". The infinity check
            // is needed because Math.rint(Infinity) equals Infinity, and a long cast would clamp
            // it.
            rowString += (number == Math.rint(number) && !Double.isInfinite(number)) ? String.valueOf((long) number) : String.valueOf(number);
          } else if (cell.getCellType() == CellType.STRING) {
            rowString += cell.getStringCellValue();
          }
        }
        System.out.println("Loaded string: " + rowString);
        // Each row ends with separator plus newline, and the final split uses that pair, so a line
        // break inside a cell's text does not split the row.
        result += rowString + CSV_SEPARATOR + "\n";
      }
      file.close();
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      try {
        if (workbook != null) {
          workbook.close();
        }
        if (file != null) {
          file.close();
        }
      } catch (IOException e) {
        e.printStackTrace();
      }
    }

    // The split drops the trailing empty string after the last row's terminator, so the array
    // holds exactly one element per sheet row.
    return (result != null && !result.isEmpty()) ? result.split(CSV_SEPARATOR + "\n") : null;
  }

  
}
