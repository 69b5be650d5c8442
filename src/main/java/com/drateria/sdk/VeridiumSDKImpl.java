/*
 * A per-tag SDK object that validates its model's license when built. It refuses to exist unless
 * the status is SUCCESS, SUCCESS_WITH_GRACE or ALREADY_INITIALIZED, and then indexes the biometric
 * components its configuration detects by UID. Its operation methods build Intents aimed at
 * BiometricsAggregateActivity that carry the requested ids and the instance tag. getProvisionList
 * filters those components and arranges them around their declared root dependencies. Components
 * handed to callers are new MetaBiometricComponent objects built from the indexed ones. init(List)
 * separately routes a batch of license strings to registered modules.
 */
package com.drateria.sdk;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.gson.Gson;
import com.drateria.sdk.activities.BiometricsAggregateActivity;
import com.drateria.sdk.internal.licensing.domain.model.License;
import com.drateria.sdk.licensing.ILicensingListener;
import com.drateria.sdk.licensing.LicensingManager;
import com.drateria.sdk.licensing.LicensingService;
import com.drateria.sdk.licensing.LicensingWrapper;
import com.drateria.sdk.licensing.exception.LicenseException;
import com.drateria.sdk.log.Timber;
import com.drateria.sdk.model.biometrics.config.IConfiguration;
import com.drateria.sdk.model.biometrics.engine.processing.matching.IBiometricMatcher;
import com.drateria.sdk.model.domain.LicenseStatus;
import com.drateria.sdk.model.domain.MetaBiometricComponent;
import com.drateria.sdk.model.exception.SDKInitializationException;
import com.drateria.sdk.model.help.MetaBiometricsOrderHelper;
import com.drateria.sdk.model.help.StringHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public final class VeridiumSDKImpl implements IVeridiumSDK {

	private static final String LOG_TAG = IVeridiumSDK.class.getName();
	private static final String VERSION_CODE = "5.2.0";
	private static final String VERSION_NAME = "VeridiumSDK v" + VERSION_CODE;
	private final Context mContext;
	private final String instanceTag;
	/**
	 * Filled once by init() and keyed by UID. A later component with a duplicate UID overwrites
	 * the earlier one.
	 */
	private Hashtable<String, MetaBiometricComponent> mComponents;
	private IVeridiumSDKModel mModel;
	/**
	 * Written by validateLicence and read once by checkLicenceBeforeMethodCall during
	 * construction.
	 */
	private LicenseStatus licenseResult;

	private IBiometricMatcher mBiometricMatcher;

	/**
	 * Construction runs the whole license check, so a LicenseException means no instance is
	 * produced.
	 */
	VeridiumSDKImpl(IVeridiumSDKModel model) throws LicenseException {
		if (model == null) {
			throw new IllegalArgumentException("Model is null");
		}
		mContext = model.getContext();

		if (mContext == null) {
			throw new IllegalArgumentException("Context is null");
		}
		// A null tag (the singleton) means intents carry no INSTANCEUID extra.
		this.instanceTag = model.getTag();
		this.mModel = model;
		init();
	}

	@Override
	public Intent enroll(String... biometricIds) {
		return newAggregateIntent("com.drateria.sdk.ENROLL", biometricIds);
	}

	@Override
	public Intent authenticate(String... biometricIds) { return newAggregateIntent("com.drateria.sdk.AUTHENTICATE", biometricIds); }

	@Override
	public Intent export(String... biometricIds) {
		return newAggregateIntent("com.drateria.sdk.EXPORT", biometricIds);
	}

	@Override
	public Intent enrollExport(String... biometricIds) {
		return newAggregateIntent("com.drateria.sdk.ENROLL_EXPORT", biometricIds);
	}

	/**
	 * Authenticate the biometrics and then export their data.
	 *
	 * @param biometricIds The UIDs of the biometrics.
	 * @return The {@link Intent} that will start the SDK.
	 */
	@Override
	public Intent authenticateExport(String... biometricIds) {
		return newAggregateIntent("com.drateria.sdk.AUTHENTICATE_EXPORT", biometricIds);
	}

	@Override
	public Intent abort(String biometricId) {
		// A null id sends ABORT without any ids. FLAG_ACTIVITY_CLEAR_TOP makes Android close
		// activities stacked above an existing aggregate activity in the task.
		Intent i = newAggregateIntent("com.drateria.sdk.ABORT", biometricId == null ? null : new String[]{biometricId});
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		return i;
	}

	@Override
	public String[] getAvailableAuthenticatorIds(boolean strictMode) {
		List<String> authenticatorIds = new ArrayList<String>();

		// Hashtable element order is unspecified, so the id order is too. Non-strict mode needs
		// only platform support, and strict mode also needs enrollment support. A component whose
		// check throws is skipped after its stack trace is printed.
		for (MetaBiometricComponent com : Collections.list(mComponents.elements())) {
			try {
				boolean platformSupport = com.validatePlatformSupport();
				if (platformSupport) {
					if (strictMode) {
						boolean enrollmentSupport = com.validateEnrollmentSupport();
						if (enrollmentSupport) {
							authenticatorIds.add(com.getUID());
						}
					} else {
						authenticatorIds.add(com.getUID());
					}
				}
			} catch (SDKInitializationException e) {
				e.printStackTrace();
			}
		}

		return authenticatorIds.toArray(new String[authenticatorIds.size()]);
	}

	private Intent newAggregateIntent(String action, String[] biometricIds) {

		Intent intent = new Intent(action);
		// An empty array is treated like null and adds no extra.
		if (biometricIds != null && biometricIds.length > 0) {
			intent.putExtra("com.drateria.sdk.BIOMETRICIDS", biometricIds);
		}
		if (this.instanceTag != null) {
			intent.putExtra("com.drateria.sdk.INSTANCEUID", instanceTag);
		}

		// The explicit class fixes the target, and the action string only tells that activity
		// which operation to run.
		intent.setClass(this.mContext, BiometricsAggregateActivity.class);
		return intent;
	}

	@Override
	public void init(List<String> licences) throws LicenseException {

		// Each license's features are parsed as JSON into License. An "SDK" license is only
		// validated through the licensing service. Other names go to the registered module whose
		// id matches, and unmatched names are ignored. A module that fails to initialize is logged
		// and the loop continues.
		LicensingService licensingService = LicensingManager.getInstance(mContext);
		Map<String, IVeridiumSDKModuleInitializer> modules = VeridiumSDK.getModules();
		for (String licence : licences) {

			Gson gson = new Gson();
			License licenseObject = gson.fromJson(licensingService.extractLicenceFeatures(licence), License.class);
			if ("SDK".equals(licenseObject.name)) {
				licensingService.validateLicence(licence);
				continue;
			}
			IVeridiumSDKModuleInitializer module = modules.get(licenseObject.name);
			if (module != null) {
				module.setLicense(licence);
				try {
					module.initializeModule(mContext);
				} catch (SDKInitializationException e) {
					Timber.w(e, "Initialization failed for module %s", module.getId(), module.getVersion());
				}
			}
		}
	}

	/**
	 * Unlike the static VeridiumSDK check, a blank license throws here instead of being skipped.
	 */
	private void validateLicence(String licence) throws LicenseException {
		if (licence == null || "".equals(licence.trim())) {
			throw new LicenseException("License is null or empty");
		}
		// validate the license
		int licenseStatus = LicensingWrapper.validateLicence(this.mContext, licence, new ILicensingListener() {
			@Override
			public void onSuccess(String specs) {
				Log.d(LOG_TAG, "Received license validation data=" + specs);
			}
		});
		// Stored on this instance only; the static VeridiumSDK status is not changed.
		licenseResult = LicenseStatus.resolve(licenseStatus);
	}

	private void checkLicenceBeforeMethodCall() throws LicenseException {
		if (licenseResult == LicenseStatus.SUCCESS_WITH_GRACE) {
			Log.i(LOG_TAG, "VeridiumSDK Init with grace period");
		} else if (licenseResult == LicenseStatus.SUCCESS ||
				licenseResult == LicenseStatus.ALREADY_INITIALIZED) {
			Log.d(LOG_TAG, "VeridiumSDK Successful init");
		} else {
			throw new LicenseException("VeridiumSDK failed to init. Code:" + licenseResult.getCode());
		}
	}
	
	/**
	 * The license is validated and checked before the configuration is read, so a rejected license
	 * never triggers component detection.
	 */
	private void init() throws LicenseException {

		String licence = this.mModel.getLicense();
		validateLicence(licence);

		checkLicenceBeforeMethodCall();
		
		IConfiguration config = this.mModel.getConfiguration();
		MetaBiometricComponent[] list = config.detectComponents();

		mComponents = new Hashtable<String, MetaBiometricComponent>(list.length);
		for (MetaBiometricComponent comp : list) {
			mComponents.put(comp.getUID(), comp);
		}
	}
	
	/**
	 * With uids, unknown ids and components without platform support are dropped, and the caller's
	 * order is kept. For example {"B","X"}, where X is unknown, yields only B. Without uids, every
	 * supported component is taken and the result is sorted by MetaBiometricsOrderHelper.
	 */
	public MetaBiometricComponent[] getProvisionList(String[] uids,
			boolean trimRequiredDependencies) throws SDKInitializationException {

		List<MetaBiometricComponent> comps = new ArrayList<MetaBiometricComponent>(mComponents.size());

		boolean customList = false;
		if (uids != null && uids.length > 0) {
			customList = true;
			// ids that match no biometric or lack platform support are skipped
			for (String uid : uids) {
				MetaBiometricComponent comp = this.mComponents.get(uid);
				if (comp != null) {
					if (comp.validatePlatformSupport()) {
						comps.add(new MetaBiometricComponent(comp));
					}
				}
			}
		} else {
			for (MetaBiometricComponent c : Collections.list(this.mComponents.elements())) {
				if (c.validatePlatformSupport()) {
					comps.add(new MetaBiometricComponent(c));
				}
			}
		}

		// Dependency resolution puts components with no dependency first and appends dependents
		// after them.
		List<MetaBiometricComponent> aux = validateBiometricDependencies(comps, trimRequiredDependencies);
		MetaBiometricComponent[] items= new MetaBiometricComponent[aux.size()];

		for (int i=0;i< aux.size(); i++) {
			items[i] = aux.get(i);
		}

		if (!customList) {
			return MetaBiometricsOrderHelper.sortComponents(items);
		}

		return items;
	}


	/**
	 * Components with a blank dependency are roots. All others wait until their root can be
	 * resolved.
	 */
	private List<MetaBiometricComponent> validateBiometricDependencies(
			List<MetaBiometricComponent> comps, boolean trimRequiredDependencies)
			throws SDKInitializationException{

		List<MetaBiometricComponent> provisionList = new ArrayList<MetaBiometricComponent>();
		List<MetaBiometricComponent> biomtericNeedsRoot = new ArrayList<MetaBiometricComponent>();


		for (MetaBiometricComponent component : comps){
			if (StringHelper.isNullOrWhiteSpace(component.getDependency())){
				provisionList.add(component);
			}else{
				biomtericNeedsRoot.add(component);
			}
		}
		return getParsedProvisionList(provisionList, biomtericNeedsRoot, trimRequiredDependencies);
	}

	/**
	 * Each pass either moves an unresolved component into the provision list or throws, so the
	 * outer while always ends. It is needed because removing at index i shifts the next element
	 * under i, which the inner loop then skips until the following pass.
	 */
	private List<MetaBiometricComponent> getParsedProvisionList(List<MetaBiometricComponent> provisionList, List<MetaBiometricComponent> unresolvedComps, boolean trimRequiredDependencies) throws SDKInitializationException {
		
		while (unresolvedComps.size() > 0) {
			for (int i = 0; i < unresolvedComps.size(); i++) {
				MetaBiometricComponent currentComponent = unresolvedComps.get(i);
				boolean foundDep = false;
				
				foundDep = componentHasValidDependency(currentComponent, provisionList);
				if (foundDep) {
					provisionList.add(currentComponent);
					unresolvedComps.remove(i);
					// With trimming, each root entry is removed once a dependent is placed. For A
					// as a root and B depending on A, the result is [A, B] without trimming and
					// [B] with it.
					if (trimRequiredDependencies) {
						for (int j = 0; j < provisionList.size(); j++) {
							String rootUID = provisionList.get(j).getUID();
							if (currentComponent.getDependency().equals(rootUID)) {
								provisionList.remove(j);
							}
						}
					}
				} else {
					// If the root was not requested but is in the full index, a new copy of it is
					// added before the dependent unless trimming is on.
					String rootUID = currentComponent.getDependency();
					boolean isIndirectDepPresent = this.mComponents.containsKey(rootUID);
					if (isIndirectDepPresent) {
						if (!trimRequiredDependencies) {
							MetaBiometricComponent rootComponent = this.mComponents.get(rootUID);
							provisionList.add(new MetaBiometricComponent(rootComponent));
						}						
						provisionList.add(currentComponent);
						unresolvedComps.remove(i);
						foundDep = true;
					}
				}

				// Reached only when the root UID is unknown even to the full index.
				if (!foundDep) {
					String errorMsg = "Required dependency '"
									+ currentComponent.getDependency()
									+ "' for '"
									+ currentComponent.getUID()
									+ "' biometric not found !";
					throw new SDKInitializationException(errorMsg);
				}
			}
		}	
		return provisionList;
	}

	/**
	 * The first provision entry whose UID matches the dependency decides the result. An optional
	 * root with a mandatory dependent throws instead of matching.
	 */
	private boolean componentHasValidDependency(MetaBiometricComponent currentComponent, List<MetaBiometricComponent> provisionList) throws SDKInitializationException{
		boolean foundDep = false;
		for (int i = 0; i < provisionList.size(); i++) {
			MetaBiometricComponent dependentComponent = provisionList.get(i);

			if (currentComponent.getDependency().equals(dependentComponent.getUID())) {
				if (dependentComponent.isOptional() && !currentComponent.isOptional()) {
					String errorMsg = "Mandatory component '"
									+ currentComponent.getUID()
									+ "' requires root component '"
									+ dependentComponent.getUID()
									+ "' to be mandatory also.";
					throw new SDKInitializationException(errorMsg);
				} else {
					foundDep = true;
					break;
				}
			}
		}
		return foundDep;
	}

	@Override
	public MetaBiometricComponent resolveComponent(String uid) {
		// Returns null for unknown UIDs. A null uid makes Hashtable.containsKey throw a
		// NullPointerException.
		if (this.mComponents.containsKey(uid)) {
			return new MetaBiometricComponent(this.mComponents.get(uid));
		}
		return null;
	}

	@Override
	public void setBiometricMatcher(IBiometricMatcher matcher) {
		this.mBiometricMatcher = matcher;
	}

	@Override
	public IBiometricMatcher getBiometricMatcher(){
		return this.mBiometricMatcher;
	}

	public IVeridiumSDKModel getModel() {
		return this.mModel;
	}
	/**
	 * Static, so it is the same for every instance, and VERSION_NAME prefixes it with "VeridiumSDK
	 * v".
	 */
	public static String getVersionCode() {
		return VERSION_CODE;
	}

	@Override
	public String getVersionName(){
		return VERSION_NAME;
	}
}
