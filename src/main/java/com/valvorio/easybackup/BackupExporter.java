/*
 * Turns backup files that the app keeps in its private "easybackupdirdata" directory into one HTML
 * table and offers it through a share chooser. startExport picks one AsyncTask subclass by a type
 * key, and each task shows a progress dialog and deletes the previous export on the UI thread,
 * then reads its source on a worker thread. Each task writes a header row, one row per record and
 * a closing tag to "Easy_Backup_Export.html" through the shared outputStream field. Back on the UI
 * thread it either shows an error toast or calls shareExport. The tasks share rowCount or
 * mmsCount, fileName and outputStream with the outer object, so two exports running at once on one
 * instance would mix their state.
 */
package com.valvorio.easybackup;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.Gravity;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

public class BackupExporter {

	/**
	 * Used as a Context for files, strings, dialogs, toasts and starting the share chooser.
	 */
	private Activity activity;
	/**
	 * Pattern for android.text.format.DateFormat, used for the share subject and for calendar
	 * start and end times.
	 */
	private String dateFormat;
	/**
	 * Name of the source file inside "easybackupdirdata". startExport sets it, and the SMS, call
	 * log, calendar and contact tasks read it; bookmark, dictionary and MMS tasks use fixed paths
	 * instead.
	 */
	private String fileName;
	/**
	 * Row counter shared by the non-MMS tasks. Each task's onPreExecute resets it before
	 * doInBackground runs, and showResult reads it afterwards to decide whether anything was
	 * exported.
	 */
	private int rowCount;
	/**
	 * File counter for the MMS task. It is reset to 0 in onPreExecute and is also the row number
	 * shown in the table.
	 */
	private int mmsCount;
	/**
	 * Opened by whichever task writes the header row, and written by every later row and the
	 * closing tags of that task.
	 */
	private FileOutputStream outputStream;
	
	/**
	 * Reads the user's date pattern once, so a preference change only takes effect for exporters
	 * created afterwards.
	 */
	BackupExporter(Activity activity)
	{
		this.activity = activity;
	
		dateFormat = AppUtils.getDefaultPrefString(activity, "list_date_preference", "yyyy-MM-dd kk:mm:ss");
	}
	
	/**
	 * Each key is tested on its own, so a key matching none of them starts no task and shows
	 * nothing. A caller-supplied exportFileName wins over the default names given for "sms",
	 * "callog", "calendar" and "contact".
	 */
	protected void startExport(String fileToShare, String exportFileName)
	{
		fileName = exportFileName;
		
		if(fileToShare.contentEquals("sms"))
		{
			if(fileName == null)
				fileName = "SmsBackup.csv";
			
			new SmsExportTask().execute();
		}
		
		// MMS, bookmarks and dictionary exports ignore fileName because their tasks read fixed
		// locations.
		if(fileToShare.contentEquals("mms"))
		{
			new MmsExportTask().execute();
		}
		
		if(fileToShare.contentEquals("callog"))
		{
			if(fileName == null)
				fileName = "CallLogBackup.csv";
			
			new CallLogExportTask().execute();
		}
		
		if(fileToShare.contentEquals("calendar"))
		{
			if(fileName == null)
				fileName = "Calendar.csv";
			
			new CalendarExportTask().execute();
		}
		
		if(fileToShare.contentEquals("bookmarks"))
		{
			new BookmarkExportTask().execute();
		}
		
		if(fileToShare.contentEquals("dictionary"))
		{
			new DictionaryExportTask().execute();
		}
		
		if(fileToShare.contentEquals("contact"))
		{
			if(fileName == null)
				fileName = "ContactBackup.vcf";
			
			new ContactExportTask().execute();
		}
	}
	
	/**
	 * Only called from showResult on the UI thread, after the task has closed outputStream, so the
	 * file length reflects the finished export.
	 */
	private void shareExport(String fileName) 
	{	
		// getFileStreamPath resolves into the same private files directory that openFileOutput
		// wrote to, so this measures the export just produced. A missing file has length 0 and
		// takes the toast branch.
		long fileSize = activity.getFileStreamPath(fileName).length();
		
		if(fileSize != 0)
		{
			// For example, with the default pattern the subject becomes the app name, a space,
			// then the current time as year-month-day and hour:minute:second.
			String title = activity.getString(R.string.app_name) + " " + DateFormat.format(dateFormat, System.currentTimeMillis());
			
			// The type "message/rfc822" steers the chooser toward mail apps. The subject and body
			// both carry the same title.
			Intent intent = new Intent(android.content.Intent.ACTION_SEND);
	        intent.setType("message/rfc822");
	        
	        intent.putExtra(Intent.EXTRA_EMAIL, "");
	        intent.putExtra(Intent.EXTRA_SUBJECT, title);
	        intent.putExtra(Intent.EXTRA_TEXT, title);
			
	        File newFile = null;
	        File inputFile;
	        
	        try
	        {
	        	inputFile = activity.getFileStreamPath(fileName);
	        	// The export is copied out of the private files directory to
	        	// AppUtils.getLocalDataDir under the same name, and that copy is what gets
	        	// attached.
	        	newFile = new File(AppUtils.getLocalDataDir((Context) activity) + "/Easy_Backup_Export.html");
	        	AppUtils.copyFileStreams(inputFile, newFile);
	        }
	        catch(Exception ex)
	        {
	        	
	        }
	        
	        intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + newFile.getPath()));
	
