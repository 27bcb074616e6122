/*
 * Backs a grid of saved try-on sessions that has two fixed tiles in front. Position 0 starts a new
 * capture, position 1 opens the app tour, and each position from 2 on shows the session at
 * previewList index position - 2. Both constructors load the session list from the
 * VTOSessionManager singleton and read the selected session id from the "SymelixPrefs"
 * preferences. Tapping a thumbnail stores that session's id under "sessionID", posts a
 * CaptureClickedEvent on the Otto bus and pops the fragment back stack. The new-capture tile needs
 * camera and storage permission before it calls handleNewCaptureClick.
 */
package com.symelix.vtoandroid.Adapter;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.symelix.vtoandroid.Activity.AppTourActivity;
import com.symelix.vtoandroid.Activity.NewCapture;
import com.symelix.vtoandroid.Events.CaptureClickedEvent;
import com.symelix.vtoandroid.R;
import com.symelix.vtoandroid.Utils.Methods;
import com.pridalia.vto.manager.VTOSessionManager;
import com.pridalia.vto.model.VTOSession;
import com.pridalia.vto.util.CameraUtil;
import com.squareup.otto.Bus;

import java.util.HashMap;
import java.util.List;

public class CapturePreviewGridAdapter extends BaseAdapter
{
	/**
	 * Sessions shown from grid position 2 on. Deleting a look removes its entry from this list
	 * directly.
	 */
	List<VTOSession> previewList;
	Activity activity;
	/**
	 * Set by the first constructor, by setSelectedPosition and by thumbnail taps. Only the
	 * thumbnail click reads it, right after setting it, to choose the analytics event.
	 */
	int selectedPos = 1;
	/**
	 * Id of the session drawn with the yellow border. It mirrors the "sessionID" preference, which
	 * falls back to "default_capture".
	 */
	String selectedID = "";
	/**
	 * The three view types must stay within 0..2, because getViewTypeCount returns 3 and
	 * BaseAdapter expects types from 0 to that count minus one.
	 */
	private static final int TYPE_CAPTURE = 0;
	private static final int TYPE_NEW_CAPTURE = 1;
	private static final int TYPE_HOW_TO = 2;

	private Fragment fragmentContext;
	Bus bus;
	VTOSessionManager sessionManager;
	ProgressDialog progressDialogForDeletingLook;
	SharedPreferences sharedPreferences;

	/**
	 * The token defaults to "0" when none is stored. The second constructor reads that value as a
	 * guest login.
	 */
	String authValue;

	// The global object variable that will contain the information of the logged in user
	String LoginStatus = "NA";

	// Map containing all the data
	HashMap<String,String> VTOData = new HashMap<>();

	/**
	 * This constructor sets neither authValue nor the map, so VTOData stays empty and LoginStatus
	 * stays "NA" for the analytics calls.
	 */
	public CapturePreviewGridAdapter(Activity activity, int selectedPosition,Bus bus, Fragment fragmentContext)
	{
		this.activity = activity;
		this.fragmentContext = fragmentContext;
		selectedPos = selectedPosition;
		sessionManager = VTOSessionManager.getInstance();
		sessionManager.initializeWithSession(activity, activity.getAssets(), "default_capture", null);
		previewList = sessionManager.availableSessions(activity);
		this.bus = bus;
		sharedPreferences = this.activity.getSharedPreferences("SymelixPrefs", Context.MODE_PRIVATE);
		selectedID = sharedPreferences.getString("sessionID", "default_capture");
	}

	public CapturePreviewGridAdapter(Activity activity, Bus bus, Fragment fragmentContext)
	{
		this.fragmentContext = fragmentContext;
		this.activity = activity;
		sessionManager = VTOSessionManager.getInstance();
		sessionManager.initializeWithSession(activity, activity.getAssets(), "default_capture", null);
		previewList = sessionManager.availableSessions(activity);
		Methods.setEventTracker(activity, "My LookBook Page", "Number of Captures : "+previewList.size(),"My LookBook Page Loaded");
		this.bus = bus;
		sharedPreferences = this.activity.getSharedPreferences("SymelixPrefs", Context.MODE_PRIVATE);
		authValue = sharedPreferences.getString("authToken", "0");
		selectedID = sharedPreferences.getString("sessionID", "default_capture");

		// Any stored token other than "0", compared case-insensitively, counts as a registered
		// user.
		if (!authValue.equalsIgnoreCase("0"))
		{
			LoginStatus = "RegisteredUser";
		}
		else
		{
			LoginStatus = "Guest";
		}

		// Adding the Platform and Login info to the map
		VTOData.put("Platform", "AndroidApp");
		VTOData.put("Login", LoginStatus);
	}

	@Override
	public int getCount()
	{
		// Two fixed tiles plus one cell per session. For example, three sessions give five cells.
		return previewList.size() + 2;
	}

	@Override
	public Object getItem(int i)
	{
		return previewList.get(i);
	}

	@Override
	public long getItemId(int i)
	{
		return 0;
	}

