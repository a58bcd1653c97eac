/*
 * Drives one discovery-then-GATT session with a blood-pressure device for the React Native module.
 * start registers a broadcast receiver and binds BluetoothBPService, then does one of three
 * things: reuses an existing connection, asks the adapter to turn on, or starts classic discovery.
 * The receiver matches found devices by name and connects through the bound service. Once GATT
 * services arrive it picks the write and notify characteristics, and it passes incoming byte
 * frames to processingData. Progress, results and numbered errors go out as static calls on
 * EldevelBluetoothBPModule. All state lives in fields of one shared instance, and retries run
 * through one Handler.
 */
package com.eldevel.reactnative.bluetooth_bp;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;

import com.eldevel.reactnative.bluetooth_bp.service.BluetoothBPService;

import java.util.Arrays;
import java.util.List;

public class BluetoothBP {
    private static final String TAG = BluetoothBP.class.getCanonicalName();
    /**
     * Single shared instance created lazily by getInstance; every receiver and service callback
     * below acts on its fields.
     */
    private static BluetoothBP INSTANCE;

    private Context context;
    /**
     * Created with no Looper argument, so it posts to the looper of the thread that constructs the
     * singleton; every delayed retry and check below runs there.
     */
    private final Handler handler = new Handler();
    private BluetoothBPService bpService = null;
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothDevice device;
    private BluetoothGattCharacteristic characteristicWrite;

    /**
     * retryCount counts failed connect attempts and retrySendCount counts start-command writes;
     * both return to zero on discovery, disconnect and service loss.
     */
    private int retrySendCount = 0,retryCount = 0;
    /**
     * isBindService holds the result of bindService, and isConnected holds the return of the
     * service's connect call. isMeasuring follows device frames in processingData. isWaitScan
     * marks that Bluetooth was asked to turn on and discovery should follow the STATE_ON
     * broadcast.
     */
    private boolean isBindService,
            isConnected = false, isMeasuring = false, isWaitScan = false;
    /**
     * Set for 200 ms after a rejected characteristic write so sendForStart ignores calls in that
     * window.
     */
    private boolean waitCommandResult;
    /**
     * Whether a start command is sent automatically once the write characteristic is found.
     */
    private boolean isAutoGather;


    /**
     * The context from the first call is kept for the life of the instance; contexts passed later
     * are ignored.
     */
    public static BluetoothBP getInstance(Context ctx) {
        if (INSTANCE == null) {
            INSTANCE = new BluetoothBP();
            INSTANCE.context = ctx;
        }
        return INSTANCE;
    }

    /**
     * Same as start(true): measurement begins automatically once the device's services are found.
     */
    public void start() {
        start(true);
    }

    public void start(boolean autoGather) {
        LogHelper.i(TAG,  "isMeasuring? => " + isMeasuring);
        // A measurement in progress makes start a no-op; on every other call the receiver is
        // unregistered first, so it is registered once however often start is called.
        if (isMeasuring) {
            return;
        }
        isAutoGather = autoGather;

        // On the first call there is nothing to unregister, and the resulting
        // IllegalArgumentException is ignored.
        try {
            context.unregisterReceiver(bpDiscoveryBroadcast);
        } catch (IllegalArgumentException e) {
        }
        // From API 33 the receiver is registered as not exported, so broadcasts sent by other apps
        // are not delivered to it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(bpDiscoveryBroadcast, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(bpDiscoveryBroadcast, filter);
        }
        // 启动服务
        startService("");

        // 初始化蓝牙适配器
        if (bluetoothAdapter == null)
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // Error 2 when the device has no Bluetooth adapter; the receiver and binding set up above
        // stay in place.
        if (bluetoothAdapter == null) {
            EldevelBluetoothBPModule.error(2, "获取 BluetoothAdapter 失败");
            return;
        }

