/*
 * Runs device registration as a state machine. start clears the retry flag and sets
 * REGISTER_AS_NEW_DEVICE as the first step. authenticate then calls the current step's execute,
 * which asks the server through AppInitializer or TerminalDeleteRequest and maps the result code
 * to the next step. Three steps (REGISTER_AS_NEW_DEVICE, REGISTER_AS_ANOTHER_ACCOUNT,
 * RESET_ALL_DEVICES) keep the loop going. Every other step is handed back to the caller, who may
 * choose a step with setStep and call authenticate again. All steps share the authenticator's two
 * flags, which cap the token-error retry and turn device-limit outcomes into CANCELED.
 */
package jp.galnorex.kreader.android.epub.auth;

import app.net.EpubException;
import app.net.EpubMessageException;

import app.sync.ApiResultCode;
import app.sync.TerminalDeleteRequest;

import android.content.Context;
import android.content.SharedPreferences;

import app.dialog.SyncConfirmPrefs;

import jp.galnorex.kreader.android.epub.support.KReaderLog;

class DeviceAuthenticator {

	/**
	 * Each constant is one step. The first four call the server and return the next step; the
	 * other six are results whose execute only logs and throws IllegalStateException.
	 */
	enum AuthProcessStep {
		REREGISTER_AS_USED_DEVICE {
			@Override
			public AuthProcessStep execute(Context context, DeviceAuthenticator authenticator) {
				KReaderLog.warn("AuthProcessStep.REREGISTER_AS_USED_DEVICE");

				// App data and the sync dialog setting are reset before the server check, so they
				// stay reset even when the check ends in CANCELED or an exception.
				AppInitializer.resetAppData(context);

				SyncConfirmPrefs.setDialogHidden(false);
				SharedPreferences preferences = SyncConfirmPrefs.getSyncPreferences(context);
				SharedPreferences.Editor editor = preferences.edit();
				editor.putBoolean("DialogHide", false);
				// The hidden flag is written both through SyncConfirmPrefs and directly under the
				// DialogHide key. commit() writes synchronously, so the value is stored before
				// checkAppAuth runs.
				editor.commit();

				try {
					switch (AppInitializer.checkAppAuth(context, true)) {
					case E00232_APP_CHECK_ERROR:
					case E99003_NICO_MEMBER:
					case E99003_NICO_ASYNC_LINK_PRODUCT:
						KReaderLog.warn("to AuthProcessStep.CANCELED");
						return CANCELED;
					case E00233_APP_CHECK_TOKEN_ERROR:
						KReaderLog.warn("to AuthProcessStep.REREGISTER_AS_USED_DEVICE");
						// A first token error returns this same step. authenticate hands
						// REREGISTER_AS_USED_DEVICE back to the caller instead of looping, so the
						// retry runs only if the caller sets the step again.
						if (authenticator.tokenErrorRetried) {
							return CANCELED;
						} else {
							// アカウントと端末紐づけエラーのリトライは1回のみ許可
							authenticator.tokenErrorRetried = true;
							return REREGISTER_AS_USED_DEVICE;
						}
					case E02001_TOO_MANY_DEVICES:
						KReaderLog.warn("to AuthProcessStep.TOO_MANY_DEVICES");
						// When allowTooManyRetry is true, the device-limit result ends in CANCELED
						// instead of TOO_MANY_DEVICES.
						if (!authenticator.allowTooManyRetry) {
							return TOO_MANY_DEVICES;
						} else {
							return CANCELED;
						}
					case SUCCESS:
						KReaderLog.warn("to AuthProcessStep.AUTHENTICATED");
						return AUTHENTICATED;
					default:
						// This throw is caught by the catch below and becomes EXCEPTION, so an
						// unlisted result code never leaves execute as an exception.
						throw new EpubException("unexpected result");
					}
				} catch (EpubException e) {
					// An EpubMessageException maps to NETWORK_CONNECTION_EXCEPTION; any other
					// EpubException maps to EXCEPTION.
					if (e instanceof EpubMessageException) {
						return NETWORK_CONNECTION_EXCEPTION;
					}
					return EXCEPTION;
				}
			}
		},
		/**
		 * Uses the same result mapping as REREGISTER_AS_USED_DEVICE but resets no data. Its
		 * token-error retry loops inside authenticate, because this step falls to the default
		 * branch there.
		 */
		REGISTER_AS_ANOTHER_ACCOUNT {
			@Override
			public AuthProcessStep execute(Context context, DeviceAuthenticator authenticator) {
				try {
					switch (AppInitializer.checkAppAuth(context, true)) {
					case E00232_APP_CHECK_ERROR:
					case E99003_NICO_MEMBER:
					case E99003_NICO_ASYNC_LINK_PRODUCT:
						KReaderLog.warn("to AuthProcessStep.CANCELED");
						return CANCELED;
					case E00233_APP_CHECK_TOKEN_ERROR:
						KReaderLog.warn("to AuthProcessStep.REGISTER_AS_ANOTHER_ACCOUNT");
						if (authenticator.tokenErrorRetried) {
							return CANCELED;
						} else {
							// アカウントと端末紐づけエラーのリトライは1回のみ許可
							authenticator.tokenErrorRetried = true;
							return REGISTER_AS_ANOTHER_ACCOUNT;
						}
					case E02001_TOO_MANY_DEVICES:
						KReaderLog.warn("to AuthProcessStep.TOO_MANY_DEVICES");
						if (!authenticator.allowTooManyRetry) {
							return TOO_MANY_DEVICES;
						} else {
							return CANCELED;
						}
					case SUCCESS:
						KReaderLog.warn("to AuthProcessStep.AUTHENTICATED");
						return AUTHENTICATED;
					default:
						throw new EpubException("unexpected result");
					}
				} catch (EpubException e) {
					if (e instanceof EpubMessageException) {
						return NETWORK_CONNECTION_EXCEPTION;
					}
					return EXCEPTION;
				}
			}
		},
		REGISTER_AS_NEW_DEVICE {
			@Override
			public AuthProcessStep execute(Context context, DeviceAuthenticator authenticator) {
				KReaderLog.warn("AuthProcessStep.REGISTER_AS_NEW_DEVICE");

				try {
					switch (AppInitializer.checkAppAuth(context, false)) {
					case E00232_APP_CHECK_ERROR:
					case E99003_NICO_MEMBER:
					case E99003_NICO_ASYNC_LINK_PRODUCT:
						KReaderLog.warn("to AuthProcessStep.CANCELED");
						return CANCELED;
					case E00233_APP_CHECK_TOKEN_ERROR:
						KReaderLog.warn("to AuthProcessStep.REGISTER_AS_NEW_DEVICE");
						// Example: the first E00233 sets tokenErrorRetried and returns this step,
						// and authenticate loops and calls the server again. A second E00233 gives
						// CANCELED.
						if (authenticator.tokenErrorRetried) {
							return CANCELED;
						} else {
							// アカウントと端末紐づけエラーのリトライは1回のみ許可
							authenticator.tokenErrorRetried = true;
							return REGISTER_AS_NEW_DEVICE;
						}
					case E02001_TOO_MANY_DEVICES:
						KReaderLog.warn("to AuthProcessStep.TOO_MANY_DEVICES");
						if (!authenticator.allowTooManyRetry) {
							return TOO_MANY_DEVICES;
						} else {
							return CANCELED;
						}
					case LOGIN_FAILED:
						KReaderLog.warn("to AuthProcessStep.CANCELED");
						if (!authenticator.allowTooManyRetry) {
							// continues as the too-many-devices case
							KReaderLog.warn("to AuthProcessStep.TOO_MANY_DEVICES");
							return TOO_MANY_DEVICES;
						} else {
							return CANCELED;
						}
					case SUCCESS:
						KReaderLog.warn("to AuthProcessStep.AUTHENTICATED");
						return AUTHENTICATED;
					// An existing registration leads to REREGISTER_AS_USED_DEVICE, which
					// authenticate returns to the caller, unless allowTooManyRetry turns it into
					// CANCELED.
					case ALREADY_REGISTERED:
						KReaderLog.warn("to AuthProcessStep.REREGISTER_AS_USED_DEVICE");
						if (!authenticator.allowTooManyRetry) {
							return REREGISTER_AS_USED_DEVICE;
						} else {
							return CANCELED;
						}
					default:
						throw new EpubException("unexpected result");
					}
				} catch (EpubException e) {
					if (e instanceof EpubMessageException) {
						return NETWORK_CONNECTION_EXCEPTION;
					}
					return EXCEPTION;
				}
			}
		},
		RESET_ALL_DEVICES {
			@Override
			public AuthProcessStep execute(Context context, DeviceAuthenticator authenticator) {
				KReaderLog.warn("AuthProcessStep.RESET_ALL_DEVICES");

				try {
					ApiResultCode result = TerminalDeleteRequest.deleteTerminal(context);
					// result codes by ordinal: 0 reset done, 15 devices cannot be reset
					switch (result.ordinal()) {
					case 0:
						KReaderLog.warn("to AuthProcessStep.REGISTER_AS_NEW_DEVICE");
						return REGISTER_AS_NEW_DEVICE;
					case 15:
						KReaderLog.warn("to AuthProcessStep.E04001_CANNOT_RESET_DEVICES");
						return CANNOT_RESET_DEVICES;
					default:
						throw new EpubException("unexpected result");
					}
				} catch (EpubException e) {
					if (e instanceof EpubMessageException) {
						return NETWORK_CONNECTION_EXCEPTION;
					}
					return EXCEPTION;
				}
			}
		},

