/*
 * Walks the user through activating a token profile in three steps: name the profile, enter code
 * 1, then enter code 2. The step field drives setStep, which enables only the current step's
 * inputs and fades the labels of the other steps. Code 1 goes to the server on a background thread
 * through ActivationTask, whose done() posts a string resource id back to the UI thread, with 0
 * meaning success. Code 2 is checked on the UI thread; on success the activation is committed, and
 * the OK dialog returns the profile name in the "perfil" extra.
 */
package br.com.quatelio.android.mtoken.ativacao;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.view.animation.AlphaAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import br.com.quatelio.android.mtoken.R;
import br.com.quatelio.android.mtoken.ui.BaseTokenActivity;
import br.com.quatelio.android.mtoken.ui.DialogUtils;

import app.profile.Profile;
import app.timer.DigitsOnlyWatcher;
import app.net.ServerException;
import b.a.a.b.inputs.NoSuggestions;

import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

public class AtivacaoActivity extends BaseTokenActivity {

	private EditText nameField;
	private Button nameButton;

	private EditText code1Part1;
	private EditText code1Part2;
	private Button code1Button;

	private EditText code2Part1;
	private EditText code2Part2;
	private Button code2Button;

	private TextView nameLabel;
	private TextView code1Label;
	private TextView code2Label;
	private TextView profileRef;
	private Button helpButton;

	/**
	 * Created by submitName and used by the later steps, so code 1 and code 2 need a profile from
	 * an accepted name.
	 */
	protected Profile activation;
	private AlertDialog progressDialog;

	private Step step;

	/**
	 * Set only after a committed activation; onPause checks it.
	 */
	private boolean activated;

	/**
	 * call() returns null and the future's value is never read. The callable only carries the code
	 * to ActivationTask, which makes the request in done().
	 */
	public static class ActivationCallable implements Callable<Integer> {

		private String code;

		public ActivationCallable(String code) {
			super();
			this.code = code;
		}

		@Override
		public Integer call() {
			return null;
		}

		public String getCode() {
			return code;
		}
	}

	/**
	 * FutureTask calls done() on the executor thread once the task completes, so the request to
	 * tokenManager runs off the UI thread and only the result is posted back.
	 */
	public class ActivationTask extends FutureTask<Integer> {

		private String code;
		private int result;

		public ActivationTask(Callable<Integer> task) {
			super(task);
			// The cast needs an ActivationCallable; any other Callable throws ClassCastException
			// here.
			ActivationCallable call = (ActivationCallable) task;
			code = call.getCode();
		}

