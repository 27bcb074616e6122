package com.symelix.vtoandroid.Activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.symelix.vtoandroid.Adapter.EarringListAdapter;
import com.symelix.vtoandroid.Fragments.SessionFragment;
import com.symelix.vtoandroid.Models.VTOEarringModel.ProductList;
import com.symelix.vtoandroid.R;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Earring placement on a session: SessionFragment above, the earring picker below it.
 */
public class SessionActivity extends ActionBarActivity implements SessionFragment.EarringSelectedInterface {

    SessionFragment sessionFragment;
    RecyclerView earringList;

    // newCapture: the session was just captured, so its "prev" entry point goes to the fragment.
    static Intent getSessionIntent(Activity activity, String sessionId, boolean newCapture) {
        // The "prev" extra that onCreate reads is not set here. Callers add it to the returned
        // intent, or it reads as null.
        Intent intent = new Intent(activity, SessionActivity.class);
        intent.putExtra("session", sessionId);
        intent.putExtra("newCapture", newCapture);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_session);
        getSupportActionBar().hide();

        String sessionId = getIntent().getStringExtra("session");
        // The "prev" entry point is passed only for a session that was just captured.
        sessionFragment = getIntent().getBooleanExtra("newCapture", false)
                ? SessionFragment.getInstance(sessionId, getIntent().getStringExtra("prev"))
                : SessionFragment.getInstance(sessionId);
        // Must be set before the fragment's view is created.
        sessionFragment.setEarringSelectedCallback(this);
        getSupportFragmentManager().beginTransaction().add(R.id.session_container, sessionFragment).commit();

        earringList = (RecyclerView) findViewById(R.id.earring_list);
        earringList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        MainApplication.get(this).getEarringsService().listProducts(new Callback<ProductList>() {
            @Override
            public void success(ProductList productList, Response response) {
                earringList.setAdapter(new EarringListAdapter(SessionActivity.this, productList.products));
            }

            @Override
            public void failure(RetrofitError error) {
            }
        });
    }

    // Called by EarringListAdapter when an earring is picked.
    public void setCurrentlySelectedEarrings(String product) {
        sessionFragment.setCurrentEarrings(product);
    }

    @Override
    public void earringsSelected() {
        // Nothing more to do here: the fragment has already set the earrings on its session view.
    }
}
