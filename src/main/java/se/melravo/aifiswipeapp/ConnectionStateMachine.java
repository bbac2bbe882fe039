/*
 * Runs a polling state machine on the main looper. A self-rescheduling tick reads the shared
 * AifiApplication scanner, device registry and GATT connection, moves between numbered states, and
 * posts numbered reply messages to the attached handler. Control goes from waiting (0) through
 * scanning (1), selecting and connecting (2 to 5), a command-ready link (6) and an upload session
 * (7, 8), then to a registry reset (9) or a reconnect loop (10, 11). FirmwareUploader reports back
 * through the UploadListener callbacks, and its result is acted on only at the next tick. Until
 * attach supplies a handler and source, replies are dropped and no target device is seen.
 */
package se.melravo.aifiswipeapp;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public class ConnectionStateMachine implements FirmwareUploader.UploadListener {
  private Handler replyHandler = null;
  private Handler uiHandler = null;
  private Handler owner = null;
  private final Context context;
  private final Handler handler;

  /**
   * Starts at -1 so that the first setState(0) is not skipped as a no-op.
   */
  private int state;
  private long stateEnteredAt;
  /**
   * Milliseconds allowed in the current state. A value of -1 means no limit, and 0 means no limit
   * but the next tick is posted immediately.
   */
  private long stateTimeout;

  private final Runnable tickTask = new Runnable() {
    @Override
    public void run() {
      onTick();
    }
  };
  /**
   * Set after a scan times out. While it is set, the state-0 timeout waits for a selectable
   * registry device instead of scanning again.
   */
  private boolean pendingRetry = false;
  /**
   * A value of 0 means the upload is running, 1 means success and 2 means failure. onFinished
   * writes it, and state 8 reads it.
   */
  private int pendingResult = 0;
  private BluetoothA2dpManager bluetoothSource = null;
  private FirmwareUploader session;

  ConnectionStateMachine(Context context) {
    this.context = context;
    handler = new Handler(Looper.getMainLooper());
    state = -1;
    setState(0);
    // The first tick runs one second after construction. Every tick after that reschedules itself
    // at the end of onTick.
    handler.postDelayed(tickTask, 1000);
  }

  private boolean connectDevice(ScannedDevice dev) {
    AifiApplication.gattConnection.reset();
    if (!AifiApplication.gattConnection.attachDevice(dev, 1, 40000)) {
      return false;
    }
    notifyReply(3);
    return true;
  }

  private void setState(int s) {
    // The entry time is refreshed even when the state is unchanged, so setState with the current
    // state restarts its timeout.
    stateEnteredAt = System.currentTimeMillis();
    if (state == s) {
      return;
    }
    state = s;
    stateTimeout = -1;
    switch (state) {
      case 0:
        stateTimeout = 5000;
        break;
      case 1:
        stateTimeout = 40000;
        break;
      case 2:
        stateTimeout = 0;
        break;
      case 3:
        stateTimeout = -1;
        break;
      case 4:
        stateTimeout = -1;
        break;
      case 5:
        stateTimeout = -1;
        break;
      case 6:
        stateTimeout = -1;
        break;
      case 7:
        stateTimeout = 0;
        break;
      case 8:
        stateTimeout = -1;
        break;
      case 9:
        stateTimeout = 10000;
        break;
      case 10:
        stateTimeout = 2000;
        break;
      case 11:
        stateTimeout = 40000;
        break;
    }
  }

  private void onTick() {
    // Timeouts are handled before the state's own action. A timeout may change the state, and the
    // switch below then runs the new state in the same tick. For example, state 0 after 5001 ms
    // without pendingRetry starts a scan, and case 1 runs at once.
    if (stateTimeout != -1 && stateTimeout != 0) {
      if (stateEnteredAt + stateTimeout < System.currentTimeMillis()) {
        handleTimeout();
      }
    }
    switch (state) {
      case 0:
        if (tryScanAndConnect()) {
          setState(5);
        }
        break;
      case 1:
        if (AifiApplication.bleScanner.isDeviceFound()) {
          AifiApplication.bleScanner.stopScanning();
          setState(2);
          break;
        }
        if (getTargetDevice() != null) {
          AifiApplication.bleScanner.stopScanning();
          setState(0);
          break;
        }
        break;
      case 2: {
        ScannedDevice dev = AifiApplication.deviceRegistry.selectDeviceForConnect();
        if (dev == null) {
          setState(0);
          break;
        }
        connectDevice(dev);
        // The result of connectDevice is ignored, so state 3 is entered even when attachDevice
        // fails.
        setState(3);
        break;
      }
      case 3:
        // These checks are not exclusive. A later check in the same tick can replace state 7 with
        // 0 or 4.
        if (AifiApplication.gattConnection.isAwaitingInput()) {
          setState(7);
        }
        if (AifiApplication.gattConnection.isFinished()) {
          int result = AifiApplication.gattConnection.getResult();
          if (result == 0) {
            setState(0);
            break;
          } else if (result == 1) {
            setState(0);
            break;
          }
          AifiApplication.deviceRegistry.updateActiveState(result);
          setState(0);
          break;
        }
        // If a target device appears while connecting, the GATT link is dropped. State 4 then
        // waits for it to finish before returning to 0.
        if (getTargetDevice() != null) {
          AifiApplication.gattConnection.disconnect();
          setState(4);
          break;
        }
        break;
      case 4:
        if (AifiApplication.gattConnection.isFinished()) {
          setState(0);
          break;
        }
        break;
      case 5:
        if (AifiApplication.gattConnection.isReadyForCommand()) {
          notifyReply(6);
          // The reply handler is given to the GATT connection directly. attach hands it over again
          // if it changes while in state 6.
          AifiApplication.gattConnection.setHandler(replyHandler);
          setState(6);
        }
        if (AifiApplication.gattConnection.isAwaitingInput()) {
          setState(7);
        }
        if (AifiApplication.gattConnection.isFinished()) {
          int result = AifiApplication.gattConnection.getResult();
          if (result == 0) {
            setState(0);
            break;
          } else if (result == 1) {
            setState(0);
            break;
          }
          if (AifiApplication.deviceRegistry.updateActiveState(result)) {
            notifyReply(7);
          }
          setState(0);
        }
        break;
      case 6:
        if (!AifiApplication.gattConnection.isReadyForCommand()) {
          AifiApplication.gattConnection.setHandler(null);
          notifyReply(1);
          // Clearing pendingRetry makes the next state-0 timeout start a fresh scan.
          pendingRetry = false;
          setState(0);
          break;
        }
        break;
      case 7:
        AifiApplication.deviceRegistry.setActiveStatus(5);
        // Cleared before the session starts so that a result left from an earlier session cannot
        // end this one.
        pendingResult = 0;
        session = new FirmwareUploader(context, this);
        AifiApplication.gattConnection.setListener(session);
        session.start();
        setState(8);
        notifyReply(5);
        break;
      case 8:
        // Waits with no timeout until onFinished records a result. A result of 1 leads to state 9,
        // a 10 s pause before clearing the registry, and 2 leads to the reconnect loop in state
        // 10.
        if (pendingResult != 0) {
          if (session != null) {
            session.stop();
          }
          AifiApplication.gattConnection.setListener(null);
          AifiApplication.gattConnection.disconnect();
          session = null;
          notifyReply(1);
          if (pendingResult == 1) {
            setState(9);
          } else if (pendingResult == 2) {
            setState(10);
          }
        }
        break;
      case 10:
        if (AifiApplication.gattConnection.isFinished()) {
          // The return value is ignored. If tryReconnect fails, state 11 still runs, and its 40 s
          // timeout disconnects and falls back to state 4.
          tryReconnect();
          setState(11);
        }
        break;
      case 11:
        if (AifiApplication.gattConnection.isAwaitingInput()) {
          setState(7);
        }
        break;
    }
    // Uses the timeout of the state reached in this tick. States 2 and 7 have 0, so their action
    // runs without the one-second delay.
    if (stateTimeout == 0) {
      handler.post(tickTask);
    } else {
      handler.postDelayed(tickTask, 1000);
    }
  }

  private void notifyReply(int messageType) {
    if (replyHandler != null) {
      replyHandler.sendMessage(Message.obtain(replyHandler, messageType));
    }
  }

  private void handleTimeout() {
    switch (state) {
      case 0:
        if (!pendingRetry) {
          notifyReply(2);
          if (AifiApplication.bleScanner.startScan(0)) {
            setState(1);
            break;
          }
          break;
        }
        // Goes back to selection only if the registry has a candidate. Otherwise touchTimer waits
        // another 5 s.
        if (AifiApplication.deviceRegistry.hasSelectableDevice()) {
          setState(2);
          break;
        }
        touchTimer();
        break;
      case 1:
        pendingRetry = true;
        AifiApplication.bleScanner.stopScanning();
        if (AifiApplication.deviceRegistry.hasSelectableDevice()) {
          setState(2);
          break;
        } else {
          notifyReply(4);
          setState(0);
          break;
        }
      // State 9 has no tick action. It is left only by this timeout, 10 s after entry.
      case 9:
        AifiApplication.deviceRegistry.clearDevices();
        pendingRetry = false;
        setState(0);
        break;
      case 10:
        AifiApplication.gattConnection.disconnect();
        // Resetting the timer makes state 10 disconnect every 2 s until the connection reports
        // finished.
        touchTimer();
        break;
      case 11:
        AifiApplication.gattConnection.disconnect();
        pendingRetry = false;
        setState(4);
        break;
    }
  }

  private void touchTimer() {
    stateEnteredAt = System.currentTimeMillis();
  }

  private boolean tryScanAndConnect() {
    BluetoothDevice dev = getTargetDevice();
    if (dev == null) {
      return false;
    }
    String btName = dev.getName();
    String address = dev.getAddress();
    // A missing name or address rejects the device just as a name without the "aiFi" prefix does.
    if (btName == null || address == null) {
      return false;
    }
    if (!btName.startsWith("aiFi")) {
      return false;
    }
    ScannedDevice scanDev = AifiApplication.deviceRegistry.getOrAddDevice(address, dev);
    // For registry devices of type 1, a scan with argument 2 is started alongside the connect
    // attempt.
    if (scanDev.getDeviceType() == 1) {
      AifiApplication.bleScanner.startScan(2);
    }
    AifiApplication.gattConnection.reset();
    if (!AifiApplication.gattConnection.attachDevice(scanDev, 2, 10000)) {
      return false;
    }
    notifyReply(1);
    return true;
  }

  private boolean tryReconnect() {
    // Reconnects to the registry's current device, the one the upload session just targeted.
    ScannedDevice dev = AifiApplication.deviceRegistry.getCurrentDevice();
    if (dev == null) {
      return false;
    }
    AifiApplication.gattConnection.reset();
    if (!AifiApplication.gattConnection.attachDevice(dev, 3, 40000)) {
      return false;
    }
    notifyReply(1);
    return true;
  }

  private BluetoothDevice getTargetDevice() {
    return bluetoothSource == null ? null : bluetoothSource.getConnectedDevice();
  }

  void cancelSession() {
    if (session != null) {
      session.stop();
    }
  }

  @Override
  public void onProgress(int progress) {
    if (uiHandler != null) {
      // Message 2002 carries the progress value in arg1.
      uiHandler.sendMessage(Message.obtain(uiHandler, 2002, progress, 0));
    }
  }

  void setUiHandler(Handler handler) {
    uiHandler = handler;
  }

  /**
   * Attaches the handler and remembers it as the owner that release() detaches.
   */
  void register(Handler handler, BluetoothA2dpManager source) {
    owner = handler;
    attach(handler, source);
  }

  /**
   * Detaches only while the owner's handler is still attached: by then ConnectingActivity has
   * usually attached its own, and detaching that would stop reconnecting.
   */
  void release() {
    if (replyHandler == owner) {
      attach(null, null);
    }
    owner = null;
  }

  void attach(Handler handler, BluetoothA2dpManager source) {
    bluetoothSource = source;
    replyHandler = handler;
    // In state 6 the GATT connection holds the reply handler itself, so it must be swapped as
    // well.
    if (state == 6) {
      AifiApplication.gattConnection.setHandler(replyHandler);
    }
  }

  @Override
  public void onFinished(boolean ok) {
    // The result is recorded for state 8 whether or not a UI handler is attached to be told.
    if (uiHandler != null) {
      uiHandler.sendMessage(Message.obtain(uiHandler, 2003));
    }
    if (ok) {
      pendingResult = 1;
    } else {
      pendingResult = 2;
    }
  }

  @Override
  public void sendPacket(byte[] data) {
    AifiApplication.gattConnection.sendBytes(data);
  }

  void confirmPairing() {
    // Has an effect only in state 6. State 10 then waits for the link to finish and reconnects.
    if (state == 6) {
      setState(10);
    }
  }
}
