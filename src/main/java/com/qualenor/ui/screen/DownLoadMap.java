/*
 * Downloads the data for the market chosen by the "selectedML" extra, then records it as reviewed
 * and opens MarketTab. When the app is offline and the label reports a zero map or shop version,
 * the user is first asked to go online, and agreeing saves OFFLINE as false. startDL shows a
 * cancellable progress dialog, registers the handler and this activity with ConnectQueue, and
 * continues the download. Progress text, failure and the queue's end all arrive as handler
 * messages. dlFailed latches a failure so that later progress and end messages are ignored.
 */
package com.qualenor.ui.screen;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.qualenor.R;
import com.qualenor.data.Config;
import com.qualenor.data.OsMsg;
import com.qualenor.data.database.market.MarketData;
import com.qualenor.data.database.market.ReviewMarkets;
import com.qualenor.data.intoritem.MarketLabel;
import com.qualenor.http.ConnectQueue;
import com.qualenor.http.HttpEndListener;

/**
 * 地图下载
 * 
 */
public class DownLoadMap extends Activity implements HttpEndListener {
	private ProgressDialog progressDialog;
	/**
	 * Message code for a cancelled queue end, checked after the OsMsg codes.
	 */
	private int Canceled = 1;
	private String dls;
	private MarketLabel ml;
	/**
	 * Once true it stays true, so the failure dialog is not replaced by MarketTab when the queue
	 * ends afterwards.
	 */
	private boolean dlFailed;
	/**
	 * Dialog id, not a message code; it lives in onCreateDialog's id space.
	 */
	private final static int ONLINEHINT = 1;
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.arg1 == OsMsg.MSG_STARTDOWNEND.ordinal()) {
				if (!dlFailed) {
					progressDialog.dismiss();
					// Recorded only on a successful, uncancelled end.
					ReviewMarkets.getInstance().addReview(ml);
					Intent intent = new Intent(DownLoadMap.this,
							MarketTab.class);
					startActivity(intent);
					finish();
				}
			} else if (msg.arg1 == OsMsg.MSG_CHANGE_HINT.ordinal()) {
				if (!dlFailed)
					progressDialog.setMessage(msg.obj.toString());
			} else if (msg.arg1 == OsMsg.MSG_DOWNLOADFAILED.ordinal()) {
				dlFailed = true;
				progressDialog.dismiss();
				showDialog(msg.arg1);
			} else if (msg.arg1 == Canceled) {
				finish();
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ml = MarketLabel.getMarketLabel(getIntent().getExtras().getString("selectedML"));
		// When online, download at once. When offline, download only if both versions are
		// non-zero; otherwise prompt first.
		if (Config.getInstance().getProperty(Config.OFFLINE).equals(Config.FALSE)) {
			startDL();
		} else if (ml.getMapVer() == 0 || ml.getShopVer() == 0) {
			showDialog(ONLINEHINT);
		} else {
			startDL();
		}
	}

	private void startDL() {
		showDialog(OsMsg.MSG_STARTDOWN.ordinal());
		// The handler and the end listener are registered before continueDL, so messages posted
		// during the download, and the end of jobs that finish at once offline, reach this screen.
		ConnectQueue.getInstance().setHandler(handler);
		ConnectQueue.getInstance().setQueueProcessed(DownLoadMap.this);
		MarketData.getInstance(ml, handler).continueDL();
	}

	protected Dialog onCreateDialog(int id) {
		if (id == OsMsg.MSG_STARTDOWN.ordinal()) {
			progressDialog = new ProgressDialog(this);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog
					.setTitle(getResources().getString(R.string.STR_DOWNLOADING)
							+ ','
							+ getResources().getString(R.string.STR_PLEASEWAIT));
			progressDialog.setMessage(dls);
			progressDialog.setIndeterminate(true);
			progressDialog.setButton(getString(R.string.STR_CANCEL),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// cancel() triggers the cancel listener below, so the button and the
							// back key share one path.
							progressDialog.cancel();
						}
					});
			progressDialog.setCancelable(true);
			progressDialog
					.setOnCancelListener(new DialogInterface.OnCancelListener() {

						public void onCancel(DialogInterface dialog) {
							progressDialog.setMessage(getString(R.string.STR_CANCELING));
							progressDialog.setIndeterminate(true);
							// Prevents a second cancel while the queue is still stopping.
							progressDialog.setCancelable(false);
							progressDialog.getButton(
									AlertDialog.BUTTON_POSITIVE).setEnabled(
									false);
							ConnectQueue.getInstance().cancel();
							// cancel() dismissed the dialog, so it is shown again with the
							// cancelling message until processed(true) finishes the activity.
							progressDialog.show();
							// 线程未必立即停止，所以知道实现完毕后会发送finish命令
						}
					});
			return progressDialog;
		} else if (id == OsMsg.MSG_DOWNLOADFAILED.ordinal()) {
			return new AlertDialog.Builder(DownLoadMap.this)
					.setIcon(R.drawable.alert_dialog_icon)
					.setMessage(getString(R.string.STR_SHOP_NOT_SUPPORT))
					.setPositiveButton(R.string.STR_OK,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									finish();
								}
							}).create();
		} else if (id == ONLINEHINT) {
			return new AlertDialog.Builder(DownLoadMap.this)
					.setIcon(R.drawable.alert_dialog_icon)
					.setTitle(R.string.STR_GO_ONLINE)
					.setMessage(getString(R.string.STR_GO_ONLINE_HINT))
					.setNegativeButton(R.string.STR_CANCEL,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									finish();
								}
							})
					.setPositiveButton(R.string.STR_OK,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// Persisted before startDL so the online setting survives this
									// screen.
									Config.getInstance().setProperty(
											Config.OFFLINE, Config.FALSE);
									Config.getInstance().saveToStorage(
											new int[] { Config.OFFLINE });
									startDL();
								}
							}).create();
		}
		return null;
	}

	@Override
	public void processed(boolean canceled) {
		if (!canceled) {
			Message msg = new Message();
			msg.arg1 = OsMsg.MSG_STARTDOWNEND.ordinal();
			handler.sendMessage(msg);
		} else {
			Message msg = new Message();
			msg.arg1 = Canceled;
			handler.sendMessage(msg);
		}
	}
}
