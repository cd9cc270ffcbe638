package com.lib.tracktools;

import android.location.Location;
import android.os.Environment;

import com.app.LiveGPSTracker.app.FileFilterImpl;
import com.lib.customtools.CustomTools;
import com.lib.gpx.GPX;
import com.lib.kml.ExtKML;
import com.lib.kml.KML;
import com.lib.logger.Logger;
import com.lib.plt.PLT;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.Comparator;

@SuppressWarnings({ "CanBeFinal", "SameParameterValue" })
public final class TrackTools {

	public static final int EXT_GPX = 0;
	public static final int EXT_KML = 1;
	public static final int EXT_EXKML = 2;
	public static final int EXT_PLT = 3;

	private static String file_name;
	private static int file_extention;
	private static String file_path;
	private static int file_change_type;
	private static String file_prefix;
	private static int plt_code;

	private static final String Tag = "Track_Tools";

	private TrackTools() {}


	public static void setFileName(final String fileName) {
		file_name = fileName;
	}

	public static void setFilePath(final String filePath) {
		file_path = filePath;
	}

	public static void setFileExtention(final int fileExtention) {
		file_extention = fileExtention;
	}

	public static void setFileChangeType(final int fileChangeType) {
		file_change_type = fileChangeType;
	}

	/**
	 * Set file name prefix. Used if file_change_type = 2 (daily rotation + routes) 
	 * @param prefix Prefix
	 */
	public static void setFilePrefix(final String prefix) {
		file_prefix = prefix;
	}

	/**
	 * Set code for PLT. 
	 * @param code integer 0 or 1
	 * 
	 * If code = 0 - type of coordinate = trackpoint
	 * If code = 1 - type of coordinate = segment start
	 */
	public static void setPltCode(final int code) {
		plt_code = code;
	}

	/**
	 * Method that need to be called for the start of writing coordinates
	 * to file. Checks in which file to write the coordinates (which file open,
	 * which create).
	 */
	public static void start_file_write() {

		if (file_path == null || file_path.equals(""))
			file_path = Environment.getExternalStorageDirectory().getAbsolutePath();

		if (CustomTools.is_write_access(file_path)) {        	
			File f = new File(file_path);    		

			if (!f.exists()) {
				if (f.mkdirs())
					Logger.i(Tag, "directory was created", true);
				else
					Logger.i(Tag, "directory not created", true);
			}

			File[] files_list = f.listFiles(new FileFilterImpl(new String[] {"kml", "gpx", "plt"}, null));
			File last_modified_file = null;
			String new_file_name;

			if (files_list != null) {

				//если нет файлов в росматриваемой папке, то создаем новый файл
				if (files_list.length <= 0) {
					create_new_file(get_file(), false);
				}
				else {
					last_modified_file = get_last_modified(files_list);
					//проверяем последний изменяемый файл на наличие закр. секции файла, добавляем ее если отсутствует
					check_last_file(last_modified_file);                    

					//если режим работы на продолжение ежедневной записи
					if (file_change_type == 1) {
						new_file_name = CustomTools.get_current_date("", 0) + "_" + file_name + "." + get_extention();

						if (last_modified_file.getName().equals(new_file_name)) {							
							//открываем файл и продолжаем запись (ищем конец файл, удаляем его и продолжаем запись заголовков точек)

							if (file_extention == EXT_GPX)
								remove_end_section(last_modified_file, "</trk>");

							else if (file_extention == EXT_KML)
								remove_end_section(last_modified_file, "</Folder>\r\n");

							else if (file_extention == EXT_EXKML)
								remove_end_section(last_modified_file, "</gx:Track>\n");
						}                        	
						else {
							create_new_file(last_modified_file, false);
						}
					}
					//если режим работы с разделением на ежедневные файлы и дополнительно по названию маршрута
					else if (file_change_type == 2) {
						File check_file = get_file();

						if (check_file.exists()) {
							//продолжаем запись					

							if (file_extention == EXT_GPX)
								remove_end_section(check_file, "</trk>");

							else if (file_extention == EXT_KML)
								remove_end_section(check_file, "</Folder>\r\n");

							else if (file_extention == EXT_EXKML)
								remove_end_section(check_file, "</gx:Track>\n");
						}
						else {
							create_new_file(check_file, false);
						}
					}
					//если заранее задано название файла, в который будем вести запись
					else if (file_change_type == 3) {   
						//продолжаем запись
						if (file_extention == EXT_GPX)
							remove_end_section(get_file(), "</trk>");

						else if (file_extention == EXT_KML)
							remove_end_section(get_file(), "</Folder>\r\n");

						else if (file_extention == EXT_EXKML)
							remove_end_section(get_file(), "</gx:Track>\n");
					}

				}					

			}
			else {
				Logger.i(Tag, "files list null", true);
			}             
		}
		else {
			Logger.i(Tag, "Write error.", true);
		}
	}


