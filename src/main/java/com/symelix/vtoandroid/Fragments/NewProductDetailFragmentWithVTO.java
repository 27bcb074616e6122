/*
 * Shows one product's detail page and lets the user switch between its images and a virtual try-on
 * view that renders the product's earrings on a saved face capture. onCreate sets up preferences,
 * the event bus and the try-on session manager. onCreateView inflates the views and starts the
 * product fetch. The fetched model comes back through the bus to getProductDetail, which fills the
 * views, records the product attributes in CommonDataForAnalytics and calls loadVTOContents.
 * Subscribers are registered in onResume and unregistered in onPause, so bus events reach this
 * fragment only while it is resumed. Buy, try-at-home, chat and wishlist actions open a deep link
 * into a separate retail app, and most actions also send tracking events through
 * AnalyticsFunction.
 */
package com.symelix.vtoandroid.Fragments;

import ButteryProgressBar.ButteryProgressBar;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.symelix.vtoandroid.Activity.DownloadRetailAppActivity;
import com.symelix.vtoandroid.Activity.ProductActivity;
import com.symelix.vtoandroid.Adapter.NewExpandableListAdapter;
import com.symelix.vtoandroid.Adapter.NewSimilarProductsAdapter;
import com.symelix.vtoandroid.Adapter.NewViewPagerAdapter;
import com.symelix.vtoandroid.Events.AnalyticsCallForSimilarProductsEvent;
import com.symelix.vtoandroid.Events.AnalyticsDataReceivedEvent;
import com.symelix.vtoandroid.Events.CaptureClickedEvent;
import com.symelix.vtoandroid.Models.NewProductDetailModel.NewProductDetailModel;
import com.symelix.vtoandroid.Models.NewProductDetailModel.VariantDataModel;
import com.symelix.vtoandroid.R;
import com.symelix.vtoandroid.Service.NewProductDetailService;
import com.symelix.vtoandroid.Service.VariantDataService;
import com.symelix.vtoandroid.Utils.BusProvider;
import com.symelix.vtoandroid.Utils.Methods;
import com.symelix.vtoandroid.Utils.Network;
import com.crashlytics.android.Crashlytics;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.pridalia.vto.manager.VTOSessionManager;
import com.pridalia.vto.model.VTOSession;
import com.pridalia.vto.opengl.CardSetRenderView;
import com.pridalia.vto.opengl.IEarringLocationUpdated;
import com.pridalia.vto.opengl.VTOCardRenderer;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;
import com.viewpagerindicator.CirclePageIndicator;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Most fields are set in onCreateView or getProductDetail and read later by click listeners and
 * bus subscribers, so their values reflect the last product that was rendered.
 */
public class NewProductDetailFragmentWithVTO extends Fragment {
    ExpandableListView expandableListViewForProductDetail;
    ProgressDialog progressDialogForVariantDataLoading;
    ViewPager productDetailViewPager;
    NewViewPagerAdapter newViewPagerAdapter;
    ImageView pdFooterImageView, rightArrow, leftArrow;
    CirclePageIndicator circlePageIndicator;
    public View locator;
    View rootView, verticalLine;
    RelativeLayout productDetailCouponLayoutRl, similar_product_layout, showImages, vtoLayout, showVTO, PDImageLayout, existingCaptureFragmentLoadToChoose;
    LinearLayout PdPageMainLayout, tryAtHome, toggleLayout;
    TextView productDetailDescriptionTv, productDetailOriginalPriceTv, productDetailNameTv, customizeButton, openExistingCaptureTextview, currency;
    TextView productDetailCouponCodeTv, productDetailSpecialPrice, buyNowButton;
    private ImageButton startPlacementButton;
    NewProductDetailModel newProductDetailModel;
    SharedPreferences sharedPreferences;
    String authValue;
    ScrollView scrollView;
    ImageView shareButton;
    RecyclerView similarProductListView;
    Activity activity;
    Bundle listingPage_bundle;
    /**
     * Earring asset path for the try-on view. onCreateView resets it to "", then takes the
     * argument, and getProductDetail replaces it with the model's vto_path; every deep link sends
     * it as the vto_path query value.
     */
    String vto_path = "";
    /**
     * Boxed Boolean set to false in onCreateView before any listener can read it; string
     * concatenation writes it into deep links as "true" or "false".
     */
    Boolean openVTO;
    /**
     * Holds at most one element, the model's currency code, and is rebuilt on each model; it stays
     * null until a model with a currency arrives and is sent as SW_Currency by the chat click.
     */
    ArrayList<String> CURRENCY;
    /**
     * mainPreviewHeight is the square side of the preview area in pixels. checkCondition is 0
     * normally and -1 after an AnalyticsDataReceivedEvent whose changed SKU differs from the
     * initial one; -1 makes buy and try-at-home send the customised codes 3 and 5 with
     * newProductDetailModel_here.
     */
    int mainPreviewHeight, checkCondition = 0;
    /**
     * Index of the last selected image page as a string, for example "2", reported by event code
     * 8.
     */
    String thumbnailPosition = "";
    /**
     * Set by onSimilarProductClicked just before it sends event code 11, which reports it.
     */
    String similar_product_sku = "";
    String wishlistId = "";
    ProgressBar progressBar;

    /**
     * Model of the customised variant delivered by AnalyticsDataReceivedEvent; it is used in place
     * of newProductDetailModel once checkCondition is -1.
     */
    NewProductDetailModel newProductDetailModel_here;
    /**
     * CommonDataForAnalytics holds the current product's attributes as strings, filled by
     * getProductDetail; CommonDataForAnalytics_Stored holds the values from before customisation,
     * which AnalyticsFunction reports as the Previous values.
     */
    HashMap<String, String> CommonDataForAnalytics, CommonDataForAnalytics_Stored;
    /**
     * Rebuilt on each chat icon click; every value is a one-element list.
     */
    HashMap<String, ArrayList<String>> segmentAnalyticsForChatIcon;

    private NewSimilarProductsAdapter similarProductsAdapter;

    // VTO Changes
    private VTOSessionManager sessionManager;
    /**
     * Session whose folder path the renderer draws, picked by displaySession from sessionID.
     */
    private VTOSession currentSession;
    /**
     * Capture id to render; starts as the stored preference or "default_capture" and is replaced
     * by each CaptureClickedEvent.
     */
    private String sessionID;
    /**
     * Receives earring position updates from sessionView and moves the locator view to match.
     */
    private IEarringLocationUpdated callback;
    private CardSetRenderView sessionView;
    private TextView confirmPlacementButton;

    /**
     * Last path passed to setCurrentEarrings; launchWebSession sends it along with sessionID.
     */
    private String earringPath;
    /**
     * True only between a buy deep-link launch and the next onResume, which clears it.
     */
    private boolean hasClickedBuyNow;
    Bus bus;


    /**
     * Stored by setEarringSelectedCallback.
     */
    private EarringSelectedInterface earringSelectedInterface;

    /**
     * Callback type that a host can register through setEarringSelectedCallback.
     */
    public interface EarringSelectedInterface { void earringsSelected(); }

