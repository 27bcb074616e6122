/*
 * Checks how links sent to the app are dispatched, and what the download-retail-app screen does
 * with and without the retail app installed. It also covers the menu service, the category and
 * try-at-home adapters, and the redirect fragment and dialogs. Each test relies on the server from
 * TestHost.server() and on the shared Otto bus, on which Heard records what is posted. Several
 * tests overwrite static fields of API, and tearDown puts the saved values back so that later
 * tests start from the defaults.
 */
package com.symelix.vtoandroid;

import android.app.Activity;
import android.app.Dialog;
import android.app.FragmentManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;
import com.symelix.vtoandroid.Activity.DownloadRetailAppActivity;
import com.symelix.vtoandroid.Activity.LinkDispatcherActivity;
import com.symelix.vtoandroid.Activity.ProductActivity;
import com.symelix.vtoandroid.Adapter.ListAdapterForCategoryLanding;
import com.symelix.vtoandroid.Adapter.TryAtHomeListAdapter;
import com.symelix.vtoandroid.Events.ItemRemoveFromTAHEvent;
import com.symelix.vtoandroid.Events.MenuServiceDataDownloadedEvent;
import com.symelix.vtoandroid.Fragments.CustomProgressDialog;
import com.symelix.vtoandroid.Fragments.NetworkPromptDialog;
import com.symelix.vtoandroid.Fragments.RedirectUserToRetailAppFragment;
import com.symelix.vtoandroid.Models.CategoryLandingModel.CategoryLinkItem;
import com.symelix.vtoandroid.Models.MenuModel.MenuItemModel;
import com.symelix.vtoandroid.Models.TryAtHomeModel.TryAtHomeItem;
import com.symelix.vtoandroid.Service.MenuService;
import com.symelix.vtoandroid.Utils.API;
import com.symelix.vtoandroid.Utils.BusProvider;
import com.pridalia.vto.util.VTOConstants;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.atomic.AtomicReference;

import retrofit.RestAdapter;
import retrofit.RetrofitError;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The deep link and the download retail app screen, and the parts made for other screens. */
@RunWith(RobolectricTestRunner.class)
public class DeepLinkTest {

    /**
     * Base of every link built here; each test appends a path such as "pd/?sku=E1001" to it.
     */
    private static final String LINK = "caratlanevto://app.example/";

    /**
     * Bus subscriber that keeps every menu-download event, every try-at-home removal event and
     * every String posted, in the order received, so a test can read events.get(0).
     */
    public static class Heard {
        final List<Object> events = new ArrayList<>();

        @Subscribe
        public void menu(MenuServiceDataDownloadedEvent e) { events.add(e); }
        @Subscribe
        public void removed(ItemRemoveFromTAHEvent e) { events.add(e); }
        @Subscribe
        public void text(String e) { events.add(e); }
    }

    /**
     * The values below are read once per test instance, before any test changes API, so tearDown
     * can restore them.
     */
    private final Bus bus = BusProvider.getInstance().getBus();
    private final Heard heard = new Heard();
    private final RestAdapter branchAdapter = API.restAdapter_branch;
    private final String branchKey = API.Branch_RetailApp_LiveKey;
    private final ArrayList<MenuItemModel> menu = API.menu;

    @Before
    public void setUp() {
        // Obtains the server through TestHost before any activity or service makes a request.
        TestHost.server();
        // Registered before each test runs so no event posted during the test is missed; tearDown
        // unregisters it so the shared bus does not keep feeding an old instance.
        bus.register(heard);
    }

    @After
    public void tearDown() {
        bus.unregister(heard);
        // Restores the fields that linkServiceFailureLeavesButtonDisabled and
        // menuServiceStoresMenuAndPostsEvent overwrite.
        API.restAdapter_branch = branchAdapter;
        API.Branch_RetailApp_LiveKey = branchKey;
        API.menu = menu;
    }

    /**
     * Registers a package under the retail app's package name with Robolectric's package manager,
     * so the code under test finds that app installed.
     */
    private static void installRetailApp() {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.symelix.android";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /**
     * Builds an ACTION_VIEW intent for the URI with the options bundle as an extra (it may be
     * null) and runs the dispatcher through its full start-up with setup().
     */
    private static Activity dispatch(String uri, Bundle options) {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).putExtra("options_bundle", options);
        return Robolectric.buildActivity(LinkDispatcherActivity.class, link).setup().get();
    }

