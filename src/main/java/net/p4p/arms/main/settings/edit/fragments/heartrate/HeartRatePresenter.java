package net.p4p.arms.main.settings.edit.fragments.heartrate;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

import net.p4p.arms.base.BasePresenter;
import net.p4p.arms.engine.heartrate.BluetoothManager;

import ru.terrakok.cicerone.Router;

public class HeartRatePresenter <T extends HeartRateView> extends BasePresenter<T> {
    /**
     * Must match the code checked in onActivityResult; results with any other request code are
     * ignored.
     */
    private static final int REQUEST_ENABLE_BT = 1;

    private Router router;

    protected HeartRatePresenter(T view) {
        super(view);
        // The router is read once, so the view's fragment must already exist when the presenter is
        // built.
        router = view.getFragment().getFragmentRouter();
    }

    @Override
    public void attachView() {
    }

    /**
     * Request to enable bluetooth
     */
    protected void enableBluetooth() {
        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        // The user's answer arrives later through onActivityResult, not here.
        context.startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
    }

    /**
     * Perform back navigation
     */
    public void exit() {
        router.exit();
    }

    /**
     * Forget the saved device
     */
    protected void forgetDevice() {
        BluetoothManager.getInstance().forgetDeviceAddress();
        navigateTo(HeartRateFragmentState.NOT_CONNECTED);
    }

    /**
     * Set up bluetooth and show the state matching the saved device
     */
    void init() {
        BluetoothManager.getInstance().onCreate(view.getFragment().getActivity());
        // A saved device alone selects CONNECTED; the live link is not checked here.
        navigateTo(BluetoothManager.getInstance().isDeviceSaved() ? HeartRateFragmentState.CONNECTED
                : HeartRateFragmentState.NOT_CONNECTED);
    }

    /**
     * Navigate to the specified fragment state
     * @param state the state to navigate to
     */
    protected void navigateTo(HeartRateFragmentState state) {
        // The state's name is the screen key, and the current screen is replaced rather than
        // stacked, so back navigation never returns to an earlier state.
        router.replaceScreen(state.name(), state);
    }

    /**
     * Intent result callback method
     * @param requestCode The request
     * @param resultCode The response
     */
    protected void onActivityResult(int requestCode, int resultCode) {
        switch (requestCode) {
            case REQUEST_ENABLE_BT:
                if (resultCode == Activity.RESULT_OK) {
                    // Bluetooth was only just switched on, so setup is repeated here; a refusal or
                    // any other result leaves the manager as init left it.
                    BluetoothManager.getInstance().onCreate(view.getFragment().getActivity());
                }
                break;
            default:
                break;
        }
    }

    /**
     * Forward destroy to the bluetooth manager
     */
    void onDestroy() {
        BluetoothManager.getInstance().onDestroy(view.getFragment().getActivity());
    }

    /**
     * Forward pause to the bluetooth manager
     */
    void onPause() {
        BluetoothManager.getInstance().onPause(view.getFragment().getActivity());
    }

    /**
     * Forward resume to the bluetooth manager
     */
    void onResume() {
        BluetoothManager.getInstance().onResume(view.getFragment().getActivity());
    }

    /**
     * Initiate a scan
     */
    protected void startScan() {
        BluetoothManager.getInstance().startScan();
    }
}