    /**
     * Packs the arguments under the keys that onCreateView reads back: product_sku, vto_path,
     * vto_open and listingPage_bundle.
     */
    public static NewProductDetailFragmentWithVTO newInstance(String product_sku, String vto_path, boolean vto_open, int cartItemCount, Bundle listingPage_bundle) {
        NewProductDetailFragmentWithVTO fragment = new NewProductDetailFragmentWithVTO();
        Bundle args = new Bundle();
        args.putString("product_sku", product_sku);
        args.putString("vto_path", vto_path);
        args.putBoolean("vto_open", vto_open);
        args.putBundle("listingPage_bundle", listingPage_bundle);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
        // One shared bus instance; this fragment registers on it only in onResume.
        bus = BusProvider.getInstance().getBus();
        // Preference file also read for authToken, sessionID, email and NotFirstTime.
        sharedPreferences = activity.getSharedPreferences("SymelixPrefs", Context.MODE_PRIVATE);
        Methods.setScreenTracker(activity, "ProductDetailFragment");

        // VTO Changes
        sessionManager = VTOSessionManager.getInstance();
        // Sets up the manager with the default capture before sessionID is read and before any
        // loadVTOContents or onResume call asks it for sessions.
        sessionManager.initializeWithSession(activity, activity.getAssets(), "default_capture", null);

        // Falls back to the default capture when no session id has been saved.
        sessionID = sharedPreferences.getString("sessionID", "default_capture");

        //Products Preview
        DisplayMetrics displaymetrics = new DisplayMetrics();
        // The preview is square: with ratio 1 a screen 1080 px wide gives mainPreviewHeight 1080,
        // which onCreateView uses for the preview area and loadVTOContents for the render view.
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        int width = displaymetrics.widthPixels;
        float ratio = 1;

        mainPreviewHeight = (int) (width * ratio);

        // Needed for onCreateOptionsMenu to be called; invalidating makes the activity rebuild its
        // menu so this fragment's item visibility applies.
        setHasOptionsMenu(true);
        activity.invalidateOptionsMenu();

        // Hide any existing activity progress bar and replace it with a fresh instance
        if (ProductActivity.progressBar != null) {
            ProductActivity.progressBar.setVisibility(View.INVISIBLE);
            // The progress bar is a static field on ProductActivity; onCreateView shows it while
            // fetching, and getProductDetail and GetIfError hide it.
            ProductActivity.progressBar = ButteryProgressBar.getInstance(activity);
        } else {
            ProductActivity.progressBar = ButteryProgressBar.getInstance(activity);
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A newly created view starts with the uncustomised event codes until an
        // AnalyticsDataReceivedEvent says otherwise.
        checkCondition = 0;
        rootView = inflater.inflate(R.layout.new_product_detail_screen_with_vto, container, false);

        scrollView = (ScrollView) rootView.findViewById(R.id.main_layout_scrollview);

        //CommonDataForAnalytics        
        CommonDataForAnalytics = new HashMap<>();
        //CommonDataForAnalytics_Stored        
        CommonDataForAnalytics_Stored = new HashMap<>();

        // getProductDetail, the bus subscriber for NewProductDetailModel, renders the fetched
        // product; GetIfError subscribes to String.
        NewProductDetailService productDetailService = new NewProductDetailService();
        //To get the arguments from previous fragments        
        Bundle bundle = getArguments();

        // Reset before reading arguments so a fragment with no arguments or no network still has
        // defined values for the deep links.
        vto_path = "";
        openVTO = false;

        // Nothing is fetched when the fragment has no arguments or the device is offline (then the
        // check-network message shows); only getProductDetail makes the main layout visible.
        if (null != bundle) {
            if (new Network().isOnline(activity)) {
                if (null != bundle) {
                    String product_sku = bundle.getString("product_sku");
                    Methods.setEventTracker(activity, "Loading - " + activity.getString(R.string.label_product_detail_page), "opening Product Detail Page", "SKU - " + product_sku);

                    vto_path = bundle.getString("vto_path");
                    openVTO = bundle.getBoolean("vto_open");
                    listingPage_bundle = bundle.getBundle("listingPage_bundle");

                    // The fetch starts here, while the page layout stays hidden until
                    // getProductDetail runs.
                    productDetailService.fetchProductDetail(product_sku);
                    try {
                        // The static progress bar can be missing, so failures are logged instead
                        // of stopping view setup.
                        ProductActivity.progressBar.setVisibility(View.VISIBLE);
                    } catch (Exception e) {
                        Crashlytics.logException(e);
                    }
                }
            } else {
                Toast.makeText(activity, getString(R.string.check_network), Toast.LENGTH_LONG).show();
            }
        }

        progressBar = (ProgressBar) rootView.findViewById(R.id.pbHeaderProgress);

        PdPageMainLayout = (LinearLayout) rootView.findViewById(R.id.pd_with_vto_main_layout);
        // Similar products scroll sideways in one row.
        LinearLayoutManager llm = new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false);
        similarProductListView = (RecyclerView) rootView.findViewById(R.id.similar_product_list);
        similar_product_layout = (RelativeLayout) rootView.findViewById(R.id.similar_product_layout);
        similarProductListView.setLayoutManager(llm);


        //Wrap in VTO
        PDImageLayout = (RelativeLayout) rootView.findViewById(R.id.product_image_layout);
        RelativeLayout mainPreviewLayout = (RelativeLayout) rootView.findViewById(R.id.main_preview_layout);


        //View Initialisation
        customizeButton = (TextView) rootView.findViewById(R.id.product_detail_size_btn);
        customizeButton.setEnabled(true);
        shareButton = (ImageView) rootView.findViewById(R.id.product_detail_share_btn);
        buyNowButton = (TextView) rootView.findViewById(R.id.product_detail_add2cart_btn);
        tryAtHome = (LinearLayout) rootView.findViewById(R.id.product_detail_tryathome_btn);
        circlePageIndicator = (CirclePageIndicator) rootView.findViewById(R.id.titles);

        verticalLine = rootView.findViewById(R.id.pd_page_vertical_line);
        currency = (TextView) rootView.findViewById(R.id.pd_page_currency);


        //RelativeLayout, LayoutParams of product preview        
        RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(android.widget.RelativeLayout.LayoutParams.MATCH_PARENT, mainPreviewHeight);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(android.widget.RelativeLayout.LayoutParams.MATCH_PARENT, mainPreviewHeight);
        // Gives the preview container full width and mainPreviewHeight, a square for ratio 1.
        mainPreviewLayout.setLayoutParams(layoutParams);

        //Product detail's views.        
        productDetailViewPager = (ViewPager) rootView.findViewById(R.id.product_detail_viewPager);
        leftArrow = (ImageView) rootView.findViewById(R.id.product_detail_leftArrow);
        rightArrow = (ImageView) rootView.findViewById(R.id.product_detail_rightArrow);
        productDetailNameTv = (TextView) rootView.findViewById(R.id.product_detail_name);
        productDetailDescriptionTv = (TextView) rootView.findViewById(R.id.product_detail_description_name);
        productDetailOriginalPriceTv = (TextView) rootView.findViewById(R.id.product_detail_original_price);
        productDetailSpecialPrice = (TextView) rootView.findViewById(R.id.product_detail_special_price);
        productDetailCouponLayoutRl = (RelativeLayout) rootView.findViewById(R.id.product_detail_coupon_layout);
        productDetailCouponCodeTv = (TextView) rootView.findViewById(R.id.product_detail_coupon_name);
        expandableListViewForProductDetail = (ExpandableListView) rootView.findViewById(R.id.expandableListViewItemProductDetail);
        pdFooterImageView = (ImageView) rootView.findViewById(R.id.pd_footer_image);
        openExistingCaptureTextview = (TextView) rootView.findViewById(R.id.open_existing_capture_textview);
        existingCaptureFragmentLoadToChoose = (RelativeLayout) rootView.findViewById(R.id.open_existing_capture);
        showImages =(RelativeLayout) rootView.findViewById(R.id.product_image_button);
        toggleLayout = (LinearLayout)rootView.findViewById(R.id.image_and_vto_toggle_layout);
        vtoLayout = (RelativeLayout) rootView.findViewById(R.id.vto_renderView_layout);
        showVTO = (RelativeLayout) rootView.findViewById(R.id.vto_open_button);

        //Buy Now Button Implementation.        
        buyNowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String name = "";
                String sku = "";
                String type = "";
                String final_price = "";
                // Offline, the click only shows the check-network toast and nothing is launched or
                // tracked.
                if (new Network().isOnline(activity)) {
                    // Decides between deep-linking into the retail app and sending the user to
                    // DownloadRetailAppActivity with the SKU.
                    boolean is_app_installed = appInstalledOrNot("com.symelix.android");
                    if (is_app_installed) {

                        // Adding Buy Now Clicked Functionality
                        hasClickedBuyNow = true;
                        // The button stays disabled while the other app handles the purchase;
                        // onResume sees hasClickedBuyNow and keeps it disabled on return.
                        buyNowButton.setEnabled(false);
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        // The deep link carries the SKU, the try-on path, the open flag, the
                        // action name and a back-press marker as query parameters; currentSKU is
                        // the SKU of the last rendered model.
                        intent.setData(Uri.parse("symelix://app.symelix.com/buynowfromvtoapp/?skuFromVTOApp=" + currentSKU + "&vto_path=" + vto_path + "&vto_open=" +
                                openVTO + "&actionDoneinVTOApp=buynowclickedinvtoapp&backPressAction=VTOApp"));
                        // Check if listingPage_bundle != null, add this key to intent.
                        if (listingPage_bundle != null) {
                            // Passes the listing page's options on, so the other app can use the
                            // same listing context.
                            intent.putExtra("options_bundle", listingPage_bundle);
                        }
                        activity.startActivity(intent);

                    } else {
                        Intent itn = new Intent(activity, DownloadRetailAppActivity.class);
                        itn.putExtra("sku", currentSKU);
                        startActivity(itn);
                    }

                    // Fills empty-string defaults from the model for the two tracker calls below.
                    if (newProductDetailModel != null) {
                        if (newProductDetailModel.name != null) {
                            name = newProductDetailModel.name;
                        }
                        if (newProductDetailModel.sku != null) {
                            sku = newProductDetailModel.sku;
                        }

                        if (newProductDetailModel.type != null) {
                            type = newProductDetailModel.type;
                        }
                        if (newProductDetailModel.final_price != null) {
                            final_price = newProductDetailModel.final_price;
                        }
                    }
                    // With a customised variant (checkCondition -1) the checkout event uses the
                    // variant model and code 3; otherwise it uses the page model and code 2.
                    if(checkCondition==-1)
                    {
                        AnalyticsFunction(newProductDetailModel_here, 3);
                    }
                    else
                    {AnalyticsFunction(newProductDetailModel, 2);}

                    //Buy Now click tracking
                    Methods.setProductClickTracker(activity, activity.getString(R.string.label_product_detail_page), sku, name, type, 1, "Buy now Click From Product Detail");

                    // The label joins name, SKU and final price with spaces, for example "Ring A12
                    // 1,000".
                    Methods.setEventTracker(activity, "Product Details", "Buy Now", name + " " + sku + " " + final_price);


                } else {
                    Toast.makeText(activity, NewProductDetailFragmentWithVTO.this.getString(R.string.check_network), Toast
                            .LENGTH_LONG).show();
                }
            }
        });

        //Try At Home Button's on Click Listener.
        tryAtHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // Nothing is launched until a model has set currentSKU.
                    if (currentSKU != null) {
                        Intent TAHintent = new Intent(Intent.ACTION_VIEW);
                        TAHintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        TAHintent.setData(Uri.parse("symelix://app.symelix.com/pd/?sku=" + currentSKU + "&vto_path=" + vto_path + "&vto_open=" + openVTO + "&actionDoneinVTOApp=tahclickedinvtoapp&backPressAction=VTOApp"));
                        activity.startActivity(TAHintent);
                    }
                } catch (Exception e) {
                    Crashlytics.logException(e);
                }
                try {
                    // checkCondition only takes 0 or -1, so exactly one try-at-home event is sent
                    // per click.
                    if(checkCondition==-1)
                    { AnalyticsFunction(newProductDetailModel_here, 5); }
                    else if(checkCondition==0)
                    {AnalyticsFunction(newProductDetailModel, 4);}
                } catch (Exception e) {
                    Crashlytics.logException(e);
                }

                try {
                   // Each tracking call has its own try so that a null model or failed call does
                   // not stop the ones after it.
                   Methods.setEventTracker(activity, "Product Details", "Try At Home", newProductDetailModel.name + " , " + newProductDetailModel.sku + " , " + newProductDetailModel.final_price);
                }
                catch (Exception e)
                { Crashlytics.logException(e); }

                try {

                    //Try At Home click tracking                    
                    Methods.setEventTracker(activity, "onclick - " + activity.getString(R.string.label_product_detail_page), "opening tryAtHome popup", activity.getString(R.string.label_product_detail_page));
                } catch (Exception e) {
                    Crashlytics.logException(e);
                }
            }
        });


        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {
                    Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);

                    // With the images shown, only text is shared; with the try-on view shown, the
                    // current render is saved to a file and shared as an image stream with the
                    // same text.
                    if(PDImageLayout.getVisibility()==View.VISIBLE) {


                        sharingIntent.setType("text/plain");
                        Methods.setProductClickTracker(activity, activity.getString(R.string.label_product_detail_page), newProductDetailModel.sku, newProductDetailModel.name, newProductDetailModel.type, 1, "Click Share in PD Page");
                    }
                    else
                    { Bitmap b = sessionView.getBitmap();
                        // Captures exactly what the render view shows at the moment of the click.
                        File file = Methods.saveFile(b);
                        Uri uri = Uri.fromFile(file);
                        sharingIntent.setType("image/*");
                        sharingIntent.putExtra(Intent.EXTRA_STREAM, uri);
                        Methods.setProductClickTracker(activity, activity.getString(R.string.label_product_detail_page), newProductDetailModel.sku, newProductDetailModel.name, newProductDetailModel.type, 1, "Click Share in PD Page with VTO");

                    }

                    //Share click tracking                    
                    Methods.setEventTracker(activity, "onclick - " + activity.getString(R.string.label_product_detail_page), "share Product detail on social network", activity.getString(R.string.label_product_detail_page));

                    //checking for null values
                    if (newProductDetailModel != null) {
                        if (newProductDetailModel.type != null) {

                            sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "Welcome to Symelix Android App");

                            sharingIntent.putExtra(Intent.EXTRA_TEXT, newProductDetailModel.share_text);

                            activity.startActivity(Intent.createChooser(sharingIntent, "Share via"));

                        }
                    }
                    // Code 6 for a product with a try-on path and 7 without; both send the same
                    // PDP_Share event.
                    if(newProductDetailModel.vto_path != null)
                    {
                        AnalyticsFunction(newProductDetailModel,6);
                    }
                    else
                    {    AnalyticsFunction(newProductDetailModel, 7);}

                } catch (Exception e) {
                    Crashlytics.logException(e);
                }
            }
        });
        return rootView;
    }

    /**
     * Builds the common product properties and sends the analytics event selected by eventCode: -1
     * completed customisation, 2/3 checkout (uncustomised/customised), 4/5 try at home, 6/7 share,
     * 8 thumbnail, 9/10 wishlist, 11 similar item, 12 view VTO, 13 create VTO. Any other code
     * sends nothing, and a null model sends nothing.
     */
    void AnalyticsFunction(NewProductDetailModel newProductDetailModel_received, int eventCode) {

        //Check if the data being received is null or not.
        if (newProductDetailModel_received != null) {
            //To get value from SharedPrefernce            
            authValue = sharedPreferences.getString("authToken", "0");
            String OnlineAvailable = "Yes";
            // Every attribute defaults to "NA" so events always carry a value even when the model
            // field is null.
            String LoginStatus, TAHStatus, material = "NA", purity = "NA", diamond_type = "NA", metal_color = "NA", base_sku = "NA", category = "NA", type = "NA", sku = "NA";
            String currencysymbol = "NA";
            String CurrentSize = "NA", PreviousPurity = "NA", PreviousMetalColor = "NA", PreviousDiamondQuality = "NA";
            // -1 marks a previous price that was not in the stored map.
            int PreviousListPrice = -1, PreviousOfferPrice = -1;
            String PreviousSize = "NA";

            if (!authValue.equalsIgnoreCase("0")) {
                LoginStatus = "RegisteredUser";
            } else {
                LoginStatus = "GuestUser";
            } ;
            // tah_status comes from CommonDataForAnalytics as filled by getProductDetail: "No" in
            // any case gives No, any other value Yes, and a missing map or key NA.
            if (CommonDataForAnalytics != null) {
                if (CommonDataForAnalytics.get("tah_status") != null) {
                    if (CommonDataForAnalytics.get("tah_status").equalsIgnoreCase("No")) {
                        TAHStatus = "No";
                    } else {
                        TAHStatus = "Yes";
                    }
                } else
                    TAHStatus = "NA";
            } else {
                TAHStatus = "NA";
            }

            if (newProductDetailModel_received.material != null) {
                material = newProductDetailModel_received.material;
            }
            if (newProductDetailModel_received.purity != null) {
                purity = newProductDetailModel_received.purity;
            }
            if (newProductDetailModel_received.metal_color != null) {
                metal_color = newProductDetailModel_received.metal_color;
            }
            if (newProductDetailModel_received.diamond_type != null) {
                diamond_type = newProductDetailModel_received.diamond_type;
            }
            if (newProductDetailModel_received.base_sku != null) {
                base_sku = newProductDetailModel_received.base_sku;
            }
            if (newProductDetailModel_received.category != null) {
                category = newProductDetailModel_received.category;
            }
            if (newProductDetailModel_received.size != null) {
                String size = newProductDetailModel_received.size;
            }
            String CODStatus = "";
            if (newProductDetailModel_received.cod_available == true) {
            }
            // A plain boolean, so CODStatus is always Yes or No, never NA.
            if (newProductDetailModel_received.cod_available) {
                CODStatus = "Yes";
            } else {
                CODStatus = "No";
            }
            if (newProductDetailModel_received.name != null) {
                String name = newProductDetailModel_received.name;
            }
            if (newProductDetailModel_received.type != null) {
                type = newProductDetailModel_received.type;
            }
            if (newProductDetailModel_received.sku != null) {
                sku = newProductDetailModel_received.sku;
            }
            // Numeric prices are copied as-is, with no NA fallback.
            int price = newProductDetailModel_received.price_number;
            int finalprice = newProductDetailModel_received.final_price_number;
            if (newProductDetailModel_received.currency != null) {
                currencysymbol = newProductDetailModel_received.currency;
            }
            if (newProductDetailModel_received.purity != null) {
                String purity1 = newProductDetailModel_received.purity;
            }
            if (newProductDetailModel_received.metal_color != null) {
                String metal_color1 = newProductDetailModel_received.metal_color;
            }
            if (newProductDetailModel_received.diamond_type != null) {
                String diamond_type1 = newProductDetailModel_received.diamond_type;
            }
            if (newProductDetailModel_received.size != null) {
                CurrentSize = newProductDetailModel_received.size;

            }
            // Previous values come from the map delivered by AnalyticsDataReceivedEvent. The two
            // prices go through Integer.parseInt, so they must be plain integer strings such as
            // "45000"; anything else throws NumberFormatException to the caller.
            if (CommonDataForAnalytics_Stored != null) {
                if (CommonDataForAnalytics_Stored.get("purity") != null) {
                    PreviousPurity = CommonDataForAnalytics_Stored.get("purity");
                }
                if (CommonDataForAnalytics_Stored.get("metal_color") != null) {
                    PreviousMetalColor = CommonDataForAnalytics_Stored.get("metal_color");
                }
                if (CommonDataForAnalytics_Stored.get("diamond_type") != null) {
                    PreviousDiamondQuality = CommonDataForAnalytics_Stored.get("diamond_type");
                }
                if (CommonDataForAnalytics_Stored.get("size") != null) {
                    PreviousSize = CommonDataForAnalytics_Stored.get("size");
                }
                if (CommonDataForAnalytics_Stored.get("price") != null) {
                    PreviousListPrice = Integer.parseInt(CommonDataForAnalytics_Stored.get("price"));
                }
                if (CommonDataForAnalytics_Stored.get("final_price") != null) {
                    PreviousOfferPrice = Integer.parseInt(CommonDataForAnalytics_Stored.get("final_price"));
                }
            }
            // Only the completed-customisation event uses the second tracker helper, which also
            // carries the previous size, purity, diamond quality, metal and both previous prices.
            if (eventCode == -1) {
                Methods.setSegmentCustomEventTracker2(activity, "PDP_CompleteCustomization", base_sku, type, category,
                        material, metal_color, diamond_type, purity, sku, TAHStatus, CODStatus, OnlineAvailable, LoginStatus, currencysymbol,
                        price, finalprice, "PDP_Size", CurrentSize,
                        "PDP_PreviousPurity", PreviousPurity, "PDP_PreviousDiamondQuality", PreviousDiamondQuality,
                        "PDP_PreviousMetal", PreviousMetalColor, "PDP_PreviousSize", PreviousSize, "PDP_PreviousListPrice", PreviousListPrice,
                        "PDP_PreviousOfferPrice", PreviousOfferPrice);
            }
            // Checkout as uncustomised sends two events, PDP_Checkout and PDP_ViewProductInCart,
            // then sets the person property with the original SKU and final price.
            if (eventCode == 2)
            {
                Methods.setSegmentCustomEventTracker(activity, "PDP_Checkout",base_sku,type,category,material,
                        metal_color,diamond_type,purity,sku,TAHStatus,CODStatus,OnlineAvailable,LoginStatus,currencysymbol,
                        price,finalprice,"PDP_ShippingLeadTime", "NA", "PDP_CheckoutType", "Cart","PDP_Customised","No","PDP_Size",CurrentSize," "," ","","","","");
                Methods.setSegmentCustomEventTracker(activity, "PDP_ViewProductInCart",base_sku,type,category,material,
                        metal_color,diamond_type,purity,sku,TAHStatus,CODStatus,OnlineAvailable,LoginStatus,currencysymbol,
                        price,finalprice,"PDP_Option","Cart","PDP_Customised","No","PDP_Size",CurrentSize,"","","","","","","","");
                Methods.PeopleProperties_ForMixPanel(activity, "PDP_ViewProductInCart", newProductDetailModel_received.orig_sku, newProductDetailModel_received.final_price_number);
            }
            else if( eventCode == 3)
            {
                Methods.setSegmentCustomEventTracker(activity, "PDP_Checkout",base_sku,type,category,material,
                        metal_color,diamond_type,purity,sku,TAHStatus,CODStatus,OnlineAvailable,LoginStatus,currencysymbol,
                        price,finalprice,"PDP_ShippingLeadTime", "NA", "PDP_CheckoutType", "Cart","PDP_Customised","Yes","PDP_Size",CurrentSize," "," ","","","","");
                Methods.setSegmentCustomEventTracker(activity, "PDP_ViewProductInCart",base_sku,type,category,material,
                        metal_color,diamond_type,purity,sku,TAHStatus,CODStatus,OnlineAvailable,LoginStatus,currencysymbol,
                        price,finalprice,"PDP_Option","Cart","PDP_Customised","Yes","PDP_Size",CurrentSize,"","","","","","","","");
                Methods.PeopleProperties_ForMixPanel(activity, "PDP_ViewProductInCart", newProductDetailModel_received.orig_sku, newProductDetailModel_received.final_price_number);

            }
            // Try at home as uncustomised; the extra properties are the option TAH and Customised
            // No.
            if (eventCode == 4) {
           Methods.setSegmentCustomEventTracker(activity, "PDP_TAHCheckout",base_sku,type,category,material,
                        metal_color,diamond_type,purity,sku,TAHStatus,CODStatus,OnlineAvailable,LoginStatus,currencysymbol,
                        price,finalprice,"PDP_Option","TAH","","", "PDP_Customised","No","PDP_Size",CurrentSize," "," ","","","","");
            }
            else if(eventCode ==5) {
                Methods.setSegmentCustomEventTracker(activity, "PDP_TAHCheckout",base_sku,type,category,material,
                        metal_color,diamond_type,purity,sku,TAHStatus,CODStatus,OnlineAvailable,LoginStatus,currencysymbol,
                        price,finalprice,"PDP_Size",CurrentSize,"PDP_CheckoutType", "Cart", "PDP_Customised","Yes",""," "," "," ","","","","");
            }
            // Codes 6 and 7 send identical PDP_Share payloads.
            if (eventCode == 6) {

                Methods.setSegmentCustomEventTracker(activity, "PDP_Share",base_sku,type,category,material,
                        metal_color,diamond_type,purity,sku,TAHStatus,CODStatus,OnlineAvailable,LoginStatus,currencysymbol,
                        price,finalprice,"PDP_Type","Product","PDP_Size",CurrentSize,"","","", " "," "," ","","","","");
            }
            else if(eventCode == 7)
            {
            Methods.setSegmentCustomEventTracker(activity,"PDP_Share",base_sku,type,category,material,
                    metal_color,diamond_type,purity,sku,TAHStatus,CODStatus,OnlineAvailable,LoginStatus,currencysymbol,
                    price,finalprice,"PDP_Type","Product","PDP_Size",CurrentSize,"","","", " "," "," ","","","","");
            }
            // Reports the image page index last stored by the pager listener.
            if(eventCode==8)
            {
                Methods.setSegmentCustomEventTracker(activity, "PDP_ViewThumbnail",base_sku,type,category,material,
                        metal_color,diamond_type,purity,sku,TAHStatus,CODStatus,OnlineAvailable,LoginStatus,currencysymbol,
                        price,finalprice,"PDP_ThumbnailType","Image","PDP_ImageThumbnailPosition",thumbnailPosition,"PDP_Size",CurrentSize,"","","","","","","","");

            }
            // Codes 9 and 10 send identical PDP_AddToWishlist payloads.
            if(eventCode==9)
            {
              Methods.setSegmentCustomEventTracker(activity,"PDP_AddToWishlist",base_sku,type,category,material,
                     metal_color,diamond_type,purity,sku,TAHStatus,CODStatus,OnlineAvailable,LoginStatus,currencysymbol,
                     price,finalprice,"PDP_Size",CurrentSize,"","","","","", " "," "," ","","","","");
            }
            else if(eventCode==10)
            {
                Methods.setSegmentCustomEventTracker(activity,"PDP_AddToWishlist",base_sku,type,category,material,
                        metal_color,diamond_type,purity,sku,TAHStatus,CODStatus,OnlineAvailable,LoginStatus,currencysymbol,
                        price,finalprice,"PDP_Size",CurrentSize,"","","","","", " "," "," ","","","","");
            }
            // Adds the SKU of the clicked similar product as PDP_SKUInSimilarWidget.
            if(eventCode==11)
            {  Methods.setSegmentCustomEventTracker(activity,"PDP_ClickSimilarItem",base_sku,type,category,material,
                    metal_color,diamond_type,purity,sku,TAHStatus,CODStatus,OnlineAvailable,LoginStatus,currencysymbol,
                    price,finalprice,"PDP_Size",CurrentSize,"PDP_SKUInSimilarWidget",similar_product_sku,"","","", " "," "," ","","","","");

            }
            // This helper takes size among the fixed properties instead of as a key and value
            // pair.
            if(eventCode==12)
            {  Methods.setSegmentEventTracker(activity,"PDP_ViewVTO",base_sku,type,category,CurrentSize,material,metal_color,diamond_type,purity,sku,TAHStatus,CODStatus,OnlineAvailable,LoginStatus,currencysymbol,price,finalprice,"");
            }

            // Opening the saved captures also sends a ViewLookBook event with only platform and
            // login status.
            if(eventCode==13) {
                Methods.setSegmentEventTracker(activity, "PDP_CreateVTO", base_sku, type, category, CurrentSize, material, metal_color, diamond_type, purity, sku, TAHStatus, CODStatus, OnlineAvailable, LoginStatus, currencysymbol, price, finalprice, "");
                HashMap<String, String> VTOData = new HashMap<>();
                VTOData.put("Platform", "AndroidApp");
                VTOData.put("Login", LoginStatus);
                Methods.segmentAnalytics(activity,"ViewLookBook",VTOData);
            }

        }
    }

    @Subscribe
    public void getProductDetailForAnalytics(AnalyticsDataReceivedEvent analyticsDataReceivedEvent) {
        // The variant model replaces the page model for later customised events.
        newProductDetailModel_here = analyticsDataReceivedEvent.newProductDetailModel;
        String changedSku = analyticsDataReceivedEvent.changedSKU;
        String SKUvalue = analyticsDataReceivedEvent.initialSKU;

        // SKUs are compared ignoring case, so initial "AB12" and changed "ab12" count as unchanged
        // and give 0, while "AB12" and "AB14" give -1. initialSKU must be non-null.
        if(!(SKUvalue.equalsIgnoreCase(changedSku))) {
            checkCondition = -1; }
        else checkCondition = 0;
        // Replaces the previous-value map before the event so the Previous properties describe the
        // product before customisation.
        CommonDataForAnalytics_Stored = analyticsDataReceivedEvent.CommonDataForAnalytics_Stored;
        AnalyticsFunction(newProductDetailModel_here,-1);

    }

    /**
     * Returns whether the named package is installed, by asking the package manager for it.
     */
    private boolean appInstalledOrNot(String packageName) {
        PackageManager pm = activity.getPackageManager();
        boolean app_installed;
        try {
            // getPackageInfo throws NameNotFoundException when the package is not installed; that
            // exception is the only way false is returned.
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            app_installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            app_installed = false;
        }
        return app_installed;
    }

    /**
     * SKU of the last rendered model, used in every deep link.
     */
    String currentSKU;

    //Receives the NewProductDetailModel and shows the info in the UI    
    @Subscribe
    public void getProductDetail(final NewProductDetailModel newProductDetailModel) {
        // Any exception in rendering is logged, and the steps after the failing one are skipped.
        try {
            //To get value from SharedPrefernces            
            authValue = sharedPreferences.getString("authToken", "0");

            String OnlineAvailable = "Yes";
            //Segment
            String offer = "NA";
            String LoginStatus, TAHStatus, material = "NA", purity = "NA", diamond_type = "NA", metal_color = "NA", CODStatus, name, type = "NA", sku = "NA";
            String currencysymbol = "NA", Offerpresent, category = "NA", base_sku = "NA", size;
            int price, finalprice;


            if (newProductDetailModel != null) {

                // Local copies with NA defaults feed the PDP_ViewProduct event and the analytics
                // map below.
                if (newProductDetailModel.tah_available == false) {
                    TAHStatus = "No";
                } else {
                    TAHStatus = "Yes";
                }
                if (newProductDetailModel.offer_text != null) {
                    Offerpresent = "Yes";
                    offer = newProductDetailModel.offer_text;
                } else {
                    Offerpresent = "No";
                }

                if (!authValue.equalsIgnoreCase("0")) {
                    LoginStatus = "RegisteredUser";
                } else {
                    LoginStatus = "GuestUser";
                }
                ;

                if (newProductDetailModel.material != null) {
                    material = newProductDetailModel.material;
                }
                if (newProductDetailModel.purity != null) {
                    purity = newProductDetailModel.purity;
                }
                if (newProductDetailModel.metal_color != null) {
                    metal_color = newProductDetailModel.metal_color;
                }
                if (newProductDetailModel.diamond_type != null) {
                    diamond_type = newProductDetailModel.diamond_type;
                }
                if (newProductDetailModel.cod_available == true) {
                    CODStatus = "Yes";
                } else {
                    CODStatus = "No";
                }
                if (newProductDetailModel.name != null) {
                    name = newProductDetailModel.name;

                }
                if (newProductDetailModel.type != null) {
                    type = newProductDetailModel.type;

                }
                if (newProductDetailModel.sku != null) {
                    sku = newProductDetailModel.sku;
                    // Buy Now is enabled only once a model with a SKU has arrived.
                    buyNowButton.setEnabled(true);
                }
                price = newProductDetailModel.price_number;
                finalprice = newProductDetailModel.final_price_number;
                if (newProductDetailModel.currency != null) {
                    currencysymbol = newProductDetailModel.currency;
                    // Replaced on each model so it holds only the current currency.
                    CURRENCY = new ArrayList<>();
                    CURRENCY.add(newProductDetailModel.currency);
                }

                if (newProductDetailModel.base_sku != null) {
                    base_sku = newProductDetailModel.base_sku;
                }
                if (newProductDetailModel.category != null) {
                    category = newProductDetailModel.category;
                }
                if (newProductDetailModel.size != null) {
                    size = newProductDetailModel.size;
                }

                Methods.setSegmentCustomEventTracker(activity, "PDP_ViewProduct", base_sku, type, category, material,
                        metal_color, diamond_type, purity, sku, TAHStatus, CODStatus, OnlineAvailable, LoginStatus, currencysymbol,
                        price, finalprice, "PDP_OfferPresent", Offerpresent, "PDP_Offer", offer,
                        "", "", "", "", "", "", "", "", "", "");
                // -1 is passed in place of a price for the view event.
                Methods.PeopleProperties_ForMixPanel(activity, "PDP_ViewProduct", newProductDetailModel.orig_sku, -1);

                //CommonDataForAnalytics
                CommonDataForAnalytics.put("name", newProductDetailModel.name);
                CommonDataForAnalytics.put("sku", newProductDetailModel.sku);
                CommonDataForAnalytics.put("type", newProductDetailModel.type);
                CommonDataForAnalytics.put("size", newProductDetailModel.size);
                CommonDataForAnalytics.put("material", material);
                CommonDataForAnalytics.put("metal_color", metal_color);
                CommonDataForAnalytics.put("diamond_type", diamond_type);
                CommonDataForAnalytics.put("purity", purity);
                CommonDataForAnalytics.put("tah_status", TAHStatus);
                CommonDataForAnalytics.put("price", newProductDetailModel.price);
                CommonDataForAnalytics.put("final_price", newProductDetailModel.final_price);
                CommonDataForAnalytics.put("offer_text", newProductDetailModel.offer_text);
                CommonDataForAnalytics.put("base_sku", newProductDetailModel.base_sku);
                CommonDataForAnalytics.put("category", newProductDetailModel.category);
                CommonDataForAnalytics.put("cod_available", CODStatus);
                CommonDataForAnalytics.put("size", newProductDetailModel.size);
                CommonDataForAnalytics.put("login_status", LoginStatus);
                CommonDataForAnalytics.put("authValue", authValue);
            }

            // Only now does the main layout become visible, replacing the header progress bar.
            progressBar.setVisibility(View.GONE);
            PdPageMainLayout.setVisibility(View.VISIBLE);
            this.newProductDetailModel = newProductDetailModel;
            currentSKU = newProductDetailModel.sku;

            //VTO Changes
            vto_path = newProductDetailModel.vto_path;
            loadVTOContents(vto_path, true);

            // Try at home and customize are shown only when the model allows them.
            if (newProductDetailModel.tah_available == true) {
                tryAtHome.setVisibility(View.VISIBLE);
            } else {
                tryAtHome.setVisibility(View.GONE);
            }
            if (newProductDetailModel.customize_available == true) {
                customizeButton.setEnabled(true);
                customizeButton.setVisibility(View.VISIBLE);
            } else {
                customizeButton.setVisibility(View.GONE);
            }
            try {
                ProductActivity.progressBar.setVisibility(View.GONE);
            } catch (Exception e) {
                Crashlytics.logException(e);
            }

            // Builds the expandable details list from the model's detail sections.
            initialBaseProductCalculation(newProductDetailModel);
            Bundle sendingCommonDataForAnalyticsAsBundle = new Bundle();
            sendingCommonDataForAnalyticsAsBundle.putSerializable("CommonDataForAnalytics", CommonDataForAnalytics); //Data Passed
            // The adapter gets the model and the analytics map as a bundle.
            newViewPagerAdapter = new NewViewPagerAdapter(activity, productDetailViewPager, sendingCommonDataForAnalyticsAsBundle, newProductDetailModel, R.layout.product_full_screen_image);
            productDetailViewPager.setAdapter(newViewPagerAdapter);

            productDetailViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int position) {

                    // Stored as a string because event code 8 sends it as a text property.
                    thumbnailPosition = String.valueOf(position);

                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });


            circlePageIndicator.setStrokeColor(activity.getResources().getColor(R.color.regular1_grey));
            circlePageIndicator.setFillColor(activity.getResources().getColor(R.color.new_design_new_button_color_dark));
            circlePageIndicator.setViewPager(productDetailViewPager);
            //adding on click listener to left arrow.            
            leftArrow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Never moves before the first page.
                    if (productDetailViewPager.getCurrentItem() > 0) {
                        productDetailViewPager.setCurrentItem(productDetailViewPager.getCurrentItem() - 1);
                    }
                }
            });

            rightArrow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        Methods.setEventTracker(activity, "Product Details", "Product Thumbnail Views", newProductDetailModel.name
                                + " " + newProductDetailModel.sku + " " + newProductDetailModel.final_price);

                        // Advances only while the current index is below the number of images.
                        int totalCount = newProductDetailModel.images.length;

                        if (productDetailViewPager.getCurrentItem() < totalCount) {
                            productDetailViewPager.setCurrentItem(productDetailViewPager.getCurrentItem() + 1);
                        }
                    } catch (Exception e) {
                        Crashlytics.logException(e);
                    }
                }
            });

            //Check for cupon code            
            if (newProductDetailModel.offer_text != null) {
                productDetailCouponLayoutRl.setVisibility(View.VISIBLE);
                productDetailCouponCodeTv.setText(newProductDetailModel.offer_text);
            }
            productDetailNameTv.setText(newProductDetailModel.name);
            productDetailDescriptionTv.setText(newProductDetailModel.description);

            //Price            
            if (newProductDetailModel.price.equalsIgnoreCase(newProductDetailModel.final_price)) {
                verticalLine.setVisibility(View.INVISIBLE);
                productDetailOriginalPriceTv.setVisibility(View.INVISIBLE);
                productDetailSpecialPrice.setVisibility(View.VISIBLE);
                productDetailSpecialPrice.setText(newProductDetailModel.final_price);
            } else {
                verticalLine.setVisibility(View.VISIBLE);
                productDetailOriginalPriceTv.setVisibility(View.VISIBLE);
                productDetailSpecialPrice.setVisibility(View.VISIBLE);
                productDetailSpecialPrice.setText(newProductDetailModel.final_price);
                productDetailOriginalPriceTv.setText(newProductDetailModel.price);
                productDetailOriginalPriceTv.setPaintFlags(productDetailOriginalPriceTv.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            }

            currency.setText(newProductDetailModel.currency_symbol);

            // Visible similarProductsLayout.
            similar_product_layout.setVisibility(View.GONE);
            try {
                if (null != newProductDetailModel.similar_products && !(newProductDetailModel.similar_products.length == 0)) {
                    similarProductsAdapter = new NewSimilarProductsAdapter(activity, newProductDetailModel, bus, listingPage_bundle, this);
                    similarProductListView.setAdapter(similarProductsAdapter);
                    similar_product_layout.setVisibility(View.VISIBLE);
                }
            } catch (Exception e) {
                Crashlytics.logException(e);
            }
            similarProductListView.setHasFixedSize(true);
            // Returns to the top so a newly loaded product starts at its images.
            scrollView.smoothScrollTo(0, scrollView.getTop());

            //footer image Load            
            Picasso.with(activity).load(newProductDetailModel.footer_image).placeholder(R.drawable.symelix_300x300).error(R.drawable.symelix_300x300).into(pdFooterImageView);

            //CustomizeButton Click Listener, to load size variants info into adapter            
            customizeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    if (new Network().isOnline(activity)) {
                        // The button stays disabled and the dialog cannot be cancelled until
                        // VaraintDataModelReceived runs; onResume also resets both.
                        customizeButton.setEnabled(false);
                        progressDialogForVariantDataLoading = ProgressDialog.show(activity, "Please wait ....", "While we prepare variant data....", true);
                        progressDialogForVariantDataLoading.setCancelable(false);
                        progressDialogForVariantDataLoading.show();

                        String OnlineAvailable = "Yes";
                        //Segment                    
                        String LoginStatus, TAHStatus, material = "NA", purity = "NA", diamond_type = "NA", metal_color = "NA", CODStatus, name, type = "NA", sku = "NA";
                        String currencysymbol = "NA", category = "NA", base_sku = "NA", size = "NA";
                        int price, finalprice;

                        if (newProductDetailModel.tah_available == false) {
                            TAHStatus = "No";
                        } else {
                            TAHStatus = "Yes";
                        }
                        if (!authValue.equalsIgnoreCase("0")) {
                            LoginStatus = "RegisteredUser";
                        } else {
                            LoginStatus = "GuestUser";
                        }
                        ;

                        if (newProductDetailModel.material != null) {
                            material = newProductDetailModel.material;
                        }
                        if (newProductDetailModel.purity != null) {
                            purity = newProductDetailModel.purity;
                        }
                        if (newProductDetailModel.metal_color != null) {
                            metal_color = newProductDetailModel.metal_color;
                        }
                        if (newProductDetailModel.diamond_type != null) {
                            diamond_type = newProductDetailModel.diamond_type;
                        }
                        // Base SKU and size are read from CommonDataForAnalytics rather than from
                        // the model.
                        if (CommonDataForAnalytics.get("base_sku") != null) {
                            base_sku = CommonDataForAnalytics.get("base_sku");
                        }
                        if (CommonDataForAnalytics.get("size") != null) {
                            size = CommonDataForAnalytics.get("size");
                        }
                        if (newProductDetailModel.cod_available == true) {
                            CODStatus = "Yes";
                        } else {
                            CODStatus = "No";
                        }
                        if (newProductDetailModel.name != null) {
                            name = newProductDetailModel.name;

                        }
                        if (newProductDetailModel.type != null) {
                            type = newProductDetailModel.type;

                        }
                        if (newProductDetailModel.sku != null) {
                            sku = newProductDetailModel.sku;
                        }
                        price = newProductDetailModel.price_number;
                        finalprice = newProductDetailModel.final_price_number;
                        if (newProductDetailModel.currency != null) {
                            currencysymbol = newProductDetailModel.currency;
                        }
                        if (newProductDetailModel.category != null) {
                            category = newProductDetailModel.category;
                        }

                        Methods.setSegmentEventTracker(activity, "PDP_InitiateCustomise", base_sku, type, category, size,
                                material, metal_color, diamond_type, purity, sku, TAHStatus, CODStatus, OnlineAvailable, LoginStatus, currencysymbol,
                                price, finalprice, "");

                        VariantDataService variantDataService = new VariantDataService();
                        // The variant data is handled in VaraintDataModelReceived.
                        variantDataService.fetchVariantData(newProductDetailModel.sku);

                        //Customize Button Click                        
                        Methods.setEventTracker(activity, "onclick - " + activity.getString(R.string.label_product_detail_page), "opening size variants dialog", activity.getString(R.string.label_product_detail_page));
                    } else {
                        Toast.makeText(activity, NewProductDetailFragmentWithVTO.this.getString(R.string.check_network), Toast.LENGTH_LONG).show();
                    }
                }
            });
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }


    /**
     * Delegates through loadProductDetailInfo to prepareListForInfoProductData.
     */
    private void initialBaseProductCalculation(NewProductDetailModel newProductDetailModel) {

        loadProductDetailInfo(newProductDetailModel);
    }


    private void loadProductDetailInfo(NewProductDetailModel newProductDetailModel) {
        //adding data into list_header for info adapter        
        prepareListForInfoProductData(newProductDetailModel);

    }

    /**
     * Headers keep the model's section order, while rows are stored in a map keyed by heading. Two
     * sections with the same heading, say "Details", share one key, so both headers show the later
     * section's rows. A null detail_sections throws, and getProductDetail's catch logs it.
     */
    private void prepareListForInfoProductData(final NewProductDetailModel newProductDetailModel) {

        //here we are preparing the data list for the DETAIL section of the UI        
        List<String> listDataHeaderForProductDetail = new ArrayList<>();
        HashMap<String, List<ArrayList<String>>> infoProductDetailHashMap = new HashMap<>();
        for (int i = 0; i < newProductDetailModel.detail_sections.length; i++) {
            listDataHeaderForProductDetail.add(newProductDetailModel.detail_sections[i].heading);

        }
        // put items for child groups.        
        for (int i = 0; i < newProductDetailModel.detail_sections.length; i++) {

            List<ArrayList<String>> sectionRows = new ArrayList<>();

            for (int j = 0; j < newProductDetailModel.detail_sections[i].rows.length; j++) {

                ArrayList<String> rowCells = new ArrayList<>();
                // Each row becomes a list of its cells in order, so the adapter receives sections,
                // then rows, then cells.
                for (int k = 0; k < newProductDetailModel.detail_sections[i].rows[j].length; k++) {
                    {
                        rowCells.add(newProductDetailModel.detail_sections[i].rows[j][k]); }
                }
                sectionRows.add(rowCells);
            }
            infoProductDetailHashMap.put(listDataHeaderForProductDetail.get(i), sectionRows);
        }

        //adapter calling        
        NewExpandableListAdapter expandableListAdapter = new NewExpandableListAdapter(activity,
                listDataHeaderForProductDetail, infoProductDetailHashMap);

        expandableListViewForProductDetail.setAdapter(expandableListAdapter);
        expandableListViewForProductDetail.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

            @Override
            public boolean onGroupClick(ExpandableListView parent, View v,
                                        int groupPosition, long id) {

                //Method to Set the Expandable List View height.
                Methods.setExpandableListViewHeightBasedOnChildren(parent,groupPosition);
                // Returning false lets the list expand or collapse the group normally after its
                // height is recalculated.
                return false;
            }
        });

        //Expanding the ExpandableList View on loading the Activity.
        for(int i=0; i<newProductDetailModel.detail_sections.length;i++){
            expandableListViewForProductDetail.expandGroup(i);
        }

        //Setting the Expandable List View height on loading the Activity.
        Methods.setExpandableListViewHeightBasedOnChildren(expandableListViewForProductDetail,newProductDetailModel.detail_sections.length);
    }

    @Subscribe
    public void VaraintDataModelReceived(VariantDataModel variantDataModel) {

        // The dialog was created by the customize click that requested this data.
        progressDialogForVariantDataLoading.dismiss();
        customizeButton.setEnabled(true);
        NewSizeVariantPageFragment newSizeVariantPageFragment = new NewSizeVariantPageFragment();
        Bundle bundleProductInfo = new Bundle();
        bundleProductInfo.putParcelable("VariantDataModel", variantDataModel);
        bundleProductInfo.putSerializable("CommonDataForAnalytics", CommonDataForAnalytics); //Data Passed
        newSizeVariantPageFragment.setArguments(bundleProductInfo);
        FragmentTransaction ft = activity.getFragmentManager().beginTransaction();
        // The variant page slides in from the bottom and slides out to the bottom when popped.
        ft.setCustomAnimations(R.animator.slide_in_bottom, 0, 0, R.animator.slide_out_bottom);
        // Added on top of this page rather than replacing it, and put on the back stack so Back
        // returns here.
        ft.add(R.id.container, newSizeVariantPageFragment);
        ft.addToBackStack(null);
        ft.commit();

    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Only the wishlist and chat items are shown on this page.
        menu.findItem(R.id.action_search).setVisible(false);
        menu.findItem(R.id.action_wishlist).setVisible(true);
        menu.findItem(R.id.action_chat).setVisible(true);
        menu.findItem(R.id.action_phone).setVisible(false);

        // The chat and wishlist items use custom action views, so clicks are handled on those
        // views rather than through onOptionsItemSelected.
        View actionView = menu.findItem(R.id.action_chat).getActionView();

        actionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    // Opens the retail app's chat for the current product with the same SKU and
                    // try-on parameters as the other deep links.
                    intent.setData(Uri.parse("symelix://app.symelix.com/pd/?sku=" + currentSKU + "&vto_path=" + vto_path + "&vto_open=" + openVTO + "&actionDoneinVTOApp=openChatInRetailApp&backPressAction=VTOApp"));
                    startActivity(intent);
                    activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);

                    //Segment
                    segmentAnalyticsForChatIcon = new HashMap<>();

                    // Reads the preferences again instead of authValue, so the login state is
                    // current at click time.
                    if (activity.getSharedPreferences("SymelixPrefs", Context.MODE_PRIVATE).getString("authToken", "0").equalsIgnoreCase("0")) {
                        ArrayList<String> SW_Login = new ArrayList<>();
                        SW_Login.add("Guest User");
                        segmentAnalyticsForChatIcon.put("SW_Login", SW_Login);
                    } else {
                        ArrayList<String> SW_Login = new ArrayList<>();
                        SW_Login.add("Register User");
                        segmentAnalyticsForChatIcon.put("SW_Login", SW_Login);
                    }

                    //SW_Platform                     
                    if (Methods.isTablet(activity)) {
                        ArrayList<String> SW_Platform = new ArrayList<>();
                        SW_Platform.add("Android Tablet");
                        segmentAnalyticsForChatIcon.put("SW_Platform", SW_Platform);
                    } else {
                        ArrayList<String> SW_Platform = new ArrayList<>();
                        SW_Platform.add("Android Mobile");
                        segmentAnalyticsForChatIcon.put("SW_Platform", SW_Platform);
                    }

                    // May be null if no model with a currency has arrived yet.
                    segmentAnalyticsForChatIcon.put("SW_Currency", CURRENCY);

                    Methods.setSegmentCustomEventTracker_CHK(activity, "SW_ChatIcon", segmentAnalyticsForChatIcon);

                    // The model dereference sits inside the try, so a click before any model is
                    // loaded is logged after the deep link has already launched.
                    Methods.setEventTracker(activity, "Product Details", "Chat", newProductDetailModel.sku + " , " + newProductDetailModel.name + " , " + newProductDetailModel.final_price);

                } catch (Exception e) {
                    Crashlytics.logException(e);
                }
            }
        });

        actionView = menu.findItem(R.id.action_wishlist).getActionView();

        // ActionBar Wishlist Icon OnClick Function
        actionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The same handler is public, so other code can trigger the wishlist action.
                wishlistActionLayoutClicked();
            }
        });
    }

    public void wishlistActionLayoutClicked() {
        // Tracking and navigation have separate try blocks so a tracking failure does not stop the
        // deep link.
        try {

            HashMap<String, ArrayList<String>> segmentSiteWideWishlistClick = new HashMap<>();
            // A local that shadows the field; both point to the same preference file.
            SharedPreferences sharedPreferences = activity.getSharedPreferences("SymelixPrefs", Context.MODE_PRIVATE);

            //Email ID
            ArrayList<String> SW_EmailID = new ArrayList<>();
            // A missing email is reported as NA.
            if (sharedPreferences.getString("email", "NA").equalsIgnoreCase("NA")) {
                SW_EmailID.add("NA");
            } else {
                SW_EmailID.add(sharedPreferences.getString("email", "NA"));
            }
            segmentSiteWideWishlistClick.put("SW_EmailID", SW_EmailID);

            //SW_Login
            if (sharedPreferences.getString("authToken", "0").equalsIgnoreCase("0")) {
                ArrayList<String> SW_Login = new ArrayList<>();
                SW_Login.add("Guest User");
                segmentSiteWideWishlistClick.put("SW_Login", SW_Login);
            } else {
                ArrayList<String> SW_Login = new ArrayList<>();
                SW_Login.add("Register User");
                segmentSiteWideWishlistClick.put("SW_Login", SW_Login);
            }

            //SW_Platform             
            if (Methods.isTablet(activity)) {
                ArrayList<String> SW_Platform = new ArrayList<>();
                SW_Platform.add("Android Tablet");
                segmentSiteWideWishlistClick.put("SW_Platform", SW_Platform);
            } else {
                ArrayList<String> SW_Platform = new ArrayList<>();
                SW_Platform.add("Android Mobile");
                segmentSiteWideWishlistClick.put("SW_Platform", SW_Platform);
            }

            //Current Page
            ArrayList<String> currentPage = new ArrayList<String>();
            currentPage.add("PD");
            // The property key contains a space and must be kept exactly as written.
            segmentSiteWideWishlistClick.put("SW_Current page", currentPage);

            Methods.setSegmentCustomEventTracker_CHK(activity, "SW_ClickWishlist", segmentSiteWideWishlistClick);

        }

        catch (Exception e) {
            Crashlytics.logException(e);
        }

        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Opens the retail app's wishlist or cart with the current product's parameters.
            intent.setData(Uri.parse("symelix://app.symelix.com/pd/?sku=" + currentSKU + "&vto_path=" + vto_path + "&vto_open=" + openVTO + "&actionDoneinVTOApp=openwishlistcart&backPressAction=VTOApp"));
            startActivity(intent);
            activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        } catch (Exception e) {
            Crashlytics.logException(e);
        }

    }


    @Subscribe
    //Called when loading the product detail or the variant data fails.    
    public void GetIfError(String Error) {
        try {
            // Only a missing static progress bar is expected here, so only NullPointerException is
            // caught.
            ProductActivity.progressBar.setVisibility(View.INVISIBLE);
        } catch (NullPointerException e) {
            Crashlytics.logException(e);
        }
        // The dialog exists only after a customize click.
        if (progressDialogForVariantDataLoading != null) progressDialogForVariantDataLoading.dismiss();
        Toast.makeText(activity, getString(R.string.something_wrong), Toast.LENGTH_LONG).show();
        //Removing fragment from the back stack
        getFragmentManager().popBackStack();
    }

    @Subscribe
    public void onSimilarProductClicked(AnalyticsCallForSimilarProductsEvent analyticsCallForSimilarProductsEvent)
    {
        // Stored first because AnalyticsFunction reads the field for code 11.
        similar_product_sku  = analyticsCallForSimilarProductsEvent.similar_product_sku;
        AnalyticsFunction(newProductDetailModel,11);
    }



    @Override
    public void onPause() {
        super.onPause();
        // While paused this fragment gets no bus events; events posted then are not delivered to
        // it later.
        bus.unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Register to the bus again.
        bus.register(this);

        // Re-enabled, and its wait dialog dismissed, on every resume because the customize click
        // disables it until VaraintDataModelReceived runs, and that event may never arrive if the
        // fragment was paused in between.
        if (customizeButton != null) customizeButton.setEnabled(true);
        // Re-enabled and the wait dialog dismissed on every resume, because the customize click
        // disables the button until VaraintDataModelReceived runs, and that event may never arrive
        // if the fragment was paused in between.
        if (progressDialogForVariantDataLoading != null) progressDialogForVariantDataLoading.dismiss();

        if (sessionManager != null && openExistingCaptureTextview != null) {
            // More than one saved session shows MY LOOKS; one or none shows CREATE YOUR LOOK. The
            // label is refreshed here because a capture may have been made while paused.
            List<VTOSession> previewList = sessionManager.availableSessions(activity);

            if (previewList.size() > 1) {
                openExistingCaptureTextview.setText("MY LOOKS");
            } else {
                openExistingCaptureTextview.setText("CREATE YOUR LOOK");
            }
        }

        // on Resume, start checking if the hasClickBuyNow is true, if it is true, make the button false and make
        // hasClickBuyNow as false as well. If this was not true, this was an ordinary pause resume cycle.
        if (hasClickedBuyNow && (buyNowButton != null)) {
            // Leaves Buy Now disabled after returning from a purchase launch, and clears the flag
            // so the next ordinary resume does not repeat this.
            hasClickedBuyNow = false;
            buyNowButton.setEnabled(false);
        }
    }

    private void checkAndOpenOverLay() {

        try {
            // An empty or missing NotFirstTime value means the overlay has never been shown;
            // saving the flag afterwards makes this a one-time overlay.
            if (sharedPreferences.getString("NotFirstTime", "").equalsIgnoreCase("")) {
                LayoutInflater layoutInflater
                        = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View popupView = layoutInflater.inflate(R.layout.vto_overlay, null);
                // The overlay covers the full window until its button is tapped.
                final PopupWindow popupWindow = new PopupWindow(
                        popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

                ImageView btnDismiss = (ImageView) popupView.findViewById(R.id.prompt_yes);
                // The image's drawable must be Animatable; if it is not, the cast throws and the
                // catch below logs it, so no overlay is shown or recorded.
                ImageView pdPageGif = (ImageView) popupView.findViewById(R.id.pd_page_gif);
                ((Animatable) pdPageGif.getDrawable()).start();


                btnDismiss.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        popupWindow.dismiss();
                    }
                });

                // Centered on rootView, so the view must already be attached to a window.
                popupWindow.showAtLocation(rootView, Gravity.CENTER, 0, 0);


                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString("NotFirstTime", "NotFirstTime");
                // commit writes at once, so a second call right after this one already sees the
                // flag.
                editor.commit();
            }
        } catch (Exception e) {
            Crashlytics.logException(e);
        }

    }


    // VTO Changes - Subscriber for capture clicked
    @Subscribe
    public void onCaptureClicked(CaptureClickedEvent captureClickedEvent) {
        // Switches to the chosen capture and re-runs the whole try-on setup with the current path
        // and open flag.
        this.sessionID = captureClickedEvent.sessionID;
        loadVTOContents(vto_path, openVTO);

    }


    public void displaySession() {
        try {
            // A failed lookup by sessionID falls back to the default capture; the finally block
            // then points the shared renderer at the chosen session's folder and resumes it.
            currentSession = sessionManager.getSessionById(activity, sessionID);

        } catch (NullPointerException e) {
            e.printStackTrace();
            currentSession = sessionManager.getSessionById(activity, "default_capture");
        } finally {
            VTOCardRenderer.sharedRenderer().setSessionPath(currentSession.folderPath);
            VTOCardRenderer.sharedRenderer().resume(false);
        }
    }

    public void setCurrentEarrings(String earringPath) {
        // The same asset path is used for both the left and the right earring.
        sessionView.setPaths(earringPath, earringPath);
        this.earringPath = earringPath;
    }

    public void launchWebSession() {
        // Sends the current session id and the last path from setCurrentEarrings.
        sessionView.launchWebSession(getActivity(), sessionID, earringPath);

    }

    public void setEarringSelectedCallback(EarringSelectedInterface earringSelectedCallback) {
        earringSelectedInterface = earringSelectedCallback;
    }

    public void placeEarrings() {

        // Used by both placement buttons; confirming and restarting placement both go through this
        // call.
        sessionView.placeEarrings();
    }

    // This is the method where we set the location of locator
    public void setLocatorPosition(float[] earringLocation) {
        // Index 0 is the screen x and index 1 the screen y. locator is set by loadVTOContents, so
        // this must run after it.
        locator.setX(earringLocation[0]);
        locator.setY(earringLocation[1]);
    }

    public boolean areBothEarringsPlaced() {
        return sessionView.areBothEarringsPlaced();
    }

    /**
     * A non-empty path sets up the render view, toggles and placement buttons; an empty path hides
     * the VTO controls and animates back to the images; a null path shows the toast.
     */
    public void loadVTOContents(String vto_path, boolean openVTO) {
        try {


            if (vto_path != null) {
                if (!vto_path.equalsIgnoreCase("")) {
                    // The render view is sized to a mainPreviewHeight square, for example 1080 by
                    // 1080, to match the image preview.
                    sessionView = (CardSetRenderView) rootView.findViewById(R.id.session_view);
                    RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(mainPreviewHeight, mainPreviewHeight);
                    sessionView.setLayoutParams(relativeParams);
                    sessionView.stripZoom = 1.0f;
                    locator = rootView.findViewById(R.id.earring_place_locator);

                    // Set the layouts and fragment, text views to become visible
                    toggleLayout.setVisibility(View.VISIBLE);
                    existingCaptureFragmentLoadToChoose.setVisibility(View.VISIBLE);


                    // Same label rule as onResume: more than one session shows MY LOOKS.
                    List<VTOSession> previewList = sessionManager.availableSessions(activity);
                    if (previewList.size() > 1) {
                        openExistingCaptureTextview.setText("MY LOOKS");
                    } else {
                        openExistingCaptureTextview.setText("CREATE YOUR LOOK");
                    }


                    // Open the existing captures screen on click
                    existingCaptureFragmentLoadToChoose.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {


                            // Opening the capture list sends event 13 and the My Looks tracker
                            // with the list price.
                            AnalyticsFunction(newProductDetailModel,13);
                            Methods.setEventTracker(activity, "Product Details", "My Looks",
                                    newProductDetailModel.name + " " + newProductDetailModel.sku + " " + newProductDetailModel.price);


                            Bundle bundle = new Bundle();
                            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                            ExistingCaptureFragment existingCaptureFragment = new ExistingCaptureFragment();
                            existingCaptureFragment.setArguments(bundle);
                            fragmentTransaction.setCustomAnimations(
                                    R.animator.slide_in_bottom, 0,
                                    0, R.animator.slide_out_bottom);
                            // The capture list is added over this page on the back stack; a
                            // capture picked there comes back as CaptureClickedEvent.
                            fragmentTransaction.add(R.id.container, existingCaptureFragment);
                            fragmentTransaction.addToBackStack(null);
                            fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                            fragmentTransaction.commit();

                        }
                    });

                    // Listeners for toggling between the views

                    // OnClick listener for show images.
                    showImages.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                         // Acts only while the images are hidden. The try-on view slides 500 px
                         // right and fades to 0.2 alpha over 500 ms, and only at the end is it
                         // hidden and the images slid in.
                         if(PDImageLayout.getVisibility()!= View.VISIBLE)
                         {
                            vtoLayout.animate()
                                    .translationX(500)
                                    .alpha(0.2f)
                                    .setDuration(500)
                                    .withEndAction(new Runnable() {
                                        @Override
                                        public void run() {
                                            vtoLayout.setVisibility(View.GONE);
                                            YoYo.with(Techniques.SlideInLeft).playOn(PDImageLayout);
                                            PDImageLayout.setVisibility(View.VISIBLE);
                                            // The active tab gets a transparent background and the
                                            // other white, the same rule used after setup below.
                                            showVTO.setBackgroundColor(Color.WHITE);
                                            showImages.setBackgroundColor(Color.TRANSPARENT);
                                        }
                                    });
                        }
                        }
                    });

                    // OnClick listener for showVTO button
                    showVTO.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {



                            // Analytics are sent on every click, even when the try-on view is
                            // already shown; the animation runs only when it is hidden.
                            AnalyticsFunction(newProductDetailModel,12);
                            Methods.setEventTracker(activity, "Product Details", "Clicked on Try ON", newProductDetailModel.name + " " + newProductDetailModel.sku + " " + newProductDetailModel.final_price);


                            if(vtoLayout.getVisibility()!=View.VISIBLE)
                            {  if(newProductDetailModel != null) {
                                String VTO_Type = newProductDetailModel.type  != null ? newProductDetailModel.type : "";

                                Methods.setProductClickTracker(activity, getString(R.string.label_product_detail_page), newProductDetailModel.sku, newProductDetailModel.name, VTO_Type, 1, "VTO Open in PD"); }
                                PDImageLayout.animate()
                                        .translationX(-500)
                                        .alpha(0.2f)
                                        .setDuration(500)
                                        .withEndAction(new Runnable() {
                                            @Override
                                            public void run() {
                                                // The first-time overlay is shown only after the
                                                // images have slid out of the way.
                                                checkAndOpenOverLay();
                                                showImages.setBackgroundColor(Color.WHITE);
                                                PDImageLayout.setVisibility(View.GONE);
                                                YoYo.with(Techniques.SlideInRight).playOn(vtoLayout);
                                                vtoLayout.setVisibility(View.VISIBLE);
                                                showVTO.setBackgroundColor(Color.TRANSPARENT);
                                            }
                                        });
                            }

                        }
                    });

                    // The earring paths and the session must be set before the callback and the
                    // placement buttons are wired.
                    setCurrentEarrings(vto_path);
                    sessionView.adjustNoseEnabled = false;

                    // Render the session portion.
                    displaySession();

                    // callback initialization.
                    callback = new IEarringLocationUpdated() {
                        @Override
                        public void leftEarringUpdated() {

                            NewProductDetailFragmentWithVTO.this.activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    locator.setVisibility(View.VISIBLE);
                                    setLocatorPosition(sessionView.getScreenLocationLeftEarring());
                                }
                            });

                        }

                        @Override
                        public void rightEarringUpdated() {

                            NewProductDetailFragmentWithVTO.this.activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    locator.setVisibility(View.VISIBLE);
                                    setLocatorPosition(sessionView.getScreenLocationRightEarring());
                                }
                            });
                        }
                    };

                    if (sessionView.isSessionReadyWithEarrings()) {
                        // With a session already holding earrings, a zero touch radius stops
                        // touches from grabbing an earring.
                        sessionView.setEarringTouchRadius(0f);
                    }
                    sessionView.setEarringUpdateCallback(callback);

                    confirmPlacementButton = (TextView) rootView.findViewById(R.id.confirm_placement);
                    confirmPlacementButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Placement is confirmed only when both earrings are placed, which
                            // swaps the confirm button for the start button; placeEarrings is
                            // called either way.
                            if (areBothEarringsPlaced()) {
                                view.setVisibility(View.GONE);
                                startPlacementButton.setVisibility(View.VISIBLE);
                            }
                            placeEarrings();

                        }
                    });

                    startPlacementButton = (ImageButton) rootView.findViewById(R.id.place_earrings_button);
                    // Invisible at first but keeps its layout space; it appears once placement is
                    // confirmed.
                    startPlacementButton.setVisibility(View.INVISIBLE);
                    startPlacementButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            placeEarrings();
                            confirmPlacementButton.setVisibility(View.VISIBLE);
                            startPlacementButton.setVisibility(View.GONE);
                        }
                    });

                    // A true flag shows the try-on view at once, with no animation.
                    if (openVTO) {
                        checkAndOpenOverLay();
                        vtoLayout.setVisibility(View.VISIBLE);
                        PDImageLayout.setVisibility(View.GONE);
                    }



                    // The tab colours follow whichever view ended up visible, including one left
                    // visible by an earlier call.
                    if (vtoLayout.getVisibility() == View.VISIBLE) {
                        showImages.setBackgroundColor(Color.WHITE);
                        showVTO.setBackgroundColor(Color.TRANSPARENT);
                    }
                    else
                    {
                     showVTO.setBackgroundColor(Color.WHITE);
                     showImages.setBackgroundColor(Color.TRANSPARENT);
                    }
                } else {
                    // Make both the textviews disappear.
                    toggleLayout.setVisibility(View.GONE);
                    existingCaptureFragmentLoadToChoose.setVisibility(View.GONE);

                    if (vtoLayout.getVisibility() == View.VISIBLE) {
                        // Slides out a try-on view left visible from an earlier product, in 300 ms
                        // instead of 500.
                        vtoLayout.animate()
                                .translationX(500)
                                .alpha(0.2f)
                                .setDuration(300)
                                .withEndAction(new Runnable() {
                                    @Override
                                    public void run() {
                                        vtoLayout.setVisibility(View.GONE);
                                        YoYo.with(Techniques.SlideInLeft).duration(300).playOn(PDImageLayout);
                                        PDImageLayout.setVisibility(View.VISIBLE);
                                    }
                                });
                    }


                }
            } else {
                // VTO path not found
                Toast.makeText(activity, "We were Unable to Load contents. Kindly go back and Try again.", Toast.LENGTH_LONG).show();
            }
        } catch(Exception e) {
            Crashlytics.logException(e);
        }
    }






@Override
public void onRequestPermissionsResult(int requestCode,
                                       @NonNull String permissions[], @NonNull int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);

    // Ignores results that arrive after the activity has gone.
    if (!Methods.isActivityAlive(activity)) return;

    // Handles only request code 11 with exactly two results, and only once a similar-products
    // adapter exists; both results must be granted for the adapter's click to go ahead, otherwise
    // a toast asks for permission.
    if ((null != similarProductsAdapter) && (requestCode == 11)
            && (grantResults.length == 2)) {
        if (grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
            similarProductsAdapter.handleMainLytClick();
        } else {
            Toast.makeText(getActivity(), "Please provide permission to proceed.", Toast.LENGTH_SHORT).show();
        }
    }
}


}
