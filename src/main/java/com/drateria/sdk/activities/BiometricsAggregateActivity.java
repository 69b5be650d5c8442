/*
 * Runs a chain of biometric component activities one after another for a single requested action:
 * enroll, authenticate, export, or the combined enroll-export and authenticate-export. It then
 * hands their combined output back to the caller. onCreate gets the component list from the SDK
 * instance named in the intent, and kickOff starts the first launchable component through
 * launchNextBiometric. Each onActivityResult either ends the chain through done on failure, or
 * moves currentComponent forward and launches the next component. Output left in the static
 * currentResults map is merged by biometric id into results, and during authentication each
 * component's extras are kept in mAuthenticationData. The counters, merged results and
 * authentication bundle are saved in onSaveInstanceState, so a recreated activity can match a
 * returning result to the right component.
 */
package com.drateria.sdk.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.drateria.sdk.VeridiumSDK;
import com.drateria.sdk.VeridiumSDKImpl;
import com.drateria.sdk.licensing.LicensingManager;
import com.drateria.sdk.licensing.exception.LicenseException;
import com.drateria.sdk.model.domain.MetaBiometricComponent;
import com.drateria.sdk.model.exception.SDKInitializationException;
import com.drateria.sdk.model.help.ArrayHelper;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class BiometricsAggregateActivity extends Activity {

	private final static String LOG_TAG = BiometricsAggregateActivity.class.getCanonicalName();

	//If the activity is recreated when in background, the savedinstancestate should
	//hold next request code and the component to be launched later, so that
	//when the biometric activity result returns here, the right component
	//will be assigned for post processing
	private final static String KEY_SAVED_STATE_LAST_REQUEST_CODE = "com.drateria.sdk.LAST_REQUEST_CODE";
	private final static String KEY_SAVED_STATE_CURRENT_COMPONENT = "com.drateria.sdk.CURRENT_COMPONENT";
	private final static String KEY_SAVED_STATE_CURRENT_RESULTS = "com.drateria.sdk.CURRENT_RESULTS";
	private final static String KEY_SAVED_STATE_AUTHENTICATION_RESULTS = "com.drateria.sdk.AUTHENTICATION_RESULTS";
	
	/**
	 * Request code of the most recently launched component, which onActivityResult insists on. It
	 * starts at 0 and nextRequestCode pre-increments it, so the first launch uses 1.
	 */
	private int lastRequestCode = 0;
	/**
	 * Index into components of the step now running; it advances after each success, optional skip
	 * or pass-over.
	 */
	private int currentComponent = 0;

	/**
	 * Static, so every instance of this activity shares it; its entries are moved into results
	 * after each successful component and then cleared.
	 */
	private static HashMap<String, byte[][]> currentResults = new HashMap<String, byte[][]>();

	private String mRequestedAction = null;
	/**
	 * Merged output keyed by biometric id; arrays from components that report the same id are
	 * concatenated.
	 */
	private HashMap<String, byte[][]> results = new HashMap<String, byte[][]>();
	private MetaBiometricComponent[] components;
	/**
	 * Extras returned by each component during authentication, stored under that component's UID
	 * and handed back under AUTHENTICATION_DATA.
	 */
	private Bundle mAuthenticationData;
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(LOG_TAG,"onActivityResult called with result code: "+ resultCode);
		
		// A different code means the result cannot be tied to the component at currentComponent,
		// so the activity fails hard rather than credit the wrong component.
		if (requestCode != lastRequestCode) {
			throw new IllegalStateException("Request code mismatch.");
		}

		MetaBiometricComponent metaComponent = this.components[this.currentComponent];
		// During enrollment, a cancelled optional component continues the chain like a success,
		// but it gets no licensing report and no merge.
		boolean reEnrollmentSkipped = wasOptionalBiometricEnrollmentSkipped(resultCode,
				metaComponent);
		// Any other non-OK result ends the whole chain with that code. For authentication, the
		// failing component's extras are still recorded so the caller receives them.
		if (RESULT_OK != resultCode && !reEnrollmentSkipped) {
			if ("com.drateria.sdk.AUTHENTICATE".equals(this.mRequestedAction)) {
				//Need to preserve the authentication result bundle, e.g. the face capture
				Bundle resultExtras = null;
				if(data!= null){
					resultExtras = data.getExtras();
				}
				mAuthenticationData.putBundle(metaComponent.getUID(), resultExtras);
			}
			done(resultCode, data);
		} else {
			if (reEnrollmentSkipped) {
				// Components that depend on the skipped one are disabled, so launchNextBiometric
				// passes over them.
				disableDependentComponents(metaComponent, this.components);
			} else {
				// Report that the operation has been performed with this component
				LicensingManager
						.getInstance(this)
						.reportOperation(this.mRequestedAction, metaComponent.getUID());

				// Merge data
				if (currentResults.size() > 0) {
					// Worked example: results holds 2 arrays for id X and currentResults brings 1
					// more for X, so a 3-slot array is built from both and stored back. Ids not
					// yet in results are stored as they arrive.
					for (Map.Entry<String, byte[][]> entry : currentResults.entrySet()) {
						String biometricId = entry.getKey();
						byte[][] result = entry.getValue();
						if (results.containsKey(biometricId)) {
							// Merge
							byte[][] currentPicture = results.get(biometricId);
							byte[][] newPicture = new byte[currentPicture.length + result.length][];
							newPicture = ArrayHelper.merge(currentPicture, result, newPicture);
							result = newPicture;
						}
						results.put(biometricId, result);
					}
					// Cleared so the next component's output is not merged a second time.
					currentResults.clear();
				}
			}

			// When nothing is left to launch, the chain finishes with RESULT_OK and the last
			// component's data.
			this.currentComponent++;
			if ("com.drateria.sdk.AUTHENTICATE".equals(this.mRequestedAction)) {
				//Need to preserve the authentication result bundle, e.g. the face capture
				Bundle resultExtras = null;
				if(data!= null){
					resultExtras = data.getExtras();
				}
				mAuthenticationData.putBundle(metaComponent.getUID(), resultExtras);
			}
			if (!launchNextBiometric()) {
				done(RESULT_OK, data);
			}
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onStop() {
		Log.d(LOG_TAG,"onStop called");
		super.onStop();
	}

	private void done(int resultCode, Intent data) {
        Log.d(LOG_TAG,"done called with result: "+resultCode);

		// Builds the reply from a copy of the last component's extras. It adds the original
		// request extras under REQUESTEXTRAS, the authentication bundle when authenticating, and
		// the merged results under RESULTDATA. All of this goes onto a copy of the incoming
		// intent, so the intent's action carries over.
		Intent suppliedIntent = this.getIntent();
		Bundle thisActivityExtras = suppliedIntent.getExtras();
		Bundle resultingExtras;
		if (data != null && data.getExtras() != null) {
			resultingExtras = new Bundle(data.getExtras());
		} else {
			resultingExtras = new Bundle();
			Log.d(LOG_TAG,"Resulting intent data is null!!!");
		}

		//set the request extras
		if (thisActivityExtras != null)
			resultingExtras.putBundle("com.drateria.sdk.REQUESTEXTRAS", thisActivityExtras);

		if ("com.drateria.sdk.AUTHENTICATE".equals(this.mRequestedAction)){
			//add the metadata from the other components
			resultingExtras.putBundle("com.drateria.sdk.AUTHENTICATION_DATA", mAuthenticationData);
		}

		// Load the bundle
		resultingExtras.putSerializable("com.drateria.sdk.RESULTDATA", results);

		// Write it into our intent, overriding the original one
		Intent resultingIntent = new Intent(suppliedIntent);
		resultingIntent.putExtras(resultingExtras);

		setResult(resultCode, resultingIntent);
		finish();
	}

	private boolean wasOptionalBiometricEnrollmentSkipped(int resultCode,
														  MetaBiometricComponent metaComponent) {
		// True only when all three hold: enrollment, a cancelled result, and a component marked
		// optional.
		return this.isEnrollment() && RESULT_CANCELED == resultCode && metaComponent.isOptional();
	}

	private boolean isEnrollment() {
		return "com.drateria.sdk.ENROLL".equals(this.mRequestedAction);
	}

	/**
	 * Launches the component at currentComponent and returns true once an activity is started. It
	 * returns false when the list is null or used up, and otherwise steps past the component and
	 * recurses. Example: with three components where index 1 is disabled and the index is 1, it
	 * logs, moves to 2 and launches that one.
	 */
	private boolean launchNextBiometric() {
		if (this.components != null) {
			if (this.currentComponent < this.components.length) {
				MetaBiometricComponent thisComponent = this.components[this.currentComponent];
				if(thisComponent.isEnabled()){
					Intent intent;
					// ENROLL and the four other supported actions each pass their own action
					// string to createIntent; any other action is rejected.
					if ("com.drateria.sdk.ENROLL".equals(this.mRequestedAction)) {
						intent = thisComponent.createIntent("com.drateria.sdk.ENROLL");
					} else if ("com.drateria.sdk.AUTHENTICATE".equals(this.mRequestedAction)) {
						intent = thisComponent.createIntent(this.mRequestedAction);
					} else if ("com.drateria.sdk.EXPORT".equals(this.mRequestedAction)) {
						intent = thisComponent.createIntent(this.mRequestedAction);
					} else if ("com.drateria.sdk.ENROLL_EXPORT".equals(this.mRequestedAction)) {
						intent = thisComponent.createIntent(this.mRequestedAction);
					} else if ("com.drateria.sdk.AUTHENTICATE_EXPORT".equals(this.mRequestedAction)) {
						intent = thisComponent.createIntent(this.mRequestedAction);
					} else {
						throw new IllegalStateException("Unsupported action: "
								+ this.mRequestedAction);
					}

					Bundle externalParameters = getIntent().getExtras();
					// With no extras on the launching intent nothing is started for this
					// component, and it is passed over like a disabled one.
					if (externalParameters != null) {
						int requestCode = nextRequestCode();

						//Store the extra parameters for the end user,
						//but remove non need parameters so they are not available
						//to the veridium component
						Bundle externalParameters2 = new Bundle(externalParameters);
						// The copy for the component drops the biometric id list, and the instance
						// UID and signing metadata move into dedicated extras. EXTERNAL_PARAMETERS
						// is attached only if something remains after these removals.
						externalParameters2.remove("com.drateria.sdk.BIOMETRICIDS");

						String instanceUID = externalParameters.getString("com.drateria.sdk.INSTANCEUID",null);
						if(instanceUID != null){
							intent.putExtra("com.drateria.sdk.INSTANCEUID", instanceUID);
							externalParameters2.remove("com.drateria.sdk.INSTANCEUID");
						}
						Bundle txSigningMetaData = externalParameters.getBundle("com.drateria.sdk.TX_SIGNING_METADATA");
						if (txSigningMetaData != null) {
							// Only the signing metadata stored under this component's UID is
							// forwarded.
							Bundle metaData = txSigningMetaData.getBundle(thisComponent.getUID());
							if (metaData != null) {
								intent.putExtra("com.drateria.sdk.TX_SIGNING_METADATA", metaData);
							}
							externalParameters2.remove("com.drateria.sdk.TX_SIGNING_METADATA");
						}
						intent.putExtra("uid", thisComponent.getUID());

						//If the external parameters are not empty, use them
						if (!externalParameters2.isEmpty())
							intent.putExtra("com.drateria.sdk.EXTERNAL_PARAMETERS", externalParameters2);

						startActivityForResult(intent, requestCode);
						return true;
					}
				} else {
					Log.w(LOG_TAG, "Skipping disabled component: "+thisComponent);
				}
				Log.v(LOG_TAG,"Really skipping component: "+thisComponent);
				this.currentComponent++;
				return launchNextBiometric();
			}
		}
		return false;
	}

	private int nextRequestCode() {
		return (++this.lastRequestCode);
	}

	private void disableDependentComponents(MetaBiometricComponent enrolledComponent,
			MetaBiometricComponent[] components ) {
		// Disables each component whose declared dependency equals the given UID; a null
		// dependency does not match.
		String enrolledComponentUID = enrolledComponent.getUID();
		for (int i = 0; i < components.length; i++) {
			String dependencyUID = components[i].getDependency();
			if(enrolledComponentUID.equals(dependencyUID)){
				components[i].setEnabled(false);
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Keeps the chain position, so a result that arrives after recreation is checked against
		// the right request code and applied to the right component. Results are saved only when
		// non-empty.
		outState.putInt(KEY_SAVED_STATE_LAST_REQUEST_CODE, this.lastRequestCode);
		outState.putInt(KEY_SAVED_STATE_CURRENT_COMPONENT, this.currentComponent);
		if (results.size() > 0)
			outState.putSerializable(KEY_SAVED_STATE_CURRENT_RESULTS, results);
		if (mAuthenticationData!= null){
			outState.putBundle(KEY_SAVED_STATE_AUTHENTICATION_RESULTS, mAuthenticationData);
		}
		
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(LOG_TAG,"onCreate called");

		this.mRequestedAction = getIntent().getAction();
		Intent mSuppliedIntent = getIntent();

		// Restoring: missing counters default to -1, and no component is relaunched because the
		// running component's result is still expected.
		if (savedInstanceState != null) {
			this.lastRequestCode = savedInstanceState.getInt(
					KEY_SAVED_STATE_LAST_REQUEST_CODE, -1);
			this.currentComponent = savedInstanceState.getInt(
					KEY_SAVED_STATE_CURRENT_COMPONENT, -1);
			Serializable results = savedInstanceState
					.getSerializable(KEY_SAVED_STATE_CURRENT_RESULTS);
			if (results != null) {
				this.results = (HashMap<String, byte[][]>) results;
			}
			mAuthenticationData = savedInstanceState.getBundle(KEY_SAVED_STATE_AUTHENTICATION_RESULTS);
		}
		else{
			//create this object for storing other data of use outside of biometric capture
			mAuthenticationData  = new Bundle();
		}

		// An ABORT action ends at once with RESULT_CANCELED and echoes the incoming intent's
		// extras back.
		if ("com.drateria.sdk.ABORT".equals(mSuppliedIntent.getAction())) {
			done(RESULT_CANCELED, mSuppliedIntent);
			return;
		}

		VeridiumSDKImpl sdkImpl;
		try{
			sdkImpl = (VeridiumSDKImpl)VeridiumSDK.getMultiton(mSuppliedIntent.getStringExtra("com.drateria.sdk.INSTANCEUID"));

			// The second argument is true for both authentication actions.
			this.components = sdkImpl.getProvisionList(mSuppliedIntent.getStringArrayExtra("com.drateria.sdk.BIOMETRICIDS"),
				"com.drateria.sdk.AUTHENTICATE".equals(mSuppliedIntent.getAction()) || "com.drateria.sdk.AUTHENTICATE_EXPORT".equals(mSuppliedIntent.getAction()));
			// We're not restoring after an orientation change
			if (savedInstanceState == null) {
				this.kickOff();
			}
		}catch(LicenseException le){
			Log.e(LOG_TAG,"License error",le);
			// License and initialization failures end the chain with Integer.MIN_VALUE as the
			// result code and the exception message under ERRORMSG.
			done(Integer.MIN_VALUE, new Intent().putExtra("com.drateria.sdk.ERRORMSG", le.getMessage()));
		}catch(SDKInitializationException sdkie){
			Log.e(LOG_TAG,"Initialization error",sdkie);
			done(Integer.MIN_VALUE, new Intent().putExtra("com.drateria.sdk.ERRORMSG", sdkie.getMessage()));
		}
	}

	private void kickOff() {
		// When no component can be launched, the activity finishes with RESULT_OK without going
		// through done, so no result extras are attached.
		if (!this.launchNextBiometric()) {
			setResult(RESULT_OK);
			this.finish();
		}		
	}
}
