/*
 * Builds the first app-tour screen. It sizes the background image to 58% of the display height,
 * fills three text views from a string array and wires two buttons. The first button checks the
 * camera and storage permissions, requesting both under code 11 when either is missing;
 * onRequestPermissionsResult then resumes the flow. Once both are granted it calls
 * handleBeginClick, which opens either the product list or the tutorial activity. On tablets a
 * popup comes first, and its confirm control leads down the same path. The second button opens the
 * product list directly, and each view creation advances a load counter in shared preferences
 * until it reaches 3.
 */
package com.symelix.vtoandroid.Fragments;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.symelix.vtoandroid.Activity.AppTourActivity;
import com.symelix.vtoandroid.Activity.ProductActivity;
import com.symelix.vtoandroid.R;
import com.symelix.vtoandroid.Utils.API;
import com.symelix.vtoandroid.Utils.Methods;
import com.crashlytics.android.Crashlytics;
import com.pridalia.vto.manager.VTOSessionManager;
import com.pridalia.vto.model.VTOSession;

import java.util.HashMap;
import java.util.List;

@SuppressWarnings("deprecation")
public class AppTourFirstPageFragment extends Fragment {
    /**
     * Background image, resized in onCreateView; it also serves as the anchor view for the tablet
     * popup.
     */
    ImageView imageView;
    /**
     * Full display height in pixels, read once per view creation and used only to size the image.
     */
    int height;
    TextView tv1,tv2,tv3;
    DisplayMetrics displayMetrics;
    SharedPreferences sharedPreferences;
    String authValue;
    /**
     * Stays "NA" until onCreateView replaces it with RegisteredUser or GuestUser, depending on the
     * stored token.
     */
    String LoginStatus = "NA";

    /**
     * Analytics properties filled in onCreateView and sent with the TUT_Start event from
     * handleBeginClick; repeated puts overwrite the same two keys.
     */
    HashMap<String, String> VTOData = new HashMap<>();
    /**
     * Host captured at view creation, so click handlers and the permission callback can reach it
     * without calling getActivity again.
     */
    Activity activity;
    public static int OVERLAY_PERMISSION_REQ_CODE = 1234;

    @SuppressLint("InflateParams")
    @Override

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
this.activity=getActivity();
        View rootView = inflater.inflate(R.layout.app_tour_firstpage, container, false);

        displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        height = displayMetrics.heightPixels;
        imageView = (ImageView)rootView.findViewById(R.id.firstpagebackgroundimage);
        // Full width and 58% of the height, truncated to int; for example, a 1920 px display gives
        // (int)(1920 * 0.58f) = 1113 px.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, (int)(height * 0.58f));
        imageView.setLayoutParams(layoutParams);
        imageView.requestLayout();
        sharedPreferences = getActivity().getSharedPreferences("SymelixPrefs", Context.MODE_PRIVATE);
        // "0" is the default when no token is stored, so any other stored value, in any letter
        // case, counts as a registered user.
        authValue = sharedPreferences.getString("authToken", "0");
        if(!authValue.equalsIgnoreCase("0")){
            LoginStatus = "RegisteredUser";
        }else{
            LoginStatus = "GuestUser";
        }
        VTOData.put("Platform", "AndroidApp");
        VTOData.put("Login", LoginStatus);

        // A missing counter reads as -1, so the first creation stores 0. Later creations store 1,
        // 2 and then 3, after which the check fails and the value stays at 3.
        if(sharedPreferences.getInt(API.AppTourFirstPageFragmentLoadCount,(-1)) < 3){
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putInt(API.AppTourFirstPageFragmentLoadCount, (sharedPreferences.getInt(API.AppTourFirstPageFragmentLoadCount,(-1))+1));
            // commit writes synchronously and returns a success flag, which is ignored here.
            editor.commit();
        }
        if(sharedPreferences.getInt(API.AppTourFirstPageFragmentLoadCount,(-1)) == 3){
        }else {if(sharedPreferences.getInt(API.VTOCaptureCount,(-1)) == 1){
        }}

        // The array must hold at least three entries, because indices 0 to 2 are read below; a
        // shorter array throws ArrayIndexOutOfBoundsException.
        String[] stringarray =  getResources().getStringArray(R.array.firstpagestrings);
        Methods.setEventTracker(getActivity(), "First Page", "Opening First Page of App", "Opening First page with two buttons");
        Button letsBegin=(Button) rootView.findViewById(R.id.firstpagebutton1);
        Button browseAllJewellery=(Button) rootView.findViewById(R.id.firstpagebutton2);
        letsBegin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Methods.setEventTracker(activity, "First Page", "Try Earrings Clicked", "Try Earrings Clicked in First Page");

