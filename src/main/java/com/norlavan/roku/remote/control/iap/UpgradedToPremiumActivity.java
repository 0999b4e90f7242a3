/*
 * Premium upsell screen that reads an ACTION_KEY extra and wires its buttons to the shared
 * NewIAPManager from RemoteApplication. The close, restore, trial, monthly and one-time buttons
 * each go through that manager. Prices are filled synchronously from cached listing details when
 * billing is ready. Between onStart and onStop the activity is registered on EventBus, and a
 * REMOVE_ADS event closes it. Closing via the close button or back returns the original ACTION_KEY
 * as an OK result.
 */
package com.norlavan.roku.remote.control.iap;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;

import com.android.billingclient.api.SkuDetails;
import com.norlavan.roku.remote.control.R;
import com.norlavan.roku.remote.control.RemoteApplication;
import com.norlavan.roku.remote.control.util.Utils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class UpgradedToPremiumActivity extends AppCompatActivity {


    /**
     * Stays -1 when the intent has no extra. It is echoed back in the result on close or back.
     */
    int mAction = -1;
    /**
     * Filled by loadPriceSync. skuTrial shares its id with the yearly subscription.
     */
    SkuDetails skuTrial, skuOnetime, skuMonthly;

    TextView mTVMonthlyPrice;
    TextView mTVOneTimePrice;
    TextView mTVTrialPrice;
    Button mBtnStartTrial;
    NewIAPManager mIAPManager;

    /**
     * Delivered on the main thread. The isFinishing check avoids a second finish when the screen
     * is already closing.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
     public void onMessageEvent(MessageEvent event) {
        if (event.event.equals(MessageEvent.REMOVE_ADS)) {
            if (!isFinishing()) {
               finish();
                overridePendingTransition(R.anim.stay, R.anim.slide_down);
            }

        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registered only while started, so REMOVE_ADS events posted while stopped do not reach
        // this screen.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Restore with toasts enabled. An upgrade found here closes this screen through the REMOVE_ADS
     * event.
     */
    void doRestoreIAP() {
        RemoteApplication.getInstance().getIAPManager().restorePurchase(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Either the intent or its extras may be absent, leaving mAction at -1.
        if (getIntent() != null && getIntent().getExtras() != null) {
            mAction = getIntent().getExtras().getInt("ACTION_KEY", -1);
        }
        setContentView(R.layout.activity_upgraded_to_premium);
        FrameLayout btnClose = findViewById(R.id.btn_close);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same result and animation as onBackPressed.
                Intent intent = new Intent();
                intent.putExtra("ACTION_KEY", mAction);
                setResult(RESULT_OK, intent);
                finish();
                overridePendingTransition(R.anim.stay, R.anim.slide_down);
            }
        });
        AppCompatButton btnRestore = findViewById(R.id.btn_restore);
        btnRestore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doRestoreIAP();

            }
        });

        mTVTrialPrice = findViewById(R.id.tvTrialPrice);
        mTVTrialPrice.setText("");
        // The yearly button starts the trial subscription named by getTrialSubID.
        mBtnStartTrial = findViewById(R.id.btn_yearlySub);
        mBtnStartTrial.setText(getString(R.string.start_free_trial));
        mBtnStartTrial.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mIAPManager.subscribe(UpgradedToPremiumActivity.this, mIAPManager.getTrialSubID());
            }
        });

        ViewGroup sub_button_layout = findViewById(R.id.rlMonthly);
        sub_button_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                mIAPManager.subscribe(UpgradedToPremiumActivity.this,"sub.monthly");


            }
        });
        mTVMonthlyPrice = findViewById(R.id.tvMonthlyPrice);

        ViewGroup oneTime_button_layout = findViewById(R.id.rlOnetime);
        oneTime_button_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                mIAPManager.purchase(UpgradedToPremiumActivity.this,"onenoads");


            }
        });

        mTVOneTimePrice = findViewById(R.id.tvOnetimePrice);
        // The click listeners above read mIAPManager only when clicked, after this assignment.
        mIAPManager = RemoteApplication.getInstance().getIAPManager();
        // When billing is not ready, prices stay empty and a toast is shown instead.
        if (mIAPManager.isReadyToPurchase()) {
            loadPriceSync();
        } else {
            Toast.makeText(UpgradedToPremiumActivity.this, "IAP isn't supported", Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Reads listing details the processor already holds, without waiting. If any of the three is
     * null, both purchase layouts are hidden and the toast text depends on connectivity.
     */
    public void loadPriceSync() {
        skuOnetime = mIAPManager.getBillingProcessor().getPurchaseListingDetails("onenoads");
        skuMonthly = mIAPManager.getBillingProcessor().getSubscriptionListingDetails("sub.monthly");
        skuTrial = mIAPManager.getBillingProcessor().getSubscriptionListingDetails(mIAPManager.getTrialSubID());

        if (skuTrial == null || skuOnetime == null || skuMonthly == null) {
            ViewGroup linearLayoutInfo = findViewById(R.id.layout_purchase_info);
            ViewGroup layoutTrialPurchase = findViewById(R.id.layout_trial_info);
            linearLayoutInfo.setVisibility(View.GONE);
            layoutTrialPurchase.setVisibility(View.GONE);
            if (!Utils.isConnected()) {
                Toast.makeText(this, "Please check your internet connection", Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(this, "In app purchase is not ready. Please try later !", Toast.LENGTH_LONG).show();
            }
            return;
        }

        // For example, a price of "$9.99" and a trial type of "year" give "Then $9.99 per year".
        if ((skuTrial != null) && (skuTrial.getPrice() != null)) {
            String freeTrialPriceText = String.format("Then %s per %s",skuTrial.getPrice(),mIAPManager.getTrialSubType());
            mTVTrialPrice.setText(freeTrialPriceText);
        }


        if (skuMonthly != null && skuMonthly.getPrice() != null) {
            mTVMonthlyPrice.setText(skuMonthly.getPrice());
        }


        if (skuOnetime != null && skuOnetime.getPrice() != null)
            mTVOneTimePrice.setText(skuOnetime.getPrice());


    }

    /**
     * The result is set before finishing so the caller receives ACTION_KEY.
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        intent.putExtra("ACTION_KEY", mAction);
        setResult(RESULT_OK, intent);
        finish();
        overridePendingTransition(R.anim.stay, R.anim.slide_down);
        super.onBackPressed();

    }

    /**
     * Only logs and delegates. Purchase outcomes arrive through the NewIAPManager callbacks
     * instead.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("text", "onActivityResult_Sub" + requestCode);
        super.onActivityResult(requestCode, resultCode, data);
    }
}