	/**
	 * This method must be called at the finish of used this lib.
	 * Writes the closing sections of the current file format
	 * (for PLT recalculates the points count).
	 */
	public static void stop_file_write() {

		File fl = get_file();

		if (fl.exists()) {

			if (file_extention == EXT_GPX) {
				write_in_file(GPX.get_end_section());
				write_in_file(GPX.get_close_file());						
			}
			else if (file_extention == EXT_KML) {
				write_in_file(KML.close_section());
				write_in_file(KML.get_close_file());
			}
			else if (file_extention == EXT_EXKML) {                
				write_in_file(ExtKML.get_close_file());
			}
			else if (file_extention == EXT_PLT) {
				PLT.reculc_points_count(fl);
			}
		}
	}

	/**
	 * Function for record coordinates in the current file. Receives the string built by the function
	 * make_coord_string. If the file exists, then records the line in it. If not exists, then tries 
	 * to create a new file. If the file could not be created, also does not write anything.
	 * 
	 * Function needs changing for a larger number of file formats!
	 *  
	 * @param msg String
	 * @return 1 if the string was written, otherwise 0
	 */
	public static int write_in_file(final String msg) {
		int result = 0;
		String string = msg;  
		final File gt_file = get_file();
		BufferedWriter buf_write = null;

		try {
			if (!gt_file.exists()) {
				create_new_file(gt_file, true);
			}

			if (gt_file.exists()) {
				buf_write = new BufferedWriter(new FileWriter(gt_file, true)); 
				buf_write.append(string);
				buf_write.close();
				result = 1;
			}
			else {
				Logger.i(Tag, "file not exists", true);
			}

		} catch (IOException e) {
			Logger.e(Tag, "", e, false);
			Logger.i(Tag, "IOException. Write error.", true);
		} 
		catch (NullPointerException e) {
			Logger.e(Tag, "", e, false);
			Logger.i(Tag, "NullPointerException. Write error.", true);
		}
		catch (OutOfMemoryError e) {
			Logger.e(Tag, "", e, false);
			Logger.i(Tag, "OutOfMemoryError. Write error.", true);
		}
		finally {
			if (buf_write != null)
				try {
					buf_write.close();
				} catch (IOException e) {}
		}

		return result;    	
	}

	@SuppressWarnings("UnusedReturnValue")
	public static boolean replace_file(final String string, final String file_path) {
		File file = new File(file_path);

		try {

			//если файл существует, то удалим его
			if (file.exists()) {
				file.delete();
				file = new File(file_path);
			}

			//создаем файл
			BufferedWriter bf = new BufferedWriter(new FileWriter(file, true));            	
			try {
				bf.append(string);
			} finally {
				bf.close();
			}

		}catch (IOException e) {
			Logger.e(Tag, "", e, true);
			return false;
		}

		return true;
	}

	/**
	 * Function receives a file path and returns a String containing
	 * the string data file
	 * 
	 * @param file_path String filepath (example /mnt/sdcard/test.xml)
	 * @return String file content 
	 * @throws IOException 
	 */
	@SuppressWarnings("unused")
	public static String read_file_as_string(final String file_path) throws IOException {		
		byte[] buffer = null;            
		BufferedInputStream f = null;

		File file = new File(file_path);
		buffer = new byte[(int) file.length()];

		try {

			f = new BufferedInputStream(new FileInputStream(file_path));
			f.read(buffer);

		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			Logger.e(Tag, "Out of memory", e, true);
		}
		finally {
			if (f != null)
				try {
					f.close();
				} catch (IOException e) {}
		}

		return new String(buffer);
	}

