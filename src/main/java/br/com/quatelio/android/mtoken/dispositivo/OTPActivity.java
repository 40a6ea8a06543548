/*
 * Shows the current one-time code for the profile and refreshes it on a timer. initOtp builds a
 * ProgressTimer with this activity as its listener and a TokenGenerator bound to the profile. The
 * timer's callbacks land in onProgress, which moves the progress bar, and in onComplete, which
 * writes a new code. onCreate calls onComplete once to show a code straight away, onResume
 * restarts the timer and refreshes again, and onPause stops the timer.
 */
package br.com.quatelio.android.mtoken.dispositivo;

import android.os.Bundle;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import app.exception.TokenException;
import app.timer.ProgressTimer;
import app.token.TokenGenerator;
import br.com.quatelio.android.mtoken.R;
import br.com.quatelio.android.mtoken.ui.BaseTokenActivity;
import br.com.quatelio.android.mtoken.ui.DialogUtils;

public class OTPActivity extends BaseTokenActivity implements ProgressTimer.ProgressListener {
	private ActionBar actionBar;
	private ProgressTimer otpRefresher;
	private TokenGenerator otpGenerator;
	
	private TextView otpView;
	private TextView refValueView;
	private ProgressBar progressBar;
	
	private void initOtp() {
		if(actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(false);
		}
		
		// When the "1oAcesso" extra is true, an info dialog opens on top of the code screen.
		if(getIntent().getExtras().getBoolean("1oAcesso", false)) {
			DialogUtils.showInfoDialog(this, R.string.otp_primeiroacesso);
		}
		
		otpRefresher = new ProgressTimer(this);
		otpGenerator = new TokenGenerator(profile);
		refValueView.setText(String.valueOf(profile.getRecord().getReference()));
	}
	
	private void bindViews() {
        // bindViews must run before initOtp, because initOtp reads actionBar and refValueView,
        // which are set here.
        Toolbar myToolbar = findViewById(R.id.my_toolbar);
        setSupportActionBar(myToolbar);
        actionBar = getSupportActionBar();

		otpView = findViewById(R.id.otp_field);
		refValueView = findViewById(R.id.otp_ref_value);
		progressBar = findViewById(R.id.otp_progressbar);		
	}
	
	@Override
	public boolean listensScreenOff() {
		return true;
	}
	
	@Override
	public boolean hasDeviceMenu() {
		return true;
	}

	@Override
	public boolean hasOtpMenu() {
		return true;
	}
	
	@Override
	public void onProgress(int progress) {
		progressBar.setProgress(progress);
	}
	
	@Override
	public void onComplete() {
		String token;
		try {
			token = otpGenerator.generateCurrentToken();
			otpView.setText(token);
		} catch (TokenException e) {
            e.printStackTrace();
			// Negative slots show "ERRO". The notice appears only on the first failure, so
			// repeated ticks don't stack dialogs.
			if(e.getSlot() < 0) {
                // The check reads the text on display, so once a successful code has replaced
                // "ERRO", the next failure shows the notice again.
                if (!otpView.getText().toString().equals("ERRO")) {
                    DialogUtils.showNotice(this, R.string.erro_data);
                }
				otpView.setText("ERRO");
			} else {
				// Any error with a non-negative slot is rethrown unchecked.
				throw new RuntimeException(e);
			}
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
		setContentView(R.layout.otp);
		
		bindViews();
		initOtp();
		onComplete();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		otpRefresher.stop();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		otpRefresher.start();
		onComplete();
	}
}
