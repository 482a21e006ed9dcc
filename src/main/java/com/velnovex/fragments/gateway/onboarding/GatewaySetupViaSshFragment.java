package com.velnovex.fragments.gateway.onboarding;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import co.velnovex.logger.Log;

import com.velnovex.blueroots.R;
import com.velnovex.data.managers.SocketManager;
import com.velnovex.data.managers.VelnovexNsdManager;
import com.velnovex.data.models.Device;
import com.velnovex.data.models.SocketDetails;

import net.schmizz.sshj.SSHClient;
import net.schmizz.sshj.common.IOUtils;
import net.schmizz.sshj.common.KeyType;
import net.schmizz.sshj.connection.channel.direct.Session;
import net.schmizz.sshj.transport.verification.OpenSSHKnownHosts;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Reached when the local socket to the gateway failed. Logs in to the gateway over SSH at the
 * address its mDNS service was discovered on and asks for all of its IPv4 addresses. The user
 * picks one, the socket is tried on it with the discovered port, and on success onboarding
 * continues to the summary with a local connection. Skip goes to the summary as it is.
 */
public class GatewaySetupViaSshFragment extends Fragment {

    public static String TAG = "GatewaySetupViaSshFragment";

    /**
     * The gateway's service login: the settings "ssh_user" and "ssh_password" in the
     * SharedPreferences file "gateway", or else these, the gateway's factory login.
     */
    static final String SSH_USER = "root";
    static final String SSH_PASSWORD = "root";
    static final int SSH_PORT = 22;
    static final String SETTINGS_FILE = "gateway";
    /** Host keys of the gateways logged in to, in OpenSSH's known_hosts form, in the app's files. */
    static final String KNOWN_HOSTS_FILE = "gateway_known_hosts";

