/*
 * Drives the earring-placement screen for one captured try-on session: the session is loaded into
 * the shared renderer and shown in a CardSetRenderView, and the user positions the left earring,
 * confirms, positions the right earring and confirms again. onCreate builds the analytics
 * properties, and onCreateView wires the buttons, loads the session, installs the renderer's
 * location callbacks and places a fixed earring set. Those callbacks move a ripple locator over
 * the earring being placed. The final confirm uploads the placement matrices, after which the user
 * can shop, start over (delete the session and recapture) or close (delete the session and leave).
 * setEarringSelectedCallback must be called before the view is created, and the event bus is
 * registered only between onResume and onPause.
 */
package com.symelix.vtoandroid.Fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.symelix.vtoandroid.Activity.NewCapture;
import com.symelix.vtoandroid.Activity.ProductActivity;
import com.symelix.vtoandroid.Events.LoadingEarringPlacementProgressDialogEvent;
import com.symelix.vtoandroid.Events.SessionFragmentHelpButtonClickedEvent;
import com.symelix.vtoandroid.R;
import com.symelix.vtoandroid.Utils.API;
import com.symelix.vtoandroid.Utils.BusProvider;
import com.symelix.vtoandroid.Utils.Methods;
import com.pridalia.vto.async.RetrofitCSSHandler;
import com.pridalia.vto.manager.VTOSessionManager;
import com.pridalia.vto.model.VTOSession;
import com.pridalia.vto.model.WebSessionMatrices;
import com.pridalia.vto.opengl.CardSetRenderView;
import com.pridalia.vto.opengl.IEarringLocationUpdated;
import com.pridalia.vto.opengl.VTOCardRenderer;
import com.pridalia.vto.opengl.VTOCardSet;
import com.pridalia.vto.opengl.VTOGLSession;
import com.pridalia.vto.util.VTOLogger;
import com.skyfishjy.library.RippleBackground;
import com.squareup.otto.Bus;