	@Override
	public int getItemViewType(int position) {
		// Maps positions to types: 0 is new capture, 1 is how-to, and 2 and above are captures.
		// For example, position 4 is TYPE_CAPTURE and shows previewList.get(2).
		return position == 0 ? TYPE_NEW_CAPTURE : position == 1 ? TYPE_HOW_TO : TYPE_CAPTURE;
	}

	@Override
	public int getViewTypeCount() {
		return 3;
	}


	/**
	 * Which fields are filled depends on the view type. Capture holders leave newCapture and
	 * textMsg null, and tile holders leave preview and the delete button null.
	 */
	private static class ViewHolder
	{
		ImageView preview;
		TextView newCapture;
		RelativeLayout bottomLayout;
		RelativeLayout mainLayout;
		RelativeLayout bottomLayoutSample;
		EditText textMsg;
		ImageView deleteButton;
	}

	@Override
	public View getView(int position, View view, ViewGroup viewGroup)
	{
		ViewHolder holder;
		final int type = getItemViewType(position);

		// With three view types the list recycles a view only into a position of the same type, so
		// the cached holder always has the fields that type needs.
		if (view == null)
		{
			holder = new ViewHolder();
			switch (type)
			{
				case TYPE_CAPTURE:
					view = LayoutInflater.from(activity).inflate(R.layout.capture_preview, null);
					holder.preview = (ImageView) view.findViewById(R.id.capture_preview);
					holder.bottomLayoutSample = (RelativeLayout) view.findViewById(R.id.bottom_layout_sample);
					holder.bottomLayout = (RelativeLayout) view.findViewById(R.id.bottom_layout);
					holder.deleteButton = (ImageView) view.findViewById(R.id.delete_button);
					holder.deleteButton.setTag(position);
					break;
				case TYPE_NEW_CAPTURE:
					view = LayoutInflater.from(activity).inflate(R.layout.capture_new_in_list, null);
					holder.newCapture = (TextView) view.findViewById(R.id.new_capture);
					holder.newCapture.setText("NEW LOOK");
				    break;
				case TYPE_HOW_TO:
					view = LayoutInflater.from(activity).inflate(R.layout.capture_new_in_list, null);
					holder.newCapture = (TextView) view.findViewById(R.id.new_capture);
					holder.newCapture.setText("HOW TO");
					holder.textMsg = (EditText) view.findViewById(R.id.text_msg);
					holder.textMsg.setText("Learn how to create your own lookbook.");
					break;
			}
			// Every one of the inflated layouts holds this id, so mainLayout is looked up for all
			// types.
			holder.mainLayout = (RelativeLayout) view.findViewById(R.id.capture_list_main_layout);
			view.setTag(holder);
		}
		else
		{
			holder = (ViewHolder) view.getTag();
		}
		if (type == TYPE_CAPTURE)
		{
			// The default_capture session gets the sample footer and no delete button, so it
			// cannot be deleted from the grid.
			if (previewList.get(position - 2).sessionId.equalsIgnoreCase("default_capture"))
			{
				holder.bottomLayoutSample.setVisibility(View.VISIBLE);
				holder.mainLayout.setBackground(activity.getResources().getDrawable(R.drawable.white_rounded_border));
				holder.deleteButton.setVisibility(View.GONE);
			}
			else
			{
				holder.bottomLayoutSample.setVisibility(View.GONE);
				holder.deleteButton.setVisibility(View.VISIBLE);
				// Recycled views keep an old tag, so refresh it for the current position
				holder.deleteButton.setTag(position);
				holder.deleteButton.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						// Sending the data to Segment analytics for tracking
						// Converting the selected position from String to an int and subtracting 1
						int count = Integer.parseInt(view.getTag().toString())-1;
						Methods.segmentAnalytics(activity,"VTO_DeleteLook",VTOData);

						Methods.setEventTracker(activity, "My Lookbook", "Capture Deleted", count+"");
						// The position is read from the tag that was set at bind time. The
						// closure's own position is not used here.
						final int position = (int) view.getTag();
						// Guards against a tag that points past the list's end after earlier
						// deletions. For example, a tag of 5 with three sessions left gives 3 < 3,
						// which is false, so nothing happens.
						if (position - 2 < previewList.size())
						{
							// If the deleted look is the selected one, the selection falls back to
							// default_capture. The new id is saved and posted on the bus before
							// the files are removed.
							if (previewList.get(position - 2).sessionId.equalsIgnoreCase(selectedID))
							{
								selectedID = "default_capture";
								SharedPreferences.Editor editor = sharedPreferences.edit();
								editor.putString("sessionID", selectedID);
								editor.commit();
								CaptureClickedEvent captureClickedEvent = new CaptureClickedEvent();
								captureClickedEvent.sessionID = selectedID;
								bus.post(captureClickedEvent);
							}
							// Files are deleted first. Then the list entry is removed and
							// notifyDataSetChanged redraws the grid, which moves every later
							// session back one cell.
							sessionManager.deleteSessionFromFilesystem(previewList.get(position - 2));
							previewList.remove(position - 2);
							notifyDataSetChanged();

							Methods.setEventTracker(activity, "My LookBook Page", "Delete Capture Button Clicked", "Capture has been deleted in My LookBook Page");
							// The dialog is not cancelable and closes on its own after 4 seconds
							// through the handler below.
							progressDialogForDeletingLook =  ProgressDialog.show(activity, "Please wait ....", "While we delete your look....", true);

							progressDialogForDeletingLook.setCancelable(false);
							final Handler handler = new Handler();
							final Runnable runnable = new Runnable()
							{
								@Override
								public void run()
								{
									if (progressDialogForDeletingLook.isShowing())
									{
										progressDialogForDeletingLook.dismiss();
									}
								}
							};
							// If the dialog is dismissed another way, the pending runnable is
							// removed so it does not run afterwards.
							progressDialogForDeletingLook.setOnDismissListener(new DialogInterface.OnDismissListener()
							{
								@Override
								public void onDismiss(DialogInterface dialog)
								{
									handler.removeCallbacks(runnable);
							    }
						    });
							handler.postDelayed(runnable, 4 * 1000);
						}
					}
				});
			}
			// In both branches the bottom layout stays invisible. Only the border shows which
			// session is selected.
			if (previewList.get(position - 2).sessionId.equalsIgnoreCase(selectedID))
			{
				holder.bottomLayout.setVisibility(View.INVISIBLE);
				holder.mainLayout.setBackground(activity.getResources().getDrawable(R.drawable.yellow_rounded_border));

			}
			else
			{
				holder.bottomLayout.setVisibility(View.INVISIBLE);
				holder.mainLayout.setBackground(activity.getResources().getDrawable(R.drawable.white_rounded_border));
			}
			// The tag carries the cell position that the click listener below turns back into an
			// index.
			holder.preview.setImageBitmap(sessionManager.getSessionThumbnail(previewList.get(position - 2)));
			holder.preview.setTag(position);
			holder.preview.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					// Converting the selected position from String to an int and subtracting 1
					int count = Integer.parseInt(view.getTag().toString())-1;
					Methods.setEventTracker(activity, "My Lookbook", "Capture Selected", count+"");

					selectedPos = (int) view.getTag();

					// Position 2 is the first session cell. Any later cell is logged as a captured
					// look.
					if(selectedPos == 2)//Sample Capture
					{
						Methods.segmentAnalytics(activity,"VTO_ViewSample",VTOData);
					}
					else if(selectedPos > 2)//Captured Look more than the sample capture
					{
						Methods.segmentAnalytics(activity,"VTO_ViewCapturedLook",VTOData);
					}

					CaptureClickedEvent captureClickedEvent = new CaptureClickedEvent();
					SharedPreferences.Editor editor = sharedPreferences.edit();
					selectedID = previewList.get(position - 2).sessionId;
					captureClickedEvent.sessionID = selectedID;
					editor.putString("sessionID", captureClickedEvent.sessionID);
					// commit() writes synchronously, so the preference is stored before listeners
					// receive the event.
					editor.commit();
					bus.post(captureClickedEvent);
					activity.getFragmentManager().popBackStack();
				}
			});
		}
		else if(type == TYPE_NEW_CAPTURE)
		{
			holder.newCapture.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {

					// Both permissions must already be granted. Otherwise they are requested
					// through the fragment with request code 11, and the fragment gets the result.
					if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
					{
						// You can use the API that requires the permission.
						handleNewCaptureClick();
					}
					else
					{
						//You can directly ask for the permission.
						fragmentContext.requestPermissions(new String[] { Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE }, 11);
					}
				}
			});
		}
		else if(type == TYPE_HOW_TO)
		{
			holder.newCapture.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {

					Methods.segmentAnalytics(activity,"TUT_Start",VTOData);

					Intent intent = new Intent(activity, AppTourActivity.class);
					Bundle extras = new Bundle();
					// The flag travels inside a nested bundle stored under
					// "existingCaptureHowToHelpBundle", not as a top-level extra.
					extras.putBoolean("existingCaptureHowToHelpBoolean", true);
					intent.putExtra("existingCaptureHowToHelpBundle", extras);
					activity.startActivity(intent);
					activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
				}
			});
		}
		return view;
	}

	/**
	 * Only stores the value. It triggers no redraw.
	 */
	public void setSelectedPosition(int pos)
	{
		selectedPos = pos;
	}

	/**
	 * Probes for a camera by opening an instance. A null result shows an error dialog and no
	 * navigation happens.
	 */
	public void handleNewCaptureClick()
	{
		Camera camera = CameraUtil.getCameraInstance();
		if(camera == null)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle("Error");
			builder.setMessage("Sorry, this feature is not available for your phone.");
			builder.setPositiveButton("Ok", new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialogInterface, int i)
				{
					dialogInterface.dismiss();
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
		}
		else
		{
			// The probe's camera is released before NewCapture starts so that the new activity can
			// open the camera itself.
			CameraUtil.releaseCamera(camera);
			Intent intent = new Intent(activity, NewCapture.class);
			intent.putExtra("prev", "existingCapture");
			// The grid's fragment is popped from the back stack before NewCapture is launched with
			// prev set to "existingCapture".
			activity.getFragmentManager().popBackStack();
			activity.startActivity(intent);
			activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
		}
	}
}
