/*
 * Each button checks the form fields, then starts a WebServiceCaller request whose answer arrives
 * as a Message on one of three Handlers. succeeded decides the outcome for all three, and
 * showRefusal shows the server's text or a fallback. A successful login stores the member id,
 * token and e-mail and sets the mode to "online", which lets the next launch log in automatically
 * from onCreate. A registration that succeeds goes straight on to login with the same fields.
 */
package com.elsalia.tpms.app;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.elsalia.tpms.utility.PreferenceStore;
import com.elsalia.tpms.utility.WebServiceCaller;
import com.elsalia.tpms.utility.WebServiceDO.BaseDO;
import com.elsalia.tpms.utility.WebServiceDO.LoginDO;
import com.elsalia.tpms.utility.WebServiceTask;

/**
 * Member login through the web service: by the stored member id and token when there are, else by
 * e-mail and password; also registers a member and asks for a password reset. A login opens
 * MainActivity in online login mode.
 */
public class LoginActivity extends AppCompatActivity {
	// the app's own e-mail account (no other sign-in is offered)
	private static final String REGISTER_FROM = "0";
	/**
	 * Sent as the language with every request.
	 */
	private static final String LANGUAGE = "0";

	private EditText etEmail;
	private EditText etPassword;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);

		etEmail = (EditText) findViewById(R.id.etEmail);
		etPassword = (EditText) findViewById(R.id.etPassword);

		PreferenceStore ps = PreferenceStore.getInstance(this);
		// WebServiceTask does not go to the network while the stored login mode is "offline"
		if (ps.getLoginMode().equals("offline")) {
			// Cleared rather than set to "online"; loginHandler sets "online" only after a login
			// succeeds.
			ps.setLoginMode("");
		}

		findViewById(R.id.btnLogin).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (inputMissing(true)) {
					return;
				}
				login();
			}
		});

		findViewById(R.id.btnRegister).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (inputMissing(true)) {
					return;
				}
				new WebServiceCaller().memberRegister(LoginActivity.this, registerHandler, email(), password(), LANGUAGE);
			}
		});

		findViewById(R.id.btnResetPassword).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A reset needs only the e-mail.
				if (inputMissing(false)) {
					return;
				}
				new WebServiceCaller().resetPassword(LoginActivity.this, resetHandler, email(), LANGUAGE);
			}
		});

		// With both values stored, login starts at once without the form; a refusal shows a toast
		// and leaves the form in use.
		if (ps.getMemberId() != null && ps.getMemberToken() != null) {
			new WebServiceCaller().memberLogin(this, loginHandler, ps.getMemberId(), ps.getMemberToken());
		}
	}

	private String email() {
		return etEmail.getText().toString().trim();
	}

	private String password() {
		// Unlike the e-mail, the password is not trimmed, so spaces are sent as typed.
		return etPassword.getText().toString();
	}

	private boolean inputMissing(boolean withPassword) {
		// Example: an e-mail of only spaces trims to empty and counts as missing even when a
		// password is entered.
		if (TextUtils.isEmpty(email()) || (withPassword && TextUtils.isEmpty(password()))) {
			Toast.makeText(this, R.string.login_empty_field, Toast.LENGTH_SHORT).show();
			return true;
		}
		return false;
	}

	private void login() {
		new WebServiceCaller().memberLoginWithRegisterFrom(this, loginHandler, email(), password(), REGISTER_FROM, LANGUAGE);
	}

	private static boolean succeeded(Message msg) {
		// All three must hold: the task ended in RESULT_SUCCESS, a reply came back, and the
		// reply's own ResponseCode is 200; a RESULT_SUCCESS reply with ResponseCode 401 is still a
		// failure. The null check comes before the cast, so a missing reply is never read.
		return msg.what == WebServiceTask.RESULT_SUCCESS && msg.obj != null && ((BaseDO) msg.obj).ResponseCode == 200;
	}

	// the server's Message, or the given text when there is no answer
	private void showRefusal(Message msg, int textId) {
		BaseDO reply = (BaseDO) msg.obj;
		if (reply != null && !TextUtils.isEmpty(reply.Message)) {
			Toast.makeText(this, reply.Message, Toast.LENGTH_LONG).show();
		} else {
			Toast.makeText(this, textId, Toast.LENGTH_LONG).show();
		}
	}

	private final Handler loginHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// A success without ResponseData is refused, since the member fields below come from
			// it.
			if (!succeeded(msg) || ((LoginDO) msg.obj).ResponseData == null) {
				showRefusal(msg, R.string.login_failed);
				return;
			}
			LoginDO.LoginSubDO member = ((LoginDO) msg.obj).ResponseData;
			PreferenceStore ps = PreferenceStore.getInstance(LoginActivity.this);
			ps.setMemberId(member.MemberId);
			ps.setMemberToken(member.Token);
			ps.setMemberEmail(member.Email);
			ps.setLoginMode("online");

			Intent intent = new Intent(LoginActivity.this, MainActivity.class);
			intent.putExtra("LoginMode", "online");
			startActivity(intent);
			// finish removes this screen, so back from MainActivity does not return to the form.
			finish();
		}
	};

	private final Handler registerHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (succeeded(msg)) {
				login();
			} else {
				showRefusal(msg, R.string.network_service_hint);
			}
		}
	};

	private final Handler resetHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (succeeded(msg)) {
				Toast.makeText(LoginActivity.this, R.string.reset_password_sent, Toast.LENGTH_LONG).show();
			} else {
				showRefusal(msg, R.string.network_service_hint);
			}
		}
	};
}
