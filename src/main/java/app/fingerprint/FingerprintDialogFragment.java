/*
 * Dialog that hosts a FingerprintAuthenticator. onCreateView inflates the layout and builds the
 * authenticator with the callback set earlier. onResume starts listening and onPause stops it, so
 * the sensor is used only while the dialog is in the foreground. The cancel button dismisses the
 * dialog. setCallback must come before the view is created.
 */
package app.fingerprint;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.RequiresApi;
import androidx.core.hardware.fingerprint.FingerprintManagerCompat;
import androidx.fragment.app.DialogFragment;

import config.BlockDuration;
import config.LayoutIds;
import config.ViewIds;

@RequiresApi(api = Build.VERSION_CODES.M)
public class FingerprintDialogFragment extends DialogFragment {

    private FingerprintManagerCompat.CryptoObject cryptoObject;

    private FingerprintCallback callback;
    private Context context;

    private Button cancelButton;
    private View indicatorView;
    private FingerprintAuthenticator authenticator;

    public enum AuthStage {
        FINGERPRINT
    }

    private AuthStage stage = AuthStage.FINGERPRINT;

    /**
     * Applies the current stage to the views; the FINGERPRINT stage sets the cancel label and
     * shows the indicator.
     */
    private void showFingerprintStage() {
        switch (stage) {
            case FINGERPRINT:
                cancelButton.setText(BlockDuration.cancel);
                indicatorView.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * The authenticator keeps the callback it is given in onCreateView, so a later call here does
     * not reach it.
     */
    public void setCallback(FingerprintCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance, with its callback and crypto object, across configuration changes
        // such as rotation.
        setRetainInstance(true);
        setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Material_Light_Dialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().setTitle(getString(BlockDuration.dialogTitle));

        View view = inflater.inflate(LayoutIds.fingerprintDialog, container, false);

        cancelButton = view.findViewById(ViewIds.cancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        indicatorView = view.findViewById(ViewIds.fingerprintContainer);
        // The authenticator is rebuilt each time the view is created, bound to the newly inflated
        // icon and status views.
        FingerprintManagerCompat fingerprintManager = FingerprintManagerCompat.from(getContext());
        authenticator = new FingerprintAuthenticator(fingerprintManager, (ImageView) view.findViewById(ViewIds.fingerprintIcon), (TextView) view.findViewById(ViewIds.fingerprintStatus), callback);
        showFingerprintStage();

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stopping here marks the cancellation, so leaving the dialog does not trigger onError.
        authenticator.stopListening();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume starts a new session.
        if (stage == AuthStage.FINGERPRINT) {
            authenticator.startListening(cryptoObject);
        }
    }

}
