/*
 * Lists bonded and newly discovered Bluetooth devices and connects to the one the user taps over
 * an RFCOMM socket, either as a client (ConnectThread) or as a one-shot server (AcceptThread).
 * Both kinds of thread hand their connected socket to onSocketConnected, which starts a
 * ConnectedThread. That thread reads bytes, joins them into carriage-return-terminated scans, and
 * sends each scan as a package-local broadcast that the activity's own receiver answers with a
 * vibration and a toast. The connection threads are held in static fields, so isConnected,
 * getConnectedDevice and broadcastScanResult read connection state without an activity instance.
 * Receivers are paired by lifecycle: the found and remote-scan receivers are registered in
 * onCreate and removed in onDestroy, and the state receiver is registered in onResume and removed
 * in onPause.
 */
package com.norsatix.android.torvovia;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Set;

/**
 * A simple Activity to connect your bluetooth device to TorvoVia.
 */
public class BluetoothActivity
    extends BaseListActivity
{
    /**
     * Service UUID parsed each time a socket is made; ConnectThread and AcceptThread both use it,
     * so the client and server sides match on one service record.
     */
    private static final String  UUID     = "00001101-0000-1000-8000-00805F9B34FB";
    /**
     * Holds the reading thread; it stays set after the thread ends, which lets toggleConnection
     * reconnect to its device, while isConnected treats only a live thread as a connection.
     */
    public static ConnectedThread connectedThread = null;
    /**
     * connectTo cancels any earlier server or client thread held here before it starts a new one,
     * so only one attempt at a time owns a socket.
     */
    public static AcceptThread serverThread = null;
    public static ConnectThread clientThread = null;

    public BluetoothAdapter    bluetoothAdapter;
    public TextView            statusText          = null;
    public ToggleButton        bluetoothToggle     = null;
    public ToggleButton        connectToggle       = null;
    public AnimationDrawable   scanAnimation       = null;

    /**
     * Read by the ConnectThread and AcceptThread constructors, so it must be set before they are
     * built; connectTo sets it first.
     */
    public boolean               secureConnection  = true;
    public boolean               clientMode        = true; // reset to true in connectTo() while allowFallback is set
    public boolean               allowFallback     = true; // when true, the secure mode is chosen from the device name and client mode is forced
    /**
     * Backing list of deviceAdapter, so adapter.add and clear change it too; list clicks index
     * into it by row id.
     */
    public LinkedList<BluetoothDevice>    discoveredDevices;
    public ArrayAdapter<BluetoothDevice>  deviceAdapter;

    /**
     * Label for a device shown as not connected; a bonded device reads as paired rather than
     * connected.
     */
    public final Spanned describeDevice(BluetoothDevice device)
    {
        return buildDeviceLabel( device, false );
    }

    /**
     * Maps the bond state to a status line; isConnected only changes the bonded case, e.g.
     * BOND_BONDED with true gives the connected string and with false gives the paired string.
     */
    public final Spanned buildDeviceLabel(BluetoothDevice device, boolean isConnected)
    {
        String             devName= device.getName();
        String             devAddr= device.getAddress();
        String             bondType= "";
        switch(device.getBondState())
        {
            case BluetoothDevice.ERROR:
                bondType = getString(R.string.paired_undetermined);
                break;
            case BluetoothDevice.BOND_BONDED:
                bondType = isConnected ? getString(R.string.bluetoothActivity_connected) : getString(R.string.paired);
                break;
            case BluetoothDevice.BOND_BONDING:
                bondType = getString(R.string.paired_bonding);
                break;
            default:
                bondType = getString(R.string.paired_not);
        }

        // Three HTML lines: the name, the bold bond status, and "ID" followed by the hardware
        // address.
        String        html= devName + "<br><b>" + bondType + "</b></br>" + "<br>ID " + devAddr+ "</br>";
        return TorvoVia.formatHtml(html,"");
    }

    /**
     * Runs the whole switch on a new thread, so a tap on the list does not wait for sockets to
     * close or threads to start.
     */
    public final void connectTo(final BluetoothDevice device)
    {
        new Thread(new Runnable()
        {
            public @Override void run()
            {
                // Closing the live socket ends ConnectedThread's read loop, which then refreshes
                // the toggles itself.
                if (isConnected(BluetoothActivity.this))
                {
                    connectedThread.cancel();
                    showMessage(getString(R.string.bluetoothActivity_connectionSwitch), Toast.LENGTH_SHORT);
                }

                bluetoothAdapter.cancelDiscovery();
                showMessage(getString(R.string.bluetoothActivity_connecting), Toast.LENGTH_SHORT);

                // allowFallback starts true, so a name beginning with "socket 7"
                // (case-insensitive) gets an insecure socket and any other device a secure one,
                // and client mode is forced; the AcceptThread path is reached only when
                // allowFallback is false.
                if (allowFallback)
                {
                    secureConnection = !isSocketDevice(device);
                    clientMode = true;
                }

                // cancel() closes each old socket, so a blocked connect() or accept() in the old
                // thread throws and that thread exits through its error path.
                if (null != serverThread) serverThread.cancel();
                if (null != clientThread) clientThread.cancel();
                if (clientMode)
                {
                    clientThread= new ConnectThread(device);
                    clientThread.start();
                }
                else
                {
                    serverThread= new AcceptThread(device);
                    serverThread.start();
                }
            }
        }).start();
    }



    /**
     * Resolves the string resource and shows it through showShortMessage, which uses
     * Toast.LENGTH_LONG.
     */
    public final void showMessageRes(int resId)
    {
        showShortMessage(getString(resId));
    }

    /**
     * A null device or a null name gives false; otherwise the name is lower-cased before the
     * prefix test, so "SOCKET 7" and "Socket 7" both match.
     */
    public final boolean isSocketDevice(BluetoothDevice device) {
        if (null != device) {
            String name = device.getName();
            if (null != name) {
                return name.toLowerCase().startsWith("socket 7");
            }
        }

        return false;
    }

    /**
     * Creates the bluetooth activity and sets up all controls - if the device has no bluetooth adapter, the activity immediately finishes.
     */
    public @Override void onCreate(Bundle savedState)
    {
        super.onCreate(savedState);

        // Custom title
        TorvoVia.setCustomTitle(this,R.layout.title,R.string.bluetoothActivity_title,null);

        LayoutInflater           inflater= (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);

        // Add header
        View               header= inflater.inflate(R.layout.bluetooth_header,null);
        // Header and footer are added before setListAdapter further down, so the list wraps the
        // adapter with both in place.
        getListView().addHeaderView(header);

        // Add footer
        View               footer= inflater.inflate(R.layout.bluetooth_footer,null);
        getListView().addFooterView(footer);

        // Check if bluetooth is available
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Without an adapter the activity shows a toast and finishes; none of the controls, lists
        // or receivers below are set up.
        if (bluetoothAdapter == null)
        {
            ToastUtils.showToastRes( this, R.string.bluetoothActivity_noSupport, Toast.LENGTH_LONG );
            finish();
            return;
        }

        TextView            header_text= (TextView)findViewById(R.id.bluetooth_title);
        header_text.setText(R.string.bluetoothActivity_summary);
        statusText= (TextView)findViewById(R.id.bluetooth_status);
        // The layout's left compound drawable is kept as the scan animation and then removed from
        // the view, so it appears only while updateDiscoveryUi shows a scan; the cast expects that
        // drawable to be an AnimationDrawable.
        Drawable[]          drawables= statusText.getCompoundDrawables();
        if (drawables != null && drawables.length > 0)
        {
            Drawable        drawable= drawables[0];
            if (drawable != null)
            {
                scanAnimation= (AnimationDrawable)drawable;
            }
        }
        statusText.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);

        // Seeds the list with bonded devices so they show before any discovery result arrives.
        Set<BluetoothDevice>           pairedDevices= bluetoothAdapter.getBondedDevices();
        discoveredDevices = new LinkedList<BluetoothDevice>(pairedDevices);
        // Each row is a padded TextView with the device label; the row whose address matches the
        // connected device gets the connected label in green.
        deviceAdapter     = new ArrayAdapter<BluetoothDevice>(this,android.R.layout.activity_list_item,discoveredDevices)
                            {
                                public ColorStateList          textColor= null;

                                @SuppressWarnings("deprecation")
                                public @Override View getView(int position, View convertView, ViewGroup parent)
                                {
                                    BluetoothDevice device= getItem(position);
                                    if (device == null) return(super.getView(position,convertView,parent));

                                    TextView         text;
                                    if (convertView != null && convertView instanceof TextView)
                                    {
                                        text= (TextView)convertView;
                                    }
                                    else
                                    {
                                        text= new TextView(BluetoothActivity.this);
                                    }
                                    // The first row's default text colour is saved so recycled
                                    // rows that were green can be reset for devices that are not
                                    // connected.
                                    if (textColor == null) textColor= text.getTextColors();
                                    int paddingH = getResources().getDimensionPixelOffset(R.dimen.single_action_dialog_item_padding_h);
                                    int paddingV = getResources().getDimensionPixelOffset(R.dimen.single_action_dialog_item_padding_v);
                                    text.setPadding(paddingH, paddingV, paddingH, paddingV);

                                    // Looked up again for every row, so a notifyDataSetChanged
                                    // after connecting or disconnecting is enough to move the
                                    // green highlight.
                                    final BluetoothDevice deviceForList = getConnectedDevice(BluetoothActivity.this);
                                    if( deviceForList != null && device.getAddress().toString().equals(deviceForList.getAddress()) )
                                    {
                                        text.setText(buildDeviceLabel(device, true));
                                        text.setTextColor( BluetoothActivity.this.getResources().getColor(R.color.torvovia_green) );
                                    }
                                    else
                                    {
                                        // Set the correct text color:
                                        text.setText(describeDevice(device));
                                        text.setTextColor(textColor);
                                    }
                                    return(text);
                                }
                            };
        setListAdapter(deviceAdapter);


        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(final AdapterView adapterView, final View item, final int position, final long id)
            {
                try
                {
                    // The id is used rather than position because position counts the header row
                    // while the adapter's id is the index into discoveredDevices; tapping the
                    // header or footer gives id -1, get throws, and the catch only logs it.
                    final BluetoothDevice   device= discoveredDevices.get((int)id);
                    connectTo(device);
                }
                catch(Exception ex)
                {
                    Log.e("bt","Trouble connecting to device id = "+id);
                }
            }

        });

        // Registered once here and removed in onDestroy, so found devices keep arriving while the
        // activity is paused.
        registerDeviceFoundReceiver();

        // Set initial start state for buttons:
        bluetoothToggle = (ToggleButton) findViewById(R.id.bluetooth_radio);
        connectToggle   = (ToggleButton) findViewById(R.id.bluetooth_connect);
        refreshToggleState();

        // Ask to switch bluetooth on if it's off, after a short delay
        if( !bluetoothAdapter.isEnabled() )
        {
            Runnable            runnable= new Runnable()
            {
                @Override public void run()
                {
                    toggleRadio(bluetoothToggle);
                }
            };

            bluetoothToggle.postDelayed(runnable,500);
        }

        // Registered once here and removed in onDestroy, together with the device-found receiver.
        registerRemoteScanReceiver();
    }

    /**
     * Unregister the device-found and remote-scan receivers.
     */
    public @Override void onDestroy()
    {
        // Both receivers registered in onCreate are removed here; the state receiver was already
        // removed in onPause.
        AppUtils.unregisterReceiverSafely(this,deviceFoundReceiver);
        unregisterRemoteScanReceiver();

        super.onDestroy();

    }

    /**
     * Unregister the bluetooth state change as the activity is not visible to the user.
     */
    public @Override void onPause()
    {
        // Balances the registration in onResume, which creates a new state receiver on each
        // resume.
        AppUtils.unregisterReceiverSafely(this,bluetoothStateReceiver);

        super.onPause();
    }

    /**
     * Register the bluetooth state change when the activity is visible to the user.
     */
    public @Override void onResume()
    {
        super.onResume();

        // When attachActivity returns true, the rest of resume is skipped: no state receiver is
        // registered and no scan starts.
        if (TorvoVia.SessionState.attachActivity(this)) return;

        // After 200 ms the scan animation is matched to whether the adapter is actually
        // discovering.
        Runnable         runnable= new Runnable()
        {
            public @Override void run()
            {
                boolean         isScanning= bluetoothAdapter.isDiscovering();
                updateDiscoveryUi(isScanning);
            }
        };

        statusText.postDelayed(runnable,200);

        // A running discovery is cancelled and then restarted by searchForDevices, so each resume
        // clears the list and scans again.
        bluetoothStateReceiver= registerBluetoothStateReceiver();
        if (bluetoothAdapter != null)
        {
            bluetoothAdapter.cancelDiscovery();
        }

        searchForDevices(statusText);
    }

    /**
     * Search bluetooth devices.
     */
    public void searchForDevices(View target)
    {
        // target is not read, which is why the state receiver can pass null; while a discovery
        // runs, only a toast is shown and the list is left as it is.
        if (bluetoothAdapter.isDiscovering() == false)
        {

            discoveredDevices.clear();
            Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
            // Found devices are appended later by deviceFoundReceiver, after these bonded ones.
            discoveredDevices.addAll(pairedDevices); //seed the list with already paired devices
            deviceAdapter.notifyDataSetChanged();

            // startDiscovery returning false leaves the animation off and shows the can't-scan
            // toast; true starts the animation and its polling.
            if (bluetoothAdapter.startDiscovery() == false)
            {
                ToastUtils.showToastRes( this, R.string.bluetoothActivity_can_not_scan, Toast.LENGTH_LONG );
            }
            else
                updateDiscoveryUi(true);
        }
        else
        {
            ToastUtils.showToastRes( this, R.string.bluetoothActivity_already_scanning, Toast.LENGTH_LONG );
        }

    }

    public void openSystemSettings(View target)
    {
        startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS));
    }

    /**
     * Check if there is currently a connection to a bluetooth device.
     */
    public static boolean isConnected(Context context)
    {
        // The context is not read; a connection counts only while the reading thread is alive, so
        // a thread that has ended reads as disconnected.
        return (connectedThread != null) ? connectedThread.isAlive() : false;
    }

    /**
     * Gives the device of the live reading thread, or null when none is alive or the lookup
     * throws.
     */
    public static BluetoothDevice getConnectedDevice(Context context)
    {
        if( isConnected(context) )
        {
            try
            {
              return ConnectedThread.getDevice(connectedThread);
            }
            catch (Exception err)
            {
                Log.e("bt", "Failed to get remote bluetooth device from the last connected thread.", err);
            }
        }
        return null;
    }

    /**
     * Despite its name, this uses Toast.LENGTH_LONG.
     */
    public final void showShortMessage(String message)
    {
        showMessage(message, Toast.LENGTH_LONG);
    }

    public final void showMessage(String message, int duration)
    {
        // The application context is passed so the toast does not depend on this activity's
        // window.
        ToastUtils.showToast( getApplicationContext(), message, duration);
    }

    public static boolean hasBluetoothAdapter()
    {
        return (BluetoothAdapter.getDefaultAdapter() != null);
    }

    /**
     * Called from ConnectThread or AcceptThread on their own threads; any previous reading thread
     * has its socket closed before the new one starts with the handed-over socket and device.
     */
    public void onSocketConnected(SocketHolder sh)
    {
        if (connectedThread != null)
            connectedThread.cancel();

        connectedThread = new ConnectedThread(sh.getSocket(), sh.getDevice());
        connectedThread.start();
    }

    /**
     * Switch the bluetooth radio on or off.
     */
    public void toggleRadio(View target)
    {
        // Off: the system enable request is shown, and the STATE_ON broadcast later refreshes the
        // toggles and starts a scan. On: the radio is disabled and the toggles refreshed now, and
        // the STATE_OFF broadcast refreshes them again.
        if( !bluetoothAdapter.isEnabled() )
        {
            // Ask the user to enable
            startActivity(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE));
        }
        else
        {
            bluetoothAdapter.disable();
            refreshToggleState();
        }
    }

    /**
     * Switch the bluetooth connection on or off.
     */
    public void toggleConnection(View target)
    {
        //manually unset the button as it is just a one-tap button
        ((ToggleButton)target).setChecked(false);

        // Three cases: a live connection is closed; a finished thread's device is reconnected
        // through connectTo; with no thread at all, or no device on the finished thread, the
        // not-connected toast is shown.
        if (connectedThread != null)
        {
            if (isConnected(this)) //connected - so user want to disconnect
            {
                connectedThread.cancel();
                refreshToggleState();
                return;
            }
            else //not connected - so user want to connect or re-connect to last known connected device
            {
                final BluetoothDevice device= ConnectedThread.getDevice(connectedThread);
                if (null != device)
                {
                    connectTo(device);
                    return;
                }
            }
        }

        ToastUtils.showToastRes( this, R.string.bluetoothActivity_notac, Toast.LENGTH_LONG );
    }

    /**
     * Toggle the introduction text.
     */
    public void toggleIntro(View target)
    {
        // target is the view that holds the intro title, text and icon; each call swaps between
        // the shown and hidden states.
        TextView         titleText  = (TextView)target.findViewById(R.id.bt_intro_title);
        View             content    = target.findViewById(R.id.bt_intro_text);
        ImageView        imageView  = (ImageView)target.findViewById(R.id.intro_image);

        if( content.getVisibility() == View.VISIBLE )
        {
            titleText.setText(R.string.bluetoothActivity_hidden);
            content.setVisibility(View.GONE);
            imageView.setImageResource(R.drawable.ic_action_expand);
        }
        else
        {
            titleText.setText(R.string.bluetoothActivity_shown);
            content.setVisibility(View.VISIBLE);
            imageView.setImageResource(R.drawable.ic_action_collapse);
        }
    }

    /**
     * Returns null without registering when there is no adapter; otherwise the returned receiver
     * is kept in bluetoothStateReceiver so onPause can unregister it.
     */
    public final BroadcastReceiver registerBluetoothStateReceiver()
    {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if(bluetoothAdapter == null)
        {
            return null;
        }
        else
        {
            refreshToggleState();
            BroadcastReceiver receiver = new BroadcastReceiver()
            {
                public @Override void onReceive(Context context, Intent intent)
                {
                    // The work is posted to the UI thread because searchForDevices changes the
                    // adapter and the status view.
                    Runnable runnable = new Runnable()
                    {
                        public void run()
                        {
                            String action = intent.getAction();

                            if (BluetoothAdapter.ACTION_STATE_CHANGED.equalsIgnoreCase(action))
                            {
                                // A missing extra gives 0; only STATE_OFF and STATE_ON are
                                // handled, and the turning-on and turning-off states are ignored.
                                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);

                                switch (state)
                                {
                                    case BluetoothAdapter.STATE_OFF:
                                        refreshToggleState();
                                        break;

                                    case BluetoothAdapter.STATE_ON:
                                        refreshToggleState();
                                        // Once the radio is on, the list is rebuilt from bonded
                                        // devices and a new discovery starts.
                                        searchForDevices(null);
                                        break;
                                }
                            }
                        }
                    };

                    runOnUiThread(runnable);
                }
            };

            AppUtils.registerReceiverSafely(this, receiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));

            return receiver;
        }
    }

    public BroadcastReceiver deviceFoundReceiver;
    public BroadcastReceiver bluetoothStateReceiver;

    public final void registerDeviceFoundReceiver()
    {
        deviceFoundReceiver = new BroadcastReceiver()
        {
            public @Override void onReceive( Context context, Intent intent )
            {
                String action = intent.getAction();

                if( BluetoothDevice.ACTION_FOUND.equals(action) )
                {
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    // contains relies on BluetoothDevice.equals, which compares addresses, so a
                    // device reported more than once, or already seeded as bonded, is listed only
                    // once.
                    if (false == discoveredDevices.contains(device))
                    {
                        // Adding through the adapter appends to discoveredDevices and notifies the
                        // list in one step.
                        deviceAdapter.add(device);
                    }
                }
            }
        };

        IntentFilter foundFilter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        AppUtils.registerReceiverSafely(this,deviceFoundReceiver,foundFilter);
    }

    public final void updateDiscoveryUi(boolean isScanning )
    {
        // Without an animation drawable from the layout, this does nothing at all.
        if (null != scanAnimation)
        {
            if (isScanning)
            {
                statusText.setCompoundDrawablesWithIntrinsicBounds(scanAnimation,null,null,null);
                statusText.setEnabled(false);
                scanAnimation.setVisible(true,true);
                scanAnimation.start();

                // Polls every 3000 ms and reposts itself while discovery runs; once it stops, the
                // animation is removed and the status view is enabled only if the radio is still
                // on.
                Runnable        runnable= new Runnable()
                                          {
                                              public @Override void run()
                                              {
                                                  boolean discovering = bluetoothAdapter.isDiscovering();
                                                  if (discovering)
                                                  {
                                                      statusText.postDelayed(this, 3000);
                                                  }
                                                  else
                                                  {
                                                      scanAnimation.stop();
                                                      statusText.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
                                                      statusText.setEnabled(bluetoothAdapter.isEnabled());
                                                  }
                                              }
                                          };
                statusText.postDelayed(runnable, 3000);
            }
            else
            {
                scanAnimation.stop();
                statusText.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
                statusText.setEnabled(bluetoothAdapter.isEnabled());
            }
        }
    }

    /**
     * Refresh the radio and connection toggles and the device list on the UI thread.
     */
    public final void refreshToggleState()
    {
        // Posted to the UI thread so ConnectedThread and connectTo's worker can call it directly.
        runOnUiThread(new Runnable()
        {
            public @Override void run()
            {
                boolean         enabled= bluetoothAdapter.isEnabled();
                bluetoothToggle.setChecked(enabled);
                // The connect toggle is checked and enabled only while the radio is on and a
                // reading thread is alive.
                boolean         connected= enabled && isConnected(BluetoothActivity.this);
                connectToggle.setChecked(connected);
                connectToggle.setEnabled(connected);
                statusText.setEnabled(enabled);
                if (!enabled)
                {
                    // With the radio off, the device list is emptied; the backing list is cleared
                    // as well.
                    deviceAdapter.clear();
                }
                deviceAdapter.notifyDataSetInvalidated();
                deviceAdapter.notifyDataSetChanged();
                getListView().requestLayout();
            }
        });
    }

    /**
     * Static forwarders that take the activity explicitly and call its instance methods.
     */
    public static void     showMessageRes(BluetoothActivity activity,int messageRes)                       { activity.showMessageRes(messageRes);                  }
    public static void     showShortMessage(BluetoothActivity activity,String msg)                         { activity.showShortMessage(msg);                       }
    public static void     showMessage(BluetoothActivity activity,String msg,int duration)                 { activity.showMessage(msg,duration);                   }
    public static boolean  isSocketDevice(BluetoothActivity activity,BluetoothDevice device)               { return(activity.isSocketDevice(device));              }
    public static void     refreshToggleState(BluetoothActivity activity)                                  { activity.refreshToggleState();                        }
    public static void     updateDiscoveryUi(BluetoothActivity activity,boolean isScanning)                { activity.updateDiscoveryUi(isScanning);               }
    public static void     connectTo(BluetoothActivity activity,BluetoothDevice device)                    { activity.connectTo(device);                           }
    public static Spanned  describeDevice(BluetoothActivity activity,BluetoothDevice device)               { return(activity.describeDevice(device));              }
    public static Spanned  buildDeviceLabel(BluetoothActivity activity,BluetoothDevice device,boolean is)  { return(activity.buildDeviceLabel(device,is));         }



    /**
     * Owns a connected socket: it turns incoming bytes into scan broadcasts and closes the socket
     * when reading ends.
     */
    public class ConnectedThread extends Thread
    {
        public final BluetoothSocket       socket;
        public final InputStream           inputStream;
        public final OutputStream          outputStream;
        /**
         * Carriage return; a chunk that ends with it completes one scan.
         */
        public final int                   lineEnd         = 0x0d;
        public final BluetoothDevice       device;

        /**
         * If either stream can't be obtained, it is left null; the read in run then throws, the
         * error is logged, and the thread ends.
         */
        public ConnectedThread(BluetoothSocket connectionSocket_, BluetoothDevice device)
        {
            socket= connectionSocket_;
            InputStream             tmpIn=  null;
            OutputStream            tmpOut= null;
            this.device = device;

            try
            {
                tmpIn  = socket.getInputStream();
                tmpOut = socket.getOutputStream();
            }
            catch( Exception ex )
            {
                Log.e("bt",this+" IO Stream Trouble",ex);
            }

            inputStream   = tmpIn;
            outputStream  = tmpOut;
        }

        /**
         * The caller must pass a non-null thread; a finished thread still returns its device.
         */
        public static BluetoothDevice getDevice(ConnectedThread connectedThread)
        {
            return connectedThread.device;
        }

        /**
         * Closing the socket makes a blocked read in run throw, which ends the loop; close errors
         * are ignored.
         */
        public void cancel() {
            try {
                socket.close();
            } catch (Exception e) {}
        }

        public void run()
        {
            // 5120-byte read buffer; data from successive reads builds up in output until a read
            // ends in a carriage return.
            byte[]                  buffer= new byte[5*1024];
            ByteArrayOutputStream   output= new ByteArrayOutputStream();
            int                     len;

            // This thread is already alive and assigned to connectedThread, so the refresh shows
            // the connect toggle as connected.
            showMessageRes(BluetoothActivity.this,R.string.bluetoothActivity_connected);

            refreshToggleState();

            try
            {
                while ((len = inputStream.read(buffer)) != -1)
                {
                    if (len > 0)
                    {
                        // Only the last byte of each read is tested: reads "12" then "34\r" give
                        // one scan "1234", while a carriage return inside a read stays in the
                        // data.
                        boolean hasEndOfLine= (buffer[len-1] == lineEnd);
                        output.write(buffer,0,len-(hasEndOfLine ? 1 : 0));

                        if (hasEndOfLine)
                        {
                            // Decoded with the platform default charset; the buffer is reset so
                            // the next scan starts empty.
                            String         scan= output.toString();
                            output.reset();
                            broadcastScanResult(BluetoothActivity.this,scan,ScanController.CaptureMode.BLUETOOTH_SCAN);
                        }
                    }
                }
            }
            catch(Exception ex)
            {
                Log.e("bt",this+" IO READ Trouble",ex);
            }

            try
            {
                output.close();
            }
            catch (Exception ex){}

            // Reached on end of stream or on any read error; the socket is closed and the toggles
            // are refreshed.
            cancel();

            refreshToggleState();
        }

     }

    /**
     * Sends the scan only to this app's package; a blank value is not attached as an extra, and a
     * null mode adds no type.
     */
    public static void     broadcastScanResult(Activity activity,String value,ScanController.CaptureMode mode)
    {
        final Intent            intent= new Intent(REMOTE_SCAN_ACTION);
        intent.setPackage(activity.getPackageName());

        if (AppUtils.isNotBlank(value))
        {
            intent.putExtra(REMOTE_SCAN_EXTRA_VALUE,value);
        }
        if (mode == ScanController.CaptureMode.BLUETOOTH_SCAN)
        {
            intent.putExtra(REMOTE_SCAN_EXTRA_TYPE,mode.name());
            LinkedHashMap<String,String>        properties= new LinkedHashMap<String,String>();
            // Address and name come from whatever connectedThread is current at send time, or
            // "Unknown" when it is null.
            properties.put("blue_device_mac", connectedThread == null ? "Unknown" : ConnectedThread.getDevice(connectedThread).getAddress());
            properties.put("blue_device_name",connectedThread == null ? "Unknown" : ConnectedThread.getDevice(connectedThread).getName());
            // The LinkedHashMap is sent as a Serializable extra and keeps the order address, then
            // name.
            intent.putExtra(REMOTE_SCAN_EXTRA_PROPERTIES,properties);
        }
        else
        if (mode != null)
        {
            intent.putExtra(REMOTE_SCAN_EXTRA_TYPE,mode.name());
        }

        activity.sendBroadcast(intent);
    }

    public BroadcastReceiver remoteScanReceiver;

    public final void registerRemoteScanReceiver()
    {
        // Vibrates for every delivered intent before the action is checked; the filter admits only
        // REMOTE_SCAN_ACTION, so the toast follows each scan.
        remoteScanReceiver = new BroadcastReceiver()
                             {
                                public @Override void onReceive( Context context, Intent intent )
                                {
                                    String          action= intent.getAction();
                                    AppUtils.vibrate(context);
                                    if (REMOTE_SCAN_ACTION.equals(action))
                                    {
                                        ToastUtils.showStyledToastRes( BluetoothActivity.this, R.string.bluetoothActivity_scanRemotely, Toast.LENGTH_SHORT);
                                    }
                                }
                             };

        IntentFilter        intentFilter= new IntentFilter(REMOTE_SCAN_ACTION);
        AppUtils.registerReceiverSafely(this,remoteScanReceiver,intentFilter);
    }

    public final void unregisterRemoteScanReceiver()
    {
        AppUtils.unregisterReceiverSafely(this,remoteScanReceiver);
    }


    /**
     * Lets onSocketConnected take the socket and device from either a client or a server thread.
     */
    public interface SocketHolder
    {
        public BluetoothSocket getSocket();
        public BluetoothDevice getDevice();
    }

    /**
     * Outbound connection attempt; the socket is created in the constructor from secureConnection
     * as it is at that moment.
     */
    public class ConnectThread extends Thread implements SocketHolder
    {
        public final BluetoothSocket       socket;
        public final BluetoothDevice       device;

        public ConnectThread(BluetoothDevice device)
        {
            this.device         = device;
            BluetoothSocket tmpSocket= null;
            try
            {
                tmpSocket = secureConnection ? device.createRfcommSocketToServiceRecord(java.util.UUID.fromString(UUID)) : device.createInsecureRfcommSocketToServiceRecord(java.util.UUID.fromString(UUID));
            }
            catch (Exception ex)
            {
                // On failure socket stays null; connect in run then throws, and the error toast is
                // shown.
                Log.e("bt","Failed to create a BluetoothSocket [secure=" + secureConnection+", device=" + device + "[",ex);
            }
            socket = tmpSocket;
        }

        @Override public BluetoothSocket    getSocket() { return this.socket; }
        @Override public BluetoothDevice    getDevice() { return this.device; }

        public void cancel()
        {
            try
            {
                socket.close();
            }
            catch (Exception e) { }
        }

        public void run()
        {
            // Discovery is cancelled again here, just before connecting.
            bluetoothAdapter.cancelDiscovery();
            try
            {
                // Blocks until the connection succeeds or fails; on success the socket belongs to
                // the new ConnectedThread and this thread doesn't close it.
                socket.connect();
                onSocketConnected(this);
            }
            catch (Exception ex)
            {
                Log.e("bt","Failed to connect to "+device,ex);
                showShortMessage(BluetoothActivity.this, getString(R.string.bluetoothActivity_connectionError)+" "+device.getName());
                try
                {
                    socket.close();
                }
                catch(Exception cancelEx) { }
            }
        }
    }

    /**
     * Listens as a server under the name "com.torvovia.app" and the shared UUID, and accepts one
     * client.
     */
    public class AcceptThread extends Thread implements SocketHolder
    {
        public final BluetoothServerSocket serverSocket;
        public BluetoothSocket             clientSocket;
        /**
         * Set only from the constructor; getDevice returns the device passed to connectTo, not one
         * read from the accepted socket.
         */
        public BluetoothDevice             device;

        public AcceptThread(BluetoothDevice device)
        {
            this.device             = device;
            BluetoothServerSocket   tmp= null;
            try
            {
                tmp = secureConnection ? bluetoothAdapter.listenUsingRfcommWithServiceRecord("com.torvovia.app", java.util.UUID.fromString(UUID)) : bluetoothAdapter.listenUsingInsecureRfcommWithServiceRecord("com.torvovia.app", java.util.UUID.fromString(UUID));
            }
            catch( Exception ex )
            {
                Log.e("bt","Failed to create a BluetoothServerSocket [secure=" + secureConnection+", device=" + device + "]",ex);
            }
            serverSocket = tmp;
        }

        /**
         * Null until accept returns a socket.
         */
        @Override public BluetoothSocket    getSocket() { return this.clientSocket; }
        @Override public BluetoothDevice    getDevice() { return this.device; }

        public void cancel()
        {
            try
            {
                if( serverSocket != null ) serverSocket.close();
            }
            catch (Exception e) { }
        }

        public void run()
        {
            try
            {
                // accept blocks and the loop repeats while it returns null; cancel() closing the
                // server socket makes accept throw, so the thread leaves through the error path
                // with a toast.
                while((clientSocket = serverSocket.accept()) == null)
                {
                    // retry until a client socket is returned
                }
            }
            catch (Exception ex)
            {
                Log.e("bt","Failed to ACCEPT socket from " + device + "\n ss=" + serverSocket,ex);
                showShortMessage(BluetoothActivity.this,getString(R.string.bluetoothActivity_connectionError)+" "+device.getName());
                return;
            }

            // The accepted socket is handed to a ConnectedThread before the listener is closed, so
            // closing the listener leaves the accepted connection open.
            onSocketConnected(this);

            // Only one client is accepted - close the listener after the first connection
            cancel();
        }
    }

    /**
     * Action and extra keys shared by broadcastScanResult and remoteScanReceiver; setPackage
     * limits delivery to this app.
     */
    private final static String     REMOTE_SCAN_ACTION          = "com.norsatix.android.torvovia.REMOTE_SCAN_ACTION";
    private final static String     REMOTE_SCAN_EXTRA_VALUE     = "EXTRA_SCAN_VALUE";
    private final static String     REMOTE_SCAN_EXTRA_TYPE      = "EXTRA_SCAN_TYPE";
    private final static String     REMOTE_SCAN_EXTRA_PROPERTIES= "EXTRA_SCAN_PROPERTIES";
}
