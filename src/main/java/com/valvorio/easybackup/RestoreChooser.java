/*
 * Validates and extracts a chosen backup archive into the app's private "easybackupdirdata"
 * directory on a background task, asking for a password when the encrypted extraction returns code
 * 5. It then scans that directory for known backup files to build a list of restore categories and
 * a shared choices map keyed by category. When a from source was set, the map goes to
 * BackupViewActivity; otherwise a checkbox dialog appears, preceded by a default SMS app check if
 * sms or mms are present. Confirming the dialog stores the selected keys in preferences and
 * AppState.Y and starts RestoreActivity. setFromSource takes effect only if called before the task
 * finishes, since hasFromSource is read in loadBackupFiles.
 */
package com.valvorio.easybackup;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Telephony;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.valvorio.easybackup.backuprestore.RestoreActivity;

import de.idyl.winzipaes.AesZipFileDecrypter;
import de.idyl.winzipaes.impl.AESDecrypterBC;
import de.idyl.winzipaes.impl.ExtZipEntry;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

@SuppressLint("NewApi")
public class RestoreChooser {

	/**
	 * The activity supplies every dialog, string, drawable and the private backup directory used
	 * below.
	 */
	RestoreChooser(Activity activity) {
		this.activity = activity;
	}
	
	/**
	 * A null path shows a toast and closes the activity; otherwise extraction runs off the UI
	 * thread and continues in AnalyzeFileTask.showResult.
	 */
	protected void analyzeBackupFile(String zipFileName) {		
		
		if (zipFileName != null) {
			new AnalyzeFileTask().execute(new String[]{zipFileName});
		} else {
			AppUtils.showToast(activity, activity.getString(R.string.please_restart_app), 17, 0, 0);
			activity.finish();
		}
	}
	
