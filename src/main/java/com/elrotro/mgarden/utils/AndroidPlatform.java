/*
 * Bridges the libGDX game core to Android: window flags, dialogs, storage paths, connectivity, APK
 * install, analytics, third-party login and sharing, update checks, runtime permissions, and a
 * local study-progress store reached through a content provider. Calls arrive on the game's render
 * thread. Anything that touches views or starts activities is posted with runOnUiThread, and
 * dialog answers go back through Gdx.app.postRunnable so listeners run on the render thread again.
 * Every web page opened from here passes through appendCommonParams, which adds user, version,
 * channel and class-type query parameters. The constructor reads Gdx.app, so the libGDX Android
 * application must exist before this object is built.
 */
package com.elrotro.mgarden.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.text.Html;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.DatePicker;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.backends.android.AndroidApplication;
import com.baidu.aiupdatesdk.AIUpdateSDK;
import com.baidu.aiupdatesdk.CheckUpdateCallback;
import com.baidu.aiupdatesdk.UpdateInfo;
import com.elrotro.mgarden.AndroidLauncher;
import com.elrotro.mgarden.MGardenApplication;
import com.elrotro.mgarden.ui.CourseCenterActivity;
import com.elrotro.mgarden.ui.MessageCenterActivity;
import com.elrotro.mgarden.ui.ShareDialogActivity;
import com.elrotro.mgarden.utils.netutils.ShareResult;
import com.elrotro.mgarden.utils.netutils.UserInfo;
import com.elrotro.mgarden.utils.platform.PlatformInterface;
import com.elrotro.mgarden.utils.settings.PlatformSettings;
import com.orhanobut.logger.Logger;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Holds only the host activity, the channel and two lazily cached directory paths. Everything else
 * is read on each call from UserInfo, preferences or the content provider.
 */
public class AndroidPlatform implements PlatformInterface
{
	/**
	 * Absolute path that ends with a separator. It stays null until external storage reports a
	 * directory.
	 */
	private   String externalFilesPath;
	private   String externalCachePath;
	/**
	 * The libGDX application viewed as an Activity. Methods that receive no Application argument
	 * use it to post UI work and start activities.
	 */
	private   Activity activity;
	/**
	 * Read once at construction and may be null or empty; getChannel turns that into an empty
	 * string.
	 */
	private   String channel;

	public AndroidPlatform()
	{
		// Gdx.app must already be set and must be the Android backend, or this cast fails.
		activity = (AndroidApplication) Gdx.app;
		this.channel = AppUtil.readChannel(MGardenApplication.instance);
	}

