package com.pridalia.vto.opengl;

import com.pridalia.vto.util.VTOConstants;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.opengl.Matrix;
import android.os.AsyncTask;
import android.util.AttributeSet;

import com.pridalia.vto.async.RetrofitCSSHandler;
import com.pridalia.vto.model.WebSessionMatrices;
import com.pridalia.vto.util.VTOLogger;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Adds two-step earring placement and ear hit-testing on top of the texture view; mIndex picks the
 * head frame, 0 and 14 for the sides and 7 for the middle.
 */
public class CardSetRenderView extends VTOTextureView {
    protected static boolean shouldAutoCenter = false;
    protected boolean placingLeft = false;
    protected boolean placingRight = false;
    protected boolean includePlacingState = true;

    public CardSetRenderView(Context context, AttributeSet attrs){
        super(context, attrs);
        // Static flags are shared by every instance, so building this view also switches
        // ModelFactory to card models for the whole process.
        CardSetRenderView.setShouldAutoCenter(true);
        ModelFactory.useCards = true;
        this.resetState();
    }

    /**
     * Returns the value of {@link CardSetRenderView#shouldAutoCenter},
     * if we should try to auto center the model over the user's face.
     */
    public static boolean getShouldAutoCenter() {
        return CardSetRenderView.shouldAutoCenter;
    }

    /**
     * {@link CardSetRenderView#shouldAutoCenter} to set.
     */
    public static void setShouldAutoCenter(final boolean autoCenter) {
        CardSetRenderView.shouldAutoCenter = autoCenter;
    }

    /**
     * Set the renderer update for the earing location updates
     * @param callback Callback to call for the sake of earring placement updated
     */
    public void setEarringUpdateCallback(
            final IEarringLocationUpdated callback
    ) {
        // Cast the shared renderer to a card renderer
        VTOCardRenderer render = (VTOCardRenderer) VTOCardRenderer.sharedRenderer();

        // Assign the callback
        render.setEarringLocationUpdater(callback);
    }

    private void resetState() {
        this.placed = false;
        // Frame 7 is the front view, matching the session thumbnail.
        VTORenderer.sharedRenderer().mIndex = 7;
        this.stripZoom = 1f;
        this.placingEarrings = false;
        this.placingLeft = false;
        this.placingRight = false;
    }