        // The reuse path needs a bound service and a device from an earlier discovery; otherwise a
        // fresh discovery is set up.
        if (isBindService && bpService != null && device != null) {
            if (isConnected) {
                LogHelper.i(TAG, "已经连接了，直接发送命令开始测量");
                retrySendCount = 0;
                EldevelBluetoothBPModule.connected(device.getAddress(), device.getName());
                // Resetting retrySendCount first gives this start its full set of write attempts.
                sendForStart();
            } else {
                LogHelper.i(TAG, "启动服务连接设备");
                // Already bound, so this goes straight to connect with the known address.
                startService(device.getAddress());
            }
        } else {
            if (!bluetoothAdapter.isEnabled()) {
                // enable() only reports whether the request was accepted; discovery waits until
                // ACTION_STATE_CHANGED reports STATE_ON and finds isWaitScan set.
                if (!bluetoothAdapter.enable()) {
                    EldevelBluetoothBPModule.openFailed();
                    LogHelper.w(TAG, "请求开启蓝牙失败");
                } else {
                    isWaitScan = true;
                    LogHelper.i(TAG, "请求开启蓝牙成功");
                }
            } else {
                startDiscovery();
            }
        }
    }

    /*
     *  ************************************ Classic discovery start ************************************
     */
    // 扫描血压仪
    private void startDiscovery() {
        // A discovery already running is left alone with no state reset. Otherwise every session
        // field is cleared before scanning, so an earlier device or characteristic is not reused.
        if (!bluetoothAdapter.isDiscovering()) {
            LogHelper.i(TAG, "启动扫描 startDiscovery");
            device = null;
            characteristicWrite = null;
            waitCommandResult = false;
            retryCount = 0;
            retrySendCount = 0;
            isConnected = false;
            isMeasuring = false;
            isWaitScan = false;
            // 开启扫描设备
            bluetoothAdapter.startDiscovery();
            // The adapter may not report discovering at once, so the check is made one second
            // later and error 11 raised if no scan is running.
            handler.postDelayed(() -> {
                LogHelper.i(TAG,"isDiscovering: "+ bluetoothAdapter.isDiscovering());
                if (!bluetoothAdapter.isDiscovering()) {
                    EldevelBluetoothBPModule.error(11, "启动蓝牙扫描失败");
                }
            }, 1000);
        }
    }

    /**
     * 停止扫描
     */
    public void stopDiscovery() {
        // Does nothing when no adapter has been obtained yet or no scan is running.
        if (bluetoothAdapter != null && bluetoothAdapter.isDiscovering()) {
            bluetoothAdapter.cancelDiscovery();
        }
    }

    /**
     * 断开设备
     */
    public void disconnect() {
        // Clears session state but keeps the binding and isBindService, so a later start can reuse
        // the bound service; the module is told disconnected even if nothing was connected.
        stopDiscovery();
        if (bpService != null) {
            bpService.disconnect();
        }
        device = null;
        characteristicWrite = null;
        waitCommandResult = false;
        retryCount = 0;
        retrySendCount = 0;
        isAutoGather = false;
        isConnected = false;
        isMeasuring = false;
        isWaitScan = false;

        EldevelBluetoothBPModule.disconnected();
    }

    public void destroy() {
        // disconnect runs while bpService is still bound, and unbinding comes after it. Both
        // unbind and unregister swallow the IllegalArgumentException raised when that step was
        // already undone.
        stopDiscovery();
        disconnect();

        if (isBindService) {
            isBindService = false;
            try {
                context.unbindService(serviceConnection);
            } catch (IllegalArgumentException e) {
            }
        }
        try{
            context.unregisterReceiver(bpDiscoveryBroadcast);
        } catch (IllegalArgumentException e) {
        }
    }

    /**
     * Binding is asynchronous: when not yet bound, only the binding is requested and the address
     * is not used. A later call finds isBindService set and goes to connect, which itself waits
     * for bpService; an empty address only ensures the binding.
     */
    private void startService(String address) {
        if (!isBindService) {
            Intent gattServiceIntent = new Intent(context, BluetoothBPService.class);
            isBindService = context.bindService(gattServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            LogHelper.i(TAG, "启动服务: " + isBindService);
        } else {
            if (!TextUtils.isEmpty(address))
                connect(address);
        }
    }

    /**
     * Locks on the class so two callers cannot both pass the isConnected check. Each failure
     * schedules another try 200 ms later until retryCount reaches 5, giving the first attempt plus
     * four retries, and then raises error 4. Calls made while connected, or before the service or
     * device is known, do nothing.
     */
    private void connect(final String address) {
        if (TextUtils.isEmpty(address)) return;
        synchronized (BluetoothBP.class) {
            if (!isConnected && null != bpService && null != device) {
                isConnected = bpService.connect(address);
                LogHelper.i(TAG, "connect is ok? > " + isConnected);
                if (isConnected) {
                    EldevelBluetoothBPModule.connected(address, device.getName());
                } else {
                    if (++retryCount < 5) {
                        handler.postDelayed(() -> connect(address), 200);
                    } else {
                        EldevelBluetoothBPModule.error(4, "连接设备失败。");
                    }
                }
            }
        }
    }

    // 开始测量
    public void gather() {
        // Requires the write characteristic from service discovery, otherwise the module gets
        // openFailed; the send is posted to the handler's thread.
        if (characteristicWrite != null) {
            handler.post(this::sendForStart);
        } else {
            EldevelBluetoothBPModule.openFailed();
        }
    }

    /**
     * 发送开始采集信号
     */
    private void sendForStart() {
        LogHelper.i(TAG, "sendForStart");
        // A running measurement, or the 200 ms window after a rejected write, suppresses the send
        // without counting an attempt.
        if (isMeasuring || waitCommandResult) {
            LogHelper.i(TAG, "正在读取数据、等待设备返回命令结果");
            return;
        }
        // Checked before incrementing, so writes go out while the count is 0 to 5, six attempts in
        // all, and the seventh call reports error 5.
        if (retrySendCount > 5) {
            EldevelBluetoothBPModule.error(5, "发起测量失败，请重试");
            return;
        }
        // Any missing piece of the connection tears the session down through disconnect instead of
        // retrying.
        if (null != bpService &&
                bpService.getBluetoothGatt() != null && device != null &&
                characteristicWrite != null) {
            retrySendCount++;

            // Fixed six-byte command written through the write characteristic.
            byte[] startCommand = new byte[6];
            startCommand[0] = (byte) 0xfd;
            startCommand[1] = (byte) 0xfd;
            startCommand[2] = (byte) 0xfa;
            startCommand[3] = (byte) 0x05;
            startCommand[4] = (byte) 0x0d;
            startCommand[5] = (byte) 0x0a;
            characteristicWrite.setValue(startCommand);
            boolean isOk = bpService.getBluetoothGatt().writeCharacteristic(characteristicWrite);
            LogHelper.i(TAG, "发送测量血压命令? > " + isOk);
            // A rejected write blocks sends for 200 ms; a further attempt needs a later caller,
            // such as the single-byte frame handled in processingData.
            if (!isOk) {
                waitCommandResult = true;
                handler.postDelayed(() -> waitCommandResult = false, 200);
            }
        } else {
            disconnect();
        }
    }

    /**
     * Built with an instance initializer; the four custom actions are the same strings the
     * receiver's switch handles for GATT events and incoming data.
     */
    private final IntentFilter filter = new IntentFilter() {
        {
            addAction(BluetoothDevice.ACTION_FOUND);
            addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
            addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
            addAction("com.eldevel.ACTION_GATT_SERVICES_DISCOVERED");
            addAction("com.eldevel.ACTION_GATT_CONNECTED");
            addAction("com.eldevel.ACTION_GATT_DISCONNECTED");
            addAction("com.eldevel.ACTION_DATA_AVAILABLE");
        }
    };

    // bp discovery result broadcast
    private final BroadcastReceiver bpDiscoveryBroadcast = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Null or blank actions are dropped before the switch.
            final String action = intent.getAction();
            if (action == null || action.trim().equals("")) return;
            LogHelper.i(TAG, "action > " + action);
            switch (action) {
                case BluetoothDevice.ACTION_FOUND:
                    BluetoothDevice leftDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    if (null == leftDevice) {
                        LogHelper.e(TAG, "BluetoothDevice.ACTION_FOUND: device is null -> " + leftDevice);
                        return;
                    }
                    String deviceName = leftDevice.getName();
                    if (TextUtils.isEmpty(deviceName)) return;
                    LogHelper.i(TAG, "deviceName > " + deviceName);
                    // Names are matched case-insensitively against a fixed list. Each match
                    // replaces device, but connect skips once isConnected is true, so later
                    // matches start no second connection.
                    if ("Wileless BP".equalsIgnoreCase(deviceName) ||
                            "Urion BP".equalsIgnoreCase(deviceName) ||
                            "BLE to UART_2".equalsIgnoreCase(deviceName) ||
                            "Bluetooth BP".equalsIgnoreCase(deviceName)) {
                        device = leftDevice;
                        startService(device.getAddress());
                    }
                    break;

                case BluetoothAdapter.ACTION_STATE_CHANGED:
                    // Discovery starts only when Bluetooth came on after start's enable request;
                    // other state changes are ignored.
                    int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
                    if (state == BluetoothAdapter.STATE_ON && isWaitScan) {
                        isWaitScan = false;
                        handler.post(() -> startDiscovery());
                    }
                    break;

                case BluetoothAdapter.ACTION_DISCOVERY_STARTED:
                    EldevelBluetoothBPModule.discover(1);
                    break;

                case BluetoothAdapter.ACTION_DISCOVERY_FINISHED:
                    // Error 8 unless a matching device was both found and connected by the time
                    // the scan ends.
                    stopDiscovery();
                    if (device == null || !isConnected) {
                        EldevelBluetoothBPModule.error(8, "未扫描到蓝牙设备");
                    }
                    break;

                case "com.eldevel.ACTION_GATT_DISCONNECTED":
                    stopDiscovery();
                    disconnect();
                    break;

                case "com.eldevel.ACTION_GATT_SERVICES_DISCOVERED":
                    // Scanning stops once the connected device's services are in.
                    stopDiscovery();
                    List<BluetoothGattService> gattServices = bpService.getBluetoothGattService();
                    // A null service list reports error 7 and drops the connection while keeping
                    // the binding.
                    if (null == gattServices) {
                        EldevelBluetoothBPModule.error(7, "获取血压仪服务失败");
                        isConnected = false;
                        isMeasuring = false;
                        device = null;
                        characteristicWrite = null;
                        if (bpService != null) bpService.disconnect();
                        return;
                    }
                    // Only characteristics inside the service matching SERVICE_UUID are examined.
                    // The notify one gets notifications enabled, and the write one is kept for
                    // sendForStart.
                    for (BluetoothGattService gattService : gattServices) {
                        String serviceUUID = gattService.getUuid().toString();
                        List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
                        if (serviceUUID.equalsIgnoreCase(BluetoothBPService.SERVICE_UUID)) {
                            for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                                String uuid = gattCharacteristic.getUuid().toString();
                                //监听指定的通知特征值改变
                                if (uuid.equalsIgnoreCase(BluetoothBPService.NOTIFY_UUID))
                                    bpService.setCharacteristicNotification(gattCharacteristic, true);
                                //记录写特征值
                                if (uuid.equalsIgnoreCase(BluetoothBPService.WRITE_UUID))
                                    characteristicWrite = gattCharacteristic;
                            }
                        }
                    }
                    // With auto gather the start command follows 200 ms after setup; otherwise the
                    // caller must invoke gather.
                    if (characteristicWrite != null) {
                        if (isAutoGather) {
                            // 连接成功后延时
                            handler.postDelayed(() -> sendForStart(), 200);
                        }
                    } else {
                        EldevelBluetoothBPModule.error(7, "获取血压仪服务失败");
                        isConnected = false;
                        isMeasuring = false;
                        device = null;
                        characteristicWrite = null;
                        if (bpService != null) bpService.disconnect();
                    }
                    break;

                case "com.eldevel.ACTION_DATA_AVAILABLE":
                    // The payload is the byte array extra named data; a broadcast without it is
                    // ignored.
                    if (intent.getExtras() == null) return;
                    byte[] data = intent.getExtras().getByteArray("data");
                    if (data == null) return;
                    LogHelper.i(TAG, "ble get data -> " + Arrays.toString(data));
                    processingData(data);
                    break;
            }
        }
    };

    /**
     * 接收蓝牙返回数据
     */
    protected void processingData(byte[] data) {
        // Frames are told apart by length and fixed byte positions. A single 0xa5 byte reruns
        // sendForStart, which still applies its guards and attempt limit.
        if (data.length == 1 && data[0] == (byte) 0xa5) {
            handler.post(this::sendForStart);
        } else if (data.length == 5 && data[0] == data[1] && data[1] == (byte) 0xfd && data[2] == 6) {
            //fd fd 06 0c 0d
            EldevelBluetoothBPModule.measuring();
            isMeasuring = true;
        } else if (data.length == 6 && data[1] == data[2] && data[1] == (byte) 0xfd && data[4] == 0x0d) {
            // A six-byte frame ends the measurement. The byte at index 3 selects the message, all
            // reported under error 6, and unlisted values fall to the default message.
            isMeasuring = false;
            switch (data[3]) {
                case 1:
                case 2:
                case 3:
                case 5: {
                    EldevelBluetoothBPModule.error(6, "测量时侦测到错误，请休息两分钟后再试");
                    break;
                }
                case 11: {
                    EldevelBluetoothBPModule.error(6, "电池电量低,请更换电池.");
                    break;
                }
                case 12: {
                    EldevelBluetoothBPModule.error(6, "校正异常");
                    break;
                }
                case 14: {
                    EldevelBluetoothBPModule.error(6, "血压计异常,联系你的经销商");
                    break;
                }
                default:
                    EldevelBluetoothBPModule.error(6, "采集血压异常");
            }
        } else  if (data.length == 7 && data[0] == data[1] && data[0] == (byte) 0xfd && data[2] == (byte) 0xfb) {
            // A seven-byte frame starting 0xfd 0xfd 0xfb also sets measuring.
            isMeasuring = true;
            EldevelBluetoothBPModule.measuring();
        } else if (data.length >= 8 && data[0] == data[1] && data[2] == (byte) 0xfc && data[data.length - 2] == 0x0d) {
// fd fd fc 78 40 68 0d 27 0d 0d 0d
            LogHelper.i(TAG, String.format("采集结果: sbp-%d,dbp-%d,pulse-%d", data[3], data[4], data[5]));
            // Masking with 0xff reads each byte as unsigned: in the sample frame 0x78, 0x40 and
            // 0x68 become 120, 64 and 104, and a byte such as 0xb4, held by Java as -76, becomes
            // 180.
            LogHelper.i(TAG, String.format("采集结果: sbp-%d,dbp-%d,pulse-%d", data[3]&0xff, data[4]&0xff, data[5]&0xff));
            // Frames of eight or more bytes with 0xfc at index 2 and 0x0d second-to-last carry
            // indexes 3 to 5 to the module, then measuring ends.
            EldevelBluetoothBPModule.result(data[3]&0xff, data[4]&0xff, data[5]&0xff);
            isMeasuring = false;
        }
    }

    // Code to manage Service lifecycle.
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // The binder is cast to the service's local binder, and bpService is kept even when
            // initialize fails after error 3 is reported.
            bpService = ((BluetoothBPService.LocalBinder) service).getService();
            if (!bpService.initialize()) {
                EldevelBluetoothBPModule.error(3, "初始化 Service 失败");
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Service loss resets everything, including isBindService, so the next startService
            // binds again.
            stopDiscovery();
            if (bpService != null) bpService.disconnect();
            isBindService = false;
            bpService = null;
            device = null;
            characteristicWrite = null;
            waitCommandResult = false;
            retrySendCount = 0;
            retryCount = 0;
            isAutoGather = false;
            isConnected = false;
            isMeasuring = false;
            isWaitScan = false;
        }

        @Override
        public void onBindingDied(ComponentName name) {
            // Handled exactly as a lost service connection.
            stopDiscovery();
            if (bpService != null) bpService.disconnect();
            isBindService = false;
            bpService = null;
            device = null;
            characteristicWrite = null;
            waitCommandResult = false;
            retrySendCount = 0;
            retryCount = 0;
            isAutoGather = false;
            isConnected = false;
            isMeasuring = false;
            isWaitScan = false;
        }
    };
}