	@Override
	public void setKeepScreenOn(final boolean enabled)
	{
		// Window flags must be changed on the thread that owns the view hierarchy, not on the
		// render thread that calls this method.
		activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if (enabled)
				{
					activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				}
				else
				{
					activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				}
			}
		});
	}

	@Override
	public PlatformSettings createSettings()
	{
		return new AndroidSettings();
	}

	@Override
	public void showDatePicker(final String title, final String date, final Input.TextInputListener listener)
	{
		activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setTitle(title);

				final DatePicker picker = new DatePicker(activity);
				// The pattern matches the string the OK handler produces, so a value returned
				// earlier can be fed back in; "2018年03月05日" and "2018年3月5日" both parse.
				SimpleDateFormat format = new SimpleDateFormat("yyyy年MM月dd日");
				// These fallbacks stay in place when date is null or does not match the pattern;
				// the parse exception is printed and the picker opens on them.
				int year = 2016;
				int month = 1;
				int day = 1;
				try
				{
					Date givenDate = format.parse(date);
					Calendar calendar = Calendar.getInstance();
					calendar.setTime(givenDate);
					year = calendar.get(Calendar.YEAR);
					// Calendar.MONTH is zero-based, the same convention DatePicker.init uses, so
					// no shift is needed here; the +1 is added only when the answer is formatted.
					month = calendar.get(Calendar.MONTH);
					day = calendar.get(Calendar.DAY_OF_MONTH);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				picker.init(year, month, day, null);
				builder.setView(picker);
				builder.setPositiveButton(activity.getString(android.R.string.ok),
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								// The listener runs back on the render thread so it can touch game
								// state. Picking March 5, 2018 gives month index 2 and the string
								// "2018年3月5日", with no zero padding.
								Gdx.app.postRunnable(new Runnable()
								{
									@Override
									public void run()
									{
										listener.input(picker.getYear() + "年" + (picker.getMonth() + 1) + "月" + picker.getDayOfMonth() + "日");
									}
								});
							}
						});
				builder.setNegativeButton(activity.getString(android.R.string.cancel),
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								Gdx.app.postRunnable(new Runnable()
								{
									@Override
									public void run()
									{
										listener.canceled();
									}
								});
							}
						});
				// Dismissing with the back key or by touching outside also ends in canceled(), the
				// same as the negative button.
				builder.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						Gdx.app.postRunnable(new Runnable()
						{
							@Override
							public void run()
							{
								listener.canceled();
							}
						});
					}
				});

				builder.show();
			}
		});
	}

	@Override
	public int getVersionCode()
	{

		// Hard-coded, not read from the package manager. appendCommonParams and launchStoryApp
		// send this value as the client version.
		return 68;
	}

	@Override
	public String getVersionName()
	{

		return "2.7.8";
	}

	@Override
	public String getPlatformName()
	{
		return "android";
	}

	/**
	 * Builds on the full uri, so existing query parameters are kept, then appends uid, token,
	 * client_version, package_name, channel and classTypeList. With nobody logged in, uid and
	 * token are sent blank and classTypeList is looked up in the "pageInfo" preferences without a
	 * user key. With a user, it is the value stored under that user's uid.
	 */
	Uri appendCommonParams(Uri uri)
	{
		if (UserInfo.get() == null)
		{
			return uri.buildUpon().appendQueryParameter("uid", "")
					.appendQueryParameter("token", "")
					.appendQueryParameter("client_version", getVersionCode() + "")
					.appendQueryParameter("package_name", "com.elrotro.song.huawei")
					.appendQueryParameter("channel", channel)
					.appendQueryParameter("classTypeList", Gdx.app.getPreferences("pageInfo").getString("", "")).build();
		}
		else
		{
			return uri.buildUpon().appendQueryParameter("uid", UserInfo.get().getUid())
					.appendQueryParameter("token", UserInfo.get().getToken())
					.appendQueryParameter("client_version", getVersionCode() + "")
					.appendQueryParameter("package_name", "com.elrotro.song.huawei")
					.appendQueryParameter("channel", channel)
					.appendQueryParameter("classTypeList",Gdx.app.getPreferences("pageInfo").getString(UserInfo.get().getUid(), ""))
					.build();
		}
	}

	@Override
	public void openCourseCenter(final Application app,String type)
	{
		// Only an Activity-backed Application can host the page. Type "1" opens the course home
		// page, "2" the course center, and any other value does nothing.
		if (app != null && app instanceof Activity)
		{
			if (type.equalsIgnoreCase("1"))
			{
				((Activity) app).runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						Uri uri = Uri.parse("https://www.app.example/market/CourseCenter/CourseHome.html");
						uri = appendCommonParams(uri);
						if (uri != null)
						{
							CourseCenterActivity.launcher((Activity) app, uri.toString(), CourseCenterActivity.class);
						}
					}
				});
			}
			else if (type.equalsIgnoreCase("2"))
			{
				((Activity) app).runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						Uri uri = Uri.parse("https://www.app.example/market/CourseCenter/CourseCenter.html");
						uri = appendCommonParams(uri);
						if (uri != null)
						{
							CourseCenterActivity.launcher((Activity) app, uri.toString(), CourseCenterActivity.class);
						}
					}
				});
			}
		}
	}

	@Override
	public void openFavorablePage(final Application app)
	{
		// Same flow as openCourseCenter: the fixed page URL gets the common parameters and opens
		// in CourseCenterActivity.
		if (app != null && app instanceof Activity)
		{
			((Activity) app).runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					Uri uri = Uri.parse("https://www.app.example/market/CourseCenter/html/favorable.html");
					uri = appendCommonParams(uri);
					if (uri != null)
					{
						CourseCenterActivity.launcher((Activity) app, uri.toString(), CourseCenterActivity.class);
					}
				}
			});
		}
	}

	@Override
	public void dispose()
	{


	}

	@Override
	public String getExternalFilesPath()
	{
		// Retried on every call while unset, because getExternalFilesDir returns null when shared
		// storage is unavailable; callers get null in that case.
		if (TextUtils.isEmpty(externalFilesPath))
		{
			if (MGardenApplication.instance.getExternalFilesDir("")!=null){
				externalFilesPath = MGardenApplication.instance.getExternalFilesDir("").getAbsolutePath() + File.separator;
			}
		}
		return externalFilesPath;
	}

	@Override
	public String getExternalCachePath()
	{
		// Same lazy caching as getExternalFilesPath; the result is null while no external cache
		// directory is available.
		if (TextUtils.isEmpty(externalCachePath))
		{
			if (MGardenApplication.instance.getExternalCacheDir()!=null){
				externalCachePath = MGardenApplication.instance.getExternalCacheDir().getAbsolutePath() + File.separator;
			}

		}
		return externalCachePath;
	}

	@Override
	public void saveUserInfo(UserInfo userInfo)
	{
		// userInfo must not be null. Uid and token are stored under fixed preference keys, and a
		// new call overwrites the previous values.
		PrefsUtil.putString(MGardenApplication.instance, "SP_UID_KEY", userInfo.getUid());
		PrefsUtil.putString(MGardenApplication.instance, "SP_TOKEN_KEY", userInfo.getToken());
	}

	@Override
	public void startGame(final String classId, final int pyLevel)
	{
		// Starts only for a logged-in user with a non-empty uid; otherwise the call is silently
		// ignored.
		if (UserInfo.get() != null)
		{
			String uid = UserInfo.get().getUid();
			if (!TextUtils.isEmpty(uid))
			{
				final Intent intent = new Intent(activity, GameActivity.class);
				intent.putExtra("uid", uid);
				intent.putExtra("pyLevel", pyLevel);
				// GameActivity receives the "classes" directory under the external files path,
				// with a trailing separator.
				intent.putExtra("classPath", getExternalFilesPath() + "classes" + File.separator);
				intent.putExtra("classId", classId);
				activity.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						activity.startActivity(intent);
					}
				});

			}
		}

	}

	@Override
	public boolean isWifiConnected()
	{
		ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivityManager != null)
		{
			NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
			// True only when there is an active network, it is Wi-Fi, and its state is CONNECTED.
			// Wi-Fi that is still connecting, or active mobile data, gives false.
			if (activeNetInfo != null
					&& activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI
					&& activeNetInfo.getState() == NetworkInfo.State.CONNECTED)
			{
				return true;
			}
		}
		return false;
	}

	@Override
	public void installApk(File apk)
	{
		Intent intent = new Intent(Intent.ACTION_VIEW);
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M)
		{
			Uri data = FileProvider.getUriForFile(MGardenApplication.instance, "com.elrotro.song.huawei.fileProvider", apk);
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			intent.setDataAndType(data, "application/vnd.android.package-archive");
		}
		else
		{
			intent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
		}
		activity.startActivity(intent);
	}

	@Override
	public String getPackageName()
	{
		return "com.elrotro.song.huawei";
	}

	@Override
	public String getChannel()
	{
		// Never returns null, even when no channel could be read.
		return TextUtils.isEmpty(channel) ? "" : channel;
	}

	@Override
	public String getDeviceId()
	{
		// Returns an empty string when no device id has been stored yet; this class only reads it.
		return MGardenApplication.instance.getSharedPreferences("device_id.xml", Context.MODE_PRIVATE).getString("device_id", "");
	}

	@Override
	public String getDeviceUuid()
	{
		return DeviceUtil.getUuid();
	}


	/**
	 * Merges incoming records into the local update_ch (chapter) and update_class tables. Each
	 * record is matched on uid and class id, plus chapter id for chapters. A matching local row is
	 * overwritten only when its is_need_sync is 0, so rows with local changes not yet uploaded win
	 * over incoming data. Unmatched records are inserted with is_need_sync 0. Only keys that are
	 * also column names are copied, so extra map entries are dropped. All writes use the "/init"
	 * URIs.
	 */
	@Override
	public void syncUpdateRecords(List<Map<String, String>> chs, List<Map<String, String>> clses)
	{
		Map<String, String> record;
		Cursor cursor = null;
		ContentResolver resolver = MGardenApplication.instance.getContentResolver();
		try
		{

			// A null or empty list skips that table; if both are empty, nothing is written.
			if (null != chs && chs.size() > 0)
			{
				for (int i = 0; i < chs.size(); i++)
				{
					record = chs.get(i);
					cursor = resolver.query(
							Uri.parse("content://com.elrotro.song.huawei.provider" + "/update_ch"),
							null,
							"uid = ? AND u_cls_id = ? AND u_ch_id = ?",
							new String[]{record.get("uid"),
									record.get("u_cls_id"),
									record.get("u_ch_id")},
							null);

					if (null != cursor)
					{
						if (cursor.moveToNext())
						{
							// The query asked for all columns (null projection), so these names
							// give the table's full schema to filter record keys against.
							String[] columnNames = cursor.getColumnNames();
							int is_need_sync = cursor.getInt(cursor.getColumnIndex("is_need_sync"));
							// A nonzero value means the row holds local changes waiting to be
							// uploaded, so this record is skipped.
							if (0 == is_need_sync)
							{
								ContentValues values = new ContentValues();
								for (String s : columnNames)
								{
									if (record.containsKey(s))
									{
										values.put(s, record.get(s));
									}
								}
								//本地无待同步数据时用传入数据覆盖
								resolver.update(Uri.parse("content://com.elrotro.song.huawei.provider" + "/update_ch/init"),
										values,
										"uid = ? AND u_cls_id = ? AND u_ch_id = ?",
										new String[]{record.get("uid"),
												record.get("u_cls_id"),
												record.get("u_ch_id")}
								);
							}

						}
						else
						{
							String[] columnNames = cursor.getColumnNames();
							ContentValues values = new ContentValues();
							// Marks the new row as having nothing to upload.
							values.put("is_need_sync", 0);
							for (String s : columnNames)
							{
								if (record.containsKey(s))
								{
									values.put(s, record.get(s));
								}
							}
							resolver.insert(Uri.parse("content://com.elrotro.song.huawei.provider" + "/update_ch/init"), values);
						}

						// Closed per record so cursors do not pile up across iterations. The
						// finally block covers a cursor left open when an exception breaks out of
						// the loop.
						CursorUtil.closeCursor(cursor);
					}
				}
			}

			if (null != clses && clses.size() > 0)
			{
				// Class records follow the same merge rule as chapters, matched on uid and class
				// id only.
				for (int j = 0; j < clses.size(); j++)
				{
					record = clses.get(j);
					cursor = resolver.query(
							Uri.parse("content://com.elrotro.song.huawei.provider" + "/update_class"),
							null,
							"uid = ? AND u_cls_id = ?",
							new String[]{
									record.get("uid"),
									record.get("u_cls_id")
							},
							null
					);

					if (null != cursor)
					{
						if (cursor.moveToNext())
						{
							int is_need_sync = cursor.getInt(cursor.getColumnIndex("is_need_sync"));
							String[] columnNames = cursor.getColumnNames();
							if (0 == is_need_sync)
							{
								ContentValues values = new ContentValues();
								for (String s : columnNames)
								{
									if (record.containsKey(s))
									{
										values.put(s, record.get(s));
									}
								}
								//本地无待同步数据时用传入数据覆盖
								resolver.update(Uri.parse("content://com.elrotro.song.huawei.provider" + "/update_class/init"),
										values,
										"uid = ? AND u_cls_id = ?",
										new String[]{record.get("uid"),
												record.get("u_cls_id")
										}
								);
							}

						}
						else
						{
							String[] columnNames = cursor.getColumnNames();
							ContentValues values = new ContentValues();
							values.put("is_need_sync", 0);
							for (String s : columnNames)
							{
								if (record.containsKey(s))
								{
									values.put(s, record.get(s));
								}
							}
							resolver.insert(Uri.parse("content://com.elrotro.song.huawei.provider" + "/update_class/init"), values);
						}

						CursorUtil.closeCursor(cursor);

					}
				}
			}
		} finally
		{
			CursorUtil.closeCursor(cursor);
		}

	}

	/**
	 * Returns every local update_class row for uid under "cls" and every update_ch row under
	 * "chs", each row as a column-to-string map. Both keys are present even when a query yields
	 * nothing, with empty lists. Columns whose value is null or empty are left out of a row map,
	 * so callers must read a missing key as empty.
	 */
	@Override
	public Map<String, List<Map<String, String>>> queryUpdateRecords(String uid)
	{
		ContentResolver resolver = MGardenApplication.instance.getContentResolver();
		Map<String, List<Map<String, String>>> map = new HashMap<>(2);
		Cursor cursor = null;
		try
		{
			List<Map<String, String>> clsList = new LinkedList<>();
			map.put("cls", clsList);
			cursor = resolver.query(
					Uri.parse("content://com.elrotro.song.huawei.provider" + "/update_class"),
					null,
					"uid = ?",
					new String[]{uid},
					null
			);
			if (null != cursor)
			{
				String[] columnNames = cursor.getColumnNames();
				while (cursor.moveToNext())
				{
					Map<String, String> cls = new HashMap<>(columnNames.length);
					clsList.add(cls);
					for (String columnName : columnNames)
					{
						String value = cursor.getString(cursor.getColumnIndex(columnName));
						if (!TextUtils.isEmpty(value))
						{
							cls.put(columnName, value);
						}
					}
				}
				// Closed as soon as it is read, so the finally block only has to handle the second
				// query or an exception part way through.
				CursorUtil.closeCursor(cursor);
			}

			List<Map<String, String>> chList = new LinkedList<>();
			map.put("chs", chList);
			cursor = resolver.query(
					Uri.parse("content://com.elrotro.song.huawei.provider" + "/update_ch"),
					null,
					"uid = ?",
					new String[]{uid},
					null
			);

			if (null != cursor)
			{
				String[] columnNames = cursor.getColumnNames();
				while (cursor.moveToNext())
				{
					Map<String, String> ch = new HashMap<>(columnNames.length);
					chList.add(ch);
					for (String columnName : columnNames)
					{
						String value = cursor.getString(cursor.getColumnIndex(columnName));
						if (!TextUtils.isEmpty(value))
						{
							ch.put(columnName, value);
						}
					}
				}
				CursorUtil.closeCursor(cursor);
			}

			return map;
		} finally
		{
			CursorUtil.closeCursor(cursor);
		}
	}

	/**
	 * Records one finished session of class classId under chapter "ch1", always with a full score.
	 * It runs in five steps: upsert the chapter row in update_ch, upsert the class row in
	 * update_class, then append history rows to rec_ch, rec_class and ch_coin. Elapsed time is
	 * measured from startTime to the moment of the call. costTime is used only for the experience
	 * of an existing class row.
	 */
	@Override
	public void recordStudyProgress(String uid, String classId, long startTime, long costTime)
	{
		ContentResolver resolver = MGardenApplication.instance.getContentResolver();
		long end_time = System.currentTimeMillis();
		Cursor cursor = null;
		try
		{
			cursor = resolver.query(
					Uri.parse("content://com.elrotro.song.huawei.provider" + "/update_ch"),
					null,
					"uid=? AND u_cls_id = ? AND u_ch_id = ?",
					new String[]{uid, classId, "ch1"},
					null
			);
			ContentValues values = new ContentValues();
			// Replay of an existing chapter: the play count rises by 1, elapsed time is added, and
			// coins shrink by 10% with a floor of 3. For example, 20 becomes 18, while 3 stays 3
			// because 2.7 truncates to 2 and the floor raises it.
			if (cursor.moveToNext())
			{
				int total_times = cursor.getInt(cursor.getColumnIndex("u_ch_total_times"));
				values.put("u_ch_total_times", total_times + 1);
				int u_ch_total_time = cursor.getInt(cursor.getColumnIndex("u_ch_total_time"));
				values.put("u_ch_total_time", u_ch_total_time + (end_time - startTime));
				int oldValue = cursor.getInt(cursor.getColumnIndex("u_ch_coin_can_get"));
				int newValue = (int) (oldValue * 0.9f);
				newValue = Math.max(newValue, 3);
				values.put("u_ch_coin_can_get", newValue);
				resolver.update(
						Uri.parse("content://com.elrotro.song.huawei.provider" + "/update_ch"),
						values,
						"uid=? AND u_cls_id = ? AND u_ch_id = ?",
						new String[]{uid, classId, "ch1"}
				);

			}
			else
			{
				// First play: the row is stored as completed with the top score, 90 coins (100 ×
				// 0.9), one play and the elapsed time.
				values.put("u_cls_id", classId);
				values.put("u_ch_id", "ch1");
				values.put("uid", uid);
				values.put("u_ch_is_comp", 1);
				values.put("u_ch_score_highest", 100);
				int newValue = (int) (100 * 0.9f);
				newValue = Math.max(newValue, 3);
				values.put("u_ch_coin_can_get", newValue);
				values.put("u_ch_total_times", 1);
				values.put("u_ch_total_time", end_time - startTime);
				resolver.insert(Uri.parse("content://com.elrotro.song.huawei.provider" + "/update_ch"), values);

			}
			CursorUtil.closeCursor(cursor);
			// The coin value just written is reused for the rec_ch entry and to derive the ch_coin
			// amount.
			int coinGet = (int) values.get("u_ch_coin_can_get");
			values.clear();
			//再处理班级
			cursor = resolver.query(
					Uri.parse("content://com.elrotro.song.huawei.provider" + "/update_class"),
					null,
					"uid=? AND u_cls_id = ?",
					new String[]{uid, classId},
					null
			);

			// Existing class row: experience is 50 per play plus 1000 plus 10 per minute of
			// costTime, capped at 2500. The 3rd play with costTime 120000 ms gives 150 + 1000 + 20
			// = 1170.
			if (cursor.moveToNext())
			{
				int total_times = cursor.getInt(cursor.getColumnIndex("u_cls_total_times"));
				values.put("u_cls_total_times", total_times + 1);
				int total_time = cursor.getInt(cursor.getColumnIndex("u_cls_total_time"));
				values.put("u_cls_total_time", end_time - startTime + total_time);
				int oldValue = cursor.getInt(cursor.getColumnIndex("u_cls_coin_can_get"));
				int newValue = (int) (oldValue * 0.9f);

				newValue = Math.max(newValue, 3);
				values.put("u_cls_coin_can_get", newValue);

				int unLockExp = (int) ((Integer) values.get("u_cls_total_times") * 50
						+ 1000 + 10 * (costTime / 60f / 1000f));
				if (unLockExp > 2500)
				{
					unLockExp = 2500;
				}


				values.put("u_cls_unlock_exp", unLockExp);
				values.put("u_cls_max_exp", 3200);
				values.put("u_cls_is_comp", 1);//已经学过的班级
				values.put("u_cls_current_total_exp", unLockExp);

				values.put("u_cls_id", classId);
				resolver.update(
						Uri.parse("content://com.elrotro.song.huawei.provider" + "/update_class"),
						values,
						"uid = ? AND u_cls_id = ?",
						new String[]{uid, classId}
				);
			}
			else
			{
				values.put("uid", uid);
				values.put("u_cls_id", classId);
				values.put("u_cls_is_comp", 1);
				values.put("u_cls_score_avg", 100);
				values.put("u_cls_total_times", 1);
				values.put("u_cls_total_time", end_time - startTime);
				int newValue = (int) (100 * 0.9f);
				newValue = Math.max(newValue, 3);
				values.put("u_cls_coin_can_get", newValue);

				// New class row: the elapsed time sits in values as a Long, so 10 × elapsed is
				// divided with long integers. 90000 ms gives 900000 / 1000 / 60 = 15, for an
				// experience of 50 + 1000 + 15 = 1065.
				int unLockExp = (int) ((Integer) values.get("u_cls_total_times") * 50
						+ 1000 + 10 * ((Long) values.get("u_cls_total_time"))
						/ 1000 / 60);
				if (unLockExp <= 2500)
				{
					values.put("u_cls_unlock_exp", unLockExp);

				}
				else
				{
					values.put("u_cls_unlock_exp", 2500);
				}
				values.put("u_cls_max_exp", 3200);
				values.put("u_cls_current_total_exp", unLockExp);
				resolver.insert(Uri.parse("content://com.elrotro.song.huawei.provider" + "/update_class"), values);
			}
			CursorUtil.closeCursor(cursor);
			values.clear();
			//处理 rec_ch 存uid，u_cls_id，u_ch_id，u_be_start_time，，，
			values.put("uid", uid);
			values.put("u_cls_id", classId);
			values.put("u_ch_id", "ch1");
			values.put("u_be_start_time", startTime);
			// The clock is read again here, so this end time can be a few milliseconds later than
			// the end_time used for the durations.
			values.put("u_be_end_time", System.currentTimeMillis());
			values.put("u_be_ch_is_exist", 0);
			values.put("u_ch_score", 100);
			values.put("u_ch_wrong_times", 0);
			values.put("u_ch_coin", coinGet);
			resolver.insert(Uri.parse("content://com.elrotro.song.huawei.provider" + "/rec_ch"), values);
			values.clear();
			//处理 rec_class 存uid，u_cls_id，u_be_start_time，，，
			values.put("uid", uid);
			values.put("u_cls_id", classId);
			values.put("u_be_start_time", startTime);
			values.put("u_be_end_time", System.currentTimeMillis());
			values.put("u_cls_study_time", end_time - startTime);
			resolver.insert(Uri.parse("content://com.elrotro.song.huawei.provider" + "/rec_class"), values);
			values.clear();
			//处理 ch_coin 存uid，u_cls_id，u_ch_id，u_time，，，
			values.put("uid", uid);
			values.put("u_cls_id", classId);
			values.put("u_ch_id", "ch1");
			values.put("u_time", System.currentTimeMillis());
			// Stores the amount the decay removed, raised to at least 3. A coin value of 90 gives
			// 90 / 0.9 − 90 = 10; a value of 18 gives 2, which becomes 3.
			values.put("u_ch_coin", Math.max((int) (coinGet / 0.9f - coinGet), 3));
			resolver.insert(Uri.parse("content://com.elrotro.song.huawei.provider" + "/ch_coin"), values);


		} finally
		{
			CursorUtil.closeCursor(cursor);
		}
	}

	/**
	 * Hard-coded to true.
	 */
	@Override
	public boolean isTestMode()
	{
		return true;
	}

	@Override
	public void openUrlInBrowser(String url)
	{
		// Malformed URLs, a missing handler or a Gdx.app that is not the launcher end in a printed
		// stack trace instead of reaching the game.
		try
		{
			Intent intent = new Intent();
			intent.setAction("android.intent.action.VIEW");
			Uri uri = Uri.parse(url);
			intent.setData(uri);
			((AndroidLauncher) Gdx.app).startActivity(intent);
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public void openMessageCenter(final Application app, final String url)
	{
		// url gets the common query parameters before MessageCenterActivity opens it; any
		// exception is printed.
		if (app != null && app instanceof Activity)
		{
			((Activity) app).runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						Uri uri = Uri.parse(url);
						uri = appendCommonParams(uri);
						MessageCenterActivity.launcher((Activity) app, uri.toString(), MessageCenterActivity.class);
					} catch (Exception e)
					{
						e.printStackTrace();
					}

				}
			});
		}
	}

	@Override
	public void reportEvent(Application application, String event, Map<String, String> map)
	{
		// Forwarded to MobclickAgent only for an Activity and a non-empty event name; a null map
		// sends the event without attributes.
		if (application != null && application instanceof Activity)
		{
			if (event != null && event.length() != 0)
			{
				if (map != null)
				{
					MobclickAgent.onEvent((Activity) application, event, map);
				}
				else
				{
					MobclickAgent.onEvent((Activity) application, event);
				}
			}
		}
	}

	@Override
	public boolean isAppReady(Application application)
	{
		return AppUtil.isReady(MGardenApplication.instance);
	}

	@Override
	public boolean loginWithWechat(final Application application)
	{
		// Returns true as soon as the request is posted; the outcome arrives later through the
		// listener. A missing client or a client that is too old ends with a toast and no login
		// attempt, and on success the listener only logs the returned data.
		if (application != null && application instanceof Activity)
		{
			((Activity) application).runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					IWXAPI api = WXAPIFactory.createWXAPI(activity, AppUtil.getWxAppId(MGardenApplication.instance));
					boolean installed = api.isWXAppInstalled();
					if (!installed)
					{
						ToastUtils.show("登录失败：未安装微信");
						return;
					}

					int supportVer = api.getWXAppSupportAPI();
					// Clients whose supported API level is below OPENID_SUPPORTED_SDK_INT cannot
					// do third-party login, so the user sees a toast instead.
					if (supportVer < com.tencent.mm.opensdk.constants.Build.OPENID_SUPPORTED_SDK_INT)
					{
						ToastUtils.show("登录失败：当前微信版本不支持第三方登录");
						return;
					}

					Platform wechat = ShareSDK.getPlatform(Wechat.NAME);
					wechat.setPlatformActionListener(new PlatformActionListener()
					{
						@Override
						public void onComplete(Platform platform, int i, HashMap<String, Object> hashMap)
						{
							Logger.i("微信登录--->" + hashMap);
						}

						@Override
						public void onError(Platform platform, int i, Throwable throwable)
						{
							ToastUtils.show("登录失败：" + throwable.getMessage());
						}

						@Override
						public void onCancel(Platform platform, int i)
						{
							ToastUtils.show("取消登录");
						}
					});
					wechat.showUser(null);
				}
			});
		}
		return true;
	}

	@Override
	public boolean attachCallback(final Application app, final LauncherCallback callback)
	{
		// True means the callback will be set on the UI thread shortly, not that it is already
		// set. Any Application that is not an AndroidLauncher gets false.
		if (app != null && app instanceof AndroidLauncher)
		{
			((AndroidLauncher) app).runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					((AndroidLauncher) app).setLauncherCallback(callback);
				}
			});
			return true;
		}
		return false;
	}

	@Override
	public boolean isTrialBuild()
	{
		return false;
	}

	@Override
	public void openCoupons(final Application app)
	{
		if (app != null && app instanceof Activity)
		{
			((Activity) app).runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					Uri uri = Uri.parse("https://www.app.example/market/CourseCenter/html/coupon.html");
					uri = appendCommonParams(uri);
					if (uri != null)
					{
						MessageCenterActivity.launcher((Activity) app, uri.toString(), MessageCenterActivity.class);
					}
				}
			});
		}
	}

	@Override
	public int getAvailableStorageMb()
	{
		// Measures the external storage root in whole MiB, rounded down; 5 GiB free gives 5120.
		// From API 18 the long-based accessor is used, and older devices multiply block count by
		// block size.
		StatFs statFs = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
		{
			return (int) (statFs.getAvailableBytes() / (1024 * 1024));
		}
		else
		{
			long blockSize = statFs.getBlockSize();
			long availableBlocks = statFs.getAvailableBlocks();
			return (int) (availableBlocks * blockSize / (1024 * 1024));
		}
	}

	@Override
	public String getServerHost()
	{
		return "http://www.app.example:80/";
	}

	@Override
	public void checkAppUpdate(final Application app, final boolean manual)
	{
		// manual marks a user-triggered check, which adds the "checking" and "up to date" toasts.
		// An automatic check stays silent unless an update exists.
		if (app != null && app instanceof Activity)
		{
			((Activity) app).runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					if (manual)
					{
						ToastUtils.show("检查版本更新...");
					}
					try
					{
						// 应用升级
						AIUpdateSDK.updateCheck((Context) app, new CheckUpdateCallback()
						{
							@Override
							public void onCheckUpdateCallback(UpdateInfo info)
							{
								if (info != null)
								{
									// 弹窗提示
									AlertDialog.Builder builder = new AlertDialog.Builder((Context) app, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
									// A forced update makes the dialog non-cancelable, drops the
									// negative button, and has the key listener consume the back
									// key.
									builder.setTitle("升级通知" + "[" + info.getVersion() + ", " + FormatUtil.formatSize(info.getSize()) + "]")
											.setMessage(Html.fromHtml(info.getChangeLog()))
											.setPositiveButton("智能升级", null)
											.setCancelable(!info.isForceUpdate())
											.setOnKeyListener(new DialogInterface.OnKeyListener()
											{
												@Override
												public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
												{
													return keyCode == KeyEvent.KEYCODE_BACK && info.isForceUpdate();
												}
											});
									if (!info.isForceUpdate())
									{
										builder.setNegativeButton("暂不升级", null);
									}
									final AlertDialog dialog = builder.show();
									// The positive button's listener is replaced after show(), so
									// tapping it starts the download without dismissing the
									// dialog. This keeps a forced-update prompt on screen.
									dialog.getButton(DialogInterface.BUTTON_POSITIVE)
											.setOnClickListener(new View.OnClickListener()
											{
												@Override
												public void onClick(View view)
												{
													// 触发下载流程
													AIUpdateSDK.updateDownload((Context) app);
												}
											});
								}
								else
								{
									if (manual)
									{
										// 没有更新，弹toast提示
										ToastUtils.show("已是最新版本，无需更新");
									}
								}
							}
						});
					} catch (Exception e)
					{
						//ignore
					}
				}
			});

		}
	}

	@Override
	public boolean isSpecialEdition(Application application)
	{
		if (!MGardenApplication.instance.getPackageName().contains(".rz")
				&& !MGardenApplication.instance.getPackageName().contains(".en"))
		{

		}
		return false;
	}

	@Override
	public boolean logoutThirdParty(Application application)
	{
		// Clears any QQ and Wechat authorizations that are still valid before the launcher-side
		// logout.
		Platform qq = ShareSDK.getPlatform(QQ.NAME);
		if (qq != null && qq.isAuthValid())
		{
			qq.removeAccount(true);
		}

		Platform wechat = ShareSDK.getPlatform(Wechat.NAME);
		if (wechat != null && wechat.isAuthValid())
		{
			wechat.removeAccount(true);
		}

		// The launcher's onLogout runs only when isInstallAllowed also holds. In every other case
		// only the third-party accounts are cleared.
		if (application != null && application instanceof AndroidLauncher
				&& isInstallAllowed(application))
		{
			((AndroidLauncher) application).onLogout();
		}
		return true;
	}

	@Override
	public boolean launchStoryApp(final Application app)
	{
		if (app != null && app instanceof Activity)
		{
			((Activity) app).runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					// Implicit intent with a custom action. The receiving app gets uid, token,
					// host, channel and version code as extras, with uid and token blank when
					// nobody is logged in.
					Intent intent = new Intent();
					intent.setAction("com.elrotro.story.launcher");
					UserInfo user = UserInfo.get();
					intent.putExtra("uid", user == null ? "" : user.getUid());
					intent.putExtra("token", user == null ? "" : user.getToken());
					intent.putExtra("host", getServerHost());
					intent.putExtra("channel", channel);
					intent.putExtra("versionCode", getVersionCode());
					((Activity) app).startActivity(intent);
				}
			});
			return true;
		}
		return false;
	}

	@Override
	public boolean requestPermissions(final Application app)
	{
		if (app != null && app instanceof Activity)
		{
			// The persisted flag limits the prompt to once per install. The first call sets it and
			// continues; every later call returns true at once without checking anything.
			if (!PrefsUtil.getBoolean(MGardenApplication.instance, "isFirstPermission", false))
			{
				PrefsUtil.putBoolean(MGardenApplication.instance, "isFirstPermission", true);
			}
			else
			{
				return true;
			}

			((Activity) app).runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					// Below Android M permissions are granted at install time, so nothing is
					// requested.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
					{
						Set<String> requestPermissions = new HashSet<>();
						try
						{
							// Candidates come from this package's own manifest and are narrowed to
							// those in PermissionList.RUNTIME_PERMISSIONS, then to those not
							// granted yet. Nothing is requested when all are already granted.
							PackageInfo info = MGardenApplication.instance.getPackageManager()
									.getPackageInfo(getPackageName(), PackageManager.GET_PERMISSIONS);
							String[] permissions = info.requestedPermissions;
							for (String p : permissions)
							{
								if (PermissionList.RUNTIME_PERMISSIONS.contains(p))
								{
									requestPermissions.add(p);
								}
							}
						} catch (PackageManager.NameNotFoundException e)
						{
							e.printStackTrace();
						}

						Set<String> toRequest = new HashSet<>();
						for (String p : requestPermissions)
						{
							if (ContextCompat.checkSelfPermission(MGardenApplication.instance, p)
									!= PackageManager.PERMISSION_GRANTED)
							{
								toRequest.add(p);
							}
						}
						if (toRequest.size() > 0)
						{
							// Request code 1; the answer arrives in the activity's
							// onRequestPermissionsResult.
							ActivityCompat.requestPermissions((Activity) app, toRequest.toArray(new String[0]), 1);
						}

					}
				}
			});
			return true;
		}
		return true;
	}

	@Override
	public boolean isInstallAllowed(Application app)
	{
		// Combines the AppUtil channel check with the hard-coded name returned by getPackageName,
		// not the installed package name.
		return AppUtil.isNormalChannel(MGardenApplication.instance) && !getPackageName().contains(".bk");
	}

	@Override
	public void openShareDialog(final Application app, final String url)
	{
		if (app != null && app instanceof AndroidLauncher)
		{
			((AndroidLauncher) app).runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						Uri uri = Uri.parse(url);
						uri = appendCommonParams(uri);
						// The share page URL carries the common query parameters and reaches
						// ShareDialogActivity as the "url" extra.
						Intent intent = new Intent((Context) app, ShareDialogActivity.class);
						intent.putExtra("url", uri.toString());
						((AndroidLauncher) app).startActivity(intent);
					} catch (Exception e)
					{
						e.printStackTrace();
					}

				}
			});
		}
	}

	@Override
	public void shareContent(final Application app, final ShareResult result)
	{
		if (app != null && app instanceof AndroidLauncher)
		{
			((AndroidLauncher) app).runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					HashMap<String, Object> map = new HashMap<>();
					// Translates the game's share type into the code passed to the launcher's
					// share method: 3→1, 1→4, 2→2, 4→7, 6→6, 7→8, 8→9, 9→10, 10→11. Any other
					// value, such as 5, falls back to 4.
					map.put("shareType", 3 == result.getShareType() ? 1
							: 1 == result.getShareType() ? 4
							: 2 == result.getShareType() ? 2
							: 4 == result.getShareType() ? 7
							: 6 == result.getShareType() ? 6
							: 7 == result.getShareType() ? 8
							: 8 == result.getShareType() ? 9
							: 9 == result.getShareType() ? 10
							: 10 == result.getShareType() ? 11 : 4);
					// Optional fields are added only when present, so the map holds just
					// "shareType" when the result carries nothing else.
					if (!TextUtils.isEmpty(result.getShareUrl()))
					{
						map.put("url", result.getShareUrl());
					}

					if (!TextUtils.isEmpty(result.getTitle()))
					{
						map.put("title", result.getTitle());
					}

					if (!TextUtils.isEmpty(result.getContent()))
					{
						map.put("text", result.getContent());
					}

					// The first image becomes imageUrl, and all images are also sent as
					// imageArray, an Object[] built from the list.
					if (result.getImgs() != null && result.getImgs().size() != 0)
					{
						map.put("imageUrl", result.getImgs().get(0));
					}
					if (result.getImgs() != null && result.getImgs().size() != 0)
					{
						map.put("imageArray", result.getImgs().toArray());
					}
					((AndroidLauncher) app).share(map, result);

				}
			});
		}
	}
}
