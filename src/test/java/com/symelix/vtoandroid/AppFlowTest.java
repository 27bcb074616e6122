/*
 * Tests of the first page, the "Try earrings" and "Browse all" buttons, and the app tour. Each
 * test builds its activity with setup(), which takes it through create, start and resume. It then
 * clicks with performClick and reads the started Intent from the shadow activity, which records
 * the start without launching anything. Permissions are either granted on the shadow application
 * before the click or answered by calling the result callback directly.
 */
package com.symelix.vtoandroid;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import com.symelix.vtoandroid.Activity.AppTourActivity;
import com.symelix.vtoandroid.Activity.NewCapture;
import com.symelix.vtoandroid.Activity.ProductActivity;
import com.symelix.vtoandroid.Activity.SymelixAppFirstPage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start, try earrings, browse all and the app tour. */
@RunWith(RobolectricTestRunner.class)
public class AppFlowTest {

    /**
     * A fresh activity on each call, so no clicks or started intents carry over between tests.
     */
    private SymelixAppFirstPage firstPage() {
        return Robolectric.buildActivity(SymelixAppFirstPage.class).setup().get();
    }

    @Test
    public void startShowsTheFirstPageLinesAndButtons() {
        SymelixAppFirstPage page = firstPage();
        // Expected lines are read from the same string array, so changing the wording in resources
        // does not break the test.
        String[] lines = page.getResources().getStringArray(R.array.firstpagestrings);
        assertEquals(lines[0], ((TextView) page.findViewById(R.id.firstpagetv1)).getText().toString());
        assertEquals(lines[1], ((TextView) page.findViewById(R.id.firstpagetv2)).getText().toString());
        assertEquals(lines[2], ((TextView) page.findViewById(R.id.firstpagetv3)).getText().toString());
        assertEquals("Try earrings", ((TextView) page.findViewById(R.id.firstpagebutton1)).getText().toString());
        assertEquals("Browse all", ((TextView) page.findViewById(R.id.firstpagebutton2)).getText().toString());
    }

    @Test
    public void tryEarringsWithPermissionAndOneSessionOpensTheTour() {
        Application app = RuntimeEnvironment.getApplication();
        // Granted before the click, so the button starts the next screen at once instead of
        // asking.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        SymelixAppFirstPage page = firstPage();
        page.findViewById(R.id.firstpagebutton1).performClick();
        Intent next = shadowOf(page).getNextStartedActivity();
        assertEquals(AppTourActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void tryEarringsAsksPermissionAndDenialShowsTheMessage() {
        SymelixAppFirstPage page = firstPage();
        page.findViewById(R.id.firstpagebutton1).performClick();
        // The request is made on a fragment's behalf, and the bits above the low byte carry more
        // than the code; masking keeps the low byte, where the fragment's own code 11 sits.
        assertEquals(11, shadowOf(page).getLastRequestedPermission().requestCode & 0xff);
        // Takes the recorded permission request off the queue, so the assertNull below sees only
        // what follows the denial.
        shadowOf(page).getNextStartedActivity(); // the permission dialog
        Fragment fragment = page.getSupportFragmentManager().getFragments().get(0);
        // Camera denied and storage granted: one denial is enough for the toast and for starting
        // nothing.
        fragment.onRequestPermissionsResult(11, new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        assertEquals("Please provide permission to proceed.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(page).getNextStartedActivity());
    }

    @Test
    public void browseAllOpensTheListing() {
        SymelixAppFirstPage page = firstPage();
        page.findViewById(R.id.firstpagebutton2).performClick();
        Intent next = shadowOf(page).getNextStartedActivity();
        assertEquals(ProductActivity.class.getName(), next.getComponent().getClassName());
        // Browse all starts the listing with no extras at all.
        assertNull(next.getExtras());
    }

    @Test
    public void tourReadyOpensCaptureAndSkipCloses() {
        AppTourActivity tour = Robolectric.buildActivity(AppTourActivity.class).setup().get();
        tour.findViewById(R.id.secondpagenextbutton1).performClick();
        assertEquals(NewCapture.class.getName(), shadowOf(tour).getNextStartedActivity().getComponent().getClassName());
        // Ready both opens capture and finishes the tour.
        assertTrue(tour.isFinishing());

        // A second tour, because the first one is already finishing.
        AppTourActivity skipped = Robolectric.buildActivity(AppTourActivity.class).setup().get();
        skipped.findViewById(R.id.secondpageskipbutton2).performClick();
        assertNull(shadowOf(skipped).getNextStartedActivity());
        assertTrue(skipped.isFinishing());
    }
}