		/**
		 * authenticate returns before executing any result step, so execute runs here only when
		 * step was set to this value through setStep.
		 */
		CANCELED {
			@Override
			public AuthProcessStep execute(Context context, DeviceAuthenticator authenticator) {
				KReaderLog.warn("AuthProcessStep.CANCELED");
				throw new IllegalStateException("should not be called");
			}
		},
		AUTHENTICATED {
			@Override
			public AuthProcessStep execute(Context context, DeviceAuthenticator authenticator) {
				KReaderLog.warn("AuthProcessStep.AUTHENTICATED");
				throw new IllegalStateException("should not be called");
			}
		},
		TOO_MANY_DEVICES {
			@Override
			public AuthProcessStep execute(Context context, DeviceAuthenticator authenticator) {
				KReaderLog.warn("AuthProcessStep.TOO_MANY_DEVICES");
				throw new IllegalStateException("should not be called");
			}
		},
		EXCEPTION {
			@Override
			public AuthProcessStep execute(Context context, DeviceAuthenticator authenticator) {
				KReaderLog.warn("AuthProcessStep.EXCEPTION");
				throw new IllegalStateException("should not be called");
			}
		},
		CANNOT_RESET_DEVICES {
			@Override
			public AuthProcessStep execute(Context context, DeviceAuthenticator authenticator){
				KReaderLog.warn("AuthProcessStep.CANNOT_RESET_DEVICES");
				throw new IllegalStateException("should not be called");
			}
		},
		NETWORK_CONNECTION_EXCEPTION {
			@Override
			public AuthProcessStep execute(Context context, DeviceAuthenticator authenticator) {
				KReaderLog.warn("AuthProcessStep.NETWORK_CONNECTION_EXCEPTION");
				throw new IllegalStateException("should not be called");
			}
		};