		@Override
		protected void done() {
			if (isDone()) {
				// res stays 0 only when requestActivation returns true; each failure path sets a
				// string resource id instead.
				int res = 0;
				try {
					// A code too long for a long, for example one of 20 digits, gives the
					// code-1-invalid message.
					long parseLong = Long.parseLong(code);
					if (!tokenManager.requestActivation(activation, parseLong)) {
						res = R.string.ativacao_errorepetido;
					}
				} catch (ServerException ex) {
					res = errorMessage(ex.getCode());
				} catch (IOException e) {
					res = R.string.ativacao_erroio;
				} catch (NumberFormatException e) {
					res = R.string.ativacao_cod1invalido;
				}
				// Kept in a field so the posted Runnable can read it on the UI thread.
				this.result = res;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						outerActivity().onActivationResult(result);
					}
				});
			}
		}

		final AtivacaoActivity outerActivity() {
			return AtivacaoActivity.this;
		}
	}

	class ProfileResultListener implements DialogInterface.OnClickListener {
		public void onClick(DialogInterface dialog, int whichButton) {
			returnProfile();
		}
	}

	class NameClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			submitName();
		}
	}

	class Code1ClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			submitCode1();
		}
	}

	class Code2ClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			submitCode2();
		}
	}

	class HelpClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			showHelp();
		}
	}

	/**
	 * Adds focus jumps to the base watcher's digit handling: 5 characters in code1Part1 move focus
	 * to code1Part2, and 4 in code2Part1 move it to code2Part2.
	 */
	class CodeFieldWatcher extends DigitsOnlyWatcher {

		CodeFieldWatcher(EditText textField) {
			super(textField);
		}

		@Override
		public void afterTextChanged(Editable s) {
			super.afterTextChanged(s);

			if (s.toString().length() == 5 && editText == code1Part1) {
				code1Part2.requestFocus();
			}
			if (s.toString().length() == 4 && editText == code2Part1) {
				code2Part2.requestFocus();
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			super.beforeTextChanged(s, start, count, after);
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			super.onTextChanged(s, start, before, count);
		}

	}

	/**
	 * Carregando1 and Carregando2 match no step checked in setStep, so while either is set every
	 * field and button is disabled.
	 */
	private enum Step {
		Nomear, Cod1, Cod2, Carregando1, Carregando2,
	}

	private void runActivation(String code1) {
		ActivationCallable task = new AtivacaoActivity.ActivationCallable(
				code1);
		ActivationTask future = new ActivationTask(task);
		// A fresh single-thread executor per submission; shutdown lets the submitted task finish,
		// and then the thread ends.
		ExecutorService executor = Executors.newSingleThreadExecutor();
		executor.submit(future);
		executor.shutdown();
	}

	private void submitCode1() {
		String code1 = code1Part1.getText().toString()
				+ code1Part2.getText().toString();

		// Both checks run before the progress dialog appears, so a rejected code leaves the step
		// at Cod1.
		if (!tokenManager.isValidNumber(code1)) {
			DialogUtils.showErrorDialog(this, R.string.alerta,
					R.string.ativacao_cod1invalido);
			return;
		}

		if (!tokenManager.isReady()) {
			DialogUtils.showErrorDialog(this, R.string.alerta,
					R.string.ativacao_indisponivel);
			return;
		}

		showProgress();
		setStep(Step.Carregando1);

		runActivation(code1);
	}

	private void submitCode2() {
		String code2 = code2Part1.getText().toString()
				+ code2Part2.getText().toString();
		// The loading step disables the inputs while confirmActivation runs on this thread.
		setStep(Step.Carregando2);

		boolean registered = tokenManager.confirmActivation(code2);
		if (registered) {
			// Any block count above zero rejects the activation and removes the new profile; the
			// step stays Carregando2, so every input stays disabled.
			boolean noBlockers = (tokenManager.getBlockCount() <= 0);
			if (noBlockers) {
				tokenManager.commitActivation();
				// The activation is committed before a time offset of 0 is stored and the OK
				// dialog is shown; that dialog's button returns the profile.
				tokenManager.storeTimeOffset(0, activation);
				DialogUtils.showOkDialog(this, R.string.ativacao_sucesso,
						new ProfileResultListener());
				activated = true;
			} else {
				tokenManager.removeProfile(activation);
				DialogUtils.showErrorDialog(this, R.string.erro,
						R.string.ativacao_erro_blocomultiplo);
			}
		} else {
			setStep(Step.Cod2);
			DialogUtils.showErrorDialog(this, R.string.erro,
					R.string.ativacao_cod2_invalido);
		}
	}

	private void submitName() {
		String name = nameField.getText().toString();
		// Availability is checked first, then validateName must return 0 for the profile to be
		// created.
		if (!tokenManager.isNameAvailable(name)) {
			DialogUtils.showErrorDialog(this, R.string.atencao,
					R.string.renomear_emuso);
			return;
		}
		if (tokenManager.validateName(name) == 0) {
			activation = tokenManager.newProfile(name);
			setStep(Step.Cod1);
			code1Part1.requestFocus();
			InputMethodManager imm = (InputMethodManager) 
					getSystemService(INPUT_METHOD_SERVICE);
			imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
		} else {
			DialogUtils.showErrorDialog(this, R.string.atencao,
					R.string.renomear_invalido);
		}
	}

	/**
	 * Maps a ServerException code to a message resource. For example, code 5 gives
	 * inicializacao_erro_expirou, and any code not listed gives the generic I/O message.
	 */
	private int errorMessage(int code) {
		int res = R.string.inicializacao_erro_io;
		switch (code) {
		case -1:
			res = R.string.inicializacao_erro_mensagem;
			break;
		case 5:
			res = R.string.inicializacao_erro_expirou;
			break;
		case 6:
			res = R.string.inicializacao_erro_invalido;
			break;
		case 1:
			res = R.string.inicializacao_erro_codigo;
			break;
		case -2:
			// read timed out
			res = R.string.inicializacao_erro_timeout;
			break;
		default:
			res = R.string.inicializacao_erro_io;
			break;
		}
		return res;
	}

	private void onActivationResult(int res) {
		// 0 is the success value set in ActivationTask.done(); any other value is the message to
		// show before going back to Cod1.
		boolean success = res == 0;
		dismissProgress();
		if (success) {
			showCode2Step();
		} else {
			DialogUtils.showErrorDialog(this, R.string.erro, res);
			setStep(Step.Cod1);
		}
	}

	private void setStepEnabled(View view, Step targetStep) {
		// Buttons keep their touch-mode focus setting, while other views follow the step just as
		// enabled and focusable do.
		view.setEnabled(step.equals(targetStep));
		view.setFocusable(step.equals(targetStep));
		boolean inTouchMode = step.equals(targetStep);
		if (!(view instanceof Button)) {
			view.setFocusableInTouchMode(inTouchMode);
		}
	}

	private void animateLabel(TextView labelView, Step targetStep) {
		// The animation runs from to toward from: 0.5 to 1.0 for the current step and 1.0 to 0.5
		// for the others, and setFillAfter keeps the end alpha. For example, after setStep(Cod1)
		// code1Label ends opaque, while nameLabel and code2Label end half transparent.
		float from = step.equals(targetStep) ? 1.0f : 0.5f;
		float to = step.equals(targetStep) ? 0.5f : 1.0f;
		AlphaAnimation fadeAnimation = new AlphaAnimation(to, from);
		fadeAnimation.setFillAfter(true);
		fadeAnimation.setDuration(100L);
		labelView.startAnimation(fadeAnimation);
	}

	/**
	 * Must run after bindViews, because it touches every bound view.
	 */
	private void setStep(Step step) {
		this.step = step;

		animateLabel(nameLabel, Step.Nomear);
		setStepEnabled(nameField, Step.Nomear);
		setStepEnabled(nameButton, Step.Nomear);

		animateLabel(code1Label, Step.Cod1);
		setStepEnabled(code1Part1, Step.Cod1);
		setStepEnabled(code1Part2, Step.Cod1);
		setStepEnabled(code1Button, Step.Cod1);

		animateLabel(code2Label, Step.Cod2);
		setStepEnabled(code2Part1, Step.Cod2);
		setStepEnabled(code2Part2, Step.Cod2);
		setStepEnabled(code2Button, Step.Cod2);
	}

	private void bindListeners() {
		nameButton.setOnClickListener(new NameClickListener());
		code1Button.setOnClickListener(new Code1ClickListener());
		code2Button.setOnClickListener(new Code2ClickListener());
		helpButton.setOnClickListener(new HelpClickListener());

		code1Part1.addTextChangedListener(new CodeFieldWatcher(code1Part1));
		code1Part2.addTextChangedListener(new DigitsOnlyWatcher(code1Part2));
		code2Part1.addTextChangedListener(new CodeFieldWatcher(code2Part1));
		code2Part2.addTextChangedListener(new DigitsOnlyWatcher(code2Part2));		
		
		NoSuggestions.disableSuggestions(nameField);

		nameField.requestFocus();
		getWindow().setSoftInputMode(
				LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		
	}

	private void bindViews() {
		// Starts at the naming step; setStep is not called here, so the views keep their layout
		// state until the first step change.
		step = Step.Nomear;
		
		nameLabel = findViewById(R.id.ativacao_nome_label);
		nameField = findViewById(R.id.ativacao_nome);
		nameButton = findViewById(R.id.ativacao_nome_button);

		code1Label = findViewById(R.id.ativacao_cod1_label);
		code1Part1 = findViewById(R.id.ativacao_cod1_part1);
		code1Part2 = findViewById(R.id.ativacao_cod1_part2);
		code1Button = findViewById(R.id.ativacao_cod1_button);

		code2Label = findViewById(R.id.ativacao_cod2_label);
		code2Part1 = findViewById(R.id.ativacao_cod2_part1);
		code2Part2 = findViewById(R.id.ativacao_cod2_part2);
		code2Button = findViewById(R.id.ativacao_cod2_button);

		profileRef = findViewById(R.id.ativacao_perfil_ref);

		helpButton = findViewById(R.id.button_ajuda);
	}

	private void showCode2Step() {
		setStep(Step.Cod2);
		code2Part1.requestFocus();
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
		// Reads the reference from the profile created in submitName.
		String ref = "Ref: " + activation.getRecord().getReference();
		profileRef.setText(ref);
	}

	protected void showHelp() {
		DialogUtils.showInfoDialog(this, R.string.ativacao_help);
	}

	protected void showProgress() {
		LayoutInflater inflater = LayoutInflater.from(this);
		View dialogView = inflater
				.inflate(R.layout.alert_progressbar, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(dialogView);
		progressDialog = builder.create();
		progressDialog.show();
	}

	protected void dismissProgress() {
		// Null until showProgress has run once.
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.getWindow().setFlags(LayoutParams.FLAG_SECURE,
				LayoutParams.FLAG_SECURE);
		setContentView(R.layout.ativacao);

		bindViews();
		bindListeners();
		// The help dialog appears each time the activity is created.
		showHelp();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		if (!activated) {
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);			
		}
	}

	protected void returnProfile() {
		Intent returnIntent = new Intent();
		// Returns the name of the profile created in submitName.
		returnIntent.putExtra("perfil", activation.getName());
		setResult(RESULT_OK, returnIntent);
		finish();
	}

}
