/*
 * Drives the main connect screen of a VPN client. It mirrors a Firestore servers collection into a
 * local Realm store and an in-memory list of active servers, picks a random server not marked as
 * failed, and starts a VPN profile for it through a permissions activity. onCreate starts the
 * server listener before any view exists. onCreateView builds the VPNConnector whose updates drive
 * updateUI, and onViewCreated wires the clicks and listens on a Firestore constants document that
 * switches ads, a support-contact mode and the password field. A locally broadcast error marks the
 * current server as failed and retries another one; when none is left, the failed flags are reset.
 * State is shared through the static binding, serverList and the UserPreferences cache.
 */
package app.welveria.update;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.databinding.DataBindingUtil;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import app.welveria.ConnectionEditorActivity;
import app.welveria.R;
import app.welveria.VpnProfile;
import app.welveria.api.GrantPermissionsActivity;
import app.welveria.core.FragCache;
import app.welveria.core.OpenVpnService;
import app.welveria.core.ProfileManager;
import app.welveria.core.VPNConnector;
import app.welveria.databinding.FragmentConnectLiteBinding;
import app.welveria.fragments.FeedbackFragment;
import app.welveria.models.Server;
import app.welveria.update.models.ApiResponse;
import app.welveria.update.network.RestClient;
import app.welveria.update.utils.AnalyticsUtil;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.FirebaseFirestoreSettings;
import com.google.firebase.firestore.QuerySnapshot;

import io.realm.Realm;
import io.realm.RealmResults;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Random;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Implements OnClickListener itself, so the connect button, the overlay and the password toggle
 * all meet in one switch in onClick.
 */
public class ConnectFragment extends Fragment implements View.OnClickListener {

    /**
     * Holds the latest expiry request; each call to GetExpiry replaces it with a new call.
     */
    Call<ApiResponse> apiCall;
    private Context mContext = null;
    private String mServerName = null;
    private String mServerIp = null;
    private String mUserName = null;
    private String mPassword = null;
    private int mServerPosition = 0;
    /**
     * The server most recently handed to handleNewVPNEntry or freeConnectivity;
     * RemoveServerAndReconnect matches its FbID to flag it as failed.
     */
    private Server currentServer;
    protected Server selectedServer;
    /**
     * isConnected picks the connect or disconnect branch in onClick and becomes true only when
     * state 5 is seen in updateUI or onResume. isConnecting lets a tap on the overlay or the
     * password toggle cancel a pending attempt.
     */
    private boolean isConnected = false, isConnecting = false;
    private Boolean mIsActive = false;
    private int mDaysLeft = 0;
    private String mUserNameFireBase = null;
    private String mPasswordFireBase = null;
    private String mUUID = null;
    /**
     * Opened in onCreate before getServers runs, because the snapshot listener and
     * selectRandomServer read and write it.
     */
    private Realm onionDB;
    public static final String TAG = "ConnectFragment";
    private AdView adView;
    private AdRequest adRequest;
    private InterstitialAd interstitialAd;
    /**
     * getServers checks this after each snapshot: when set, it connects to a random server and
     * then clears it.
     */
    private boolean connectAfterLoading;
    private UserPreferences cache;
    private AnalyticsUtil analyticsUtil;

    public static ConnectFragment newInstance() {
        return new ConnectFragment();
    }