import java.util.HashMap;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class SessionFragment extends Fragment {
    private String earringPath;

    Activity activity;
    Bus bus;
    RelativeLayout confirmButtonLayout;
    LinearLayout captureBottomButtonLayout;
    TextView startOver;
    TextView shopButton;
    TextView confirmButton;
    String prev;
    SharedPreferences sharedPreferences;
    // Set to 1 once both earrings have been placed
    private int bothEarringsPlacedFlag = 0;
    int flag2=0;
    String authValue;
    /**
     * Holds "NA" only until onCreate replaces it with "RegisteredUser" or "GuestUser".
     */
    String LoginStatus="NA";
    /**
     * Analytics properties sent with every segmentAnalytics call here; onCreate fills in the
     * platform and login state.
     */
    HashMap<String,String> VTOData = new HashMap<>();

    /**
     * Callback notified when earrings have been selected.
     */

    public interface EarringSelectedInterface {
        void earringsSelected();
    }

    /**
     * Called unconditionally by setCurrentEarrings during onCreateView, so it must be set before
     * the fragment's view is created.
     */
    private EarringSelectedInterface earringSelectedInterface;
    /**
     * Holds an instance of the VTOSessionManager data manager. Pulls sessions from here.
     */
    private VTOSessionManager sessionManager;

    private View rootView;

    private CardSetRenderView sessionView;

    private IEarringLocationUpdated callback;
    private VTOSession currentSession;

    ImageView imagehelp;
    RelativeLayout helpCloseTopBar;
    ImageView imageclose;

    RippleBackground rippleBackground;
    /**
     * The current sessionID.
     */
    private String sessionID;

    /**
     * Class constructor.
     */
    public SessionFragment() {
    }

    /**
     * Static factory method for generating a fragment from a sessionID. Just used for consistency.
     * @param sessionID sessionID to pull in to fragment arguments.
     * @return instantiated SessionFragment
     */
    public static SessionFragment getInstance(String sessionID) {
        SessionFragment sessionFragment = new SessionFragment();
        Bundle args = new Bundle();
        args.putString("session", sessionID);
        sessionFragment.setArguments(args);
        return sessionFragment;
    }

    /**
     * Also stores "prev", which onCreateView reads. The shop button opens the product listing only
     * when prev is empty or "appTour", and start over forwards it to NewCapture.
     */
    public static SessionFragment getInstance(String sessionID, String fromAppTour) {
        SessionFragment sessionFragment = new SessionFragment();
        Bundle args = new Bundle();
        args.putString("prev",fromAppTour);
        args.putString("session", sessionID);
        sessionFragment.setArguments(args);
        return sessionFragment;
    }

    int countLeftEar =0,countRightEar =0;
    TextView afterCatureCompleteTopText;
    /**
     * Sets up the session manager, event bus and analytics data for the login state.
     * @param savedInstanceState saved state, if any.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
        sessionManager = VTOSessionManager.getInstance();
        bus = BusProvider.getInstance().getBus();
        sharedPreferences = activity.getSharedPreferences("SymelixPrefs",Context.MODE_PRIVATE);

        // "0" is the default when no token is stored. Any other stored value, including an empty
        // string, counts as a registered user.
        authValue = sharedPreferences.getString("authToken","0");

        if(!authValue.equalsIgnoreCase("0")) {
            LoginStatus = "RegisteredUser";
        }else {
            LoginStatus = "GuestUser";
        }

        VTOData.put("Platform","AndroidApp");
        VTOData.put("Login",LoginStatus);
    }

    /**
     * Inflates layout. We specify that the sessionID points to the current active session in
     * the accessor class, then display the session so saved. We can set the renderer's path on
     * inflation; other functions can alter it if need be.
     * @param inflater the inflater we are instantiating from.
     * @param container The parent with which we will include this fragment.
     * @param savedInstanceState saved state, if any.
     * @return rootView
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_session, container, false);

        imageclose = (ImageView)rootView.findViewById(R.id.after_capture_close_button);
        imagehelp = (ImageView) rootView.findViewById(R.id.after_capture_help_button);
        confirmButton = (TextView) rootView.findViewById(R.id.confirm_placement);
        captureBottomButtonLayout = (LinearLayout) rootView.findViewById(R.id.capture_bottom_btn_layout);
        startOver = (TextView) rootView.findViewById(R.id.start_over);
        shopButton = (TextView) rootView.findViewById(R.id.shop_button);
        helpCloseTopBar = (RelativeLayout) rootView.findViewById(R.id.help_close_topbar);
        confirmButtonLayout = (RelativeLayout) rootView.findViewById(R.id.confirm_button_layout);

        captureBottomButtonLayout.setVisibility(View.GONE);
        confirmButtonLayout.setVisibility(View.GONE);

        rippleBackground = (RippleBackground) rootView.findViewById(R.id.rippleBackground);

        // Resets prev to "" so that without a "prev" argument the shop button's check still passes
        // and opens the product listing.
        prev = "";

        imagehelp.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {


                // Posts the help event, then overlays the tour page in session_fragment_frame. It
                // is added rather than replaced and pushed on the back stack, so Back removes only
                // the overlay.
                Methods.segmentAnalytics(activity,"TUT_Start",VTOData);
                SessionFragmentHelpButtonClickedEvent event = new SessionFragmentHelpButtonClickedEvent();
                bus.post(event);
                FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                AppTourSecondPageFragment appTourSecondPageFragment = new AppTourSecondPageFragment();
                // Enter slides in from the top and pop-exit slides out to the top. The exit and
                // pop-enter animations are 0, so the screen underneath stays still.
                fragmentTransaction.setCustomAnimations(R.anim.slide_from_top,0,0,R.anim.slide_out_top);
                fragmentTransaction.add(R.id.session_fragment_frame,appTourSecondPageFragment,"EarringPlacementHelpFragment");
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();
            }
        });

        //---Close Capture Button---//

        imageclose.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                VTOSessionManager zSessionManager = VTOSessionManager.getInstance();
                // A NullPointerException from a missing session is swallowed, so the activity
                // still finishes and closing never stops on a lookup failure.
                try {
                    VTOSession zCurrentSession = zSessionManager.getSessionById(activity, sessionID);
                    zSessionManager.deleteSessionFromFilesystem(zCurrentSession);
                } catch (NullPointerException e) {       }

                activity.finish();
                activity.overridePendingTransition(R.anim.slide_in_right,R.anim.slide_out_left);
            }
        });

        //---Confirm Button in After Capture Complete---//

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Confirm works in two steps. With only the left earring placed, it switches the
                // prompt to the right earring and shows the ripple again. Once both earrings are
                // placed, it enters the ready-to-shop state, hides help and uploads the placement.
                if(areBothEarringsPlaced()) {

                    Methods.segmentAnalytics(activity,"VTO_FinalPlaceRight",VTOData);

                    bothEarringsPlacedFlag = 1;
                    confirmButtonLayout.setVisibility(View.GONE);
                    captureBottomButtonLayout.setVisibility(View.VISIBLE);
                    afterCatureCompleteTopText.setText(getResources().getString(R.string.ready_to_shop_earrings));
                    imagehelp.setVisibility(View.INVISIBLE);

                    // The renderer's current set is cast to VTOCardSet to build web matrices from
                    // the current GL session. The upload's success is ignored and a failure is
                    // only logged, so the UI never waits on it.
                    VTOCardSet cardSet = (VTOCardSet)sessionView.getGlasses();
                    VTOGLSession ourSession = VTOGLSession.getCurrentVTOGLSession();
                    WebSessionMatrices  matrices = cardSet.sessionDataForWeb(ourSession);

                    RetrofitCSSHandler handler = new RetrofitCSSHandler();
                    handler.handler.uploadCSS(matrices, sessionID, new Callback<Response>() {
                        @Override
                        public void success(Response result, Response response) {
                        }

                        @Override
                        public void failure(RetrofitError error) {
                            if (error != null && error.getMessage() != null) {
                                VTOLogger.log("CardSetRenderView", error.getMessage());
                            }
                        }
                    });

                } else {
                    Methods.segmentAnalytics(activity,"VTO_FinalPlaceLeft",VTOData);

                    flag2=0;
                    confirmButtonLayout.setVisibility(View.GONE);
                    // The ripple is stopped but made visible. It animates again when a location
                    // callback calls startRippleAnimation after repositioning it.
                    rippleBackground.stopRippleAnimation();
                    rippleBackground.setVisibility(View.VISIBLE);
                    afterCatureCompleteTopText.setText(getResources().getString(R.string.position_right_earring));
                }

                // Runs in both branches after the UI state has changed, advancing the renderer's
                // placement.
                sessionView.placeEarrings();
            }
        });


        //---Start Over Button---//
        startOver.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Methods.segmentAnalytics(activity,"VTO_StartOverComplete",VTOData);

                Methods.setEventTracker(getActivity(), "Earring Placement Page", "start over button clicked", "capture rejected in Earring placement page");

                VTOSessionManager zSessionManager = VTOSessionManager.getInstance();
                // Deletes the session's files before starting a fresh capture. A
                // NullPointerException is only printed, so the user still reaches NewCapture.
                try {
                    VTOSession zCurrentSession = zSessionManager.getSessionById(getActivity(), sessionID);
                    zSessionManager.deleteSessionFromFilesystem(zCurrentSession);
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
                Intent intent = new Intent(getActivity(), NewCapture.class);
                // Passes prev on so the new capture keeps the same origin, which later decides
                // whether shopping opens the product listing.
                intent.putExtra("prev", prev);

                activity.overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
                startActivity(intent);
                activity.finish();

            }
        });

        //---Shop More Button---//
        shopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                SharedPreferences prefs = activity.getSharedPreferences("SymelixPrefs", Context.MODE_PRIVATE);

                // -1 is the sentinel for a count that was never stored. Only then is it seeded
                // with API.VTOFirstCaptureCount, and an existing count is left untouched.
                int vtoCaptureCount = prefs.getInt(API.VTOCaptureCount,-1);

                if (vtoCaptureCount == -1)
                {
                    SharedPreferences.Editor sharedPrefEditor = prefs.edit();

                    sharedPrefEditor.putInt(API.VTOCaptureCount,API.VTOFirstCaptureCount);

                    sharedPrefEditor.commit();
                }

                Methods.segmentAnalytics(activity,"VTO_Shop",VTOData);

                Methods.setEventTracker(getActivity(), "Earring Placement Page", "shop button clicked", "Shop more clicked in Earring placement page");
                SharedPreferences.Editor editor = prefs.edit();
                // commit writes synchronously, so the session id is stored before the activity
                // finishes below.
                editor.putString("sessionID", sessionID);
                editor.commit();
                // From any other origin, nothing is started and finishing simply returns to the
                // previous activity. Otherwise it opens the earrings listing, filtered by
                // only_vto=true and flagged as a first capture.
                if (prev.equalsIgnoreCase("")||prev.equalsIgnoreCase("appTour")) {
                    Intent i = new Intent(activity, ProductActivity.class);
                    Bundle bundle = new Bundle();
                    HashMap<String, String> options = new HashMap<>();
                    options.put("only_vto", "true");
                    bundle.putSerializable("options", options);
                    bundle.putString("screen_title", "Earrings");
                    i.putExtra("listingDetail", bundle);
                    i.putExtra("firstCapture", "firstCapture");
                    startActivity(i);
                }

                activity.finish();
                activity.overridePendingTransition(R.anim.slide_in_right,R.anim.slide_out_left);

            }
        });

        afterCatureCompleteTopText = (TextView) rootView.findViewById(R.id.after_capture_complete_top_text);
        afterCatureCompleteTopText.setText(getResources().getString(R.string.position_left_earring));

        // Assumes the fragment was built through getInstance. Without arguments, getArguments()
        // returns null and this line fails.
        sessionID = this.getArguments().getString("session");
        if (this.getArguments().getString("prev")!=null) {
            prev = this.getArguments().getString("prev");
        }

        sessionView = (CardSetRenderView) rootView.findViewById(R.id.session_view);

        // Any touch on the render view shows the confirm button and hides the locator ripple.
        // Returning false leaves the event unconsumed, so the view's own touch handling still
        // receives it.
        sessionView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                confirmButtonLayout.setVisibility(View.VISIBLE);
                rippleBackground.setVisibility(View.INVISIBLE);
                return false;
            }
        });

        // Sets the render view up for placement: zoom 1.0, nose adjustment off, and false passed
        // to includeEarringPlacementState.
        sessionView.stripZoom = 1.0f;
        sessionView.adjustNoseEnabled = false;
        sessionView.includeEarringPlacementState(false);

        // The callbacks change views, so each posts its work through runOnUiThread rather than
        // acting on the caller's thread.
        callback = new IEarringLocationUpdated() {
            @Override
            public void leftEarringUpdated() {

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Only the left update posts the loading-dialog event before moving the
                        // locator.
                        LoadingEarringPlacementProgressDialogEvent event = new LoadingEarringPlacementProgressDialogEvent();
                        bus.post(event);
                        setLeftLocatorPosition(sessionView.getScreenLocationLeftEarring());
                        rippleBackground.startRippleAnimation();

                    }
                });

            }

            @Override
            public void rightEarringUpdated() {

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        setRightLocatorPosition(sessionView.getScreenLocationRightEarring());
                        rippleBackground.startRippleAnimation();
                    }
                });
            }
        };
        // Registered before the session is displayed and the earrings are placed, so location
        // updates from the first placement reach the locator.
        sessionView.setEarringUpdateCallback(callback);
        displaySession();

        // A fixed earring folder is loaded on every view creation; this also fires
        // earringSelectedInterface.
        setCurrentEarrings("JE01341-YGP900_150506");
        placeEarrings();
        return rootView;
    }

    /**
     * Method called for display ui for currently set session.
     */
    public void displaySession() {
        // getSessionById's result is used without a null check, and its folderPath goes to the
        // renderer singleton shared by every view using sharedRenderer().
        currentSession = sessionManager.getSessionById(getActivity(), sessionID);
        VTOCardRenderer.sharedRenderer().setSessionPath(currentSession.folderPath);
        VTOCardRenderer.sharedRenderer().resume(false);
    }

    /**
     * Tells the view to update the rendered set of earrings.
     * @param pathString folder path of earrings.
     */
    public void setCurrentEarrings(String pathString) {
        // The same path is given for both ears, so the left and right earrings render from one
        // folder.
        sessionView.setPaths(pathString, pathString);
        earringPath = pathString;
        earringSelectedInterface.earringsSelected();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the register in onResume, so the bus reaches this fragment only while it is
        // resumed.
        bus.unregister(this);
    }

    /**
     * Passes the currently set session and earring path on to the web session.
     */
    public void launchWebSession(){
        // Uses the path last stored by setCurrentEarrings, which onCreateView sets before this can
        // be called.
        sessionView.launchWebSession(getActivity(), sessionID, earringPath);
    }

    /**
     * Sets the callback notified when earrings are selected.
     * @param cb callback function.
     */
    public void setEarringSelectedCallback(EarringSelectedInterface cb) {
        earringSelectedInterface = cb;
    }

    public void placeEarrings() {
        sessionView.placeEarrings();
    }

    public boolean areBothEarringsPlaced() {
        return sessionView.areBothEarringsPlaced();
    }

    /**
     * Centres the ripple on the left earring's screen point with a small offset. For (200, 300)
     * and a 100×80 ripple: x = 200 − 50 + 4 = 154, y = 300 − 40 + 3 = 263. Null coordinates leave
     * the ripple where it is.
     */
    public void setLeftLocatorPosition(float[] coordinates) {

        if(coordinates != null) {

            rippleBackground.setX(coordinates[0] - rippleBackground.getWidth() / 2 + 4);
            rippleBackground.setY(coordinates[1] - rippleBackground.getHeight() / 2 + 3);
        }
    }

    /**
     * Same centring as the left side but shifted the other way horizontally: for (200, 300) and a
     * 100×80 ripple, x = 200 − 50 − 4 = 146, y = 300 − 40 + 4 = 264.
     */
    public void setRightLocatorPosition(float[] coordinates){

        if(coordinates != null) {


            rippleBackground.setX(coordinates[0] - rippleBackground.getWidth() / 2 - 4);
            rippleBackground.setY(coordinates[1] - rippleBackground.getHeight() / 2 + 4);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        bus.register(this);
    }
}