    @Test
    public void retailAppInstalledLinksOpenProductActivity() throws Exception {
        installRetailApp();
        Bundle options = new Bundle();
        options.putString("category", "studs");
        // Covers three accepted paths; all three must start ProductActivity with the same URI and
        // finish the dispatcher.
        for (String path : Arrays.asList("pd/?sku=E1001&vto_path=E1001", "listing/?category=studs", "openpagewithsku/?sku=E1002")) {
            Activity dispatcher = dispatch(LINK + path, options);
            Intent started = shadowOf(dispatcher).getNextStartedActivity();
            assertEquals(path, ProductActivity.class.getName(), started.getComponent().getClassName());
            assertEquals(Uri.parse(LINK + path), started.getData());
            Bundle forwarded = started.getBundleExtra("options_bundle");
            // Only the openpagewithsku path carries the options bundle on: for it the category
            // must be "studs", and for the pd and listing paths the bundle is absent or has no
            // category, so null is expected.
            assertEquals(path, path.startsWith("openpagewithsku") ? "studs" : null, forwarded == null ? null : forwarded.getString("category"));
            assertTrue(dispatcher.isFinishing());
        }
        // Opens a pd link with no options, then starts the ProductActivity it produced and waits
        // until the product's name has been loaded from the server.
        Intent pd = shadowOf(dispatch(LINK + "pd/?sku=E1001&vto_path=E1001", null)).getNextStartedActivity();
        final ProductActivity product = Robolectric.buildActivity(ProductActivity.class, pd).setup().get();
        TestHost.waitFor("the product of the link", () -> {
            TextView name = (TextView) product.findViewById(R.id.product_detail_name);
            return name != null && "Sol Gold Studs".contentEquals(name.getText());
        });
    }

    @Test
    public void otherSchemeOrPathStartsNothing() {
        installRetailApp();
        // A different scheme, an unknown path ("cart/") and a link with no path at all: each must
        // start nothing but still finish the dispatcher.
        for (String uri : Arrays.asList("symelix://app.example/pd/?sku=E1001", LINK + "cart/", "caratlanevto://app.example")) {
            Activity dispatcher = dispatch(uri, null);
            assertNull(uri, shadowOf(dispatcher).getNextStartedActivity());
            assertTrue(dispatcher.isFinishing());
        }
    }

    @Test
    public void withoutRetailAppLinkOpensDownload() {
        // No retail app is installed here, so the link goes to the download screen.
        Activity dispatcher = dispatch(LINK + "pd/?sku=E1001", null);
        Intent started = shadowOf(dispatcher).getNextStartedActivity();
        assertEquals(DownloadRetailAppActivity.class.getName(), started.getComponent().getClassName());
        // The download screen is started with an empty sku extra, even though the link carries
        // one, and the dispatcher is not finished.
        assertEquals("", started.getStringExtra("sku"));
        assertFalse(dispatcher.isFinishing());
    }

    @Test
    public void downloadButtonOpensTheServiceLink() throws Exception {
        final DownloadRetailAppActivity activity = Robolectric.buildActivity(DownloadRetailAppActivity.class).setup().get();
        final TextView button = (TextView) activity.findViewById(R.id.download_retail_app_button);
        // The button stays disabled until the link service answers, so the test waits for it to
        // become enabled before reading or clicking it.
        TestHost.waitFor("the link", button::isEnabled);
        assertEquals("Get The Retail App", button.getText().toString());
        button.performClick();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The opened link must point at the local server.
        assertEquals("127.0.0.1", view.getData().getHost());
        // The delimiter "\\A" matches only at the start of input, so next() returns the whole
        // response body as one string.
        String data = new Scanner(new URL(view.getDataString()).openStream(), "UTF-8").useDelimiter("\\A").next();
        assertTrue(data, data.contains("\"source\":\"VTOApp\"") && data.contains("id=com.symelix.android"));
    }