    @BindView(R.id.tv_connecting_wifi_desc)
    TextView mTvConnectingMessage;
    @BindView(R.id.ll_connecting)
    LinearLayout mLlConnecting;
    @BindView(R.id.rv_list_ip)
    RecyclerView mRvIpList;
    @BindView(R.id.ll_failed)
    LinearLayout mLlFailed;
    @BindView(R.id.btn_try_again)
    Button mBtnTryAgain;
    @BindView(R.id.btn_skip)
    Button mBtnSkip;
    @BindView(R.id.tv_msg_gateway)
    TextView mTvMessage;
    private Unbinder unbinder;

    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<String> mIps = new ArrayList<>();
    private String mGatewayKey;
    private SocketDetails mDetails;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_gateway_setup_via_ssh, container, false);
        unbinder = ButterKnife.bind(this, view);
        // The NSD key is the MAC in device byte order: the address string reversed, colons removed.
        byte[] mac = getArguments() != null ? Device.stringToMacByteArray(getArguments().getString("CONNECTED_GATEWAY_ADDRESS", "")) : null;
        GatewayOnboardingPairFragment.reverse(mac);
        mGatewayKey = mac != null ? Device.macAddressString(mac).toLowerCase() : "";

        mRvIpList.setLayoutManager(new LinearLayoutManager(view.getContext()));
        mRvIpList.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @NonNull
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                RecyclerView.ViewHolder holder = new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.layout_simple_text_line, parent, false)) {
                };
                holder.itemView.setOnClickListener(v -> {
                    if (holder.getAdapterPosition() != RecyclerView.NO_POSITION) {
                        connectSocket(mIps.get(holder.getAdapterPosition()));
                    }
                });
                return holder;
            }

            @Override
            public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
                ((TextView) holder.itemView).setText(mIps.get(position));
            }

            @Override
            public int getItemCount() {
                return mIps.size();
            }
        });
        connect();
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mHandler.removeCallbacksAndMessages(null);
        unbinder.unbind();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mExecutor.shutdownNow();
    }

    @OnClick({R.id.btn_try_again, R.id.btn_skip, R.id.gateway_socket_conn_back})
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.gateway_socket_conn_back) {
            getActivity().onBackPressed();
        } else if (id == R.id.btn_try_again) {
            connect();
        } else if (id == R.id.btn_skip) {
            goToSummary(false);
        }
    }

    private void showState(String connecting, String failed) {
        if (mLlConnecting == null) return;
        mLlConnecting.setVisibility(connecting != null ? View.VISIBLE : View.GONE);
        mLlFailed.setVisibility(failed != null ? View.VISIBLE : View.GONE);
        mRvIpList.setVisibility(connecting == null && failed == null ? View.VISIBLE : View.GONE);
        if (connecting != null) mTvConnectingMessage.setText(connecting);
        if (failed != null) mTvMessage.setText(failed);
    }

    private void connect() {
        mDetails = VelnovexNsdManager.sharedManager().getSocketDetailsForMacAddress(mGatewayKey);
        if (mDetails == null || mDetails.ipAddress == null) {
            VelnovexNsdManager.sharedManager().startDiscovery();
            showState(null, "The gateway was not found on this network. Make sure the phone and the gateway are on the same network and try again.");
            return;
        }
        String host = mDetails.ipAddress.getHostAddress();
        showState("Connecting to the gateway at " + host + "...", null);
        SharedPreferences settings = requireContext().getSharedPreferences(SETTINGS_FILE, Context.MODE_PRIVATE);
        String user = settings.getString("ssh_user", SSH_USER);
        String password = settings.getString("ssh_password", SSH_PASSWORD);
        File knownHosts = new File(requireContext().getFilesDir(), KNOWN_HOSTS_FILE);
        String gatewayKey = mGatewayKey;
        mExecutor.execute(() -> {
            try {
                List<String> ips = readAddresses(host, user, password, knownHosts, gatewayKey);
                mHandler.post(() -> {
                    if (mRvIpList == null) return;
                    mIps.clear();
                    mIps.addAll(ips);
                    mRvIpList.getAdapter().notifyDataSetChanged();
                    showState(null, ips.isEmpty() ? "The gateway reported no network address." : null);
                });
            } catch (Exception e) {
                Log.w(TAG, "SSH to " + host + " failed: " + e.getMessage());
                mHandler.post(() -> {
                    if (isAdded()) showState(null, getString(R.string.msg_fail_ssh));
                });
            }
        });
    }

    /**
     * Runs "hostname -I" on the gateway and returns its IPv4 addresses. The gateway's host key is
     * kept under its NSD key (its MAC) on the first login and must match on every later one, so
     * another host answering at the address gets no login.
     */
    static List<String> readAddresses(String host, String user, String password, File knownHosts, String gatewayKey) throws Exception {
        List<String> ips = new ArrayList<>();
        try (SSHClient ssh = new SSHClient()) {
            ssh.addHostKeyVerifier(new OpenSSHKnownHosts(knownHosts) {
                @Override
                public boolean verify(String hostname, int port, PublicKey key) {
                    return super.verify(gatewayKey, SSH_PORT, key);
                }

                @Override
                protected boolean hostKeyUnverifiableAction(String hostname, PublicKey key) {
                    try {
                        HostEntry entry = new HostEntry(null, hostname, KeyType.fromKey(key), key);
                        entries().add(entry);
                        write(entry);
                        return true;
                    } catch (IOException e) {
                        return false;
                    }
                }
            });
            ssh.setConnectTimeout(10000);
            ssh.setTimeout(10000);
            ssh.connect(host, SSH_PORT);
            ssh.authPassword(user, password);
            try (Session session = ssh.startSession()) {
                Session.Command cmd = session.exec("hostname -I");
                String out = IOUtils.readFully(cmd.getInputStream()).toString();
                cmd.join(10, TimeUnit.SECONDS);
                for (String ip : out.trim().split("\\s+")) {
                    if (ip.matches("\\d{1,3}(\\.\\d{1,3}){3}")) ips.add(ip);
                }
            }
        }
        return ips;
    }

    /**
     * Same check as the connection step: the socket is given 3 s to open.
     */
    private void connectSocket(String ip) {
        InetAddress address;
        try {
            // A literal address is parsed without a lookup.
            address = InetAddress.getByName(ip);
        } catch (Exception e) {
            return;
        }
        showState("Establishing local connection with " + ip + "...", null);
        SocketManager.sharedManager().setContext(getContext());
        SocketManager.sharedManager().enableSocket();
        SocketManager.sharedManager().connect(address, mDetails.port, mGatewayKey);
        mHandler.postDelayed(() -> {
            if (SocketManager.sharedManager().isSocketConnectionEstablished()) {
                SocketManager.sharedManager().disableSocket();
                goToSummary(true);
            } else {
                showState(null, null);
                Toast.makeText(getContext(), "Could not connect to the gateway at " + ip, Toast.LENGTH_SHORT).show();
            }
        }, 3000);
    }

    private void goToSummary(boolean localConnection) {
        if (getActivity() == null) return;
        Bundle bundle = getArguments() != null ? getArguments() : new Bundle();
        if (localConnection) {
            bundle.putBoolean("local_connection", true);
        }
        Fragment fragment = new GatewayOnboardingSummary();
        fragment.setArguments(bundle);
        FragmentManager fm = getActivity().getSupportFragmentManager();
        fm.popBackStack();
        fm.beginTransaction()
                .replace(R.id.fragment_container, fragment, GatewayOnboardingSummary.TAG)
                .addToBackStack(GatewayOnboardingSummary.TAG)
                .commitAllowingStateLoss();
    }
}
