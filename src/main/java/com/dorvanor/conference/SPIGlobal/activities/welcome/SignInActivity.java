/*
 * Signs a user in to Firebase Authentication with an email and access code, or resumes a session
 * that already exists, and then sends them to the dashboard, the events list or profile setup. In
 * onCreate an auth-state listener checks for a current user, refreshes its ID token and hands off
 * to checkUser. Manual sign-in through loginFunction ends on the same path. That path stores the
 * device's push token under the user and then observes the user's event ids through UserViewmodel
 * to pick the next screen. Routing reads and writes shared preferences through ConstantsHelper:
 * the single-event flag, the stored event id and the skip-welcome flag. The screen also sends
 * password-reset emails and launches a QR scanner.
 */
package com.dorvanor.conference.SPIGlobal.activities.welcome;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.arch.lifecycle.LifecycleOwner;
import android.arch.lifecycle.Observer;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.firebase.FirebaseException;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.EmailAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GetTokenResult;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.iid.FirebaseInstanceId;
import com.dorvanor.conference.SPIGlobal.ConferenceApplication;
import com.dorvanor.conference.SPIGlobal.R;
import com.dorvanor.conference.SPIGlobal.activities.DashboardActivity;
import com.dorvanor.conference.SPIGlobal.helpers.ConstantsHelper;
import com.dorvanor.conference.SPIGlobal.helpers.PermissionUtil;
import com.dorvanor.conference.SPIGlobal.helpers.ToastUtil;
import com.dorvanor.conference.SPIGlobal.helpers.UiUtil;
import com.dorvanor.conference.SPIGlobal.qr.barcode.ScanQrActivity;
import com.dorvanor.conference.SPIGlobal.repositories.UserRepository;
import com.dorvanor.conference.SPIGlobal.viewmodels.UserViewmodel;
import com.dorvanor.conference.SPIGlobal.viewmodels.ViewModelHelper;

import java.util.List;