    /**
     * The banner and interstitial views below are created with these two unit IDs.
     */
    final private static String ACTUAL_BANNER_UNIT_ID = "YOUR_BANNER_AD_UNIT_ID";
    final private static String ACTUAL_INTERSTITIAL_UNIT_ID = "YOUR_INTERSTITIAL_AD_UNIT_ID";
    final private static String TEST_BANNER_UNIT_ID = "ca-app-pub-3940256099942544/6300978111";
    final private static String TEST_INTERSTITIAL_UNIT_ID = "ca-app-pub-3940256099942544/1033173712";



    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        onionDB = Realm.getDefaultInstance();
        // Disk persistence is turned off, so the Realm rows are what keep servers between
        // launches; selectRandomServer falls back to them when the in-memory list is empty.
        FirebaseFirestoreSettings settings = new FirebaseFirestoreSettings.Builder()
                .setPersistenceEnabled(false)
                .build();
        rootRef = FirebaseFirestore.getInstance();
        try {
            rootRef.setFirestoreSettings(settings);
        } catch (IllegalStateException e) {
            // A fragment made again finds the shared instance in use, with these settings applied.
        }
        connectAfterLoading = false;
        // Kept for the toasts shown from click handlers and retry paths.
        ctx = getActivity();
        // Runs here, before the view exists, so the server list can start arriving while the
        // layout is still being built.
        getServers();
    }

    /**
     * Builds one request that is reused for every load. The listener reloads the ad when it
     * closes, so a fresh ad can be ready for the next connection.
     */
    private void loadInterstitialAd() {

        adRequest = new AdRequest.Builder().build();

        interstitialAd = new InterstitialAd(getContext());
        interstitialAd.setAdUnitId(ACTUAL_INTERSTITIAL_UNIT_ID);

        interstitialAd.loadAd(adRequest);
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
            }

            @Override
            public void onAdOpened() {
            }

            @Override
            public void onAdClicked() {
            }

            @Override
            public void onAdLeftApplication() {
            }

            @Override
            public void onAdClosed() {
                // Load the next interstitial once this one is closed.
                interstitialAd.loadAd(adRequest);
            }
        });
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The context comes from the parent container, so the fragment has to be inflated into
        // one.
        mContext = container.getContext();
        cache = UserPreferences.getInstance(getActivity());
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
        analyticsUtil = new AnalyticsUtil(firebaseAnalytics);
        // updateUI receives each service update through this anonymous connector; onDestroyView
        // unbinds it.
        mConn = new VPNConnector(getActivity(), false) {
            @Override
            public void onUpdate(OpenVpnService service) {
                updateUI(service);
            }
        };
        mBinding = DataBindingUtil.inflate(inflater, R.layout.fragment_connect_lite, container, false);

        // perf_show_ads is written by getConstants, so on a first launch it reads false until the
        // constants document arrives and ads appear on a later view creation. In ads mode the
        // password controls are hidden because freeConnectivity uses credentials supplied with the
        // server.
        if (cache.getBoolean("perf_show_ads", false)) {
            adView = new AdView(getActivity());
            adView.setAdSize(AdSize.MEDIUM_RECTANGLE);
            adView.setAdUnitId(ACTUAL_BANNER_UNIT_ID);
            mBinding.llAddView.addView(adView);
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
            loadInterstitialAd();
            mBinding.editPassword.setVisibility(View.INVISIBLE);
            mBinding.ibPassword.setVisibility(View.INVISIBLE);
        }
        return mBinding.getRoot();
    }

    /**
     * Called for every service update. The speed labels are refreshed on each call, but the status
     * text changes only when the state differs from mConnectionState.
     */
    protected void updateUI(OpenVpnService service) {
        int currentState = service.getConnectionState();
        service.startActiveDialog(getActivity());
        String upload = "↑0 kb/s", download = "↓0 kb/s";

        // Real rates are shown only in state 5; in any other state both labels read zero.
        if (service.getConnectionState() == 5) {
            download = mConn.getDownloadSummary();
            upload = mConn.getUploadSummary();
        }
        mBinding.speedtextd.setText(download);
        mBinding.speedtextu.setText(upload);

        if (mConnectionState != currentState) {
            // State 6 resets the button and status through disconnected and clears isConnected.
            if (currentState == 6) {
                long duration = 0;
                if (service.startTime != null) {
                    long start = service.startTime.getTime();
                    duration = (Calendar.getInstance().getTimeInMillis() - start) / 1000;
                }
                disconnected();
                isConnected = false;
            } else if (currentState == 5) {
                // Each transition into state 5 fetches the expiry date again, using the text of
                // the password field as the lookup value.
                GetExpiry();
                connected();
                hideLoading();
                isConnected = true;
            } else if (currentState == 4) {
                isConnecting = true;
                mBinding.tvStatus.setTextColor(getResources().getColor(R.color.colorAppBlack));
                mBinding.tvStatus.setText(getString(R.string.connecting, cache.getString("pre_server_name", "")));
            } else if (currentState == 1) {
                mBinding.tvStatus.setTextColor(getResources().getColor(R.color.colorAppBlack));
                mBinding.tvStatus.setText(getString(R.string.authentication));
            } else if (currentState == 3) {
                mBinding.tvStatus.setTextColor(getResources().getColor(R.color.colorGreen));
                mBinding.tvStatus.setText(getString(R.string.authenticated));
            }
            // Recording the state stops repeated updates with the same state from redrawing the
            // status or firing GetExpiry and the interstitial again.
            mConnectionState = currentState;
        }
    }

    private void connecting() {
        try {
            mBinding.btnConnectDisconnect.setText("Connecting...");
            isConnecting = true;
            UserPreferences.getInstance(getActivity()).saveBoolean("pre_is_connected", isConnected);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Switches the screen to its connected look and locks the password field. The try block keeps
     * any failure here, such as an interstitial that was never created because ads were enabled
     * after the view was built, from reaching updateUI.
     */
    private void connected() {
        try {
            hideLoading();
            mBinding.tvStatus.setText(getString(R.string.state_connected_to, cache.getString("pre_server_name", "")));
            mBinding.tvStatus.setTextColor(getResources().getColor(R.color.colorGreen));
            mBinding.tvStatus.setTypeface(mBinding.tvStatus.getTypeface(), Typeface.BOLD);
            mBinding.editPassword.setEnabled(false);
            mBinding.ibPassword.setEnabled(false);
            mBinding.btnConnectDisconnect.setText(R.string.disconnect);
            mBinding.btnConnectDisconnect.setBackgroundColor(getResources().getColor(R.color.colorRed));

            if (cache.getBoolean("perf_show_ads", false)) {
                // Shows the ad when it is loaded or still loading, then starts a load for the next
                // connection.
                if (interstitialAd.isLoaded() || interstitialAd.isLoading()) {
                    interstitialAd.show();
                }
                interstitialAd.loadAd(adRequest);
            }

            isConnecting = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Restores the idle look and unlocks the password field, so a new value can be typed before
     * the next attempt.
     */
    private void disconnected() {
        try {
            mBinding.tvStatus.setText("Disconnected");
            mBinding.tvStatus.setTextColor(Color.RED);
            mBinding.btnConnectDisconnect.setText("Connect");
            mBinding.btnConnectDisconnect.setBackgroundColor(getResources().getColor(R.color.colorBlue));
            mBinding.editPassword.setEnabled(true);
            mBinding.ibPassword.setEnabled(true);
            isConnecting = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing until the connector is bound to the service.
     */
    protected void disconnectVPN() {
        if (mConn == null || mConn.service == null)
            return;
        mConn.service.stopVPN();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        errorReceiver = new ErrorReceiver();
        prefsManager = UserPreferences.getInstance(getActivity());
        mBinding.btnConnectDisconnect.setOnClickListener(this);
        mBinding.overlay.setOnClickListener(this);
        // Prefills the field with the value saved on the last connection; onClick stores the same
        // text under three keys.
        mBinding.editPassword.setText(cache.getString("pre_user_name_firebase", ""));

        mBinding.ibPassword.setOnClickListener(this);

        // Shows the expiry date cached by GetExpiry; a missing or empty value clears the label.
        String expiryDate = cache.getString("pre_expiry_date", "");
        if(expiryDate != null && !expiryDate.equals("")) {
            mBinding.expiryview.setText("Expiry Date: " + expiryDate);
        } else {
            mBinding.expiryview.setText("");
        }
        if (!isNetworkConnected()) {
            mBinding.ivNetwork.setBackgroundResource(R.drawable.net_disconnected);
        } else {
            mBinding.ivNetwork.setBackgroundResource(R.drawable.net_connected);
        }

        // pref_allow_connect turns the main button into a support-contact button. This reads the
        // last saved value, and getConstants updates it live.
        if(cache.getBoolean("pref_allow_connect", false))
            mBinding.btnConnectDisconnect.setText(getResources().getString(R.string.contactUs));
        else
            mBinding.btnConnectDisconnect.setText(getResources().getString(R.string.connect));
        // Registered on every view creation, and each listener writes to the static binding.
        getConstants();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mUUID = UserPreferences.getInstance(getActivity()).getString("pre_uuid", "");
        mPassword = UserPreferences.getInstance(getActivity()).getString("pre_password", "");
        // Filled from ANDROID_ID here, but handleNewVPNEntry overwrites it with the stored
        // pre_device_id value.
        mDeviceId = android.provider.Settings.Secure.getString(getActivity().getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
        mServerName = UserPreferences.getInstance(getActivity()).getString("pre_server_name", "");
    }

    protected final static String SERVERS_REF = "Servers";
    protected FirebaseFirestore rootRef;
    /**
     * Active servers from the latest snapshot, or detached copies of the Realm rows when
     * selectRandomServer refills it. Connection-failed flags are kept only on these in-memory
     * objects.
     */
    List<Server> serverList = new ArrayList<>();
    Context ctx;

    /**
     * The request runs asynchronously, and Retrofit on Android delivers the callback on the main
     * thread, so the label can be set directly. A failure is ignored and the label keeps its
     * cached value. A successful response with no expiry clears the label and stores null, which
     * onViewCreated treats as empty.
     */
    public void GetExpiry() {
        isExpiryPopulated = true;
        apiCall = RestClient.getInstance().getApiServices()
                .requestForLoginAPI(mBinding.editPassword.getText().toString());
        apiCall.enqueue(new retrofit2.Callback<ApiResponse>() {
            @Override
            public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                if (response.isSuccessful()) {
                    ApiResponse details = response.body();
                    if (details.getExpiry_date() != null) {
                        mBinding.expiryview.setText("Expiry Date: " + details.getExpiry_date());
                    } else {
                        mBinding.expiryview.setText("");
                    }
                    cache.saveString("pre_expiry_date", details.getExpiry_date());
                }
            }

            @Override
            public void onFailure(Call<ApiResponse> call, Throwable t) {
            }
        });
    }

    /**
     * The progress dialog appears only when Realm holds no servers, so later launches refresh
     * silently from the cached rows.
     */
    private void getServers() {
        if (onionDB.where(Server.class).count() == 0) {
            Util.showProgressDialog(getActivity(), "Please wait Loading Servers...");
        }
        CollectionReference docRef = rootRef.collection("servers");
        docRef.addSnapshotListener(new EventListener<QuerySnapshot>() {
            @Override
            public void onEvent(@javax.annotation.Nullable QuerySnapshot querySnapshot, @javax.annotation.Nullable FirebaseFirestoreException e) {
                // An error comes without a snapshot: the stored servers stay.
                if (querySnapshot == null) {
                    Util.cancelProgressDialog();
                    return;
                }
                // Profiles are cleared on every snapshot, so handleNewVPNEntry creates them again
                // by name when needed.
                ProfileManager.ClearProfiles();
                // The list is rebuilt from each snapshot, so removed servers leave it.
                serverList.clear();
                // A document with a missing isActive field throws on toString before the
                // transaction begins, and the catch skips only that document.
                for (final DocumentSnapshot documentSnapshot : querySnapshot.getDocuments()) {
                    try {
                        final Server cServer = new Server(
                                String.valueOf(documentSnapshot.getData().get("ServerName")),
                                String.valueOf(documentSnapshot.getData().get("IP")),
                                false,
                                String.valueOf(documentSnapshot.getData().get("IP")),
                                Boolean.valueOf(documentSnapshot.getData().get("isActive").toString()),
                                0,
                                String.valueOf(documentSnapshot.getData().get("UserName")),
                                String.valueOf(documentSnapshot.getData().get("Password")));

                        // One transaction per document. The lookup matches the stored FbID against
                        // the IP, so the IP acts as the record key.
                        onionDB.beginTransaction();
                        Server existingServer = onionDB.where(Server.class).equalTo("FbID", String.valueOf(cServer.getServerIp())).findFirst();
                        if (existingServer != null) {
                            existingServer.setServerIp(cServer.getServerIp());
                            existingServer.setServerNameStr(cServer.getServerNameStr());
                            existingServer.setIsActive(cServer.getIsActive());
                            existingServer.setConnectionFailed(false);
                            existingServer.setPosition(cServer.getPosition());
                            onionDB.copyToRealmOrUpdate(cServer);
                        } else {
                            onionDB.copyToRealm(cServer);
                        }
                        onionDB.commitTransaction();

                        // An inactive server is first written and then deleted in a second
                        // transaction, so it leaves Realm and never enters serverList.
                        if (!cServer.getIsActive()) {
                            onionDB.executeTransaction(new Realm.Transaction() {
                                @Override
                                public void execute(Realm realm) {
                                    Server toDelete = realm.where(Server.class).equalTo("FbID", cServer.getServerIp()).findFirst();
                                    toDelete.deleteFromRealm();
                                }
                            });
                        }

                        if (cServer.getIsActive()) {
                            serverList.add(cServer);
                        }
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                }
                // Prunes stored active rows whose FbID is missing from the new list. For example,
                // with A and B stored and only A in the snapshot, B is deleted. When a snapshot
                // has no active servers this step is skipped and Realm keeps its rows.
                if (serverList != null && serverList.size() > 0) {

                    // Remove stored active servers that are no longer in the fetched list.
                    RealmResults<Server> activeRows = onionDB.where(Server.class).equalTo("IsActive", true).findAll();
                    for (final Server server : activeRows) {
                        boolean take = false;
                        for (final Server m : serverList) {
                            if (server.getFbID().equals(m.getFbID()))
                                take = true;

                        }
                        if (!take)
                            onionDB.executeTransaction(new Realm.Transaction() {
                                @Override
                                public void execute(Realm realm) {
                                    Server toDelete = realm.where(Server.class).equalTo("FbID", server.getFbID()).findFirst();
                                    toDelete.deleteFromRealm();
                                }
                            });
                    }
                }

                // Connects right after the list is rebuilt when a connection was requested while
                // loading.
                if (connectAfterLoading) {
                    Server server = selectRandomServer();

                    if (server != null)
                        handleNewVPNEntry(server);
                    else
                        Util.showToastMsg(getActivity(), "No server available, contact administrator");

                    connectAfterLoading = false;
                }
                // Cancelled after every snapshot, whether or not the dialog was shown.
                Util.cancelProgressDialog();
            }
        });
    }

    /**
     * Listens on Constants/ConnectButton; each change rewrites the ads, support-number and
     * contact-mode preferences and relabels the button. A null snapshot or a missing field throws
     * inside the try, that update is dropped, and the stored preferences stay as they were.
     */
    private void getConstants() {
        CollectionReference constantRef = rootRef.collection("Constants");
        DocumentReference docRef = constantRef.document("ConnectButton");
        docRef.addSnapshotListener(new EventListener<DocumentSnapshot>() {
            @Override
            public void onEvent(@javax.annotation.Nullable DocumentSnapshot documentSnapshot, @javax.annotation.Nullable FirebaseFirestoreException e) {
                try {
                    Boolean showWhatsApp = Boolean.valueOf(documentSnapshot.get("ShowWhatsApp").toString());
                    String supportNumber = documentSnapshot.get("SupportNumber").toString();
                    Boolean showAds = documentSnapshot.getBoolean("ShowAdds");
                    cache.saveBoolean("perf_show_ads", showAds);
                    cache.saveString("pref_support_number", supportNumber);
                    if (showWhatsApp) {
                        cache.saveBoolean("pref_allow_connect", true);
                        mBinding.btnConnectDisconnect.setText(getResources().getString(R.string.contactUs));
                    } else {
                        mBinding.btnConnectDisconnect.setText(getResources().getString(R.string.connect));
                        cache.saveBoolean("pref_allow_connect", false);
                    }
                    // Shows the password controls again when ads are off, undoing what
                    // onCreateView hid in ads mode.
                    if (!showAds) {
                        mBinding.editPassword.setVisibility(View.VISIBLE);
                        mBinding.ibPassword.setVisibility(View.VISIBLE);
                    }
                } catch (Exception e1) {
                }
            }
        });

    }

    /**
     * Returns null when no server is left to try or when anything throws. An empty list is first
     * refilled from the active Realm rows as detached copies, so the failed flags set later do not
     * touch Realm.
     */
    private Server selectRandomServer() {
        int min = 0;
        try {
            if (serverList == null || serverList.size() == 0) {
                serverList = new ArrayList<>();
                RealmResults<Server> activeRows = onionDB.where(Server.class).equalTo("IsActive", true).findAll();
                for (Server m : activeRows) {
                    serverList.add(onionDB.copyFromRealm(m));
                }
            }

            // If every server is flagged as failed, or the list is still empty, execute stays true
            // and null is returned. This keeps the loop below from spinning and keeps nextInt from
            // getting a bound of zero.
            boolean execute = true;
            for (Server server : serverList) {
                if (!server.isConnectionFailed()) {
                    execute = false;
                    break;
                }
            }
            if (execute) {
                return null;
            }
            int maxIndex = serverList.size() - 1;
            Server server = new Server();
            boolean foundFlag = true;
            // Draws indices until it hits a server that has not failed; the check above guarantees
            // one exists. With three servers and index 1 failed, nextInt(3) yields 0 to 2 and a
            // draw of 1 is simply repeated.
            while (foundFlag) {
                int random = new Random().nextInt(maxIndex - min + 1) + min;
                server = serverList.get(random);
                if (server.isConnectionFailed()) {
                    foundFlag = true;
                } else {
                    foundFlag = false;
                }
            }
            return server;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Flags the current server as failed in the list and tries another one. When none is left it
     * resets the flags, shows the disconnected state and stops the VPN, so the next tap starts
     * over with every server.
     */
    private void RemoveServerAndReconnect() {
        for (int i = 0; i < serverList.size(); i++) {
            Server server = serverList.get(i);
            if (currentServer != null && TextUtils.equals(server.getFbID(), currentServer.getFbID())) {
                currentServer.setConnectionFailed(true);
                serverList.set(i, currentServer);
                break;
            }
        }
        Server server = selectRandomServer();
        if (server != null) {
            mServerPosition = server.getPosition();
            mBinding.tvStatus.setTextColor(getResources().getColor(R.color.colorAppBlack));
            mBinding.tvStatus.setText("Connecting...");
            mServerName = server.getServerNameStr();
            if (cache.getBoolean("perf_show_ads", false)) {
                // In ads mode freeConnectivity draws its own server, so the one picked above
                // serves only as the check that a candidate exists.
                freeConnectivity();
            } else {
                handleNewVPNEntry(server);
            }
        } else {
            hideLoading();
            Util.showToastMsg(ctx, getResources().getString(R.string.error_connecting));
            reactiveServers();
            disconnected();
            disconnectVPN();
        }
    }

    /**
     * Clears every failed flag so the next attempt can use the whole list again.
     */
    private void reactiveServers() {
        for (int i = 0; i < serverList.size(); i++) {
            Server server = serverList.get(i);
            server.setConnectionFailed(false);
            serverList.set(i, server);
        }
    }

    protected void showLoading() {
        mBinding.progressbar.setVisibility(View.VISIBLE);
        mBinding.overlay.setVisibility(View.VISIBLE);
    }

    protected void hideLoading() {
        mBinding.progressbar.setVisibility(View.GONE);
        mBinding.overlay.setVisibility(View.GONE);
    }

    /**
     * Registered in onStart and removed in onStop, so error broadcasts are handled only while the
     * fragment is visible.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (getContext() != null) {
            LocalBroadcastManager.getInstance(getContext()).registerReceiver(errorReceiver, new IntentFilter("app.onionvpn.VPN_ERRORS"));
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (getContext() != null) {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(errorReceiver);
        }
    }

    @Override
    public void onResume() {
        // Restores isConnected when the service is already in state 5 while the fragment resumes.
        if (mConn != null && mConn.service != null && mConn.service.getConnectionState() == 5) {
            isConnected = true;
        }
        super.onResume();
        Util.hideSoftKeyboard(getActivity());
    }

    @Override
    public void onPause() {
        super.onPause();
        Util.hideSoftKeyboard(getActivity());

        // Caches the dialog entry text under VPNProfileList, or stores null when no dialog is
        // open.
        if (mDialog != null) {
            FragCache.put("VPNProfileList", "mDialogEntry", mDialogEntry.getText().toString());
            mDialog.dismiss();
            mDialog = null;
        } else {
            FragCache.put("VPNProfileList", "mDialogEntry", null);
        }
    }

    @Override
    public void onDestroyView() {
        // Unbinds the connector before the view is torn down, so no further updateUI calls reach
        // the binding.
        mConn.unbind();
        super.onDestroyView();
    }

    /**
     * The main button checks contact mode first. When not connected, it checks the network and
     * then takes the ads path or the typed-credential path; when connected, it stops the VPN.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnConnectDisconnect: {
                if (cache.getBoolean("pref_allow_connect", false)) {
                    openWhatsapp();
                    return;
                }
                if (!isConnected) {
                    if (!isNetworkConnected()) {
                        Util.showToastMsg(ctx, "Check your internet connection.");
                        return;
                    }
                    if (cache.getBoolean("perf_show_ads", false)) {
                        freeConnectivity();
                    } else {
                        if (!validate()) return;
                        // The same text is saved as user name, password and Firebase name.
                        cache.saveString("pre_user_name", mBinding.editPassword.getText().toString());
                        cache.saveString("pre_password", mBinding.editPassword.getText().toString());
                        cache.saveString("pre_user_name_firebase", mBinding.editPassword.getText().toString());
                        Server server = selectRandomServer();
                        isExpiryPopulated = false;
                        if (server != null) {
                            showLoading();
                            handleNewVPNEntry(server);
                        } else {
                            Util.showToastMsg(ctx, getResources().getString(R.string.error_connecting));
                            // With no usable server, the flags are reset so the next tap can try
                            // every server again.
                            reactiveServers();
                        }
                    }
                } else {
                    isExpiryPopulated = false;
                    disconnectVPN();
                    disconnected();
                }
            }
            break;
            case R.id.ibPassword:
                showHidePassword();
                // falls through: a pending connection is cancelled as with the overlay
            case R.id.overlay: {
                if (isConnecting) {
                    hideLoading();
                    disconnected();
                    disconnectVPN();
                }
            }
            break;
        }
    }

    /**
     * Does nothing without a stored support number. Otherwise it opens a messaging URI that
     * carries that number, and an exception, such as no app handling the scheme, is caught.
     */
    private void openWhatsapp() {
        if(TextUtils.isEmpty(UserPreferences.getInstance(getActivity()).getString("pref_support_number", "")))
            return;
        try {
            String url = "whatsapp://send?phone="
                    + UserPreferences.getInstance(getActivity()).getString("pref_support_number", "");
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(i);
        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    /**
     * Reacts to local error broadcasts. An "Error" message starts a retry on another server, and a
     * "Success" message only hides the loading overlay. The type extra is only logged.
     */
    protected class ErrorReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(TAG, "onReceive: ");
            if ("app.onionvpn.VPN_ERRORS".equals(intent.getAction())) {
                int type = intent.getIntExtra("app.onionvpn.EXTRA_TYPE", 2);
                String s = intent.getStringExtra("com.toofanboss.EXTRA_MESSAGE");
                Log.i(TAG, "onReceive: Handle errors: " + s + " TYPE: " +type);
                switch (s) {
                    case "Error":
                        RemoveServerAndReconnect();
                        break;
                    case "Success":
                        hideLoading();
                        break;
                }

            }
        }
    }

    protected ErrorReceiver errorReceiver;
    protected UserPreferences prefsManager;
    private AlertDialog mDialog;
    private EditText mDialogEntry;
    private VPNConnector mConn;
    private int mServerIcon;
    private int mTotalDays;

    /**
     * Static, so every instance shares it and the most recently inflated view is the one the
     * listeners update.
     */
    public static FragmentConnectLiteBinding mBinding;
    /**
     * Starts at 6, the state whose branch calls disconnected, so an initial update in that state
     * redraws nothing.
     */
    protected int mConnectionState = 6;
    private boolean isDisconnectedByUser = false;
    /**
     * The first tap sets this to true and removes the mask; the next tap masks the field again.
     */
    private boolean isPassword = false;
    private boolean isExpiryPopulated = false;

    /**
     * Lets callers outside the fragment set the network icon.
     */
    public void updateNetworkStatus(boolean status) {
        if (status) {
            mBinding.ivNetwork.setBackgroundResource(R.drawable.net_connected);
        } else {
            mBinding.ivNetwork.setBackgroundResource(R.drawable.net_disconnected);
        }
    }

    /**
     * Runs the ping on a worker thread, and the icon is set on the main thread by posting to the
     * view.
     */
    public void isConnectedPing() throws InterruptedException, IOException {
        // The ping runs off the main thread; only the icon is set there.
        new Thread(() -> {
            int exitValue = 1;
            Runtime runtime = Runtime.getRuntime();
            // Sends one echo request; exit code 0 counts as reachable.
            String ping = "ping -c 1 " + "google.com";

            try {
                // If the command cannot run or is interrupted, exitValue stays 1 and the icon
                // shows disconnected.
                exitValue = runtime.exec(ping).waitFor();
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            final int result = exitValue;
            mBinding.ivNetwork.post(() -> {
                if (result == 0) {
                    mBinding.ivNetwork.setBackgroundResource(R.drawable.net_connected);
                } else {
                    mBinding.ivNetwork.setBackgroundResource(R.drawable.net_disconnected);
                }
            });
        }).start();
    }

    /**
     * Toggles the mask and swaps the icon. Both branches move the cursor back to the end, because
     * changing the transformation method resets the selection.
     */
    private void showHidePassword() {
        isPassword = !isPassword;

        if (!isPassword) {
            mBinding.editPassword.setTransformationMethod(new PasswordTransformationMethod());
            mBinding.ibPassword.setImageResource(R.drawable.ic_visibility);
            mBinding.editPassword.setSelection(mBinding.editPassword.getText().length());

        } else {
            mBinding.editPassword.setTransformationMethod(null);
            mBinding.ibPassword.setImageResource(R.drawable.ic_visibility_off);
            mBinding.editPassword.setSelection(mBinding.editPassword.getText().length());
        }
    }

    /**
     * Only checks that the field is not empty; any non-empty text passes.
     */
    private boolean validate() {
        boolean valid = true;
        if (TextUtils.isEmpty(mBinding.editPassword.getText())) {
            mBinding.editPassword.setError(getString(R.string.enter_password));
            valid = false;
        }
        return valid;
    }

    /**
     * Returns false when there is no active network, and otherwise whether that network is
     * connected.
     */
    private boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnected();
    }

    /**
     * Saves the server name for the status texts, shows the loading state and starts the VPN. The
     * profile is looked up by server name, or created from the IP with all whitespace removed. An
     * empty IP starts nothing but leaves the overlay up with isConnecting set, and a tap on the
     * overlay cancels it.
     */
    private void handleNewVPNEntry(Server server) {
        currentServer = server;
        cache.saveString("pre_server_name", currentServer.getServerNameStr());
        showLoading();
        mDeviceId = UserPreferences.getInstance(getActivity()).getString("pre_device_id", "");
        isConnecting = true;
        mBinding.btnConnectDisconnect.setText("Connecting...");

        String input = server.getServerIp();
        String name = server.getServerNameStr();

        input = input.replaceAll("\\s", "");
        if (!input.equals("")) {
            FeedbackFragment.recordProfileAdd(getActivity());
            VpnProfile profile = ProfileManager.getProfileByName(name);
            if (profile == null)
                profile = ProfileManager.createWithName(input, name);
            startVPN(profile);
        }
    }

    /**
     * Same start sequence as handleNewVPNEntry, but it picks its own server and stores that
     * server's user name and password under the keys the typed-credential path fills from the text
     * field. With no usable server it shows an error and resets the failed flags instead.
     */
    private void freeConnectivity() {
        Server server = selectRandomServer();
        if (server == null) {
            Util.showToastMsg(ctx, getResources().getString(R.string.error_connecting));
            reactiveServers();
            return;
        }
        currentServer = server;
        cache.saveString("pre_server_name", currentServer.getServerNameStr());
        cache.saveString("pre_user_name", server.getUserName());
        cache.saveString("pre_password", server.getPassword());
        showLoading();
        isConnecting = true;
        mBinding.btnConnectDisconnect.setText("Connecting...");

        String input = server.getServerIp();
        String name = server.getServerNameStr();
        input = input.replaceAll("\\s", "");
        if (!input.equals("")) {
            FeedbackFragment.recordProfileAdd(getActivity());
            VpnProfile profile = ProfileManager.getProfileByName(name);
            if (profile == null)
                profile = ProfileManager.createWithName(input, name);
            startVPN(profile);
        }
    }

    private void editVPN(final VpnProfile profile) {
        String packageName = getActivity().getPackageName();
        final Intent intent = new Intent(getActivity(), ConnectionEditorActivity.class)
                .putExtra(packageName + ".profileUUID", profile.getUUID().toString())
                .putExtra(packageName + ".profileName", profile.getName());
        startActivity(intent);
    }
    /**
     * Hands the profile UUID to GrantPermissionsActivity under a package-prefixed key; that
     * activity starts the connection.
     */
    private void startVPN(VpnProfile profile) {
        Intent intent = new Intent(getActivity(), GrantPermissionsActivity.class);
        intent.putExtra(getActivity().getPackageName() + ".UUID", profile.getUUID().toString());
        intent.setAction(Intent.ACTION_MAIN);
        startActivity(intent);
    }

    private String mDeviceId = "";


    List<VpnProfile> allvpn = null;

}