	/**
	 * Makes loadBackupFiles open BackupViewActivity with the found choices instead of showing the
	 * restore dialog.
	 */
	protected void setFromSource(String from) {
		hasFromSource = true;
		this.fromSource = from;
	}
		
	
    /**
     * Rebuilds items and choices from the current contents of the private backup directory, then
     * routes to the next screen or dialog.
     */
    private void loadBackupFiles() {
 
 		// Both collections are cleared on reuse because this method runs again after a password
 		// retry or an empty selection, and stale entries would duplicate rows.
 		if (choices == null) {
 			choices = new HashMap<String, Boolean>();
 		} else {				
 			choices.clear();			
 		}
 		
 		if (items == null) {
 			items = new ArrayList<RestoreItem>();
 		} else {
 			items.clear();
 		}
		
		// The same directory that extractBackup unzips into, so the scan sees exactly what was
		// extracted plus anything left from earlier runs.
		File backup_dir = activity.getDir("easybackupdirdata", Context.MODE_PRIVATE);

		File rdFiles[] = backup_dir.listFiles();

		// listFiles returns null when the path is not a readable directory, which is treated like
		// an empty backup.
		if (rdFiles == null || rdFiles.length == 0) {
			AppUtils.showAlertDialog(activity, activity
					.getString(R.string.not_backup_file), activity
					.getString(R.string.app_name), 1,
					R.string.ok, 0, false, false);
			
			
		} else {
			for (int x = 0; x < rdFiles.length; x++) {
				// Only a directory named "mms" counts for MMS; every other category is a single
				// file matched by exact name, so each key is added at most once per scan.
				if (rdFiles[x].isDirectory()
						&& rdFiles[x].getName()
								.contentEquals("mms")) {
					addChoice(activity.getString(R.string.mms),
							activity.getResources().getDrawable(R.drawable.mms), "mms");
				} else {
					if (rdFiles[x].getName().contentEquals(
							"SmsBackup.csv")) {
						addChoice(activity.getString(R.string.sms),
								activity.getResources().getDrawable(R.drawable.sms), "sms");
					}

					if (rdFiles[x].getName().contentEquals(
							"CallLogBackup.csv")) {
						addChoice(activity.getString(R.string.callog),
								activity.getResources().getDrawable(R.drawable.callog),
								"callog");
					}

					if (rdFiles[x].getName().contentEquals(
							"Calendar.csv")) {
						addChoice(activity.getString(R.string.calendar),
								activity.getResources().getDrawable(R.drawable.calendar),
								"calendar");
					}

					if (rdFiles[x].getName().contentEquals(
							"Bookmarks.csv")) {
						addChoice(activity.getString(R.string.bookmarks),
								activity.getResources().getDrawable(R.drawable.bookmarks),
								"bookmarks");
					}

					if (rdFiles[x].getName().contentEquals(
							"Dictionary.csv")) {
						addChoice(activity.getString(R.string.dictionary),
								activity.getResources().getDrawable(R.drawable.dictionary),
								"dictionary");
					}

					if (rdFiles[x].getName().contentEquals(
							"ContactBackup.vcf")) {
						addChoice(activity.getString(R.string.contact),
								activity.getResources().getDrawable(R.drawable.contact),
								"contact");
					}
					
					// extractBackup has already unpacked this nested archive into a
					// "folders_backup" subdirectory next to it.
					if (rdFiles[x].getName().contentEquals(
							"folders_backup.zip")) {
						
						addChoice(activity.getString(R.string.folders),
								activity.getResources().getDrawable(R.drawable.directory_icon), "folders");						
					}
				}
			}

			// Reached when the directory holds only unrecognised entries.
			if (choices.isEmpty()) {
				AppUtils.showAlertDialog(activity, activity
						.getString(R.string.not_backup_file), activity
						.getString(R.string.app_name), 1,
						R.string.ok, 0, false, false);
			} else {
				
				if (hasFromSource) {
					Intent i = new Intent(activity, BackupViewActivity.class);
					// choices is sent as HashMap.toString text, for example "{sms=true,
					// contact=true}", not as a map.
					i.putExtra("choices", choices.toString());
					i.putExtra("from", fromSource);
					activity.startActivity(i);
					activity.overridePendingTransition(R.anim.tr_from_right_to_left_2, R.anim.fade_out_500);		
					
				} else {					
					
					try {
						// A substring test on that text; for example "{mms=true}" matches, so the
						// default SMS app check runs before the dialog.
						if (choices != null && (choices.toString().contains("sms") || choices.toString().contains("mms"))) {
							requestDefaultSmsApp(choices.toString());
						} else {
							showRestoreDialog();
						}
						
					} catch (Exception e) {
						showRestoreDialog();
					}
					
				}				
				
			}

		}		
	}

      
    /**
     * Shared with the adapter, so clearing and refilling it here changes what the next dialog
     * lists.
     */
    private ArrayList<RestoreItem> items;
    private RestoreItemAdapter adapter;

    
    /**
     * Stored as each row's tag so the list's item click listener can reach the row's checkbox.
     */
    class ItemViewHolder {
        ImageView icon;
        TextView title;
        CheckBox checkBox;
    }
    
    
    /**
     * key links a row to its entry in choices and to the category names passed on to restore.
     */
    private class RestoreItem {
    	protected String title;
    	protected Drawable icon;
    	protected String key;
		public String getTitle() {
			return title;
		}
		public void setTitle(String title) {
			this.title = title;
		}
		public Drawable getIcon() {
			return icon;
		}
		public void setIcon(Drawable icon) {
			this.icon = icon;
		}
		public String getKey() {
			return key;
		}
		public void setKey(String key) {
			this.key = key;
		}
    }
    
    
    /**
     * Binds items to checkbox rows and writes every checkbox change back into choices.
     */
    private class RestoreItemAdapter extends ArrayAdapter<RestoreItem> implements CompoundButton.OnCheckedChangeListener {

        private ArrayList<RestoreItem> items;
        /**
         * Reassigned on each getView call; it only holds the row currently being bound.
         */
        private ItemViewHolder holder;
        
        public RestoreItemAdapter(Context context, int resId, ArrayList<RestoreItem> objects) {
            super(context, resId, objects);
            this.items = objects;
        }

        @Override
        public View getView(int position, View convertView,
                ViewGroup parent) {
            View v = convertView;
            if (v == null) {
                LayoutInflater vi = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.dialog_checkboxes, parent, false);

                holder = new ItemViewHolder();

                holder.icon = (ImageView) v.findViewById(R.id.dilaog_icon);
                holder.title = (TextView)v.findViewById(R.id.dialog_title_name);
                
                try {
                	if (Build.VERSION.SDK_INT < 11) {
						holder.title.setTextColor(Color.DKGRAY);
					}
					
				} catch (Exception e) { }
                
                holder.checkBox = (CheckBox)v.findViewById(R.id.checkboxdialog);
                v.setTag(holder);
            } else {
                holder = (ItemViewHolder) v.getTag();
            }