    @Test
    public void retailAppInstalledButtonOpensItsListing() {
        installRetailApp();
        DownloadRetailAppActivity activity = Robolectric.buildActivity(DownloadRetailAppActivity.class).setup().get();
        TextView button = (TextView) activity.findViewById(R.id.download_retail_app_button);
        // With the retail app installed, the button is labelled for opening that app instead of
        // downloading it.
        assertEquals("Go To Retail App", button.getText().toString());
        button.performClick();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals("symelix://app.shop.example/listing/?category=jewellery&type=Earrings", view.getDataString());
        // The flag must be set on the intent.
        assertTrue((view.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void linkServiceFailureLeavesButtonDisabled() throws Exception {
        final AtomicReference<RetrofitError> error = new AtomicReference<>();
        // With the key cleared and the adapter pointed at another endpoint, the link request must
        // fail.
        API.Branch_RetailApp_LiveKey = null;
        // The error handler stores each RetrofitError and returns it unchanged, so the failure
        // still reaches the caller while the test can inspect it.
        API.restAdapter_branch = new RestAdapter.Builder().setEndpoint(VTOConstants.endpoint("http://203.0.113.35/"))
                .setErrorHandler(e -> { error.set(e); return e; }).build();
        DownloadRetailAppActivity activity = Robolectric.buildActivity(DownloadRetailAppActivity.class).setup().get();
        TestHost.waitFor("the link service's answer", () -> error.get() != null);
        // Runs the work queued on the main looper so that the failure callback has run before the
        // button is checked.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The failure must carry an HTTP response with status 400, not a network error without a
        // response.
        assertEquals(400, error.get().getResponse().getStatus());
        assertFalse(activity.findViewById(R.id.download_retail_app_button).isEnabled());
    }

    @Test
    public void menuServiceStoresMenuAndPostsEvent() throws Exception {
        // Cleared so the assertions below can only pass if the service fills the list itself.
        API.menu = null;
        // Constructing the service is enough to start the fetch; the test keeps no reference to
        // it.
        new MenuService(Robolectric.buildActivity(Activity.class).setup().get());
        // Waits for the first event, which must be the menu-download event posted once the menu
        // has been stored.
        TestHost.waitFor("the menu event", () -> !heard.events.isEmpty());
        assertTrue(heard.events.get(0) instanceof MenuServiceDataDownloadedEvent);
        // The last menu entry is expected to be the try-on entry, with an only_vto parameter set
        // to the string "true".
        MenuItemModel last = API.menu.get(API.menu.size() - 1);
        assertEquals("Try On", last.title);
        assertEquals("true", last.params.get("only_vto"));
    }

    @Test
    public void categoryLinkTapOpensListingWithItsOptions() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<CategoryLinkItem> items = new ArrayList<>();
        for (String category : Arrays.asList("studs", "hoops")) {
            CategoryLinkItem item = new CategoryLinkItem();
            item.title = category;
            item.screen_title = category + " earrings";
            item.params = new HashMap<>();
            item.params.put("category", category);
            items.add(item);
        }
        // A third item with no title, screen title or params, used below to check that tapping
        // such a row opens nothing.
        items.add(new CategoryLinkItem());
        ListAdapterForCategoryLanding adapter = new ListAdapterForCategoryLanding(activity, items);
        // Position 0 is bound once before position 1; its view is discarded.
        adapter.getView(0, null, new FrameLayout(activity));
        // The click below must open the listing for "hoops", the item at position 1, not "studs".
        View row = adapter.getView(1, null, new FrameLayout(activity));
        row.findViewById(R.id.category_item).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ProductActivity.class.getName(), started.getComponent().getClassName());
        Bundle listing = started.getBundleExtra("listingDetail");
        assertEquals("hoops earrings", listing.getString("screen_title"));
        // The options map arrives as a Serializable HashMap under "options" inside the
        // "listingDetail" bundle.
        assertEquals("hoops", ((HashMap<?, ?>) listing.getSerializable("options")).get("category"));
        // the row reused for another item shows that item, and for an item without params opens nothing
        assertEquals("studs", ((TextView) adapter.getView(0, row, new FrameLayout(activity)).findViewById(R.id.item_title)).getText().toString());
        // The row last bound for "studs" is rebound to the item without params; its tap must start
        // no activity.
        adapter.getView(2, row, new FrameLayout(activity)).findViewById(R.id.category_item).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void tryAtHomeRemovePostsItsSku() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TryAtHomeItem item = new TryAtHomeItem();
        item.sku = "E1001-Y14";
        // The adapter is given the same bus that Heard is registered on, so the removal event it
        // posts is recorded.
        TryAtHomeListAdapter adapter = new TryAtHomeListAdapter(activity, new ArrayList<>(Arrays.asList(item)), bus);
        TryAtHomeListAdapter.TryAtHomeViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(activity), 0);
        adapter.onBindViewHolder(holder, 0);
        // Tapping the close view posts an ItemRemoveFromTAHEvent that carries the sku of the bound
        // item.
        holder.close.performClick();
        assertEquals("E1001-Y14", ((ItemRemoveFromTAHEvent) heard.events.get(0)).sku);
    }

    @Test
    public void retailRedirectAndDialogsOpenWithTheirLayouts() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FragmentManager fm = activity.getFragmentManager();
        // Adds the fragment to the activity's content view and runs the transaction at once, so
        // its button exists for the click below.
        fm.beginTransaction().add(android.R.id.content, new RedirectUserToRetailAppFragment()).commit();
        fm.executePendingTransactions();
        activity.findViewById(R.id.goto_retail_app_button).performClick();
        Intent retail = shadowOf(activity).getNextStartedActivity();
        // Action and scheme are joined into one string, so a failure message shows both.
        assertEquals(Intent.ACTION_VIEW + " retailapp", retail.getAction() + " " + retail.getData().getScheme());
        // with no app for the retailapp scheme the tap opens the download screen
        shadowOf(activity.getApplication()).checkActivities(true);
        activity.findViewById(R.id.goto_retail_app_button).performClick();
        assertEquals(DownloadRetailAppActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Turned off again so the dialog checks below are not affected.
        shadowOf(activity.getApplication()).checkActivities(false);
        NetworkPromptDialog prompt = new NetworkPromptDialog();
        prompt.show(fm, "network");
        fm.executePendingTransactions();
        // Runs the queued main-thread work so that the dialog is shown and its views are inflated.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Dialog dialog = prompt.getDialog();
        assertTrue(dialog.isShowing());
        assertNotNull(dialog.findViewById(R.id.prompt_yes));
        // Tapping retry posts the string "start" on the bus; it is the first String Heard receives
        // in this test.
        dialog.findViewById(R.id.prompt_retry).performClick();
        assertEquals("start", heard.events.get(0));
        // The progress dialog must show the text passed to its constructor.
        CustomProgressDialog progress = new CustomProgressDialog(activity, "Loading your looks");
        progress.show();
        assertTrue(progress.isShowing());
        assertEquals("Loading your looks", ((TextView) progress.findViewById(R.id.custom_progress_dialog_text)).getText().toString());
    }
}