		public abstract AuthProcessStep execute(Context context, DeviceAuthenticator authenticator);
	}

	private Context context;
	private AuthProcessStep step;
	/**
	 * This flag is shared by all steps for one start call, so a token-error retry used by one step
	 * leaves none for another.
	 */
	private boolean tokenErrorRetried;
	private boolean allowTooManyRetry;

	public DeviceAuthenticator() {
	}

	/**
	 * Must run before authenticate, which calls execute on step directly. It clears
	 * tokenErrorRetried, which setStep leaves unchanged.
	 */
	public void start(Context context, boolean allowTooManyRetry) {
		this.context = context;
		this.allowTooManyRetry = allowTooManyRetry;
		this.tokenErrorRetried = false;
		this.step = AuthProcessStep.REGISTER_AS_NEW_DEVICE;
	}

	public AuthProcessStep authenticate() {
		// try-catchはAuthProcessStepの各段階で適切な変換を行うので、ここでは行わない
		if (KReaderLog.enabled) {
			String stepName = (step != null) ? step.name() : null;
			KReaderLog.debug("DeviceAuth step=" + stepName);
		}

		while (true) {
			AuthProcessStep nextStep = step.execute(context, this);

			// The loop has no pass count; it ends only when execute returns one of the result
			// steps below or throws.
			switch (nextStep) {
			case AUTHENTICATED:
				return AuthProcessStep.AUTHENTICATED;
			case REREGISTER_AS_USED_DEVICE:
				return AuthProcessStep.REREGISTER_AS_USED_DEVICE;
			case TOO_MANY_DEVICES:
				return AuthProcessStep.TOO_MANY_DEVICES;
			case CANCELED:
				return AuthProcessStep.CANCELED;
			case EXCEPTION:
				return AuthProcessStep.EXCEPTION;
			case CANNOT_RESET_DEVICES:
				return AuthProcessStep.CANNOT_RESET_DEVICES;
			case NETWORK_CONNECTION_EXCEPTION:
				return AuthProcessStep.NETWORK_CONNECTION_EXCEPTION;
			default:
				step = nextStep;
				break;
			}
		}
	}

	/**
	 * Setting REREGISTER_AS_USED_DEVICE here is the only way that step's execute runs, since
	 * authenticate never loops into it. Setting a result step makes the next authenticate throw
	 * IllegalStateException.
	 */
	public void setStep(AuthProcessStep step) {
		this.step = step;
	}
}
