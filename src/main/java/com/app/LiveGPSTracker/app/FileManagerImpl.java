/*
 * Writes KML track files into a tracks directory, repairs or rejects finished tracks, and packs
 * good ones into numbered zip archives together with group, waypoint, photo and text files.
 * Recording runs CreateFileStream, then OpenFileSection and CloseFileSection around each run of
 * coordinates, then CloseFileStream, and each of these adds its byte count to the FILE_SIZE
 * preference. PackInZip validates each .kml, moves empty ones under BadTracks and zips the rest
 * into ToSend, with GetNextFileIndex choosing each trackN number. The class also manages
 * append-mode log files capped at 1 MiB.
 */
package com.app.LiveGPSTracker.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;

import androidx.preference.PreferenceManager;

import com.app.LiveGPSTracker.R;
import com.lib.logger.Logger;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class FileManagerImpl{
	/**
	 * Static, so every instance uses the context from the most recent two-argument construction,
	 * including instances made with the no-argument constructor.
	 */
	private static Context context;
	/**
	 * Paths are built by string concatenation (dirpath + "track.kml"), so this must end with a
	 * path separator.
	 */
	private String dirpath;

	public static final String FILE_SIZE = "file_size";
	/**
	 * Results of CheckFileCorrectness: FILE_OK when at least one coordinates block has non-blank
	 * text, FILE_EMPTY when the file is empty or every block is blank.
	 */
	public static final int FILE_OK = 1;
	public static final int FILE_EMPTY = 2;
	public static final int FILE_BAD_WITH_COORDS = 3;
	
	private static final String Tag = "LGTA_FileManager";
	
	public FileManagerImpl( Context _context, String track_dir) {
		context = _context; 
		dirpath = track_dir;
	}	
	/**
	 * Leaves dirpath null; only methods that take their own paths, or use only the shared context,
	 * work on such an instance.
	 */
	public FileManagerImpl() {
		
	}	
	/**
	 * Returns true only if at least one track was zipped and its sources deleted; a failed zip
	 * leaves the track and its extras in place for a later pass.
	 */
	public boolean PackInZip() {
		int i = 0;
		int file_state = -1;
		File dir = new File(dirpath);
		boolean ready_to_pack;
		// listFiles returns null when the directory is missing, which makes the length read below
		// throw the NullPointerException handled at the end.
		File[] kml_files = dir.listFiles( new FileFilterImpl("kml"));
		File[] jpg_files = dir.listFiles( new FileFilterImpl("jpg"));
		File[] txt_files = dir.listFiles( new FileFilterImpl("txt"));
		try{
			// Slot layout: track, group.txt, points.wpt, each jpg, one skipped slot, then each txt
			// except group.txt. With 2 jpg and 3 txt (one being group.txt) that is 1+1+1+2+1+2 = 8
			// = 2+3+3.
			String filenames[] = new String[ jpg_files.length + txt_files.length + 3];
			Compress zip;
			zip = new Compress();
			// Sorting by path makes the tracks pack in name order, so the zip numbers follow that
			// order.
			Arrays.sort(kml_files);
			for (File file : kml_files) {
				// The same array is reused for every track, so entries from the previous track
				// must be cleared.
				Arrays.fill(filenames, null);
				Logger.v("GPSServise", "Pack zip "+String.valueOf(i), false);
				// Validation can rewrite the file to add missing closing tags before it is zipped.
				file_state = CheckFileCorrectness(file);
				if(file_state == FILE_OK) { 				
					// Each good track is renamed to track.kml before packing, so every archive
					// carries its track under that one name.
					if(!"track.kml".equalsIgnoreCase(file.getName())){
						Logger.i(Tag, "Rename file first: " + file.getName(), false);
						String new_file = dirpath + "track.kml";
						if( file.renameTo( new File( new_file))){
							filenames[0] = new_file;
							file = new File( new_file );
				            Logger.i(Tag, "File was renamed: " + file.getName(), false);
						}else{
				            Logger.i(Tag, "File was not renamed: " + file.getName(), false);
						}
					}else{
						filenames[0] = dirpath + file.getName();
						Logger.i(Tag, "Pack " + dirpath +file.getName(), false);						
					}
					
					// group.txt goes into every archive made in this pass; it is deleted only
					// after the loop.
					File inFile = new File(dirpath + "group.txt");
					int k = 1;
					boolean has_points = false;
					if( inFile.exists()) {
						filenames[k] = dirpath + inFile.getName();
						k++;
					}					
					// From here inFile names points.wpt, so the deletion after a successful zip
					// removes points.wpt, not group.txt. Photos and text notes are packed only
					// when points.wpt exists.
					inFile = new File(dirpath + "points.wpt");
					if( inFile.exists() ) {
						has_points = true;
						filenames[k] = dirpath + inFile.getName();
						k++;
						for (File file2 : jpg_files) {
							filenames[k] = dirpath + file2.getName();
							k++;
						}
						k++;
						for (File file2 : txt_files) {
							if(!file2.getName().equals("group.txt")){
								filenames[k] = dirpath + file2.getName();
								k++;
							}
						}
					}
					// Returns -1 when ToSend cannot be listed; the track is then neither zipped
					// nor deleted.
					int track_num = GetNextFileIndex("zip", dirpath + "ToSend");
					if( track_num >= 0) {					
						zip.SetFileNames(filenames, dirpath + "ToSend"+"/track"+ String.valueOf(track_num) +".zip");
						ready_to_pack = zip.zip();
						
						// Sources are deleted only after the archive was written, and i counts the
						// tracks packed.
						if( ready_to_pack ){
							if( file.exists() ) {
								if( file.delete() ) {
									Logger.e(Tag, "file " + file.getPath() + "was delete", false);
								}else{
									Logger.e(Tag, "file " + file.getPath() + "was not delete", false);
								}
							}

							if( inFile.exists() ) {
								if( inFile.delete() ) {
									Logger.e(Tag, "file " + inFile.getPath() + "was delete", false);
								}else{
									Logger.e(Tag, "file " + inFile.getPath() + "was not delete", false);
								}
							}
							
							if( has_points ) for (File file2 : jpg_files) {
								if( file2.delete() ) {
									Logger.e(Tag, "file " + file2.getPath() + "was delete", false);
								}else{
									Logger.e(Tag, "file " + file2.getPath() + "was not delete", false);
								}
							}
							
							if( has_points ) for (File file2 : txt_files) {
								if(!file2.getName().equals("group.txt")){
									if( file2.delete() ) {
										Logger.e(Tag, "file " + file2.getPath() + "was delete", false);
									}else{
										Logger.e(Tag, "file " + file2.getPath() + "was not delete", false);
									}
								}
							}
							i++;
						}
					}
					
				}else if( file_state == FILE_EMPTY ){
					// An empty track is moved, not deleted, into BadTracks/<value of the
					// tracks-name preference>/trackN.kml.
					SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
					Resources res = context.getResources();
					String bad_dir_path = dirpath + "BadTracks/"+ sp.getString(res.getString(R.string.pref_tracksname),"");
					File bad_dir = new File( bad_dir_path );
					if (!bad_dir.exists()) {
						Logger.i(Tag, "!bad_dir.exists(). create", false);
						bad_dir.mkdirs();
					}
					int track_num = GetNextFileIndex("kml",bad_dir_path);
					if( track_num >= 0) {
						File bad_file = new File( bad_dir_path + "/track" + String.valueOf(track_num) + ".kml");
						if( file.renameTo( bad_file ) ){
	            			Logger.i(Tag, "File "+bad_file.getAbsolutePath()+"was moved successfull", false);
	            		}else{
	            			Logger.i(Tag, "File "+bad_file.getAbsolutePath()+"moved failed", false);
	            		}				
					}					
				}
			}
			// Removed once after every track has been handled, whether or not any zip succeeded.
			File inFile = new File(dirpath + "group.txt");
			if( inFile.exists() ) {
				inFile.delete();
			}
			// i == 0 covers an empty directory as well as one where every track was empty or
			// failed to zip.
			if( i == 0 ) { 
				Logger.v(Tag, "Nothing to Pack", false); 
				return false;
			}
			Logger.v(Tag, "Packed", false);
			return true;
		}catch(NullPointerException e) {
			Logger.e(Tag, "NullPointerException PackAndSend", e, false);
			return false;
		}
	}
	/**
	 * Scans each <coordinates> block, counts blank ones and, when a block lacks its closing tag,
	 * writes the missing closing tags back into the file. Returns FILE_EMPTY when the text is
	 * empty or every block is blank, else FILE_OK.
	 */
	private int CheckFileCorrectness( File file){
		int file_state = FILE_OK;
		String file_text = "";
		try {
			// A read failure leaves the text empty, which makes the file FILE_EMPTY.
			file_text = readFileAsString(file.getPath());
		} catch (IOException e) {
			Logger.e(Tag, "", e, false);
		}
		if( file_text.length() <= 0 ){
			file_state = FILE_EMPTY;
		}
		if( file_state == FILE_OK ){
			int coor_number = 0, bad_tag_number = 0, coordinates_position=0;
			String sub_str;
			FileOutputStream fout;
			while(true){
				coordinates_position = file_text.indexOf("<coordinates>",coordinates_position);
				if( coordinates_position != -1 ){	
					coor_number++;
					// Moves to the tag's '>' character: a tag found at 100 gives 112, so the block
					// text starts at 113.
					coordinates_position += 12;
					int coordinates_close_position = file_text.indexOf("</coordinates>", coordinates_position);
					// A block counts as closed only if its closing tag comes before the next
					// opening tag.
					int coordinates_start_position = file_text.indexOf("<coordinates>",coordinates_position);
					boolean coordinates_enclosed = true;
					if( coordinates_start_position != -1 ){
						coordinates_enclosed =  coordinates_close_position < coordinates_start_position && coordinates_close_position != -1 ? true : false;
					}
					if( coordinates_close_position != -1 && coordinates_enclosed){
						// The closing tag directly follows the opening one, so the block is empty.
						if( coordinates_position + 1 == coordinates_close_position ){
							bad_tag_number++;
							continue;
						}						
						sub_str = file_text.substring(coordinates_position+1, coordinates_close_position);
						if("".equals(sub_str) || !CheckonSpace(sub_str) ){
							bad_tag_number++;
							continue;
						}
					}else{
						if(coordinates_enclosed){ //закрывающий тег <coordinates> в конце документа отсутствует
							// The unclosed block's text runs up to </Folder>, or to the end of the
							// file if there is none.
							int k = file_text.indexOf("</Folder>", coordinates_position);
							if(k==-1)	sub_str = file_text.substring(coordinates_position+1, file_text.length());
							else		sub_str = file_text.substring(coordinates_position+1, k);
							if("".equals(sub_str) || !CheckonSpace(sub_str) ){								
								bad_tag_number++;
								continue;
							}
							String closing_coordinates_tags;
							boolean append_file=false;
							// Without </Folder> the full tail of closing tags is appended;
							// otherwise the whole file is rewritten with the coordinates,
							// LineString and Placemark closing tags spliced in ahead of </Folder>.
							if( k==-1 ){
								closing_coordinates_tags = "</coordinates>\n</LineString>\n</Placemark>\n</Folder>\n</Document>\n";
								append_file=true;
							}else{
								closing_coordinates_tags = file_text.substring(0, coordinates_position + (sub_str.length()==0? 1:sub_str.length())) + "</coordinates>\n</LineString>\n</Placemark>\n" + file_text.substring(coordinates_position + sub_str.length() + 1 , file_text.length());
							}
							try {
						    	// Write errors are ignored, so the block still counts as good even
						    	// when the file was not repaired.
						    	fout = new FileOutputStream( file, append_file);
					    		fout.write(closing_coordinates_tags.getBytes());
					    		fout.close();
							} catch (IOException e) {
							}
						}else{ // Отсутствует закрывающий тег </coordinates>
							// The block runs to the next <Placemark>; the closing tags go in
							// there, and file_text keeps the repaired text so later searches see
							// it.
							sub_str = file_text.substring(coordinates_position+1, file_text.indexOf("<Placemark>", coordinates_position));
							file_text = file_text.substring(0, coordinates_position + (sub_str.length()==0 ? 1:sub_str.length())) + "</coordinates>\n</LineString>\n</Placemark>\n" + file_text.substring(coordinates_position + sub_str.length() + 1 , file_text.length());
							try {					    	
						    	fout = new FileOutputStream( file);
					    		fout.write(file_text.getBytes());
					    		fout.close();
							} catch (IOException e) {}
							// The blank check comes after the rewrite, so even a blank block gets
							// its closing tags.
							if("".equals(sub_str) || !CheckonSpace(sub_str) ){
								bad_tag_number++;
								continue;
							}							
						}
					}
				}else{
					// Reached when no tag is left. Three tags with three blank blocks gives 3 ==
					// 3, so FILE_EMPTY; a file with no tag at all gives 0 == 0 and is also
					// FILE_EMPTY.
					if( coor_number == bad_tag_number){
						file_state = FILE_EMPTY;
					}
					break;
				}
				
			}
		}		
		return file_state;
	}
	/**
	 * Returns true if any character is not a space, '\n' or '\r'; an empty string gives false, and
	 * a tab counts as content.
	 */
	private boolean CheckonSpace(String sub_str) {
		boolean coord_not_all_null=false;
		for (int k = 0; k < sub_str.length(); k++) {
			if( !(sub_str.charAt(k) == ' ' || sub_str.charAt(k) == '\n' || sub_str.charAt(k) == '\r')){
				coord_not_all_null = true;
				break;
			}
		}
		return coord_not_all_null;
	}
	/**
	 * Sizes the buffer from the file length and fills it with one read, decoding with the platform
	 * default charset. A missing file raises FileNotFoundException, which is an IOException.
	 */
	public static String readFileAsString(String filePath) throws java.io.IOException{
        byte[] buffer = new byte[(int) new File(filePath).length()];
        BufferedInputStream f = null;
        try {
            f = new BufferedInputStream(new FileInputStream(filePath));
            f.read(buffer);
        } finally {
            if (f != null) try { f.close(); } catch (IOException ignored) { }
        }
        return new String(buffer);
    }
	/**
	 * Returns one more than the largest number in this format's trackN names in path, 1 when none
	 * are numbered, or -1 when path cannot be listed.
	 */
	public int GetNextFileIndex( String format, String path) {		
		File dir = new File(path);
    	List<Integer> arr = new ArrayList<Integer>();
		int max=-1;
		String fname;
		int num;
		try{
			// A missing directory yields null, and the loop's NullPointerException is caught, so
			// max keeps -1.
			File[] files = dir.listFiles( new FileFilterImpl(format));
			for( File i : files ){
				fname = i.getName();
				num = fname.indexOf(".");
				max = -1;
				try{
					// Takes the characters from index 5 up to the first dot: "track12.kml" gives
					// 12, while "track.kml" gives "" and is skipped.
					max =  Integer.parseInt( fname.substring(5, num) );
				}catch (NumberFormatException e) {}
				if( max >= 0 ){
					arr.add(max);
				}			
			}
			// After a descending sort the first element is the largest, so track3 and track10 give
			// 10 + 1 = 11.
			max= 0;
			if( arr.size() > 1 )
				Collections.sort( arr, Collections.reverseOrder() );			
			if( arr.size() > 0 ){
				Iterator<Integer> it = arr.iterator();			
				while(it.hasNext()){
					max = it.next();
					break;
				}		   		
			}			
			max++;
		}catch(NullPointerException e){
			Logger.e(Tag, "",e, true);
		}
		return max;
	}	
	/**
	 * Overwrites any previous group.txt in dirpath.
	 */
	public void CreateGroupFile (String group_name) {
		FileWriter writer;
		try {
			File groupfile = new File(dirpath,"group.txt");
			writer = new FileWriter(groupfile);
			writer.append(group_name);
			writer.flush();
			writer.close();
		} catch (IOException e) {
			Logger.e(Tag, "",e, true);
		}		
	}	
	/**
	 * filename is taken relative to dirpath, and an existing file is overwritten.
	 */
	public void CreatePointNameFile( String filename, String point_name) {
		FileWriter writer;
		try {
			File groupfile = new File(dirpath,filename);
			writer = new FileWriter(groupfile);
			writer.append(point_name);
			writer.flush();
			writer.close();
		} catch (IOException e) {
			Logger.e(Tag, "",e, true);
		}		
	}
	public void CreatePointDescriptionFile( String filename, String point_description) {
		FileWriter writer;
		try {
			File groupfile = new File(dirpath,filename);
			writer = new FileWriter(groupfile);
			writer.append(point_description);
			writer.flush();
			writer.close();
		} catch (IOException e) {
			Logger.e(Tag,"",e,true);
		}		
	}
	
	/**
	 * Adds the byte length of text to the running total under FILE_SIZE and returns the new total;
	 * 500 stored plus a 38-byte text gives 538. commit() stores it before the method returns.
	 */
	public int CountFileSize(String text){
		SharedPreferences sp_app = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		SharedPreferences.Editor sp_editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        int file_size = sp_app.getInt(FILE_SIZE, 0);
        file_size += text.getBytes().length;
        sp_editor.putInt(FILE_SIZE,file_size);
        sp_editor.commit();
        Logger.i("CountFileSize","String length (bytes) = "+String.valueOf(text.getBytes().length), false);
        Logger.i("CountFileSize","file length (bytes) = "+String.valueOf(file_size), false);
        return file_size;
	}
	
	public void copyFile(String sourcedir, String filename, String destdir){
	    try {	        
	        File d = new File(destdir);
	        if (!d.exists()) {
	        	d.mkdirs();
	        }
	        // The file keeps its name in destdir, and it is copied in 1 KB chunks until read
	        // returns -1.
	        InputStream src = new FileInputStream(sourcedir + "/" + filename);
	        OutputStream dest = new FileOutputStream(destdir + "/" + filename);
	        byte[] buff = new byte[1024];
	        int len;
	        while ((len = src.read(buff)) != -1){
	            dest.write(buff, 0, len);
	        }
	        src.close();
	        dest.flush();
	        dest.close();
	       
	    } catch (FileNotFoundException ex){
	    	Logger.e(Tag, "",ex, false);
	    } catch (Exception e){
	    	Logger.e(Tag, "",e, false);
	    }
	}
	
	/**
	 * Opens track.kml in append mode and writes the document header, which leaves Document and
	 * Folder open for the sections. Returns null if the stream cannot be opened.
	 */
	public FileOutputStream CreateFileStream(){
		FileOutputStream foutput_stream = null;
		File f = new File(dirpath+"track.kml");
        if (!f.exists()) 
			try {
				context.openFileOutput("track.kml", Context.MODE_PRIVATE).close();
			} catch (IOException e) {
				Logger.e(Tag, "", e, true);
			}
        else {
        	// An existing track.kml is moved to the next free trackN.kml; f still names track.kml,
        	// so the stream below starts a new file.
        	int num = GetNextFileIndex("kml",dirpath);
    		String newfile = dirpath+"track" + String.valueOf(num) +".kml";
    		if( !f.renameTo( new File( newfile) ) ){
    			Logger.e(Tag,"CreateFileStream(): f.renameTo(newfile) == false",false);
    		}
        }
        try {
        	foutput_stream = new FileOutputStream(f, true);
			String  file_text = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n";
			file_text +="<Document xmlns=\"http://earth.google.com/kml/2.0\">\n";
			file_text +="<name>LiveGPSTracking TrackMaker</name>\n";
			file_text +="<visibility>1</visibility>\n" +
					"<Style id=\"route\"></Style>\n" +
					"<Folder>\n" +
					"<name>Tracklogs</name>\n" +
					"<visibility>1</visibility>\n";
        	foutput_stream.write(file_text.getBytes());                    			
        	foutput_stream.flush();
        	CountFileSize(file_text);        	
        } catch (IOException e) {
        	Logger.e(Tag, "",e, true);
        }catch(NullPointerException e) {
        	Logger.e(Tag, "",e, true);
        }
        return foutput_stream;
	}
	
	/**
	 * new_iteration true writes only the Folder and Document ends, for when the last section is
	 * already closed; false also closes the open coordinates section. The stream is closed either
	 * way.
	 */
	public void CloseFileStream( FileOutputStream foutput_stream, boolean new_iteration){
		String file_text;
		if( !new_iteration ){
			file_text = "</coordinates>\n";
			file_text += "</LineString>\n";
			file_text += "</Placemark>\n";
			file_text += "</Folder>\n</Document>\n";
		}else{
			file_text = "</Folder>\n</Document>\n";
		}
		
		try {
			foutput_stream.write(file_text.getBytes());
			foutput_stream.flush();
			foutput_stream.close();
			CountFileSize(file_text);
		} catch (IOException e) {
			Logger.e(Tag, "",e, true);
		}catch(NullPointerException e) {
			Logger.e(Tag, "",e, true);
		}
		
	}
	/**
	 * Ends the section opened by OpenFileSection but leaves the stream open for the next section.
	 */
	public void CloseFileSection( FileOutputStream foutput_stream){
		String file_text;
		file_text = "</coordinates>\n";
		file_text += "</LineString>\n";
		file_text += "</Placemark>\n";
		
		try {
			foutput_stream.write(file_text.getBytes());
			CountFileSize(file_text);
		} catch (IOException e) {
			Logger.e(Tag, "",e, true);
		}catch(NullPointerException e) {
			Logger.e(Tag, "",e, true);
		}
		
	}
	/**
	 * Ends right after <coordinates>, so the caller's coordinate text goes straight into this
	 * section; it must be followed by CloseFileSection or CloseFileStream(stream, false).
	 */
	public void OpenFileSection( FileOutputStream foutput_stream){
		String file_text = "<Placemark>\n";
		file_text +="<name>Tracklogs</name>\n<Style>\n<LineStyle>\n";
		file_text += "<color>FF0000FF</color>\n"
				+ "<width>2</width>\n"
				+ "</LineStyle>\n"
				+ "</Style>\n"
				+ "<LineString>\n"
				+ "<coordinates>";
		try {
			foutput_stream.write(file_text.getBytes());
			CountFileSize(file_text);
		} catch (IOException e) {
			Logger.e(Tag, "",e, true);
		}catch(NullPointerException e) {
			Logger.e(Tag, "",e, true);
		}
		
	}
		
	/**
	 * view 1 gives "HH", 2 gives "HH<delimiter>mm", 3 adds seconds (9:05:03 with ":" gives
	 * "09:05:03"), and any other value gives "".
	 */
	public String GetCurrentTime(String delimiter, int view){
		Calendar cal = Calendar.getInstance();
		int hour = cal.get(Calendar.HOUR_OF_DAY);
		int min = cal.get(Calendar.MINUTE);
		int secunds = cal.get(Calendar.SECOND);		
		switch(view){
		case 1:
			return String.format("%02d", hour);
		case 2:
			return String.format("%02d%s%02d", hour, delimiter, min);
		case 3:
			return String.format("%02d%s%02d%s%02d", hour, delimiter, min, delimiter, secunds);
		}
		return "";
	}
	
	public String GetCurrentDate(String delimiter){
		Calendar cal = Calendar.getInstance();
		int year = cal.get(Calendar.YEAR);
		// Calendar.MONTH counts from zero, so one is added.
		int month = cal.get(Calendar.MONTH) + 1;
		int day = cal.get(Calendar.DAY_OF_MONTH);
		return String.format("%02d%s%02d%s%02d", day, delimiter, month, delimiter, year);
	}
	
	/**
	 * Opens the current day's log in <prefs_app_folder>/Logs/, named "log-" plus the date with no
	 * delimiter; returns null if the folder cannot be created.
	 */
	public FileOutputStream CreateLogStream(){
		FileOutputStream foutput_stream = null;
		
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
	    Resources res = context.getResources();
	    String folder = sp.getString("prefs_app_folder", "") + "/Logs/";
	    
		File log_dir = new File(folder);
		if (!log_dir.exists()) {
			Logger.i(Tag, "!log_dir.exists(). create dir", false);
			boolean created = log_dir.mkdirs();
			if( created ) 	foutput_stream = GetLogFile(folder, "log-" + GetCurrentDate("") + ".txt");
			else			Logger.e(Tag,"log_dir.mkdirs() return false. Logs directory cannot be created", false);			
		}else{
			foutput_stream = GetLogFile(folder, "log-" + GetCurrentDate("") + ".txt");
		}
		
		return foutput_stream;
	}

	/**
	 * Same as the other overload, but the folder is location + "/Log/" and the name comes from
	 * TravelManager.getDateFieldFormat of the current time.
	 */
	public FileOutputStream CreateLogStream(String location){
		FileOutputStream foutput_stream = null;
		
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
	    Resources res = context.getResources();
	    String folder = location + "/Log/";
	    
		File log_dir = new File(folder);
		if (!log_dir.exists()) {
			Logger.i(Tag, "!log_dir.exists(). create dir", false);
			boolean created = log_dir.mkdirs();
			if( created ) 	foutput_stream = GetLogFile(folder, TravelManager.getDateFieldFormat(System.currentTimeMillis()) + "_snd.log");
			else			Logger.e(Tag,"log_dir.mkdirs() return false. Logs directory cannot be created", false);			
		}else{
			foutput_stream = GetLogFile(folder, TravelManager.getDateFieldFormat(System.currentTimeMillis()) + "_snd.log");
		}
		
		return foutput_stream;
	}
	
	/**
	 * Each message ends with "\r\n" and is flushed at once.
	 */
	public void WriteToLog( FileOutputStream log, String msg){
		try {
			msg += "\r\n";
			log.write(msg.getBytes());
			log.flush();			
		}catch (IOException e) {
			Logger.e(Tag,"",e,true);
		}catch(NullPointerException e) {
			Logger.e(Tag,"",e,true);
		}		
	}
	
	/**
	 * A log over 1 MiB (1048576 bytes) is deleted so writing starts over; otherwise new lines are
	 * appended.
	 */
	private FileOutputStream GetLogFile( String folder, String filename){
		FileOutputStream foutput_stream = null;
		File logfile = new File( folder + filename);
		if( logfile.length() > 1048576 ){
			logfile.delete();
			logfile = new File( folder + filename);
		}		
		try {
			foutput_stream = new FileOutputStream( logfile, true);
		} catch (FileNotFoundException e) {
			Logger.e(Tag,"FileNotFound "+folder+filename,e,true);
		}catch(NullPointerException e) {
			Logger.e(Tag,"",e,true);
		}
		
		return foutput_stream;
	}
	
	/**
	 * A null stream is logged instead of thrown.
	 */
	public void CloseLogFile( FileOutputStream output_stream){
		try {
			output_stream.close();
		} catch (IOException e) {
			Logger.e(Tag,"",e,true);
		}catch(NullPointerException e) {
			Logger.e(Tag,"",e,true);
		}
	}
}