                // Tablets wait for the popup's confirm control before starting the permission
                // check, while phones go straight to it.
                if(Methods.isTablet(activity)){
                    LayoutInflater layoutInflater
                            = (LayoutInflater) activity .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    // The view is inflated with a null parent because a popup has no parent view,
                    // which is why InflateParams is suppressed on this method.
                    final View popupView = layoutInflater.inflate(R.layout.pop_message_layout, null);
                    final PopupWindow popupWindow = new PopupWindow(
                            popupView,
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);

                    // letsBeginClicked runs before the popup is dismissed, so the permission
                    // request is issued while the popup is still showing.
                    TextView btnDismiss = (TextView)popupView.findViewById(R.id.prompt_yes);
                    btnDismiss.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            letsBeginClicked();
                            popupWindow.dismiss();

                        }});

                    // The image view only supplies a window token; the popup is centred in that
                    // window and shifted 100 px upward.
                    popupWindow.showAtLocation(imageView, Gravity.CENTER, 0, -100);


                }else {
                    letsBeginClicked();
                }

            }
        });
        browseAllJewellery.setOnClickListener(new View.OnClickListener() {
            @Override
            @TargetApi(Build.VERSION_CODES.M)
            public void onClick(View v) {
                // No extras are attached, so ProductActivity receives none of the listingDetail
                // options that handleBeginClick sends.
                Intent i=new Intent(activity, ProductActivity.class);
                activity.startActivity(i);
                // As in the other launches in this class, the transition follows startActivity.
                getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            }
        });
        tv1=(TextView)rootView.findViewById(R.id.firstpagetv1);
        tv2=(TextView)rootView.findViewById(R.id.firstpagetv2);
        tv3=(TextView)rootView.findViewById(R.id.firstpagetv3);
        tv1.setText(stringarray[0]);
        tv2.setText(stringarray[1]);
        tv3.setText(stringarray[2]);
        return rootView;

    }

    /**
     * Both permissions must already be granted to continue at once. Otherwise both are requested
     * together through the fragment's own requestPermissions, so the answer arrives in this
     * fragment's onRequestPermissionsResult.
     */
    public void letsBeginClicked(){
        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            handleBeginClick();

        } else {   String[] permissions = new String[]{
                Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        };
            // Code 11 must match the check in onRequestPermissionsResult, or the result is
            // ignored.
            requestPermissions(permissions,
                    11);
        }

    }

    /**
     * Acts only while Methods.isActivityAlive reports the host alive and exactly two results came
     * back. The results arrive in the requested order, camera first and then storage. An
     * interrupted request that returns an empty array is dropped silently, and any denial shows a
     * toast instead of continuing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (Methods.isActivityAlive(activity)){
            if (requestCode == 11 && grantResults.length == 2) {
                if(grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED){
                    handleBeginClick();
                }else {
                    Toast.makeText(getActivity(),"Please provide permission to proceed.",Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * The session manager is initialised from the app assets with "default_capture", and the
     * available sessions are counted. With more than one, the product list opens with only_vto set
     * to "true" and the title "Earrings". With zero or one, TUT_Start is logged and the tutorial
     * opens. For example, 2 sessions open the list and 1 opens the tutorial.
     */
    private void handleBeginClick() {
        try {
            VTOSessionManager sessionManager = VTOSessionManager.getInstance();
            sessionManager.initializeWithSession(getActivity(), getActivity().getAssets(), "default_capture", null);

            List<VTOSession> previewList = sessionManager.availableSessions(getActivity());
            if (previewList.size() > 1) {
                Intent intent = new Intent(getActivity(), ProductActivity.class);
                Bundle listingDetail = new Bundle();
                HashMap<String, String> options = new HashMap<>();
                options.put("only_vto", "true");
                // HashMap is Serializable, so the receiver must read it back under "options" from
                // the bundle stored as "listingDetail".
                listingDetail.putSerializable("options", options);
                listingDetail.putString("screen_title","Earrings");
                intent.putExtra("listingDetail", listingDetail);
                startActivity(intent);
                activity.overridePendingTransition(R.anim.slide_in_right,R.anim.slide_out_left);
            } else {
                Methods.segmentAnalytics(activity, "TUT_Start", VTOData);
                Intent i = new Intent(activity, AppTourActivity.class);
                activity.startActivity(i);
                activity.overridePendingTransition(R.anim.slide_in_right,R.anim.slide_out_left);
            }
        }catch (Exception e){
            Crashlytics.logException(e);
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle("Error");
            builder.setMessage("Sorry, this feature is not available for your phone.");
            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                }
            });
            AlertDialog dialog= builder.create();
            dialog.show();

        }

    }
}