	/**
	 * Function creates the new file and writes the start section
	 * for the current file type (file_extention member).
	 */
	private static void create_new_file(final File f, final boolean is_xml) {
		boolean is_complete = false;

		if (is_xml && file_path != null) {
			File folder = new File(file_path);
			File[] files = folder.listFiles(new FileFilterImpl(new String[] {"kml", "gpx", "plt"}, null));

			if (files != null && files.length > 0) {
				File lm_file = get_last_modified(files);

				try {
					check_last_file(lm_file);
				} catch (NullPointerException e) {
					Logger.e(Tag, "", e, true);
				}
			}
		}

		if (!f.exists()) {
			try {
				is_complete = f.createNewFile();
			} catch (IOException e) {
				Logger.e(Tag, "", e, true);
			}

			if (is_complete) {
				Logger.i(Tag, "New track file was created. Path - " + f.getPath(), true);

				if (file_extention == EXT_GPX) {
					write_in_file(GPX.get_gps_start_section());
				}
				else if (file_extention == EXT_KML) {
					write_in_file(KML.get_gps_start_section());

					write_in_file(KML.open_section());		//open Folder tag                	
				}
				else if (file_extention == EXT_EXKML) {                
					write_in_file(ExtKML.get_gps_start_section());
				}
				else if (file_extention == EXT_PLT) {
					write_in_file(PLT.get_gps_start_section());
				}
			}
			else {
				Logger.i(Tag, "New track file was not created. Path - " + f.getPath(), true);
			}

		}
	}

	/**
	 * Returns the file name depending on the state of
	 * member variable file_change_type (type of file names). 
	 * If the file name is not set, "default" is used; if the file path is not set,
	 * the external storage folder is used.
	 * <p>If <b>file_change_type</b> = 1 (daily file change) - date_filename.ext
	 * <p>If <b>file_change_type</b> = 2 (daily file change and break when new route (need set file prefix)) - date_prefix_filename.ext
	 * @return File object
	 */
	private static File get_file() {
		String date = "";
		String new_file_name = "";

		if (file_change_type == 1) {
			date = CustomTools.get_current_date("", 0) + "_";
		}
		else if (file_change_type == 2) {
			date = CustomTools.get_current_date("", 0) + "_" + file_prefix + "_";
		}

		if (file_name == null || file_name.equals(""))
			file_name = "default";

		//set file path
		if (file_path != null && !file_path.equals("")) {
			File f = new File(file_path);   		

			if (!f.exists()) {
				if (f.mkdirs())
					Logger.i(Tag, "directory was created", true);
				else
					Logger.i(Tag, "directory not created", true);
			}

			new_file_name = file_path + "/" + date + file_name + "." + get_extention();
		}
		else {
			new_file_name = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + date + file_name + "." + get_extention();
		}

		return new File(new_file_name);
	}

	/**
	 * Function creates the format string with coord, speed, time and so on.
	 * @param hours
	 * @param args Either one android.location.Location object or two Double
	 * values (latitude, longitude)
	 * @return Formatted string for specified file format
	 */
	public static String make_coord_string(final int hours, final Object... args) {
		double latitude = 0;
		double longitude = 0;
		String alt = "0.0";
		String speed = "0.0";
		String direction = "0.0";
		String accuracy = "0.0";

		Location coord = null;

		if (args.length == 1) {
			//need checking to exist more arguments!
			coord = ((args[0] instanceof Location) ? (Location) args[0] : null);

		}
		else if (args.length == 2) {
			latitude = (args[0] instanceof Double ? (Double) args[0] : 0.0);
			longitude = (args[1] instanceof Double ? (Double) args[1] : 0.0);        	
		}

		if (coord != null) {
			latitude = coord.getLatitude();
			longitude = coord.getLongitude();
			alt = String.valueOf(coord.getAltitude());
			direction = String.valueOf(coord.getBearing());            

			speed = String.valueOf(new BigDecimal(coord.getSpeed() * 3.6)
					.setScale(3, RoundingMode.UP).doubleValue());	//в километры/час

			if (file_extention == EXT_GPX)
				speed = String.valueOf(new BigDecimal(coord.getSpeed())
						.setScale(3, RoundingMode.UP).doubleValue());	//в метры/секунду

			accuracy = String.valueOf(new BigDecimal(coord.getAccuracy() / 8.0)
					.setScale(2, RoundingMode.UP).doubleValue());
		}

		if (latitude != 0 && longitude != 0) {
			if (file_extention == EXT_GPX) {
				return GPX.get_coords_section(String.valueOf(latitude), String.valueOf(longitude), alt, speed, direction, String.valueOf(hours), accuracy);

			}
			else if (file_extention == EXT_KML) {
				return KML.get_coords_section(String.valueOf(latitude), String.valueOf(longitude), alt);
			}
			else if (file_extention == EXT_EXKML) {
				return ExtKML.get_coords_section(String.valueOf(latitude), String.valueOf(longitude), alt);
			}
			else if (file_extention == EXT_PLT) {
				// PLT altitude is in feet
				String coords = PLT.get_coords_section(String.valueOf(latitude), String.valueOf(longitude),
						String.valueOf(Math.round(Double.parseDouble(alt) / 0.3048)), String.valueOf(plt_code));

				if (plt_code == 1)
					plt_code = 0;

				return coords;
			}
		}

		return "";
	}