public class SignInActivity extends AppCompatActivity {
	private static final String TAG = SignInActivity.class.getSimpleName();
	private Context mContext;
	private Button mSignInButton;
	private TextView mForgotAccessCodeText;
	/**
	 * The flags make the new activity the root of a fresh task, so Back from this screen does not
	 * return to any earlier screens.
	 */
	public static Intent newIntent(Context context) {
		Intent intent = new Intent(context, SignInActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		return intent;
	}

	private EditText mEmailEditText;
	private EditText mAccessCodeEditText;
	private ProgressDialog mSigningInProgressDialog;
	private ProgressDialog mForgotPasswordDialog;
	private ProgressDialog mCheckingCredentialsProgressDialog;
	private FirebaseAuth.AuthStateListener mAuthStateListener;
	private FirebaseAuth mFirebaseAuth;
	private ImageButton mScanQrCodeImageButton;
	/**
	 * The same code is passed to startActivityForResult and matched in onActivityResult, so scan
	 * results can be told apart from other results.
	 */
	private static final int REQUEST_CODE_SCAN_QR = 1;
	/**
	 * Set to this activity in onCreate; checkUserEvents removes and re-adds its LiveData observer
	 * against this owner.
	 */
	private LifecycleOwner lifecycleOwner;
	private UserViewmodel userViewmodel;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sign_in);
		mContext = SignInActivity.this;
		mSigningInProgressDialog = UiUtil.initializeProgressDialog(mContext, getString(R.string.message_signing_in));
		mForgotPasswordDialog = UiUtil.initializeProgressDialog(mContext, "Sending reset link to email...");
		mCheckingCredentialsProgressDialog = UiUtil.initializeProgressDialog(mContext, "Checking credentials");
		// Shown at once and dismissed on the listener's first callback, so the form is covered
		// until Firebase reports whether a session exists.
		mCheckingCredentialsProgressDialog.show();
		// Firebase calls this once when it is registered, with the current state, and again on
		// later sign-in or sign-out. Each branch below ends by unregistering it, except the one
		// that shows an error dialog.
		mAuthStateListener = new FirebaseAuth.AuthStateListener() {
			@Override
			public void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth) {
				mCheckingCredentialsProgressDialog.dismiss();
				Log.i(TAG, "Authorization state changed");

				final FirebaseUser user = firebaseAuth.getCurrentUser();

				if (user != null) {
					// Passing true forces a token refresh from the server instead of trusting the
					// cached session, so a revoked or disabled account shows up here as a failed
					// task.
					user.getIdToken(true).addOnCompleteListener(new OnCompleteListener<GetTokenResult>() {
						@Override
						public void onComplete(@NonNull Task<GetTokenResult> task) {
							if (task.isSuccessful()) {
								// checkUser reads the user from ConferenceApplication, and here it
								// runs before setFirebaseUser, so it sees whatever user was stored
								// before. Unregistering stops a later loginFunction sign-in from
								// also firing this listener and routing a second time.
								checkUser();
								ConferenceApplication.getInstance().setFirebaseUser(user);
								FirebaseAuth.getInstance().removeAuthStateListener(mAuthStateListener);
							} else {
								// These failures are handled like success, so a cached session
								// keeps working offline: a message containing "Network Error", a
								// null message, or an exception that is not a FirebaseException.
								// Any other FirebaseException opens the sign-out dialog, and the
								// listener stays registered.
								try {
									FirebaseException error = (FirebaseException) task.getException();
									if (error.getMessage() != null) {
										if (error.getMessage().contains("Network Error")) {
											checkUser();
											ConferenceApplication.getInstance().setFirebaseUser(user);
											FirebaseAuth.getInstance().removeAuthStateListener(mAuthStateListener);
										} else {
											showAlertDialog(error);
										}
									} else {
										checkUser();
										ConferenceApplication.getInstance().setFirebaseUser(user);
										FirebaseAuth.getInstance().removeAuthStateListener(mAuthStateListener);
									}
								} catch (ClassCastException e) {
									checkUser();
									ConferenceApplication.getInstance().setFirebaseUser(user);
									FirebaseAuth.getInstance().removeAuthStateListener(mAuthStateListener);
								}

							}
						}
					});

				} else {
					// No session, so the listener is removed and the form stays up for a manual
					// sign-in.
					Log.i(TAG, "No user's currently logged in");
					FirebaseAuth.getInstance().removeAuthStateListener(mAuthStateListener);
				}
			}
		};

		FirebaseAuth.getInstance().addAuthStateListener(mAuthStateListener);

		mEmailEditText = (EditText) findViewById(R.id.edit_text_email);
		mAccessCodeEditText = (EditText) findViewById(R.id.edit_text_access_code);
		mForgotAccessCodeText = (TextView) findViewById(R.id.text_view_forgot_access_code);

		mSignInButton = (Button) findViewById(R.id.button_sign_in);
		mSignInButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {



				// Checks run in this order. Play services comes first and may finish the activity.
				// Field validation comes next, then connectivity. loginFunction runs only when all
				// three pass.
				if (checkPlayServices()) {
					if (validationCheck()) {
						if (isOnline()) {
							loginFunction();
						} else {
							ToastUtil.makeToast(mContext, "Sorry! Please check your internet connection and try again");
						}

					} else {
						try {
							UiUtil.showToastMessage(mContext, "Please answer all the necessary fields");
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}

			}
		});
		mForgotAccessCodeText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showForgotPasswordDialog();
			}
		});

		mScanQrCodeImageButton = (ImageButton) findViewById(R.id.image_button_scan_qr_code);
		mScanQrCodeImageButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (checkPlayServices()) {
					// The scanner is gated on Play services too, because the Barcode result type
					// comes from the Play services vision library.
					Intent intent = ScanQrActivity.newIntent(mContext, REQUEST_CODE_SCAN_QR);
					startActivityForResult(intent, REQUEST_CODE_SCAN_QR);
				}
			}
		});

		///VIEWMODEL
		lifecycleOwner = this;
		// Must be set up before checkUserEvents runs, since that method uses userViewmodel without
		// a null check.
		userViewmodel = ViewModelHelper.getViewModelProvider(this, null).get(UserViewmodel.class);
		userViewmodel.init(new UserRepository(null));
	}

	/**
	 * Routes from the list of event ids for the stored user, so a user must already be in
	 * ConferenceApplication. Old observers are removed first. This method can run more than once,
	 * from the auth listener, loginFunction and the permission result, and stacked observers would
	 * each start an activity.
	 */
	private void checkUserEvents(){
		userViewmodel.removeObservers(lifecycleOwner);
		userViewmodel.getUserEventsId(ConferenceApplication.getInstance().getFirebaseUser().getUid()).observe(lifecycleOwner, new Observer<List<String>>() {
			@Override
			public void onChanged(@Nullable List<String> strings) {
				// For example, ["A","B"] clears the single-event flag. With skip-welcome set it
				// opens the dashboard if an event id is stored, and the events list if not.
				// Without skip-welcome it opens profile setup.
				if (strings != null && !strings.isEmpty()){
					if (strings.size()>1){
						ConstantsHelper.setPrefsSingleEventOnly(mContext, false);
						if (ConstantsHelper.getSkipWelcomePage(mContext)) {
							if (ConstantsHelper.getPrefsEventId(mContext).length() > 0) {
								Intent intent = DashboardActivity.newIntent(mContext);
								startActivity(intent);
							} else {
								Intent intent = EventsListActivity.newIntent(mContext);
								startActivity(intent);
							}
						} else {
							goToProfileSetup();

						}

					} else {
						// For example, ["A"] marks the user as single-event and stores "A" as the
						// current event, so the dashboard can open on it without an events list.
						ConstantsHelper.setPrefsSingleEventOnly(mContext, true);
						ConstantsHelper.setPrefsEventId(mContext, strings.get(0));
						if (ConstantsHelper.getSkipWelcomePage(mContext)) {
							Intent intent = DashboardActivity.newIntent(mContext);
							startActivity(intent);
						} else {
							goToProfileSetup();
						}

					}
				} else {
					// A null or empty list is handled like the multi-event case, relying on any
					// event id stored before.
					ConstantsHelper.setPrefsSingleEventOnly(mContext, false);
					if (ConstantsHelper.getSkipWelcomePage(mContext)) {
						if (ConstantsHelper.getPrefsEventId(mContext).length() > 0) {
							Intent intent = DashboardActivity.newIntent(mContext);
							startActivity(intent);
						} else {
							Intent intent = EventsListActivity.newIntent(mContext);
							startActivity(intent);
						}
					} else {
						goToProfileSetup();

					}
				}
			}
		});
	}

	private AlertDialog alertDialog;
	/**
	 * The dialog cannot be dismissed, and its only button signs out. That sign-out notifies the
	 * auth listener still registered from onCreate, which then sees no user, removes itself and
	 * leaves the form for a fresh sign-in. Failures while building or showing the dialog, such as
	 * a finishing activity, are only logged.
	 */
	private void showAlertDialog(FirebaseException error) {
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Error Occurred")
					.setMessage(error.getMessage())
					.setPositiveButton("Log-in Again", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int whichButton) {
							FirebaseAuth.getInstance().signOut();
						}
					})
					.setCancelable(false);
			alertDialog = builder.show();

		} catch (Exception appException) {
			Log.e(TAG, "Exception", appException);
		}
	}

	/**
	 * getActiveNetworkInfo returns null when there is no active network, which counts as offline
	 * here.
	 */
	public boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager)
				getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		return netInfo != null && netInfo.isConnected();
	}

	/**
	 * Returns true only for ConnectionResult.SUCCESS. For an error the user can resolve, Google's
	 * own dialog is shown with request code 9000, and onActivityResult passes that code to super.
	 * For any other error the activity shows a toast and finishes. Both failure cases return
	 * false.
	 */
	private boolean checkPlayServices() {
		final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
		GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
		int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
		if (resultCode != ConnectionResult.SUCCESS) {
			if (apiAvailability.isUserResolvableError(resultCode)) {
				apiAvailability.getErrorDialog(this, resultCode, PLAY_SERVICES_RESOLUTION_REQUEST)
						.show();
			} else {
				ToastUtil.makeToast(mContext, "Sorry! This device is not supported by Google Services");
				finish();
			}
			return false;
		}
		return true;
	}

	private AlertDialog alertDialogForgotPassword;
	/**
	 * The dialog cannot be cancelled; its field holds the dialog so the button handlers can
	 * dismiss it. The email is trimmed and must match Patterns.EMAIL_ADDRESS. A blank field and a
	 * malformed one get the same error and keep the dialog open.
	 */
	private void showForgotPasswordDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		View view = ((Activity) mContext).getLayoutInflater().inflate(R.layout.dialog_session_forgot_password, null);
		builder.setView(view);
		builder.setCancelable(false);
		final EditText editTextEmail = (EditText) view.findViewById(R.id.edittext_email_dialog);
		TextView textViewCancel = (TextView) view.findViewById(R.id.textview_cancel);
		TextView textViewSignOut = (TextView) view.findViewById(R.id.textview_continue_dialog);

		textViewCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (alertDialogForgotPassword != null) {
					alertDialogForgotPassword.dismiss();
				}
			}
		});

		textViewSignOut.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (editTextEmail.getText().toString().trim().length() > 0) {
					if (editTextEmail.getText().toString().trim().matches(Patterns.EMAIL_ADDRESS.pattern())) {
						sendPasswordReset(editTextEmail.getText().toString().trim());
						if (alertDialogForgotPassword != null) {
							alertDialogForgotPassword.dismiss();
						}
					} else {
						editTextEmail.setError("Insert valid email address");
					}
				} else {
					editTextEmail.setError("Insert valid email address");
				}
			}
		});

		alertDialogForgotPassword = builder.show();
	}

	/**
	 * The progress dialog is dismissed on completion whether the task succeeds or fails. Every
	 * failure, whatever its cause, is reported to the user as a missing account.
	 */
	private void sendPasswordReset(String emailAddress) {
		((Activity) mContext).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mForgotPasswordDialog.show();
			}
		});

		FirebaseAuth.getInstance().sendPasswordResetEmail(emailAddress)
				.addOnCompleteListener(new OnCompleteListener<Void>() {
					@Override
					public void onComplete(@NonNull Task<Void> task) {
						((Activity) mContext).runOnUiThread(new Runnable() {
							@Override
							public void run() {
								mForgotPasswordDialog.dismiss();
							}
						});

						if (task.isSuccessful()) {
							ToastUtil.makeToast(mContext, "Password reset link has been sent");
						} else {
							ToastUtil.makeToast(mContext, "Sorry, that account does not seem to exist");
						}
					}
				});
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Dismissing these when the activity stops, for example after startActivity to the next
		// screen, keeps their windows from outliving the activity.
		if (mSigningInProgressDialog != null) {
			mSigningInProgressDialog.dismiss();
		}
		if (mForgotPasswordDialog != null) {
			mForgotPasswordDialog.dismiss();
		}
		if (alertDialog != null){
			alertDialog.dismiss();
		}
	}

	@Override
	protected void onDestroy(){
		// The listener can still be registered here, for instance if no callback has arrived or
		// the error-dialog branch ran. Removing it stops callbacks into a destroyed activity.
		if (mAuthStateListener != null) {
			FirebaseAuth.getInstance().removeAuthStateListener(mAuthStateListener);
		}
		super.onDestroy();
	}

	/**
	 * The signing-in dialog stays up until onStop dismisses it once the next screen appears. With
	 * a stored user, the token write leads on to checkUserEvents. Without one, routing uses
	 * preferences alone: with skip-welcome set, either a single-event flag or a stored event id
	 * opens the dashboard, and otherwise the events list opens. Without skip-welcome, profile
	 * setup opens.
	 */
	private void checkUser() {
		mSigningInProgressDialog.show();

		if (ConferenceApplication.getInstance().getFirebaseUser() != null) {
			Log.d(TAG, "Token received");
			writePushNotifTokenToFirebaseNew(FirebaseInstanceId.getInstance().getToken(), ConferenceApplication.getInstance().getFirebaseUser().getUid(), mContext);
		} else {
			if (ConstantsHelper.getSkipWelcomePage(mContext)) {
				if (ConstantsHelper.getPrefsSingleEventOnly(mContext)) {
					Intent intent = DashboardActivity.newIntent(mContext);
					startActivity(intent);
				} else if (ConstantsHelper.getPrefsEventId(mContext).length() > 0) {
					Intent intent = DashboardActivity.newIntent(mContext);
					startActivity(intent);
				} else if (ConstantsHelper.getPrefsEventId(mContext).length() > 0) {
					Intent intent = DashboardActivity.newIntent(mContext);
					startActivity(intent);
				} else {
					Intent intent = EventsListActivity.newIntent(mContext);
					startActivity(intent);
				}
			} else {
				goToProfileSetup();
			}
		}
	}

	/**
	 * Writes the push token at user-registration-tokens/authId/deviceId. On Android O and later
	 * the serial needs READ_PHONE_STATE. Without it nothing is written, but checkUserEvents still
	 * runs. A null serial, or the literal string "null", falls back to ANDROID_ID. A null token is
	 * replaced by the current FirebaseInstanceId token.
	 */
	public void writePushNotifTokenToFirebase(@Nullable String token, String authId, Context context) {
		String uID;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			PermissionUtil readPhoneStatePermissionUtil = new PermissionUtil(this, Manifest.permission.READ_PHONE_STATE);
			if (readPhoneStatePermissionUtil.isPermissionGranted()) {

				uID = Build.getSerial();
				if (uID != null && !uID.equals("null")) {
					if (token != null) {
						FirebaseDatabase.getInstance().
								getReference().
								child("user-registration-tokens").
								child(authId).
								child(uID).
								setValue(token);
					} else {
						FirebaseDatabase.getInstance().
								getReference().
								child("user-registration-tokens").
								child(authId).
								child(uID).
								setValue(FirebaseInstanceId.getInstance().getToken());
					}
				} else {
					uID = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
					if (token != null) {
						FirebaseDatabase.getInstance().
								getReference().
								child("user-registration-tokens").
								child(authId).
								child(uID).
								setValue(token);
					} else {
						FirebaseDatabase.getInstance().
								getReference().
								child("user-registration-tokens").
								child(authId).
								child(uID).
								setValue(FirebaseInstanceId.getInstance().getToken());
					}
				}
				checkUserEvents();
			} else {
				checkUserEvents();
			}
		} else {
			if (Build.SERIAL != null && !Build.SERIAL.equals("null")) {
				uID = Build.SERIAL;
				if (token != null) {
					FirebaseDatabase.getInstance().
							getReference().
							child("user-registration-tokens").
							child(authId).
							child(uID).
							setValue(token);
				} else {
					FirebaseDatabase.getInstance().
							getReference().
							child("user-registration-tokens").
							child(authId).
							child(uID).
							setValue(FirebaseInstanceId.getInstance().getToken());
				}

			} else {
				uID = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
				if (token != null) {
					FirebaseDatabase.getInstance().
							getReference().
							child("user-registration-tokens").
							child(authId).
							child(uID).
							setValue(token);
				} else {
					FirebaseDatabase.getInstance().
							getReference().
							child("user-registration-tokens").
							child(authId).
							child(uID).
							setValue(FirebaseInstanceId.getInstance().getToken());
				}
			}
			checkUserEvents();
		}
	}

	/**
	 * Works like writePushNotifTokenToFirebase but writes under
	 * user-company-registration-tokens/authId/<fixed key>/deviceId. setValue does not wait for the
	 * write, so checkUserEvents routes straight away. Routing therefore does not depend on whether
	 * the write succeeds.
	 */
	public void writePushNotifTokenToFirebaseNew(@Nullable String token, String authId, Context context) {
		String uID;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			PermissionUtil readPhoneStatePermissionUtil = new PermissionUtil(this, Manifest.permission.READ_PHONE_STATE);
			if (readPhoneStatePermissionUtil.isPermissionGranted()) {

				uID = Build.getSerial();
				// Build.UNKNOWN ("unknown") is rejected as well. For example, a device reporting
				// "unknown" as its serial stores its token under its ANDROID_ID.
				if (uID != null && !uID.equals("null") && !Build.UNKNOWN.equals(uID)) {
					if (token != null) {
						FirebaseDatabase.getInstance().
								getReference().
								child("user-company-registration-tokens").
								child(authId).
								child("qcpEmxseU0fhJmNFElUKKdg0IB92").
								child(uID).
								setValue(token);
					} else {
						FirebaseDatabase.getInstance().
								getReference().
								child("user-company-registration-tokens").
								child(authId).
								child("qcpEmxseU0fhJmNFElUKKdg0IB92").
								child(uID).
								setValue(FirebaseInstanceId.getInstance().getToken());
					}
				} else {
					uID = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
					if (token != null) {
						FirebaseDatabase.getInstance().
								getReference().
								child("user-company-registration-tokens").
								child(authId).
								child("qcpEmxseU0fhJmNFElUKKdg0IB92").
								child(uID).
								setValue(token);
					} else {
						FirebaseDatabase.getInstance().
								getReference().
								child("user-company-registration-tokens").
								child(authId).
								child("qcpEmxseU0fhJmNFElUKKdg0IB92").
								child(uID).
								setValue(FirebaseInstanceId.getInstance().getToken());
					}
				}
				checkUserEvents();
			} else {
				checkUserEvents();
			}
		} else {
			// Before Android O, Build.SERIAL is read without a permission check, with the same
			// fallback rules as above.
			if (Build.SERIAL != null && !Build.SERIAL.equals("null") && !Build.UNKNOWN.equals(Build.SERIAL)) {
				uID = Build.SERIAL;
				if (token != null) {
					FirebaseDatabase.getInstance().
							getReference().
							child("user-company-registration-tokens").
							child(authId).
							child("qcpEmxseU0fhJmNFElUKKdg0IB92").
							child(uID).
							setValue(token);
				} else {
					FirebaseDatabase.getInstance().
							getReference().
							child("user-company-registration-tokens").
							child(authId).
							child("qcpEmxseU0fhJmNFElUKKdg0IB92").
							child(uID).
							setValue(FirebaseInstanceId.getInstance().getToken());
				}

			} else {
				uID = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
				if (token != null) {
					FirebaseDatabase.getInstance().
							getReference().
							child("user-company-registration-tokens").
							child(authId).
							child("qcpEmxseU0fhJmNFElUKKdg0IB92").
							child(uID).
							setValue(token);
				} else {
					FirebaseDatabase.getInstance().
							getReference().
							child("user-company-registration-tokens").
							child(authId).
							child("qcpEmxseU0fhJmNFElUKKdg0IB92").
							child(uID).
							setValue(FirebaseInstanceId.getInstance().getToken());
				}
			}
			checkUserEvents();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// Only the READ_PHONE_STATE request is handled. When it is granted, the token write is
		// repeated with a serial now readable, and that calls checkUserEvents again. A denial or
		// empty results change nothing, because routing already ran through the branch without the
		// permission.
		switch (requestCode) {
			case PermissionUtil.PERMISSION_REQUEST_READ_PHONE_STATE:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					if (ConferenceApplication.getInstance() != null) {
						if (ConferenceApplication.getInstance().getFirebaseUser() != null) {
							writePushNotifTokenToFirebaseNew(FirebaseInstanceId.getInstance().getToken(), ConferenceApplication.getInstance().getFirebaseUser().getUid(), mContext);
						}
					}
				}
				break;
		}
	}

	private void goToProfileSetup() {
		// This route finishes the sign-in screen. The dashboard and events-list routes in this
		// class call startActivity without finish.
		Intent intent = ProfileGeneralDetailsSetupActivity.newIntent(mContext);
		startActivity(intent);
		finish();
	}

	/**
	 * The button stays disabled until the sign-in task completes, so repeated taps cannot start
	 * overlapping sign-ins. It is re-enabled on success and failure alike.
	 */
	private void loginFunction() {
		mSignInButton.setEnabled(false);

		final String userEmail = mEmailEditText.getText().toString().trim();
		final String userAccessCode = mAccessCodeEditText.getText().toString().trim();

		AuthCredential credential = EmailAuthProvider.getCredential(userEmail, userAccessCode);
		mSigningInProgressDialog.show();

		FirebaseAuth.getInstance().signInWithCredential(credential)
				.addOnCompleteListener((Activity) mContext, new OnCompleteListener<AuthResult>() {
					@Override
					public void onComplete(@NonNull Task<AuthResult> task) {
						((Activity) mContext).runOnUiThread(new Runnable() {
							@Override
							public void run() {
								mSignInButton.setEnabled(true);
							}
						});

						if (task.isSuccessful()) {
							Log.d(TAG, "signInWithCredential:success");
							FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
							// The trimmed email and access code are saved to preferences only
							// after a successful sign-in. The progress dialog is left showing
							// while the token write and event lookup route onward.
							ConstantsHelper.setPrefsUserAccessCode(mContext, userAccessCode);
							ConstantsHelper.setPrefsUserEmail(mContext, userEmail);
							ConferenceApplication.getInstance().setFirebaseUser(user);
							if (ConferenceApplication.getInstance().getFirebaseUser() != null) {
								writePushNotifTokenToFirebaseNew(FirebaseInstanceId.getInstance().getToken(), ConferenceApplication.getInstance().getFirebaseUser().getUid(), mContext);
							}
						} else {
							Log.d(TAG, "signInWithCredential:failure", task.getException());
							try {
								mSigningInProgressDialog.dismiss();
								UiUtil.showToastMessage(mContext, "Authentication failed.");
								// Clearing the stored user means a later checkUser takes its
								// preference-based branch and does not write a token for a failed
								// account.
								ConferenceApplication.getInstance().setFirebaseUser(null);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				});
	}

	private boolean validationCheck() {
		String emailValue = mEmailEditText.getText().toString().trim();
		String accessCodeValue = mAccessCodeEditText.getText().toString().trim();
		if (!emailValue.matches(Patterns.EMAIL_ADDRESS.pattern())) {
			mEmailEditText.setError("Please input a valid e-mail");
		} else {
			mEmailEditText.setError(null);
			if (accessCodeValue.length() <= 0) {
				mAccessCodeEditText.setError("Please input a valid access code");
			} else {
				return true;
			}
		}

		return false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_CODE_SCAN_QR) {
			if (resultCode == CommonStatusCodes.SUCCESS) {
				if (data != null) {
					Barcode barcode = data.getParcelableExtra("Barcode");
					Point[] p = barcode.cornerPoints;
					Log.i(TAG, "Scanned QR code: " + barcode.displayValue);

					goToProfileSetup();
				} else {
					Log.i(TAG, "No QR code scanned");
				}
			} else {
				Log.e(TAG, String.format(getString(R.string.barcode_error_format),
						CommonStatusCodes.getStatusCodeString(resultCode)));
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}


}
