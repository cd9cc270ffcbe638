/*
 * Uploads, on its own thread, every zip archive in the ToSend folder, oldest first, to the server
 * as a multipart form, and moves each archive to Sended or BadTracks depending on the numeric
 * answer. start creates the thread whose run calls SendAllZips. stop sets the flag the loop checks
 * between files, interrupts the thread and broadcasts an intent chosen by parentID. While
 * isActivityEnabled is set, progress goes out as broadcasts; otherwise the last session time and
 * packet count are kept and carried by the stop intent. Each step is also written to a log stream
 * from the file manager.
 */
package com.app.LiveGPSTracker.app;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.BatteryManager;

import com.app.LiveGPSTracker.R;
import com.lib.customtools.CustomTools;
import com.lib.customtools.MultipartUtility;
import com.lib.customtools.WebApi;
import com.lib.logger.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HTTPThreadImpl implements Runnable
{
	//***************
	//Public consts
	//***************
	public static final String HTTP_RESPONSE = "HTTP_RESPONSE";

	//***************
	//Private consts
	//***************
	private static final String TAG = "LGTA_HttpService";
	
	//***************
	//Private data
	//***************
	private volatile Thread	runner;
	private SharedPreferences params;
	private Resources res;
	/**
	 * Folder names are appended to this path directly, so it must end with a separator.
	 */
	private String dirpath;
	private FileManagerImpl fileManager;
	/**
	 * Written by stop from another thread and read by the upload loop, hence volatile.
	 */
	private volatile boolean isStopped;
	private boolean isActivityEnabled;
	/**
	 * 1 or 2 selects the stop broadcast; any other value sends an intent with no action.
	 */
	private int parentID;
	Context context;
	/**
	 * These two are filled only when progress broadcasts are disabled, so the stop intent for
	 * parentID 1 can report the session.
	 */
	private String lastSessionValue;
	private String packetCountValue;
	private boolean isSuccessSession;

	public HTTPThreadImpl(SharedPreferences param, Resources res, String dirPath
			, FileManagerImpl fileManager, Context context, int parentID)
	{
		this.params = param;
		this.res = res;
		this.dirpath = dirPath;
		this.fileManager  = fileManager;
		this.context = context;
		this.parentID = parentID;
		this.isActivityEnabled  = true;
		runner = null;
	}

	public synchronized void start()
	{
		// A new Thread is created on every call; isStopped is cleared only after the thread has
		// started.
		runner = new Thread(this);
		try
		{
			runner.start();
			isStopped = false;
			Logger.e(TAG, "The Thread start", true);
		} catch (IllegalThreadStateException isException)
		{
			Logger.e(TAG, "The Thread has been started before.", isException, true);
		}
	}

	public synchronized void stop()
	{
		// The flag and interrupt apply only once a thread exists, but the broadcast below is sent
		// either way.
		if (runner != null)
		{
			isStopped = true;
			runner.interrupt();

			Logger.e(TAG, "The Thread end", true);
		}

		Intent intent = new Intent();
		switch (parentID)
		{
			// Only the parentID 1 intent carries the session results kept by SendAllZips.
			case 1:
				intent.setAction("thread_stopped_intent");
				intent.putExtra("lastsession", lastSessionValue);
				intent.putExtra("packetcount", packetCountValue);
				intent.putExtra("isSuccessSession", isSuccessSession);
				break;
			case 2:
				intent.setAction("thread_stop_intent");
				break;
		}
		context.sendBroadcast(intent);
	}

	@Override
	public void run() {

		Logger.e(TAG, "The Thread is runing", true);
		// The whole upload session runs on the runner thread, not on the caller of start.
		SendAllZips(this.params, this.res);
	}

	/**
	 * Enables or disables progress broadcasts to the activity.
	 * @param enabled
	 */
	public void setActivityState(boolean enabled)
	{
		isActivityEnabled = enabled;
	}

	/**
	 * Sends all zip archives from the ToSend folder and moves them to Sended or BadTracks.
	 * @param prms
	 * @param res
	 */
	public void SendAllZips(SharedPreferences prms, Resources res)
	{
		int sendedFilesCount = 0;
		int movedFilesCount = 0;
		int errorFilesCounter = 0;

		boolean isServerAbortOrError = false;

		// The log stream is opened here and closed on both the empty and non-empty paths.
		FileOutputStream streamOutput = fileManager.CreateLogStream();

		File folder = new File(this.dirpath + "ToSend");

		File[] listOfFiles = null;
		try
		{
			// listFiles returns null when the folder is missing or is not a directory; that case
			// skips the session and only closes the log.
			listOfFiles = folder.listFiles(new FileFilterImpl("zip"));
		} catch (NullPointerException isException)
		{
			listOfFiles = null;
		}
		if(listOfFiles != null)
		{
			// Ascending last-modified order sends the oldest archives first.
			Arrays.sort(listOfFiles, new Comparator() 
				{
					public int compare(Object o1, Object o2)
					{
						if (((File)o1).lastModified() > ((File)o2).lastModified()) 
						{
							return 1;
						} 
						else if (((File) o1).lastModified() < ((File)o2).lastModified()) 
						{
							return -1;
						} 
						else 
						{
							return 0;
						}
					}
				});
			int serverAnswer;

			// One intent is reused; its "id" and "text" extras are overwritten before each
			// broadcast.
			Intent intent = new Intent();
			intent.setAction("lgt_update_activity_intent");

			if (isActivityEnabled)
			{
				intent.putExtra("id", R.id.list_packets);
				// With 5 archives, the initial progress text is "0/5".
				intent.putExtra("text", "0/" + String.valueOf(listOfFiles.length));
				context.sendBroadcast(intent);

			}

			fileManager.WriteToLog(streamOutput, "Отправка файлов на сервер. Начало сессии: " + fileManager.GetCurrentTime(":", 3) + "\r\n"
				+ "Количество файлов к отправке: " + String.valueOf(listOfFiles.length) + "\r\n");

			for (File currentFile : listOfFiles)
			{

				// The check runs only between files, so a stop takes effect after the current
				// upload has finished.
				if(isStopped || isServerAbortOrError)
				{
					break;
				}

				Logger.v(TAG, "Send zip " + String.valueOf(sendedFilesCount), false);
				fileManager.WriteToLog(streamOutput, "Отправка архива " + currentFile.getAbsolutePath()+"\r\n"
					+ "Размер файла: " + String.valueOf(currentFile.length()) + "\r\n");
				// 11 - file is too large, 10 - no network connection
				if(currentFile.length() > 6553600L)
				{
					// The limit of 6553600 bytes is 6400 KiB; larger archives get code 11 without
					// being uploaded and are moved to BadTracks below.
					serverAnswer = 11;
				}
				else
				{
					if (CustomTools.haveNetworkConnection(this.context, TAG))
					{
						serverAnswer = SendHTTPRequest(currentFile, prms, res);
					}
					else
					{
						serverAnswer = 10;
					}
				}

				// Codes outside the translated set, such as -1, log as "null" through string
				// concatenation.
				fileManager.WriteToLog(streamOutput, "Ответ сервера: "+ TranslateServerAnswer(serverAnswer)+"\r\n");

				File tmpfile;

				int isFileMVCompleted = 0;

				if (serverAnswer == 1000)
				{
					// The subfolder is named after the track-name preference, or "Unsorted" when
					// that preference is unset.
					String path = dirpath + "Sended/" + prms.getString(res.getString(R.string.pref_tracksname), "Unsorted");
					File dir = new File(path);
					if (!dir.exists())
					{
						fileManager.WriteToLog(streamOutput, "Папка " + path + " не существует.");
						if (dir.mkdirs())
						{
							fileManager.WriteToLog(streamOutput, "Папка " + path + " создана.");
						} else
						{
							fileManager.WriteToLog(streamOutput, "Папка " + path + " не создана.");
						}
					}
					int freeNumber = fileManager.GetNextFileIndex("zip", path);

					// A negative index skips the move, so the archive is deleted further down
					// instead.
					if(freeNumber >= 0)
					{
						tmpfile = new File(dirpath + "Sended/" + prms.getString(res.getString(R.string.pref_tracksname), "Unsorted") + "/track" + String.valueOf(freeNumber) + ".zip");
						if(currentFile.renameTo(tmpfile))
						{
							isFileMVCompleted++;
							movedFilesCount++;
							Logger.i(TAG, "File " + tmpfile.getAbsolutePath() + "was moved successfull", false);
							fileManager.WriteToLog(streamOutput, "Архив " + tmpfile.getAbsolutePath() + " был успешно перемещен в папку Sended\r\n");
						}
						else
						{
							Logger.i(TAG, "File " + tmpfile.getAbsolutePath() + "moved failed", false);
							fileManager.WriteToLog(streamOutput, "Архив " + tmpfile.getAbsolutePath() + " не был перемещен в папку Sended\r\n");
						}
					}

					// This counts accepted uploads whether or not the move succeeded;
					// movedFilesCount counts only successful moves.
					sendedFilesCount++;

					if (isActivityEnabled)
					{
						intent.putExtra("id", R.id.list_packets);
						intent.putExtra("text", String.valueOf(sendedFilesCount) + "/" + String.valueOf(listOfFiles.length));
						context.sendBroadcast(intent);
					}

					// The archive could not be moved, so it is deleted
					if((isFileMVCompleted == 0) && (currentFile.delete()))
					{
						fileManager.WriteToLog(streamOutput, "Невозможно переместить архив в Sended. Удален.\r\n");
					}
				}
				else if (serverAnswer != 1002 && serverAnswer != 1004 && serverAnswer != 1005
						&& serverAnswer != 0 && serverAnswer != 11)
				{
					fileManager.WriteToLog(streamOutput, "\r\nНе удалось отправить архив. Отправка прервана.");
					isServerAbortOrError = true;
				}
				else
				{
					// Codes 1002, 1004, 1005, 0 and 11 are handled per file: the archive moves to
					// BadTracks and the loop continues with the next one.
					String path = dirpath + "BadTracks/" + prms.getString(res.getString(R.string.pref_tracksname), "Unsorted");
					File dir = new File(path);
					if (!dir.exists())
					{
						dir.mkdirs();
					}
					int freeNumber = fileManager.GetNextFileIndex("zip", path);
					// Unlike the Sended branch, this index is used without checking for a negative
					// value.
					tmpfile = new File(path + "/track" + String.valueOf(freeNumber) + ".zip");
					if(currentFile.renameTo(tmpfile))
					{
						errorFilesCounter++;
						Logger.i(TAG, "File " + tmpfile.getAbsolutePath() + "was moved successfull", true);
						fileManager.WriteToLog(streamOutput, "Архив " + tmpfile.getAbsolutePath() + " был перемещен в папку BadTracks\r\n");
					}
					else
					{
						Logger.i(TAG, "File " + tmpfile.getAbsolutePath() + "moved failed", true);
						fileManager.WriteToLog(streamOutput, "Архив " + tmpfile.getAbsolutePath() + " не был перемещен в папку BadTracks\r\n");
					}
					Logger.i(TAG, "count files to send: " + String.valueOf(listOfFiles.length) + "; moved to Sended: " + String.valueOf(movedFilesCount) + "; moved to BadTracks: " + String.valueOf(errorFilesCounter), true);
				}
			}

			fileManager.WriteToLog(streamOutput, "Конец сессии: " + fileManager.GetCurrentTime(":", 3)
					+ " Всего файлов к отправке: " + String.valueOf(listOfFiles.length)
					+ "; перемещенных в Sended: " + String.valueOf(movedFilesCount)
					+ "; перемещенных в BadTracks: " + String.valueOf(errorFilesCounter)
					+ "\r\n");
			fileManager.CloseLogFile(streamOutput);

			// Success requires every listed archive to be moved to one of the two folders; with 5
			// files, 3 in Sended and 1 in BadTracks give 4, so the session is marked unsuccessful.
			int sumAllTmp = movedFilesCount + errorFilesCounter;
			if (sumAllTmp == listOfFiles.length)
				isSuccessSession = true;
			else
				isSuccessSession = false;

			if (isActivityEnabled)
			{
				intent.putExtra("id", R.id.list_packets);
				intent.putExtra("text", String.valueOf(sendedFilesCount) + "/" + String.valueOf(listOfFiles.length));
				context.sendBroadcast(intent);

				intent.putExtra("id", R.id.list_date);
				// The date line shows the current time and then the date, computed from seconds
				// since the epoch.
				intent.putExtra("text", fileManager.GetCurrentTime(":", 2) + "\n" + TravelManager.getNormalDate(System.currentTimeMillis() / 1000));
				context.sendBroadcast(intent);
			}
			else
			{
				lastSessionValue = fileManager.GetCurrentTime(":", 2) + "\n" + TravelManager.getNormalDate(System.currentTimeMillis() / 1000);
				packetCountValue = String.valueOf(sendedFilesCount) + "/" + String.valueOf(listOfFiles.length);
			}
		}
		else
		{
			fileManager.CloseLogFile(streamOutput);
		}

		// stop is called when the loop ran to its end or hit an abort answer, so the parent always
		// gets its broadcast then; an exit caused only by stop does not broadcast twice.
		if(!isStopped || isServerAbortOrError)
		{
			this.stop();
		}
	}

	/**
	 * Sends the file to the server and returns the four-digit server answer code, or -1 on failure.
	 * @param currentFile
	 * @param prms
	 * @param res
	 * @return
	 */
	private int SendHTTPRequest(File currentFile, SharedPreferences prms, Resources res)
	{
		// These local codes become the first number of the "type_param" value sent in send_info.
		final int timerType = 1;
		final int lengthType = 2;
		final int handModeType = 3;
		final int fileSizeType = 4;
		MultipartUtility mu = null;
		Logger.i(TAG, "send request", true);

		int answer = -1;
		int sendType = -1;
		int sendPrm = -1;

		try
		{
			mu = new MultipartUtility(WebApi.getSendZipPhpPath(context));

			// Account data
			mu.addFormField("username", prms.getString("pref_lgt_login", ""));
			// The stored password is sent only as its MD5 string.
			mu.addFormField("passmd", CustomTools.getMD5String(prms.getString("pref_lgt_passwd", "")));

			// Track access level
			String access = prms.getString(res.getString(R.string.pref_access), "");
			// Access maps to pvt 1, 2 or 3; a value matching none of the three sends no pvt field.
			if(res.getString(R.string.access_for_me).equalsIgnoreCase(access))
			{
				mu.addFormField("pvt", "1");
			}
			else if(res.getString(R.string.access_for_friends).equalsIgnoreCase(access))
			{
				mu.addFormField("pvt", "2");
			}
			else if(res.getString(R.string.access_for_all).equalsIgnoreCase(access))
			{
				mu.addFormField("pvt", "3");
			}

			mu.addFormField("track_name", prms.getString(res.getString(R.string.pref_tracksname), ""));

			// Battery level, -1 if unknown
			IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
			// Registering a null receiver returns the current sticky battery intent; a missing
			// level extra sends -1.
			Intent batteryStatus = context.registerReceiver(null, ifilter);

			int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
			mu.addFormField("battery_level", String.valueOf(level));

			// Time zone offset in hours, daylight saving time included; a half-hour zone sends its fraction
			Calendar cal = Calendar.getInstance();
			TimeZone tz = cal.getTimeZone();
			int offset = tz.getOffset(cal.getTimeInMillis());
			// UTC+3 gives 10800000 ms, divisible by 3600000, so "3" is sent; UTC+5:30 gives
			// 19800000 ms, so "5.5" is sent.
			mu.addFormField("timezone", offset % 3600000 == 0 ? String.valueOf(offset / 3600000) : String.valueOf(offset / 3600000f));

			// Send type and its parameter, passed as "type_param"
			if(prms.getString(res.getString(R.string.pref_sendtype), "").equals(res.getString(R.string.pref_sndtype_time)))
			{
				sendPrm = Commons.GetTimerValue(prms.getString(res.getString(R.string.pref_sendparam), ""),
												false);
				sendType = timerType;
			}
			else if(prms.getString(res.getString(R.string.pref_sendtype), "").equals(res.getString(R.string.pref_sndtype_length)))
			{
				sendType = lengthType;
			}
			else if(prms.getString(res.getString(R.string.pref_sendtype), "").equals(res.getString(R.string.pref_sndtype_byhands)))
			{
				sendPrm = 0;
				sendType = handModeType;
			}
			else if(prms.getString(res.getString(R.string.pref_sendtype), "").equals(res.getString(R.string.pref_sndtype_filesize)))
			{
				sendType = fileSizeType;
			}

			String sendInfoValue;
			try
			{
				// Length and file-size types parse the parameter as an integer. For example, file
				// size with "100" gives "4_100", hand mode gives "3_0", and an unknown type gives
				// "-1_-1"; a non-numeric parameter leaves send_info empty.
				if(sendType == lengthType || sendType == fileSizeType)
					sendPrm = Integer.valueOf(prms.getString(res.getString(R.string.pref_sendparam), ""));
				sendInfoValue = String.valueOf(sendType) +
								"_" +
								String.valueOf(sendPrm);
			} catch (NumberFormatException numberFormat)
			{
				sendInfoValue = "";
			}
			// Send any additional info
			mu.addFormField("send_info", sendInfoValue);

			// Value shows that app send zip from android
			mu.addFormField("android", "1");

			// Send external gps version
			if(prms.getBoolean("pref_external_gps", false))
			{
				mu.addFormField("prog", res.getString(R.string.version) + "_bth");
			}
			else
			{
				mu.addFormField("prog", res.getString(R.string.version));
			}

			// Send zip
			mu.addFilePart("filename", currentFile);
			byte[] bs = mu.finish();

			// Each byte becomes one char, which is enough to read the ASCII digits searched for
			// below.
			StringBuilder sb = new StringBuilder(bs.length);
			for(int i = 0; i < bs.length; i++)
				sb.append((char) bs[i]);

			// The greedy prefix takes the last four consecutive digits on the first line that
			// contains any: "ok 1000" yields 1000 and "12345" yields 2345; no match keeps -1.
			String result = ParseAnswer(".*(\\d\\d\\d\\d)", sb.toString());
			if(!result.equals(""))
				answer = Integer.parseInt(result);

		} catch(Exception isException)
		{
			// Any exception, including a network error or a bad parse, yields -1, which makes
			// SendAllZips end the session.
			Logger.e(TAG, "", isException, true);
			answer = -1;
		}

		return answer;
	}

	private String ParseAnswer(String pattern, String responce)
	{
		// Returns group 1 of the first match found, or an empty string when nothing matches.
		String result = "";
		Pattern  ptrn = Pattern.compile(pattern);
		Matcher  matcher = ptrn.matcher(responce);
		if(matcher.find())
			result = matcher.group(1);

		return(result);
	}

	/**
	 * Translates a server answer (1000-1005) or a local error code (10, 11) into a string,
	 * null for any other code.
	 * @param srvAns
	 * @return
	 */
	private String TranslateServerAnswer(int srvAns)
	{
		String result = null;

		// Each text comes from resources through the stored context, so it follows that context's
		// locale.
		switch(srvAns)
		{
			case 10:
				result = context.getString(R.string.serv_answer_10);
				break;
			case 1000:
				result = context.getString(R.string.serv_answer_1000);
				break;
			case 11:
				result = context.getString(R.string.serv_answer_11);
				break;
			case 1001:
				result = context.getString(R.string.serv_answer_1001);
				break;
			case 1002:
				result = context.getString(R.string.serv_answer_1002);
				break;
			case 1003:
				result = context.getString(R.string.serv_answer_1003);
				break;
			case 1004:
				result = context.getString(R.string.serv_answer_1004);
				break;
			case 1005:
				result = context.getString(R.string.serv_answer_1005);
				break;
		}
		return(result);
	}
}