	public static void add_end_section(final File f, final String end_section, final String val_to_insert) {
		String tmp = "";

		try {
			tmp = read_file_as_string(f.getPath());
		} catch (IOException e) {
			Logger.e("add_end_section", "", e, false);
		}

		if (tmp.length() > 0 && tmp.indexOf(end_section) < 0) {                

			replace_file(tmp + val_to_insert, f.getAbsolutePath());
		}
	}

	public static void remove_end_section(final File f, final String end_section) {

		String tmp = "";
		String start_section = "";

		try {
			tmp = read_file_as_string(f.getPath());
		} catch (IOException e) {
			Logger.e("remove_end_section", "", e, false);
		}

		if (tmp.length() > 0) {                

			if (file_extention == EXT_GPX)
				start_section = GPX.get_begin_section();

			else if (file_extention == EXT_KML)
				start_section = KML.open_section();

			int pos = tmp.indexOf(end_section);

			if (pos > 0) {
				replace_file(tmp.substring(0, pos) + start_section, f.getAbsolutePath());                    	
			}                
		}       
	}

	/**
	 * Function returns extension file depending on the file type (GPX, KML, EXKML or PLT)
	 * @return String with extension of file.
	 */
	private static String get_extention() {
		String extension = "";

		if (file_extention == EXT_GPX)
			extension = "gpx";

		else if (file_extention == EXT_KML || file_extention == EXT_EXKML)
			extension = "kml";

		else if (file_extention == EXT_PLT)
			extension = "plt";

		return extension;
	}

	/**
	 * Function reads the contents of the file and checks whether there are the closing tags of the root
	 * directory. Compares the file extension to determine its format. Then it adds the closing tag
	 * of the root catalog if it does not exist (for PLT recalculates the points count).
	 *  
	 * @param last_modified_file File instance
	 */
	private static void check_last_file(final File last_modified_file) {

		int is_end_section_status = -1;
		String tmp = "";

		//проверяем расширение последнего файла
		if (last_modified_file.getName().toLowerCase().endsWith("gpx"))
			is_end_section_status = 0;

		else if (last_modified_file.getName().toLowerCase().endsWith("kml")) {

			try {
				tmp = read_file_as_string(last_modified_file.getPath());
			} catch (IOException e) {
				Logger.e("remove_end_section", "", e, false);
			}

			if (tmp.length() > 0) {                
				//ищем закрывающую секцию - gx:Track. Если такой тэг есть, то работает с секцией gx:Track
				if (tmp.indexOf("<gx:Track>") < 0) 		//обычный файл KML
					is_end_section_status = 1;
				else					
					is_end_section_status = 2;
			}
		}
		else if (last_modified_file.getName().toLowerCase().endsWith("plt")) {
			is_end_section_status = 3;
		}

		if (is_end_section_status == 0) {
			String end_section = GPX.get_end_section();
			end_section += GPX.get_close_file();

			add_end_section(last_modified_file, "</gpx>", end_section);
		}
		else if (is_end_section_status == 1) {
			String end_section = KML.close_section();
			end_section += KML.get_close_file();

			add_end_section(last_modified_file, "</coordinates>\r\n", end_section);
		}
		else if (is_end_section_status == 2) {            
			add_end_section(last_modified_file, "</gx:Track>\n", ExtKML.get_close_file());
		}
		else if (is_end_section_status == 3) {            
			PLT.reculc_points_count(last_modified_file);
		}
	}

	/**
	 * Function accepts an array of File objects (files to be sorted) and returns a File Object 
	 * which is last modified
	 * @param files Array of files
	 * @return Last modified File object
	 */
	private static File get_last_modified(final File[] files) {

		Arrays.sort(files, new Comparator() {
			@Override
			public int compare(final Object f1, final Object f2) {

				if (((File) f1).lastModified() > ((File) f2).lastModified()) 
					return 1;
				else {
					if (((File) f1).lastModified() < ((File) f2).lastModified())
						return -1;
					else
						return 0;
				}
			}        	
		});

		return files[files.length - 1];
	}
}