            final RestoreItem choice = items.get(position);
            if (choice != null) {
            	
            	// Detaching the listener first stops the setChecked calls below on a recycled row
            	// from writing into choices under the row's previous key.
            	holder.checkBox.setOnCheckedChangeListener(null);
            	
            	// The null check avoids unboxing a missing Boolean; a key absent from choices
            	// shows unchecked.
            	if (choices.get(choice.getKey()) != null && choices.get(choice.getKey())) {
            		holder.checkBox.setChecked(true);
            	} else {
            		holder.checkBox.setChecked(false);
            	}
            	            	
            	// onCheckedChanged reads this tag to know which choices entry to update.
            	holder.checkBox.setTag(choice.getKey());
            	
                
                // setBackground exists only from API 16; older versions use the deprecated
                // setBackgroundDrawable.
                if (Build.VERSION.SDK_INT > 15) {
                	holder.icon.setBackground(choice.getIcon());
				} else {
					holder.icon.setBackgroundDrawable(choice.getIcon());
				}
                
                holder.title.setText(choice.getTitle());                

                holder.checkBox.setOnCheckedChangeListener(this);
            }
            return v;
        }

		@Override
		public void onCheckedChanged(CompoundButton btn, boolean checked) {

			// Unchecking stores false rather than removing the key, so restoreSelected still sees
			// every category.
			String key = (String)btn.getTag();
			if (btn.isChecked()) {				
				choices.put(key, true);
			} else {				
				choices.put(key, false);
			}
		}

    }
    
    
    
    private Activity activity;
    /**
     * Null until the password dialog sets it; once set it takes precedence over the stored
     * "encryption_pass" preference.
     */
    private String password;    
    
    /**
     * Category key to selected flag, written by addChoice and the adapter and read by
     * loadBackupFiles and restoreSelected.
     */
    private HashMap<String, Boolean> choices;    
    
    private boolean hasFromSource;
    private String fromSource;
    
    
	/**
	 * Every found category starts selected, so the dialog opens with all boxes checked.
	 */
	private void addChoice(String choiceLabel, Drawable choiceIcon, String choiceKey) {
		
		RestoreItem item = new RestoreItem();
		item.setTitle(choiceLabel);	
		item.setIcon(choiceIcon);
		item.setKey(choiceKey);		
		items.add(item);		
		
		choices.put(choiceKey, true);
		
	}


	/**
	 * A new adapter is built on each call over the same items list, so it reflects the latest
	 * scan.
	 */
	private void showRestoreDialog() {
		
		AlertDialog.Builder choiceDialogBuilder = new AlertDialog.Builder(activity);

		choiceDialogBuilder.setTitle(R.string.restore);

		ListView lv = new ListView(activity);

		try {
			if (Build.VERSION.SDK_INT < 11) {
				lv.setCacheColorHint(Color.WHITE);
				lv.setBackgroundColor(Color.WHITE);
			} else {
				// A transparent cache hint on newer versions avoids a coloured flash behind rows
				// while scrolling.
				lv.setCacheColorHint(0x00000000);
			}
			
		} catch (Exception e) { }	
		
    	adapter = new RestoreItemAdapter(activity, R.layout.dialog_checkboxes, items);
		lv.setAdapter(adapter);		
		
		choiceDialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {						
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				restoreSelected();				
			}
		});

		choiceDialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface di, int id) {
				return;
			}
		});

		choiceDialogBuilder.setView(lv);
		
		// Tapping anywhere on a row toggles its checkbox, which fires onCheckedChanged and so
		// updates choices the same way as tapping the box itself.
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				ItemViewHolder t = (ItemViewHolder) view.getTag();
				if (t != null) {
					if (t.checkBox.isChecked()) {
						t.checkBox.setChecked(false);
					} else {
						t.checkBox.setChecked(true);
					}
				}
			}
		});
		
		choiceDialogBuilder.show();
	}    

	/**
	 * Collects the keys still marked true and hands them to RestoreActivity, or reopens the list
	 * when none are marked.
	 */
	private void restoreSelected() {

		boolean hasChoicesSelected = false;

		// A first pass only checks whether any value is true, stopping at the first one found.
		Iterator<Map.Entry<String, Boolean>> it = choices.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, Boolean> pairs = (Map.Entry<String, Boolean>) it
					.next();

			if (pairs.getValue()) {
				hasChoicesSelected = true;
				break;
			}
		}

		if (hasChoicesSelected) {
			
			ArrayList<String> resList = new ArrayList<String>();

			Iterator<Map.Entry<String, Boolean>> it2 = choices.entrySet().iterator();
			while (it2.hasNext()) {
				Map.Entry<String, Boolean> pairs = (Map.Entry<String, Boolean>) it2
						.next();
				if (pairs.getValue()) {
					resList.add(pairs.getKey());
				}
			}
			
			// The selected keys are saved under "restore_choices" and also copied into AppState.Y
			// below.
			AppUtils.saveStringList(resList, activity, "restore_choices");
			
			try {
				if (AppState.Y != null) {
					AppState.Y.clear();
				}
				// AppState.Y is cleared and replaced with a fresh list holding the selected keys.
				AppState.Y = new ArrayList<String>();
				AppState.Y.addAll(resList);
			} catch (Exception e) {
			}

			Intent i = new Intent(activity, RestoreActivity.class);
			activity.startActivity(i);

			activity.overridePendingTransition(R.anim.tr_from_right_to_left_2, R.anim.fade_out_500);

		} else {
			// With nothing selected, rescanning resets every category to true and routes through
			// the SMS check or dialog again, so the user sees the list re-checked.
			loadBackupFiles();
			AppUtils.showToast(activity, activity.getString(R.string.please_select),
					17, 40, 1);
		}

	}
	
	
    
	private void requestDefaultSmsApp(String savedList) {
		try {
			// Telephony.Sms.getDefaultSmsPackage exists only from API 19; on older versions the
			// dialog is shown directly.
			if (Build.VERSION.SDK_INT > 18) {
				
				String defaultSms = Telephony.Sms.getDefaultSmsPackage(activity);				
				// When another app is the default SMS handler, its package is saved under
				// "default_sms_app" before AppUtils.showSmsRestoreDialog runs; if this app is
				// already default or none is reported, the restore dialog opens directly.
				if (defaultSms != null && !defaultSms.contentEquals("com.valvorio.easybackup")) {
					
					AppUtils.putDefaultPrefString(activity, "default_sms_app", defaultSms);					
					
					AppUtils.showSmsRestoreDialog(activity);
					
				} else {
					showRestoreDialog();
				}
				
			} else {
				showRestoreDialog();
			}
			
		} catch (Exception e) {
			showRestoreDialog();
		}		
	}
		

	// Reports whether the first entry of the archive is encrypted.
	public static boolean isZipEncrypted(Activity activity, File zfile) {
		
		// Any exception, such as an unreadable file or a non-zip file, leaves the result false.
		boolean isEnc = false;
		try {
			AesZipFileDecrypter zip = new AesZipFileDecrypter(zfile, new AESDecrypterBC());
			
			// An archive with no entries also reports false.
			if (zip != null && zip.getNumberOfEntries() > 0) {
				ExtZipEntry h = zip.getEntryList().get(0);
				isEnc = h.isEncrypted();				
			}
			
		} catch (Exception e) { }
		
		return isEnc;
	}

	
	
	/**
	 * A non-empty trimmed entry becomes the password field and restarts analysis of the same
	 * archive; an empty entry or Cancel only closes the dialog.
	 */
	private void showPasswordDialog(final String zipFileName) {
		
		try {
			final Dialog dialog = new Dialog(activity);
			

			try {
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			} catch (Exception e1) {
			}

			dialog.setContentView(R.layout.password_dialog);
			dialog.getWindow().setBackgroundDrawableResource(R.drawable.transparent);

			// The stored password pre-fills the field so the user can edit or confirm it.
			final String encryptionPass = AppUtils.getDefaultPrefString(activity, "encryption_pass", "");

			final TextView title = (TextView) dialog.findViewById(R.id.title_text);
			title.setText(R.string.password_label);
			
			final EditText editText = (EditText) dialog.findViewById(R.id.editText1);
			if (encryptionPass == null) {
				editText.setHint(R.string.password_label);				
			} else {
				editText.setText(encryptionPass);
			}
			
			final CheckBox showPass = (CheckBox) dialog.findViewById(R.id.checkBox1);
			showPass.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {												
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					
					if (isChecked) {
						
						// Input type 1 is plain text without the password variation, so the
						// characters become visible.
						editText.setInputType(1);
					} else {
						editText.setInputType( InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD );
					}
					
				}
			});
			
			Button dialogButton = (Button) dialog.findViewById(R.id.button1);
			dialogButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					try {
						String enteredPassword = "";
						if (editText.getText() != null) {
							enteredPassword = editText.getText().toString().trim();
						}
						
						if (!enteredPassword.contentEquals("")) {
							password = enteredPassword;
							analyzeBackupFile(zipFileName);
						}
						
					} catch (Exception e) { }
					
					dialog.dismiss();
				}
			});
			
			final Button cancelDialogButton = (Button) dialog.findViewById(R.id.button2);
			cancelDialogButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					dialog.dismiss();					
				}
			});				
			
			AppUtils.applyFontToButton((Button) dialog.findViewById(R.id.button1), activity);			
			AppUtils.applyFontToButton((Button) dialog.findViewById(R.id.button2), activity);			
			AppUtils.applyFontToTextView((TextView) dialog.findViewById(R.id.title_text), activity);
			AppUtils.applyFontToEditText((EditText) dialog.findViewById(R.id.editText1), activity);
			AppUtils.applyFontToCheckBox(showPass, activity);
			
			// Shows the keyboard immediately so the user can type without first tapping the field.
			dialog.getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
			
			dialog.show();

		} catch (Exception e) { }
	}
	
	
	/**
	 * Each analyzeBackupFile call creates a new task, so result and extractFailed start at 0 and
	 * false every run.
	 */
	class AnalyzeFileTask extends AsyncTask<String, String, String> {
        /**
         * A result equal to this value sends showResult to the password dialog rather than to the
         * file list.
         */
        int successCode = 5;
        int result;
        boolean extractFailed;
        ProgressDialog pd;
        
        @Override
        protected void onPreExecute() {
        	
        	try {
        		if (!activity.isFinishing()) {
        			pd = new ProgressDialog(activity);
                	pd.setMessage(activity.getString(R.string.analyzing_file) + ". " + activity.getString(R.string.please_wait)); 
                	
                	// Cancel only dismisses the progress dialog; extraction continues and
                	// showResult still runs afterwards.
                	pd.setButton(DialogInterface.BUTTON_NEGATIVE, activity.getString(R.string.cancel), new DialogInterface.OnClickListener() {                        
                        public void onClick(DialogInterface dialog, int which) {
                        	dialog.dismiss();
                        } 
                    });
                	
                	pd.show();
				}
			} catch (Exception e) { }    		
		}
        
        @Override
        protected String doInBackground(String... params) {
        	return extractBackup(params);
        }

        @Override
        protected void onPostExecute(String zipFileName) {            	
        	showResult(zipFileName);
        }

        /**
         * Checks extractFailed before result, so a failed extraction always shows the not-a-backup
         * alert even if result was set.
         */
        protected void showResult(String zipFileName) {
        	try {
				if (pd != null) {
					pd.dismiss();
				}
			} catch (Exception e) { }
        	        	
    		if (extractFailed) {
    			AppUtils.showAlertDialog(activity, activity
    					.getString(R.string.not_backup_file), activity
    					.getString(R.string.app_name), 1,
    					R.string.ok, 0, false, false);
    		} else if (result == successCode) {
    			showPasswordDialog(zipFileName);    			
    		} else {
    			loadBackupFiles();
    		}        	
        }       
        
        protected String extractBackup(String... params){
        	Thread.currentThread().setPriority(Thread.NORM_PRIORITY);        	
        	try {
        		// An invalid zip returns early with neither flag set, so showResult goes straight
        		// to loadBackupFiles and lists whatever the directory already holds.
        		if (!ArchiveUtils.isValidZip(params[0])) {        			
        			return params[0];
        		}
        		
        		if (isZipEncrypted(activity, new File(params[0]))) {
        			
        			final String encryptionPass = AppUtils.getDefaultPrefString(activity, "encryption_pass", "");
        			// A password typed in the dialog wins over the stored preference; otherwise
        			// the stored one, possibly empty, is tried.
        			String finalPass = password != null ? password : encryptionPass;  
        			
        			result = ArchiveUtils.extractWithPassword(params[0], activity.getDir("easybackupdirdata", Context.MODE_PRIVATE).toString(), finalPass);
        			// Only 0 and successCode count as non-failures; 0 leads to the file list and
        			// successCode to the password dialog.
        			if (result != 0 && result != successCode)
        				extractFailed = true;
				} else {					
					ArchiveUtils.unzip(params[0], activity.getDir("easybackupdirdata", Context.MODE_PRIVATE).toString());
				}

					// A missing nested archive has length 0 and is skipped; when present it is
					// unpacked into "folders_backup" beside itself.
					File foldersBackupFile = new File(activity.getDir("easybackupdirdata", Context.MODE_PRIVATE).toString() + File.separator + "folders_backup.zip");
					
					if (foldersBackupFile != null && foldersBackupFile.length() > 0) {
						ArchiveUtils.unzip(foldersBackupFile.getPath(), foldersBackupFile.getParent() + "/folders_backup");
					}										
				
			} catch (Exception e) {
				// Any exception during validation or extraction marks the run as failed, so
				// showResult shows the alert.
				extractFailed = true;
			}
        	
        	// Always returns the input path, even after a failure, so showResult can
        	// reuse it for the password dialog.
        	return params[0];
        }
    }

}
