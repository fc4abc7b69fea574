/*
 * Holds Android's dangerous permissions in one HashSet, grouped as calendar, camera, contacts,
 * location, microphone, phone, body sensors, SMS and storage. Checking whether a given permission
 * is a member is therefore a quick set lookup. The set is filled once, in the static initialiser.
 */
package com.elrotro.mgarden.utils;

import android.Manifest;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/** Android's runtime ("dangerous") permissions, which the user grants while the app runs. */
public class PermissionList
{
	public static final Set<String> RUNTIME_PERMISSIONS = new HashSet<>(Arrays.asList(
			Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR,
			Manifest.permission.CAMERA,
			Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS, Manifest.permission.GET_ACCOUNTS,
			Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
			Manifest.permission.RECORD_AUDIO,
			Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE, Manifest.permission.READ_CALL_LOG,
			Manifest.permission.WRITE_CALL_LOG, Manifest.permission.ADD_VOICEMAIL, Manifest.permission.USE_SIP,
			Manifest.permission.PROCESS_OUTGOING_CALLS,
			Manifest.permission.BODY_SENSORS,
			Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_SMS,
			Manifest.permission.RECEIVE_WAP_PUSH, Manifest.permission.RECEIVE_MMS,
			Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE));
}