    /**
     * Opens the browser only after the upload succeeds; a failure is only logged and nothing is
     * shown to the user.
     */
    public void launchWebSession(final Activity launchingActivity, final String sessionID, final String lensID) {
        VTOCardSet cardSet = (VTOCardSet) this.getGlasses();
        VTOGLSession session = VTOGLSession.getCurrentVTOGLSession();
        WebSessionMatrices data = cardSet.sessionDataForWeb(session);
        RetrofitCSSHandler cssHandler = new RetrofitCSSHandler();

        cssHandler.handler.uploadCSS(data, sessionID, new Callback<Response>() {
            @Override
            public void success(Response result, Response response) {
                Intent launch = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format("%s/%s/%s/", VTOConstants.endpoint("http://203.0.113.10"), sessionID, lensID)));
                launchingActivity.startActivity(launch);
            }

            @Override
            public void failure(RetrofitError error) {
                VTOLogger.log("CardSetRenderView", error.getMessage());
            }
        });
    }

    /**
     * Each call moves one step: left, then right, then finish and reset; any other combination of
     * flags does nothing.
     */
    public void placeEarrings() {
        if (!this.placingLeft && !this.placingRight) {
            this.placeLeftEarring();
        } else if (this.placingLeft && !this.placingRight) {
            this.placeRightEarring();
        } else if (this.placingLeft && this.placingRight) {
           this.finishPlacing();
        }
    }

    private void placeLeftEarring() {
        this.placingEarrings = true;
        if (this.includePlacingState) {
            this.placed = false; // set the placed to false if we should worry about placing the point
        } else {
            this.placed = true; // if the ear piercing stuff does not matter, lets move forward
        }

        // Frame 0 is the side view used for the left ear, zoomed 1.8 times so the ear can be
        // tapped.
        VTORenderer.sharedRenderer().mIndex = 0;
        this.stripZoom = 1.8f;
        VTORenderer.sharedRenderer().resume(false);
        this.placingLeft = true;
    }

    /**
     * Called to place the right earring
     */
    private void placeRightEarring() {
        // Should we check if the person is placing them?
        if (this.includePlacingState) { // if we are thinking about the placement of the earrings
            this.placed = false;
        } else { // if not lets move forward
            this.placed = true;
        }
       
        // Frame 14 is the opposite side view, for the right ear.
        VTORenderer.sharedRenderer().mIndex = 14;
        this.stripZoom = 1.8f;
        VTORenderer.sharedRenderer().resume(false);
        this.placingRight = true;
    }

    private void finishPlacing() {
        // Reset the state
        this.resetState();

        // Resume the renderer so we initiate the rendering over the screen
        VTORenderer.sharedRenderer().resume(false);
    }

    /**
     * Lets the user know that both earrings are placed
     * @return True if both earrings are placed on the person's face
     */
    public boolean areBothEarringsPlaced() {
        // Check if both of the earrings are placed
        return this.placingLeft && this.placingRight;
    }

    /**
     * Gets the touch radius of the earrings
     * @return Returns the radius for the user
     */
    public float getEarringTouchRadius() {
        VTOCardSet cardSet = (VTOCardSet) this.getGlasses();

        // Return the radius while getting the card set
        return cardSet.getTouchRadius();
    }

    /**
     * Sets the touch radius of the earrings
     * @param paramRadius Radius to set for the earring radius touch
     */
    public void setEarringTouchRadius(float paramRadius) {
        VTOCardSet cardSet = (VTOCardSet) this.getGlasses();

        // Set the radius on the card set
        cardSet.setTouchRadius(paramRadius);
    }

    @Override
    protected boolean shouldStartAdjusting(float x, float y) {
        // Frames 6 to 8 are treated as front views with neither ear hit-testable, frame 9 falls
        // into no branch, 0 to 4 test the left ear and 10 to 14 the right.
        int index = VTORenderer.sharedRenderer().mIndex;
        boolean bShouldAdjust = false;
        VTOGLSession head = VTOGLSession.getCurrentVTOGLSession();
        float cardRad; // our radius

        // check here if it's null and loaded. if not return false
        if (head == null || head.isLoaded() == false) {
            return bShouldAdjust;
        }

        //check if it is nil
        VTOCardSet cardSet = (VTOCardSet) this.getGlasses();

        if(cardSet == null){
            return bShouldAdjust;
        }

        cardRad = cardSet.getTouchRadius();

        // we set the radius for the card, if card radius is 0 we skip the check
        if (cardRad == 0) {
            return bShouldAdjust;
        }

        // lets get the matrix for the head
        float[] bounds = head.headMatrix(index);
        float[] modelViewProjectionMatrix = new float[16];
        float[] projectionMatrix = head.getProjectionMatrix();

        RDRect rect = new RDRect();
        //make a standard card box
        RDBox card = new RDBox();
        card.min.x = -cardRad;  card.min.y = -cardRad;  card.min.z = -cardRad;
        card.max.x = cardRad;   card.max.y = cardRad;   card.max.z = cardRad;

        // the middle frames can't be adjusted
        if (index < 9 && index > 5) {
            // At index 5 or 9 the rect stays empty, so the fuzzed rect has size zero and the touch
            // test comes out false.
            return bShouldAdjust;
        }else if (index > 9){ // we are on right
            // model-view-projection of the right ear
            Matrix.multiplyMM( modelViewProjectionMatrix, 0, bounds, 0, head.modelMatrixRightEar(cardSet.lookAt), 0);
            // Computes projection times head times ear; the right-hand operand is a copy, since
            // multiplyMM leaves the result undefined when it overlaps an input.
            Matrix.multiplyMM( modelViewProjectionMatrix, 0, projectionMatrix, 0, modelViewProjectionMatrix.clone(), 0);

            // get the bounding box
            rect = RDRect.boundingRect(modelViewProjectionMatrix, card);

        } else if (index < 5){ // we are on the left
            // model-view-projection of the left ear
            Matrix.multiplyMM( modelViewProjectionMatrix, 0, bounds, 0, head.modelMatrixLeftEar(cardSet.lookAt), 0);
            Matrix.multiplyMM( modelViewProjectionMatrix, 0, projectionMatrix, 0, modelViewProjectionMatrix.clone(), 0);

            // get the bounding box
            rect = RDRect.boundingRect(modelViewProjectionMatrix, card);
        }

        // make the bounding box bigger
        final float FUZZ = 0.3f;
        // Grows the rect by 30% of its size on each side; a 0.1-wide box at x 0.5 becomes 0.16
        // wide starting at 0.47.
        RDRect extendedRect = new RDRect(rect.origin.x - rect.size.width*FUZZ,
                rect.origin.y-rect.size.height*FUZZ,
                rect.size.width*(1+2*FUZZ),
                rect.size.height*(1+2*FUZZ));


        // make the check normalized with flipped y
        RDPoint touchPoint = new RDPoint(x,y);
        RDRect rendRect = ((VTOCardRenderer)VTOCardRenderer.sharedRenderer()).renderedRegion;
        // Turns pixels into 0 to 1 with y pointing up, e.g. a tap at 300 on a 1000-high view gives
        // y 0.7.
        touchPoint.x /= this.getWidth();
        touchPoint.y = 1.0f - (touchPoint.y/this.getHeight());

        // When zoomed, maps the view fraction into the rendered region so it matches the projected
        // rect's coordinates.
        if(this.stripZoom!=1.0f) {
            touchPoint.x = touchPoint.x * rendRect.size.width + rendRect.origin.x;
            touchPoint.y = touchPoint.y * rendRect.size.height + rendRect.origin.y;

        }

        // if it is inside the frame, we adjust
        return RDRect.contains(touchPoint, extendedRect);
    }

    /**
     * Gets the location on the screen of the right earring
     * @return A 2D location on the screen of the floats
     */
    public float[] getScreenLocationRightEarring() {
        // Assign the point to the location in the floating point
        float[] point = new float[2];
        int index = VTORenderer.sharedRenderer().mIndex;

        //check if it is nil
        VTOCardSet cardSet = (VTOCardSet) this.getGlasses();

        // Check if the card could not be created
        if(cardSet == null){
            return null;
        }

        VTOGLSession head = VTOGLSession.getCurrentVTOGLSession();

        if(head == null) {
            return null;
        }

        float[] bounds = head.headMatrix(index);
        float[] modelViewProjectionMatrix = new float[16];
        float[] projectionMatrix = head.getProjectionMatrix();

        RDRect rect;
        //make a standard card box
        RDBox card = new RDBox();
        // A zero-size box turns the bounding rect into the projected ear point itself.
        card.max = new RDPoint(0,0,0);
        card.min = new RDPoint(0,0,0);

        Matrix.multiplyMM( modelViewProjectionMatrix, 0, bounds, 0, head.modelMatrixRightEar(cardSet.lookAt), 0);
        Matrix.multiplyMM( modelViewProjectionMatrix, 0, projectionMatrix, 0, modelViewProjectionMatrix.clone(), 0);

        // get the bounding box
        rect = RDRect.boundingRect(modelViewProjectionMatrix, card);

        //Take the coordinates and get the screen coodinates here
        point[0] = rect.origin.x;
        point[1] = rect.origin.y;

        // Normalize the point
        RDRect rendRect = ((VTOCardRenderer) VTORenderer.sharedRenderer()).getRenderedRegion();
        // Reverses the normalization in shouldStartAdjusting, going from the rendered region back
        // to view pixels with y flipped down.
        point[0] = (point[0] - rendRect.origin.x) / rendRect.size.width;
        point[1] = 1.0f - ((point[1] - rendRect.origin.y) / rendRect.size.height);

        // Get the point in relation to the width and height
        point[0] *= this.getWidth();
        point[1] *= this.getHeight();

        // Return the point back for the point
        return point;
    }

    /**
     * Retrieves the earring location on the screen
     * @return A 2D location on the screen of the floats
     */
    public float[] getScreenLocationLeftEarring() {
        // Assign the point to the location in the floating point
        float[] point = new float[2];
        int index = VTORenderer.sharedRenderer().mIndex;

        //check if it is nil
        VTOCardSet cardSet = (VTOCardSet) this.getGlasses();

        // Check if the card set could not be created
        if(cardSet == null){
            return null;
        }

        // Get the live session for the user
        VTOGLSession head = VTOGLSession.getCurrentVTOGLSession();

        // Check if the head for the the object is valid
        if(head == null) {
            return null;
        }

        // Create the model view projection matrix
        float[] bounds = head.headMatrix(index);
        float[] modelViewProjectionMatrix = new float[16];
        float[] projectionMatrix = head.getProjectionMatrix();
        RDRect rect;

        //make a standard card box
        RDBox card = new RDBox();
        card.max = new RDPoint(0, 0, 0);
        card.min = new RDPoint(0, 0, 0);

        // Transform the point
        Matrix.multiplyMM( modelViewProjectionMatrix, 0, bounds, 0, head.modelMatrixLeftEar(cardSet.lookAt), 0);
        Matrix.multiplyMM( modelViewProjectionMatrix, 0, projectionMatrix, 0, modelViewProjectionMatrix.clone(), 0);

        // Get the bounding box
        rect = RDRect.boundingRect(modelViewProjectionMatrix, card);

        //Take the coordinates and get the screen coodinates here
        point[0] = rect.origin.x;
        point[1] = rect.origin.y;

        // Normalize the point
        RDRect rendRect = ((VTOCardRenderer)VTORenderer.sharedRenderer()).getRenderedRegion();
        point[0] = (point[0] - rendRect.origin.x) / rendRect.size.width;
        point[1] = 1.0f - ((point[1] - rendRect.origin.y) / rendRect.size.height);

        // Get the point in relation to the width and height
        point[0] *= this.getWidth();
        point[1] *= this.getHeight();

        // Return the point back for the point
        return point;
    }

    /**
     * If the state for the placing of the filters in order to get the earring adjustments. This makes it so we can adjust it
     * @param placementState True if we care about the placement of the earrings for the session
     */
    public void includeEarringPlacementState(final boolean placementState) {
        this.includePlacingState = placementState;
    }

    @Override
    public void setPaths(String occModel, String wfFolder) {
        // Retries every 250 ms until the GL session loads, with no limit, so a session that never
        // loads keeps polling.
        VTOGLSession session = VTOGLSession.getCurrentVTOGLSession();
        if(session != null && session.isLoaded()) {
            super.setPaths(occModel, wfFolder);
        }else{
            // if we are not current, wait a bit and call this again
            new AsyncTask<Void, Void, Void>() {

                @Override
                protected Void doInBackground(Void... voids) {
                    try {
                        Thread.sleep(250);
                    } catch (InterruptedException e) {
                        VTOLogger.log("RenderView", e.getMessage());
                    }
                    return null;
                }
                @Override
                protected void onPostExecute(Void result) {
                    super.onPostExecute(result);
                    //call method again
                    setPaths(occModel, wfFolder);
                }
            }.execute();
        }
    }

    /**
     * Checks for the validity of the earring session here
     * @return true if the earrings are loaded
     */
    public boolean isSessionReadyWithEarrings() {
        return this.getGlasses() != null;
    }
}