	        try
	        {
	        	// The chooser lets the user pick the receiving app. An exception from
	        	// startActivity is swallowed, so the user sees nothing in that case.
	        	activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.complete_action_using)));
	        }
	        catch(Exception ex)
	        {
	        	
	        }
		}
		else
		{
			// Reached when the export file is empty or missing, for example when the task never
			// reached the point of opening outputStream.
			AppUtils.showToast(activity, activity.getString(R.string.cant_process_file), Gravity.BOTTOM, 40, 0);
		}
    }
	
	/**
	 * Renders an SMS CSV whose first line must begin with the headers Date/Time, Number, Name and
	 * Type; the Message column may sit anywhere after them. Returning null from doInBackground
	 * means failure, while the empty array passed by execute() means the run went through.
	 */
	protected class SmsExportTask extends AsyncTask<String, Integer, String[]> 
	{
		ProgressDialog progressDialog;
		String[] cells = null;
		String currentLine = "";
		String html = "";
		int dateColumn;
		int numberColumn;
		int nameColumn;
		int typeColumn;
		int messageColumn;
	
		/**
		 * rowCount arrives here as -1, so the first line read becomes row 0 and is treated as the
		 * header, and data lines are numbered from 1. A line that fails to parse still consumes
		 * its number, because the increment happens before the try.
		 */
		@SuppressLint("WorldReadableFiles")
		@Override
		protected String[] doInBackground(String... inputData) 
		{
			InputStreamReader myInputStreamReader = null;
			Thread.currentThread().setPriority(Thread.NORM_PRIORITY); 	// Set the thread priority
			
			// The CSV is read from the app's private "easybackupdirdata" directory under the name
			// chosen in startExport.
			String yourFilePath = activity.getDir("easybackupdirdata", Context.MODE_PRIVATE).toString() + File.separator + fileName;
			
			try 
			{
				FileInputStream fileInputStream = new FileInputStream(new File(yourFilePath));
				myInputStreamReader = new InputStreamReader(fileInputStream);
				BufferedReader myBufferedReader = new BufferedReader(myInputStreamReader);
			  
				// If the source file can't be opened, the outer catch swallows the exception.
				// inputData then stays non-null while rowCount stays -1, so showResult neither
				// shares nor toasts.
				while (( currentLine = myBufferedReader.readLine()) != null)
				{
					rowCount ++;
					
					if(rowCount == 0)
					{
						try
						{
							// Splits on commas that are followed by an even number of quote
							// characters up to the end of the line, that is, commas outside quoted
							// fields. For example a,"b,c",d gives three cells, and the middle one
							// keeps its quotes.
							cells = currentLine.split(",(?=([^\"]*\"[^\"]*\")*(?![^\"]*\"))");
							
							// The first four header cells must match exactly and in this order, or
							// the export is refused; a header shorter than four cells throws and
							// is refused by the catch below.
							if(cells[0].contentEquals("Date/Time") && cells[1].contentEquals("Number") && cells[2].contentEquals("Name") && cells[3].contentEquals("Type"))
							{
								// After the fixed-order check, these lookups only matter for
								// locating Message, which has no fixed position.
								dateColumn = Arrays.asList(cells).indexOf("Date/Time");
							    numberColumn = Arrays.asList(cells).indexOf("Number");
							    nameColumn = Arrays.asList(cells).indexOf("Name");
							    typeColumn = Arrays.asList(cells).indexOf("Type");
							    messageColumn = Arrays.asList(cells).indexOf("Message");
							    
							    html =  "<html><body><font face=\"verdana\"><style>table{border-collapse:collapse; border-style: solid; width: 100%; border-color : #333;}" +
						    			"td,th{border:#333 solid 1px; padding:5px; word-wrap: break-word; overflow:hidden; font-size: 12px;} .noBottom " +
						    			"{border-style : solid;border-width: 3px 3px 1px 3px;border-color : #333;}</style>" +
										"<table border=\"3\" cellpadding=\"5\" cellspacing=\"3\" bgcolor=\"#F8F8F8\" bordercolor=\"#606060\" width=100%><tr>" +
										"<th width=5% align=\"center\"></th><th width=15%>" + activity.getString(R.string.date_time) + "</th><th width=15%>" + activity.getString(R.string.number) + "</th>" +
										"<th width=15%>" + activity.getString(R.string.name) + "</th><th width=10%>" + activity.getString(R.string.type) + "</th>" +
										"<th width=40%>" + activity.getString(R.string.message) + "</th></tr>";
							    
							    // The output file is opened only after a valid header, so a
							    // rejected file leaves no new export behind; onPreExecute has
							    // already deleted the old one.
							    outputStream = activity.openFileOutput("Easy_Backup_Export.html", Context.MODE_PRIVATE);
								outputStream.write(html.getBytes());
								outputStream.flush();
							}
							else
							{
								// unexpected header, the file can't be exported
								inputData = null;
								// A null result makes showResult show the "can't process file"
								// toast instead of sharing.
								return inputData;
							}
						}
						catch(Exception ex)
						{
							// Covers a header with fewer than four cells and a failure to open or
							// write the output file.
							inputData = null;
							return inputData;
						}
					}
					else if(rowCount > 0)
					{
						try
						{
						    // Uses the same quote-aware split as the header, so commas inside a
						    // quoted message don't shift the columns.
						    String[] messageData = currentLine.split(",(?=([^\"]*\"[^\"]*\")*(?![^\"]*\"))");
						    
						    // Strips one pair of surrounding quotes left by the split; for example
						    // "Hi, you" with its quotes becomes Hi, you. An empty field throws on
						    // charAt(0), and that row is skipped by the catch.
						    if(messageData[dateColumn].charAt(0) == '\"' && messageData[dateColumn].charAt(messageData[dateColumn].length() - 1) == '\"')
					    		messageData[dateColumn] = messageData[dateColumn].substring(1, messageData[dateColumn].length() - 1);
						    
						    // Only Date/Time and Message are unquoted; quotes around Number, Name
						    // or Type stay in the output.
						    if(messageData[messageColumn].charAt(0) == '\"' && messageData[messageColumn].charAt(messageData[messageColumn].length() - 1) == '\"')
						    	messageData[messageColumn] = messageData[messageColumn].substring(1, messageData[messageColumn].length() - 1);
						    
						    // Every CSV value goes through TextUtils.htmlEncode so that characters
						    // such as < or & in a message can't break the table markup.
						    html = "<tr>" +
						    		"<td align=\"center\">" + rowCount + "</td>" +
						    		"<td>" + TextUtils.htmlEncode(messageData[dateColumn]) + "</td>" + 
						    		"<td>" + TextUtils.htmlEncode(messageData[numberColumn]) + "</td>" +
						    		"<td>" + TextUtils.htmlEncode(messageData[nameColumn]) + "</td>" +
						    		"<td>" + TextUtils.htmlEncode(messageData[typeColumn]) + "</td>" +
						    		"<td>" + TextUtils.htmlEncode(messageData[messageColumn]) + "</td>" +
						    		"</tr>";
							
							outputStream.write(html.getBytes());
							outputStream.flush();
						}
						catch(Exception ex)
						{
							// A malformed row, for example one with fewer cells than the highest
							// column index, is dropped and the export goes on with the next line.
							continue;
						}
					}	
				}
				
				// The closing tags are written only when the read loop finishes normally; an
				// exception from the outer try skips them.
				html =  "</table></font></body></html>";
				
				outputStream.write(html.getBytes());
				outputStream.flush();
			}
		    catch (Exception ex) 
		    {
		    	
		    }
		    finally 
		    {
		    	try {if (myInputStreamReader != null) {myInputStreamReader.close();}} catch (Exception ex) {}
		    }
			
			// Closed outside the finally block, with a null check because outputStream is never
			// opened when reading fails before the header.
			try {if (outputStream != null) {outputStream.close();}} catch (Exception ex) {}
		    
		    // Still the non-null empty array from execute() unless a header failure replaced it
		    // with null.
		    return inputData;
		}
		
		@Override
		protected void onPreExecute()
		{
			// Shown on the UI thread before doInBackground starts; showResult dismisses it.
			progressDialog = ProgressDialog.show(activity, null, activity.getString(R.string.please_wait));
			
			// Removes the previous export so a failed run can't leave the old table to be shared.
			if(activity.getFileStreamPath("Easy_Backup_Export.html").length() != 0)
				activity.deleteFile("Easy_Backup_Export.html");
			
			// Starting at -1 makes the header line count as row 0.
			rowCount = -1;
		}
		
		@Override
		protected void onPostExecute(String[] inputData)
		{
			showResult(inputData);
		}
		
		/**
		 * Sharing happens only when at least one line after the header was read; a header-only
		 * file ends silently with no toast and no share.
		 */
		protected void showResult(String[] inputData)
		{
			if(progressDialog != null)
				progressDialog.dismiss();

			if(inputData == null)
			{
				AppUtils.showToast(activity, activity.getString(R.string.cant_process_file), Gravity.BOTTOM, 40, 0);
			}
			else if(rowCount > 0)
			{
				shareExport("Easy_Backup_Export.html");
			}
		}
	
	}
	
	
	/**
	 * Renders a call log CSV whose first four header cells must be Date/Time, Duration, Type and
	 * Number; Name is looked up by position. It follows the same state and result protocol as the
	 * SMS task.
	 */
	protected class CallLogExportTask extends AsyncTask<String, Integer, String[]> 
	{
		ProgressDialog progressDialog;
		String[] cells = null;
		String currentLine = "";
		String html = "";
		int dateColumn;
		int durationColumn;
		int numberColumn;
		int typeColumn;
		int nameColumn;
	
		/**
		 * Same flow as the SMS task: the header line is row 0, data lines are numbered from 1, and
		 * a skipped line still uses up its number.
		 */
		@SuppressLint("WorldReadableFiles")
		@Override
		protected String[] doInBackground(String... inputData) 
		{
			InputStreamReader myInputStreamReader = null;
			Thread.currentThread().setPriority(Thread.NORM_PRIORITY); 	// Set the thread priority
			
			String yourFilePath = activity.getDir("easybackupdirdata", Context.MODE_PRIVATE).toString() + File.separator + fileName;
			
			try 
			{
				FileInputStream fileInputStream = new FileInputStream(new File(yourFilePath));
				myInputStreamReader = new InputStreamReader(fileInputStream);
				BufferedReader myBufferedReader = new BufferedReader(myInputStreamReader);
			  
				while (( currentLine = myBufferedReader.readLine()) != null)
				{
					rowCount ++;
					
					if(rowCount == 0)
					{
						try
						{
							cells = currentLine.split(",(?=([^\"]*\"[^\"]*\")*(?![^\"]*\"))");
							
							// Any mismatch among the first four headers rejects the file, and a
							// header with fewer cells throws into the catch below, which also
							// returns null.
							if(!cells[0].contentEquals("Date/Time") || !cells[1].contentEquals("Duration") || !cells[2].contentEquals("Type") || !cells[3].contentEquals("Number"))
							{
								// unexpected header, the file can't be exported
								inputData = null;
								return inputData;
							}
							
							dateColumn = Arrays.asList(cells).indexOf("Date/Time");
							durationColumn = Arrays.asList(cells).indexOf("Duration");
						    typeColumn = Arrays.asList(cells).indexOf("Type");
						    numberColumn = Arrays.asList(cells).indexOf("Number");
						    // Name has no fixed position. If it is absent, indexOf gives -1 and
						    // each data row then throws on messageData[-1] and is skipped.
						    nameColumn = Arrays.asList(cells).indexOf("Name");
							    
						    html =  "<html><body><font face=\"verdana\"><style>table{border-collapse:collapse; border-style: solid; width: 100%; border-color : #333;}" +
									"td,th{border:#333 solid 1px; padding:5px; word-wrap: break-word; overflow:hidden; font-size: 12px;} .noBottom " +
									"{border-style : solid;border-width: 3px 3px 1px 3px;border-color : #333;}</style>" +
									"<table border=\"3\" cellpadding=\"5\" cellspacing=\"3\" bgcolor=\"#F8F8F8\" bordercolor=\"#606060\" width=100%><tr>" +
									"<th width=5% align=\"center\"></th><th width=20%>" + activity.getString(R.string.date_time) + "</th><th width=10%>" + activity.getString(R.string.duration)  + "</th>" +
									"<th width=15%>" + activity.getString(R.string.type) + "</th><th width=20%>" + activity.getString(R.string.number) + "</th>" +
									"<th width=30%>" + activity.getString(R.string.name) + "</th></tr>";
						    
						    outputStream = activity.openFileOutput("Easy_Backup_Export.html", Context.MODE_PRIVATE);
							outputStream.write(html.getBytes());
							outputStream.flush();
						}
						catch(Exception ex)
						{
							inputData = null;
							return inputData;
						}
					}
					else if(rowCount > 0)
					{
						try
						{
							// The quote-aware split keeps commas inside quoted fields together,
							// the same way as in the SMS task.
							String[] messageData = currentLine.split(",(?=([^\"]*\"[^\"]*\")*(?![^\"]*\"))");
							
							// Only the Date/Time value is unquoted here; the other fields are
							// written as they appear in the CSV.
							if(messageData[dateColumn].charAt(0) == '\"' && messageData[dateColumn].charAt(messageData[dateColumn].length() - 1) == '\"')
								messageData[dateColumn] = messageData[dateColumn].substring(1, messageData[dateColumn].length() - 1);
						    
							// The column order of this row matches the header cells written above:
							// date, duration, type, number, name.
							html = "<tr>" +
						    	"<td align=\"center\">" + rowCount + "</td>" +
						    	"<td>" + TextUtils.htmlEncode(messageData[dateColumn]) + "</td>" + 
						    	"<td>" + TextUtils.htmlEncode(messageData[durationColumn]) + "</td>" +
						    	"<td>" + TextUtils.htmlEncode(messageData[typeColumn]) + "</td>" +
						    	"<td>" + TextUtils.htmlEncode(messageData[numberColumn]) + "</td>" +
						    	"<td>" + TextUtils.htmlEncode(messageData[nameColumn]) + "</td>" +
						    	"</tr>";
						    
							outputStream.write(html.getBytes());
							outputStream.flush();
							
						}
						catch(Exception ex)
						{
							continue;
						}
					}
				}
				
				html =  "</table></font></body></html>";
				
				outputStream.write(html.getBytes());
				outputStream.flush();
				
				// Closed only on the normal path; if the loop throws, the stream is left open.
				try {outputStream.close();} catch (Exception ex) {}
			}
			catch (Exception ex) 
			{
				
			}
		    finally 
		    {
		    	try {if (myInputStreamReader != null) {myInputStreamReader.close();}} catch (Exception ex) {}
		    }
		    
		    // null only when the header was rejected or the output file could not be opened.
		    return inputData;
		}
		
		@Override
		protected void onPreExecute()
		{
			progressDialog = ProgressDialog.show(activity, null, activity.getString(R.string.please_wait));
			
			if(activity.getFileStreamPath("Easy_Backup_Export.html").length() != 0)
				activity.deleteFile("Easy_Backup_Export.html");
			
			// Same -1 start as the SMS task, so the header line becomes row 0.
			rowCount = -1;
		}
		
		@Override
		protected void onPostExecute(String[] inputData)
		{
			showResult(inputData);
		}
		
		/**
		 * As in the SMS task, nothing is shared unless at least one line after the header was
		 * read.
		 */
		protected void showResult(String[] inputData)
		{
			if(progressDialog != null)
				progressDialog.dismiss();

			if(inputData == null)
			{
				AppUtils.showToast(activity, activity.getString(R.string.cant_process_file), Gravity.BOTTOM, 40, 0);
			}
			else if(rowCount > 0)
			{
				shareExport("Easy_Backup_Export.html");
			}
		}
	
	}
	
	/**
	 * Renders a calendar CSV in which a line starting with "Events_Col" names the columns and
	 * lines starting with "*Events" hold events; every other line is ignored. Start and end values
	 * are millisecond timestamps that are shown with the user's date pattern.
	 */
	protected class CalendarExportTask extends AsyncTask<String, Integer, String[]> 
	{
		ProgressDialog progressDialog;
		String[] cells = null;
		String currentLine = "";
		String html = "";
		int startColumn;
		int endColumn;
		int titleColumn;
		int descriptionColumn;
		int locationColumn;
		int allDayColumn;

		/**
		 * rowCount changes only on event lines. The first event takes rowCount to 0 and is
		 * displayed as row 1 through the rowCount + 1 below.
		 */
		@SuppressLint("WorldReadableFiles")
		@Override
		protected String[] doInBackground(String... inputData) 
		{
			InputStreamReader myInputStreamReader = null;
			Thread.currentThread().setPriority(Thread.NORM_PRIORITY); 	// Set the thread priority
			
			String yourFilePath = activity.getDir("easybackupdirdata", Context.MODE_PRIVATE).toString() + File.separator + fileName;
			
			try 
			{
				FileInputStream fileInputStream = new FileInputStream(new File(yourFilePath));
				myInputStreamReader = new InputStreamReader(fileInputStream);
				BufferedReader myBufferedReader = new BufferedReader(myInputStreamReader);
			  
				while (( currentLine = myBufferedReader.readLine()) != null)
				{
					// A later "Events_Col" line re-reads the column indexes and reopens the output
					// file with a fresh header.
					if(currentLine.startsWith("Events_Col"))
					{
						try
						{
							cells = currentLine.split(",(?=([^\"]*\"[^\"]*\")*(?![^\"]*\"))");
							
							// Columns are found by name, so their order in the header doesn't
							// matter.
							startColumn = Arrays.asList(cells).indexOf("dtstart");
							endColumn = Arrays.asList(cells).indexOf("dtend");
							titleColumn = Arrays.asList(cells).indexOf("title");
							descriptionColumn = Arrays.asList(cells).indexOf("description");
							locationColumn = Arrays.asList(cells).indexOf("eventLocation");
							allDayColumn = Arrays.asList(cells).indexOf("allDay");
								
							// dtstart, dtend, title and description are required; eventLocation
							// and allDay may be missing and are then shown as empty cells.
							if(startColumn == -1 || endColumn == -1 || titleColumn == -1 || descriptionColumn == -1)
							{
								// required columns are missing, the file can't be exported
								inputData = null;
								return inputData;
							}
							
							html =  "<html><body><font face=\"verdana\"><style>table{border-collapse:collapse; border-style: solid; width: 100%; border-color : #333;}" +
									"td,th{border:#333 solid 1px; padding:5px; word-wrap: break-word; overflow:hidden; font-size: 12px;} .noBottom " +
									"{border-style : solid;border-width: 3px 3px 1px 3px;border-color : #333;}</style>" +
									"<table border=\"3\" cellpadding=\"5\" cellspacing=\"3\" bgcolor=\"#F8F8F8\" bordercolor=\"#606060\" width=100%><tr>" +
									"<th width=5% align=\"center\"></th><th width=15%>" + activity.getString(R.string.start) + "</th><th width=15%>" + activity.getString(R.string.end) + "</th>" +
									"<th width=15%>" + activity.getString(R.string.title) + "</th><th width=20%>" + activity.getString(R.string.description) + "</th>" +
									"<th width=20%>" + activity.getString(R.string.location) + "</th><th width=10%>" + activity.getString(R.string.allday) + "</th>" +
									"</tr>";
							    
							outputStream = activity.openFileOutput("Easy_Backup_Export.html", Context.MODE_PRIVATE);
							outputStream.write(html.getBytes());
							outputStream.flush();
						}
						catch(Exception ex)
						{
							inputData = null;
							return inputData;
						}
					}
					else if(currentLine.startsWith("*Events"))
					{
						// The increment comes before parsing, so an event line that throws still
						// uses up a row number.
						rowCount ++;
						
						try
						{
							String[] calendarData = currentLine.split(",(?=([^\"]*\"[^\"]*\")*(?![^\"]*\"))");
							
							// The literal text "null" marks an empty value. Anything else is
							// parsed as epoch milliseconds, so a non-numeric value throws
							// NumberFormatException and the whole event is skipped.
							if(calendarData[startColumn].contentEquals("null"))
								calendarData[startColumn] = "";
							else								
								calendarData[startColumn] = (String) DateFormat.format(dateFormat, Long.valueOf(calendarData[startColumn]));
							
							// The end time follows the same rule as the start: "null" gives an
							// empty cell, and a number is formatted with dateFormat.
							if(calendarData[endColumn].contentEquals("null"))
								calendarData[endColumn] = "";
							else								
								calendarData[endColumn] = (String) DateFormat.format(dateFormat, Long.valueOf(calendarData[endColumn]));
							
							// Title and description are not quote-stripped, unlike the SMS date
							// and message, so surrounding quotes stay in the output.
							if(calendarData[titleColumn].contentEquals("null"))
								calendarData[titleColumn] = "";
							
							if(calendarData[descriptionColumn].contentEquals("null"))
								calendarData[descriptionColumn] = "";
						    
							String location = "";
							String allDay = "";
							
							// When the column exists, "null" gives an empty cell; otherwise the
							// raw value is used.
							if(locationColumn != -1)
							{
								if(calendarData[locationColumn].contentEquals("null"))
									location = "";
								else
									location = calendarData[locationColumn];
							}
							
							// Only the exact value "0" shows the localized "no"; any other value,
							// including "null", shows "yes".
							if(allDayColumn != -1)
							{
								if(calendarData[allDayColumn].contentEquals("0"))
									allDay = activity.getString(R.string.no);
								else
									allDay = activity.getString(R.string.yes);
							}
							
							// allDay is not htmlEncoded because it is always one of the app's own
							// "yes" or "no" strings.
							html = "<tr>" +
						    	"<td align=\"center\">" + (rowCount + 1) + "</td>" +
						    	"<td>" + TextUtils.htmlEncode(calendarData[startColumn]) + "</td>" + 
						    	"<td>" + TextUtils.htmlEncode(calendarData[endColumn]) + "</td>" +
						    	"<td>" + TextUtils.htmlEncode(calendarData[titleColumn]) + "</td>" +
						    	"<td>" + TextUtils.htmlEncode(calendarData[descriptionColumn]) + "</td>" +
						    	"<td>" + TextUtils.htmlEncode(location) + "</td>" +
						    	"<td>" + allDay + "</td>" +
						    	"</tr>";
						    
							outputStream.write(html.getBytes());
							outputStream.flush();
							
						}
						catch(Exception ex)
						{
							continue;
						}
					}
				}
				
				// If no "Events_Col" line appeared, outputStream was never opened here. Writing
				// the closing tags then throws, and the outer catch swallows it.
				html =  "</table></font></body></html>";
				
				outputStream.write(html.getBytes());
				outputStream.flush();
				
				try {outputStream.close();} catch (Exception ex) {}
			}
			catch (Exception ex) 
			{
				
			}
		    finally 
		    {
		    	try {if (myInputStreamReader != null) {myInputStreamReader.close();}} catch (Exception ex) {}
		    }
		    
		    return inputData;
		}
		
		@Override
		protected void onPreExecute()
		{
			progressDialog = ProgressDialog.show(activity, null, activity.getString(R.string.please_wait));
			
			if(activity.getFileStreamPath("Easy_Backup_Export.html").length() != 0)
				activity.deleteFile("Easy_Backup_Export.html");
			
			// -1 here means "no event seen yet"; unlike the other tasks, no header line takes row
			// 0.
			rowCount = -1;
		}
		
		@Override
		protected void onPostExecute(String[] inputData)
		{
			showResult(inputData);
		}
		
		protected void showResult(String[] inputData)
		{
			if(progressDialog != null)
				progressDialog.dismiss();

			if(inputData == null)
			{
				AppUtils.showToast(activity, activity.getString(R.string.cant_process_file), Gravity.BOTTOM, 40, 0);
			}
			else if(rowCount > 0)
			{
				shareExport("Easy_Backup_Export.html");
			}
		}
	
	}
	
	
	/**
	 * Renders the fixed file Bookmarks.csv. Its first line must contain "url" and "title" columns
	 * in any order, and each later line becomes a row with title and URL.
	 */
	protected class BookmarkExportTask extends AsyncTask<String, Integer, String[]> 
	{
		ProgressDialog progressDialog;
		String[] cells = null;
		String currentLine = "";
		String html = "";
		int urlColumn;
		int titleColumn;
		
		@SuppressLint("WorldReadableFiles")
		@Override
		protected String[] doInBackground(String... inputData) 
		{
			InputStreamReader myInputStreamReader = null;
			Thread.currentThread().setPriority(Thread.NORM_PRIORITY); 	// Set the thread priority
				
			// Unlike the SMS, call log and calendar tasks, the source name does not come from
			// fileName.
			String yourFilePath = activity.getDir("easybackupdirdata", Context.MODE_PRIVATE).toString() + File.separator + "Bookmarks.csv";
			
			try 
			{
				FileInputStream fileInputStream = new FileInputStream(new File(yourFilePath));
				myInputStreamReader = new InputStreamReader(fileInputStream);
				BufferedReader myBufferedReader = new BufferedReader(myInputStreamReader);
			  
				while (( currentLine = myBufferedReader.readLine()) != null)
				{
					rowCount ++;
					
					if(rowCount == 0)
					{
						try
						{
							cells = currentLine.split(",(?=([^\"]*\"[^\"]*\")*(?![^\"]*\"))");
							
							// A header missing either name gives -1, which is checked next and
							// rejects the file.
							urlColumn = Arrays.asList(cells).indexOf("url");
							titleColumn = Arrays.asList(cells).indexOf("title");
							    
							// The check runs before the output file is opened, so a rejected file
							// writes nothing.
							if(urlColumn == -1 || titleColumn == -1)
							{
								// required columns are missing, the file can't be exported
								inputData = null;
								return inputData;
							}
							
							html =  "<html><body><font face=\"verdana\"><style>table{border-collapse:collapse; border-style: solid; width: 100%; border-color : #333;}" +
									"td,th{border:#333 solid 1px; padding:5px; word-wrap: break-word; overflow:hidden; font-size: 12px;} .noBottom " +
									"{border-style : solid;border-width: 3px 3px 1px 3px;border-color : #333;}</style>" +
									"<table border=\"3\" cellpadding=\"5\" cellspacing=\"3\" bgcolor=\"#F8F8F8\" bordercolor=\"#606060\" width=100%><tr>" +
									"<th width=5% align=\"center\"></th><th width=20%>" + activity.getString(R.string.name) + "</th>" +
									"<th width=75%>Url</th></tr>";
							    
							outputStream = activity.openFileOutput("Easy_Backup_Export.html", Context.MODE_PRIVATE);
							outputStream.write(html.getBytes());
							outputStream.flush();
						}
						catch(Exception ex)
						{
							inputData = null;
							return inputData;
						}
					}
					else if(rowCount > 0)
					{
						try
						{
							String[] messageData = currentLine.split(",(?=([^\"]*\"[^\"]*\")*(?![^\"]*\"))");
						    
							// The title is shown before the URL, matching the header columns Name
							// and Url.
							html = "<tr>" +
						    	"<td align=\"center\">" + rowCount + "</td>" +
						    	"<td>" + TextUtils.htmlEncode(messageData[titleColumn]) + "</td>" + 
						    	"<td>" + TextUtils.htmlEncode(messageData[urlColumn]) + "</td>" +
						    	"</tr>";
						    
							outputStream.write(html.getBytes());
							outputStream.flush();
						}
						catch(Exception ex)
						{
							continue;
						}
					}
				}
				
				html =  "</table></font></body></html>";
				
				outputStream.write(html.getBytes());
				outputStream.flush();
				
				try {outputStream.close();} catch (Exception ex) {}
			}
			catch (Exception ex) 
			{
				
			}
		    finally 
		    {
		    	try {if (myInputStreamReader != null) {myInputStreamReader.close();}} catch (Exception ex) {}
		    }
		    
		    return inputData;
		}
		
		@Override
		protected void onPreExecute()
		{
			progressDialog = ProgressDialog.show(activity, null, activity.getString(R.string.please_wait));
			
			if(activity.getFileStreamPath("Easy_Backup_Export.html").length() != 0)
				activity.deleteFile("Easy_Backup_Export.html");
			
			// The header line takes row 0, so the first bookmark is row 1.
			rowCount = -1;
		}
		
		@Override
		protected void onPostExecute(String[] inputData)
		{
			showResult(inputData);
		}
		
		protected void showResult(String[] inputData)
		{
			if(progressDialog != null)
				progressDialog.dismiss();

			if(inputData == null)
			{
				AppUtils.showToast(activity, activity.getString(R.string.cant_process_file), Gravity.BOTTOM, 40, 0);
			}
			else if(rowCount > 0)
			{
				shareExport("Easy_Backup_Export.html");
			}
		}
	
	}
	
	/**
	 * Renders the fixed file Dictionary.csv as a numbered single-column word list. The first line
	 * is skipped as a header and its content is not checked.
	 */
	protected class DictionaryExportTask extends AsyncTask<String, Integer, String[]> 
	{
		ProgressDialog progressDialog;
		String currentWord = "";
		String html = "";
		
		@SuppressLint("WorldReadableFiles")
		@Override
		protected String[] doInBackground(String... inputData) 
		{
			InputStreamReader myInputStreamReader = null;
			Thread.currentThread().setPriority(Thread.NORM_PRIORITY); 	// Set the thread priority
				
			// A fixed file name, independent of fileName.
			String yourFilePath = activity.getDir("easybackupdirdata", Context.MODE_PRIVATE).toString() + File.separator + "Dictionary.csv";
			
			try 
			{
				FileInputStream fileInputStream = new FileInputStream(new File(yourFilePath));
				myInputStreamReader = new InputStreamReader(fileInputStream);
				BufferedReader myBufferedReader = new BufferedReader(myInputStreamReader);
			  
				while (( currentWord = myBufferedReader.readLine()) != null)
				{
					rowCount ++;
					
					// The first line only triggers writing the table header; its content is never
					// inspected.
					if(rowCount == 0)
					{	
						try
						{
							html =  "<html><body><font face=\"verdana\"><style>table{border-collapse:collapse; border-style: solid; width: 100%; border-color : #333;}" +
									"td,th{border:#333 solid 1px; padding:5px; word-wrap: break-word; overflow:hidden; font-size: 12px;} .noBottom " +
									"{border-style : solid;border-width: 3px 3px 1px 3px;border-color : #333;}</style>" +
									"<table border=\"3\" cellpadding=\"5\" cellspacing=\"3\" bgcolor=\"#F8F8F8\" bordercolor=\"#606060\" width=100%><tr>" +
									"<th width=10% align=\"center\"></th><th width=80%>" + activity.getString(R.string.word) + "</th></tr>";
							    
							outputStream = activity.openFileOutput("Easy_Backup_Export.html", Context.MODE_PRIVATE);
							outputStream.write(html.getBytes());
							outputStream.flush();
						}
						catch(Exception ex)
						{
							inputData = null;
							return inputData;
						}
					}
								
					// Written as a separate if, but the first line has rowCount 0, so it never
					// reaches this block.
					if(rowCount > 0)
					{
						try
						{
							// Only the first quote-aware field is shown; any further fields on the
							// line are ignored.
							String[] messageData = currentWord.split(",(?=([^\"]*\"[^\"]*\")*(?![^\"]*\"))");
						    
							html = "<tr>" +
						    	"<td align=\"center\">" + rowCount + "</td>" +
						    	"<td>" + TextUtils.htmlEncode(messageData[0]) + "</td>" +
						    	"</tr>";
						    
							outputStream.write(html.getBytes());
							outputStream.flush();
						}
						catch(Exception ex)
						{
							continue;
						}
					}
				}
				
				html =  "</table></font></body></html>";
				
				outputStream.write(html.getBytes());
				outputStream.flush();
				
				try {outputStream.close();} catch (Exception ex) {}
			}
			catch (Exception ex) 
			{
				
			}
		    finally 
		    {
		    	try {if (myInputStreamReader != null) {myInputStreamReader.close();}} catch (Exception ex) {}
		    }
		    
		    return inputData;
		}
		
		@Override
		protected void onPreExecute()
		{
			progressDialog = ProgressDialog.show(activity, null, activity.getString(R.string.please_wait));
			
			if(activity.getFileStreamPath("Easy_Backup_Export.html").length() != 0)
				activity.deleteFile("Easy_Backup_Export.html");
			
			rowCount = -1;
		}
		
		@Override
		protected void onPostExecute(String[] inputData)
		{
			showResult(inputData);
		}
		
		protected void showResult(String[] inputData)
		{
			if(progressDialog != null)
				progressDialog.dismiss();

			if(inputData == null)
			{
				AppUtils.showToast(activity, activity.getString(R.string.cant_process_file), Gravity.BOTTOM, 40, 0);
			}
			else if(rowCount > 0)
			{
				shareExport("Easy_Backup_Export.html");
			}
		}
	}

	
	/**
	 * Parses a vCard file line by line into name and phone rows, dropping cards whose
	 * name-plus-numbers repeats an earlier card. Each card's data is collected in contactDetails
	 * and written when END:VCARD arrives.
	 */
	protected class ContactExportTask extends AsyncTask<String, Integer, String[]> 
	{
		ProgressDialog progressDialog;
		String[] cells = null;
		String currentLine = "";
		String html = "";
		/**
		 * Holds the key of each finished card, its name concatenated with its numbers, so repeated
		 * cards are skipped.
		 */
		ArrayList<String> seenContacts = new ArrayList<String>();
	
		@SuppressLint("WorldReadableFiles")
		@Override
		protected String[] doInBackground(String... inputData) 
		{
			InputStreamReader myInputStreamReader = null;
			Thread.currentThread().setPriority(Thread.NORM_PRIORITY); 	// Set the thread priority

			
			String yourFilePath = activity.getDir("easybackupdirdata", Context.MODE_PRIVATE).toString() + File.separator + fileName;
			// Per-card scratch list. Index 0 is a placeholder that later holds the row number,
			// index 1 the name, and index 2 the first number with any later numbers appended after
			// "; ".
			ArrayList<String> contactDetails = new ArrayList<String>();
			
			try 
			{
				FileInputStream fileInputStream = new FileInputStream(new File(yourFilePath));
				myInputStreamReader = new InputStreamReader(fileInputStream);
				BufferedReader myBufferedReader = new BufferedReader(myInputStreamReader);
				
				// Set only by an FN line, so a card without any FN line produces no row.
				boolean hasDetails = false;
				// Counts the TEL lines of the current card, so the first one adds index 2 and
				// later ones are appended to it.
				int detailRows = 0;
			  
				while (( currentLine = myBufferedReader.readLine()) != null)
				{
					// Resets the per-card state. The "1" fills index 0 so that the name lands at
					// index 1.
					if(currentLine.contentEquals("BEGIN:VCARD"))
					{
						// Any leftover entries from an unterminated previous card stay in the
						// list, because only END:VCARD clears it.
						contactDetails.add("1");
						hasDetails = false;
						detailRows = 0;
					}
					
					// While rowCount still holds 1, its start value from onPreExecute, the output
					// file is opened and the table header is written.
					if(rowCount == 1)
					{ 
						html =  "<html><body><font face=\"verdana\"><style>table{border-collapse:collapse; border-style: solid; width: 100%; border-color : #333;}" +
								"td,th{border:#333 solid 1px; padding:5px; word-wrap: break-word; overflow:hidden; font-size: 12px;} .noBottom " +
								"{border-style : solid;border-width: 3px 3px 1px 3px;border-color : #333;}</style>" +
								"<table border=\"3\" cellpadding=\"5\" cellspacing=\"3\" bgcolor=\"#F8F8F8\" bordercolor=\"#606060\" width=100%><tr>" +
								"<th width=5% align=\"center\"></th><th width=35%>" + activity.getString(R.string.name) + "</th>" +
								"<th width=60%>" + activity.getString(R.string.number) + "</th></tr>";
						    
						outputStream = activity.openFileOutput("Easy_Backup_Export.html", Context.MODE_PRIVATE);
						outputStream.write(html.getBytes());
						outputStream.flush();
					}
					
					try
					{
						// split(":") keeps only the text between the first and second colon, so a
						// name containing a colon is cut short. A line with nothing after "FN:"
						// throws at index 1 and is ignored by the catch below.
						if(currentLine.startsWith("FN:"))
						{
							String[] messageData = currentLine.split(":");
							
							if(messageData[1] != null)
								contactDetails.add(messageData[1]);
							
							hasDetails = true;
						}
						
						// An FN line with parameters contributes an empty name, which is later
						// replaced by the numbers.
						if(currentLine.startsWith("FN;"))
						{
							contactDetails.add("");
							hasDetails = true;
						}
						
						// The number is the text after the first colon, for example "TEL;CELL:555"
						// gives 555.
						if(currentLine.startsWith("TEL;"))
						{
									
							String[] messageData = currentLine.split(":");
							
							if(messageData[1] != null)
							{
								// Example: TEL values 555 and 777 in one card give "555; 777" at
								// index 2. If a TEL line comes before FN, the indexes shift, and
								// the set(2, …) call can throw and be ignored.
								if(detailRows == 0)
									contactDetails.add(messageData[1]);
								else
									contactDetails.set(2, contactDetails.get(2) + "; " + messageData[1]);
							}
							
							detailRows ++;
						}
					}
					catch(Exception ex)
					{
					
					}
					
					// Only a card with a name line and at least one TEL value (size above 2) can
					// become a row.
					if(currentLine.contentEquals("END:VCARD"))
					{
						if(hasDetails)
						{
							if(contactDetails.size() > 2)
							{
								// The duplicate key concatenates name and numbers, so "Ann" with
								// "555" matches any later card with the same name and the same
								// number list.
								if(!seenContacts.contains(contactDetails.get(1) + contactDetails.get(2)))
								{
									// The list entry is set but not read again; the row below
									// prints rowCount directly.
									contactDetails.set(0, String.valueOf(rowCount));
									
									// A card with an empty name shows its numbers in the Name
									// column as well.
									if(contactDetails.get(1).contentEquals(""))
										contactDetails.set(1, contactDetails.get(2));
									
									html = "<tr>" +
								    	"<td align=\"center\">" + rowCount + "</td>" +
								    	"<td>" + TextUtils.htmlEncode(contactDetails.get(1)) + "</td>" + 
								    	"<td>" + TextUtils.htmlEncode(contactDetails.get(2)) + "</td>" +
								    	"</tr>";
								    
									outputStream.write(html.getBytes());
									outputStream.flush();
								}
							}
						}
						
						// rowCount advances for every END:VCARD, including cards with no row. A
						// duplicate is taken back by the decrement just below, so its number is
						// reused by the next card.
						rowCount ++;
						
						if(contactDetails.size() > 2)
						{
							// This check runs before the current key is added, so it is true only
							// for cards that were skipped above as duplicates.
							if(seenContacts.contains(contactDetails.get(1) + contactDetails.get(2)))
								rowCount --;
							
							// The key is added even for a duplicate, so the list can hold the same
							// key more than once.
							seenContacts.add(contactDetails.get(1) + contactDetails.get(2));
						}
						
						// contactDetails is never null here, so this always clears the list and
						// resets the flags for the next card.
						if(contactDetails != null)
						{
							contactDetails.clear();
							
							hasDetails = false;
							detailRows = 0;
						}
						
					}	
				}
				
				// The list is emptied at the end so a repeated run of this same task object
				// doesn't start with old keys.
				if(seenContacts != null)
					seenContacts.clear();
				
				html =  "</table></font></body></html>";
								
				outputStream.write(html.getBytes());
				outputStream.flush();
				
				try {outputStream.close();} catch (Exception ex) {}
			}
		    catch (Exception ex) 
		    {
		    	
		    }
		    finally 
		    {
		    	try {if (myInputStreamReader != null) {myInputStreamReader.close();}} catch (Exception ex) {}
		    }
		    
		    return inputData;
		}
		
		@Override
		protected void onPreExecute()
		{
			progressDialog = ProgressDialog.show(activity, null, activity.getString(R.string.please_wait));
			
			if(activity.getFileStreamPath("Easy_Backup_Export.html").length() != 0)
				activity.deleteFile("Easy_Backup_Export.html");
			
			// Starting at 1 makes the first row numbered 1 and controls when the header is
			// written. showResult shares whenever rowCount is positive, which includes a file with
			// no cards.
			rowCount = 1;
		}
			
		@Override
		protected void onPostExecute(String[] inputData)
		{
			showResult(inputData);
		}
			
		protected void showResult(String[] inputData)
		{
			if(progressDialog != null)
				progressDialog.dismiss();

			if(inputData == null)
			{
				AppUtils.showToast(activity, activity.getString(R.string.cant_process_file), Gravity.BOTTOM, 40, 0);
			}
			else if(rowCount > 0)
			{
				shareExport("Easy_Backup_Export.html");
			}
		}

	}
	
	//remove duplicate entries from a list
	private static ArrayList<String> removeDuplicates(ArrayList<String> addresses)
	{
		// A HashSet does not keep insertion order, so the types come back in an unspecified order.
		// For example [text/plain, image/jpeg, text/plain] becomes a list with two entries.
		HashSet<String> localSet = new HashSet<String>(addresses);
		// The caller's list is changed in place, and the same list object is returned.
		addresses.clear();
		addresses.addAll(localSet);
		
		return addresses;
	}
	
	/**
	 * Renders each file in the private "mms" subdirectory as one MIME message, one row per file,
	 * with its date, subject, address, text and content types. Files that fail to parse are
	 * skipped, and mmsCount still counts them.
	 */
	protected class MmsExportTask extends AsyncTask<String, Integer, String[]> 
	{
		ProgressDialog progressDialog;
		String[] cells = null;
		String currentLine = "";
		String text = "";
		String html = "";
		File[] fileList = null;
		/**
		 * Collects the MIME types of the current message's parts. It is cleared before each file
		 * and deduplicated before writing.
		 */
		ArrayList<String> contentTypes = new ArrayList<String>();
		
		@SuppressLint("WorldReadableFiles")
		@Override
		protected String[] doInBackground(String... inputData) 
		{
			// yourFilePath ends with a separator, so "mms" is appended as a subdirectory name.
			String yourFilePath = activity.getDir("easybackupdirdata", Context.MODE_PRIVATE).toString() + File.separator;
			String attachmentsPath = yourFilePath + "mms";
			
			// listFiles returns null when the directory is missing or unreadable, and that case
			// reports failure through a null result.
			fileList = (new File(attachmentsPath)).listFiles();
			
			if(fileList != null)
			{
				String numbers = "";
				String subject = "";
				String timeStamp = "";
				
				// The files are processed in the order listFiles returns, which File does not
				// define.
				for (int i = 0; i < fileList.length; i++)
				{
					try
					{
						// Per-message values are reset so that fields missing from one file don't
						// carry over from the previous one.
						text = "";
						numbers = "";
						subject = "";
						timeStamp = "";
						
						if(contentTypes != null)
							contentTypes.clear();
						
						// Incremented before parsing, so a file that fails to parse still consumes
						// a row number.
						mmsCount ++;
						
						// The header and output file are created on the first file only, so an
						// empty directory produces no output and nothing is shared.
						if(mmsCount == 1)
						{
							html = 	"<html><body><font face=\"verdana\"><style>table{border-collapse:collapse; border-style: solid; width: 100%; border-color : #333;}" +
									"td,th{border:#333 solid 1px; padding:5px; word-wrap: break-word; overflow:hidden; font-size: 12px;} .noBottom " +
									"{border-style : solid;border-width: 3px 3px 1px 3px;border-color : #333;}</style>" +
									"<table border=\"3\" cellpadding=\"5\" cellspacing=\"3\" bgcolor=\"#F8F8F8\" bordercolor=\"#606060\" width=100%><tr>" +
									"<th width=5% align=\"center\"></th>" +
									"<th width=15%>" + activity.getString(R.string.date_time) + "</th>" +
									"<th width=15%>" + activity.getString(R.string.subject) + "</th>" +
									"<th width=10%>" + activity.getString(R.string.number) + "</th>" +
									"<th width=40%>" + activity.getString(R.string.message) + "</th>" +
									"<th width=15%>Content-Type</th></tr>";
						    
							outputStream = activity.openFileOutput("Easy_Backup_Export.html", Context.MODE_PRIVATE);
							outputStream.write(html.getBytes());
							outputStream.flush();
						}
					}
					catch(Exception ex)
					{
						inputData = null;
						return inputData;
					}
					
					try 
					{
						FileInputStream fis = new FileInputStream(fileList[i].getPath());
						// mime4j parses the whole stream into a Message with a header and a body
						// tree.
						org.apache.james.mime4j.message.Message message = new org.apache.james.mime4j.message.Message(fis);
						
						if(message != null)
						{
							for(Object object: message.getHeader().getFields())
							{
								// Each header field's text is split at its first colon only, so
								// values that contain colons stay whole. For example "Subject:
								// a:b" gives the subject a:b.
								String[] mms = object.toString().split(":", 2);
								
								if(mms[0].contentEquals("Date"))
									timeStamp = mms[1].trim();
								
								if(mms[0].contentEquals("Subject"))
									subject = mms[1].trim();
								
								
								// If several fields carry this name, the last one wins.
								if(mms[0].contentEquals("X-Addr-address"))
									numbers = mms[1].trim();
							}
							  
							// Multipart bodies are walked by addParts. A single-part body is read
							// directly as text, and its type is not added to contentTypes.
							if(message.isMultipart())
							{
								//get message body
								addParts((org.apache.james.mime4j.message.Multipart)message.getBody());
							}
							else
							{
								text += readPartText((org.apache.james.mime4j.message.Entity)message.getBody());
							}
						}
						
						//remove duplicates
						contentTypes = removeDuplicates(contentTypes);

						// contentTypes.toString() gives the bracketed list form, for example
						// [text/plain, image/jpeg].
						html =  "<tr>" +
								"<td align=\"center\">" + mmsCount + "</td>" +
								"<td>" + TextUtils.htmlEncode(timeStamp) + "</td>" +
								"<td>" + TextUtils.htmlEncode(subject) + "</td>" +
								"<td>" + TextUtils.htmlEncode(numbers) + "</td>" +
								"<td>" + TextUtils.htmlEncode(text) + "</td>" +
								"<td>" + TextUtils.htmlEncode(contentTypes.toString()) + "</td>" +
								"</tr>";
				
						outputStream.write(html.getBytes());
						outputStream.flush();
					}	
					catch(Exception ex)
					{
						continue;
					}
				}
				
				// A failure here, for example when outputStream was never opened because every
				// file failed before the header, turns into a null result and the error toast.
				try
				{
					html =  "</table></font></body></html>";
										
					outputStream.write(html.getBytes());
					outputStream.flush();
				}
				catch(Exception ex)
				{
					inputData = null;
					return inputData;
				}
				
				try {if (outputStream != null) {outputStream.close();}} catch (Exception ex) {}
			}
			else
			{
				// A null result here makes showResult show the "can't process file" toast.
				inputData = null;
			}
			    
			return inputData;
		}
		
		@Override
		protected void onPreExecute()
		{
			progressDialog = ProgressDialog.show(activity, null, activity.getString(R.string.please_wait));
			
			if(activity.getFileStreamPath("Easy_Backup_Export.html").length() != 0)
				activity.deleteFile("Easy_Backup_Export.html");
			
			// mmsCount, not rowCount, drives this task's numbering and the share decision in
			// showResult.
			mmsCount = 0;
		}
		
		@Override
		protected void onPostExecute(String[] inputData)
		{
			showResult(inputData);
		}
		
		protected void showResult(String[] inputData)
		{
			if(progressDialog != null)
				progressDialog.dismiss();

			if(inputData == null)
			{
				AppUtils.showToast(activity, activity.getString(R.string.cant_process_file), Gravity.BOTTOM, 40, 0);
			}
			else if(mmsCount > 0)
			{
				// Sharing needs at least one file to have been processed; the export itself may
				// still contain only the header.
				shareExport("Easy_Backup_Export.html");
			}
		}
	
		//collect text and content types from the parts of a multipart mms body
		private void addParts(org.apache.james.mime4j.message.Multipart parent) throws IOException 
		{
			// Only the direct children of this multipart are listed here; nested multiparts are
			// handled by the recursive call below.
			List children = parent.getBodyParts();
			
			for (int i = 0; i < children.size(); i++) 
			{
				org.apache.james.mime4j.message.Entity child = (org.apache.james.mime4j.message.Entity) children.get(i);
			    
				// Text parts add their text to the message cell, with no separator between parts,
				// and are listed by type. Other parts are only listed, except when
				// child.isMimeType("application/smil") is true.
				if(child.getMimeType().startsWith("text/"))
				{
					text += readPartText(child);
					contentTypes.add(child.getMimeType());
				}
				else if(!child.isMimeType("application/smil"))
				{
					contentTypes.add(child.getMimeType());
				}
				
				// Recursion walks nested multiparts depth first, so text from inner parts is
				// appended in document order.
				if (child.isMultipart()) 
					addParts((org.apache.james.mime4j.message.Multipart)child.getBody());
			}
		}
		
		/**
		 * Assumes the part's body is a TextBody, so a non-text body throws ClassCastException and
		 * the whole message row is skipped by the caller's catch.
		 */
		private String readPartText(org.apache.james.mime4j.message.Entity part) throws IOException 
		{
			org.apache.james.mime4j.message.TextBody data = (org.apache.james.mime4j.message.TextBody)part.getBody();
		      
			  ByteArrayOutputStream out = new ByteArrayOutputStream();
		      // The bytes are turned into a String using the platform default charset.
		      data.writeTo(out);
		      return new String(out.toByteArray());
		}

	}
	
}
