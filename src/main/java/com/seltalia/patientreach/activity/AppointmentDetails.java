/*
 * Shows one appointment passed in the launching intent's "appointment" extra: patient, date,
 * confirmation state, practice image, address, phone, and an add-to-calendar row for future
 * appointments. onStart checks location permission; once it is granted, GPS fixes are stored in
 * currentLocation and updateDistance turns the appointment's coordinates, or geocoded ones from a
 * background task when both are zero, into a distance line under the practice name. onStop removes
 * the listener that onStart's grant path registered. The activity is also a Retrofit
 * Callback<Void> for confirming: success marks the appointment confirmed and redraws the status,
 * and failure shows an error once the progress dialog closes.
 */
package com.seltalia.patientreach.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.seltalia.PatientReach;
import com.seltalia.patientreach.R;
import com.seltalia.patientreach.Utils.CommonHelpers;
import com.seltalia.patientreach.Utils.UserInformation;
import com.seltalia.patientreach.activity.util.BaseActivity;
import com.seltalia.patientreach.fragment.appointments.DisplayAppointmentConfirmDialogFragment;
import com.seltalia.patientreach.fragment.appointments.DisplayMapDialogFragment;
import com.seltalia.patientreach.fragment.appointments.DisplayPhoneDialogFragment;
import com.seltalia.patientreach.model.Appointment;
import com.seltalia.patientreach.model.Subscriber;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.joda.time.DateTime;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class AppointmentDetails extends BaseActivity implements Callback<Void> {

	/**
	 * Request code used by both requestPermissions calls and by the direct call from onStart;
	 * onRequestPermissionsResult acts only on this code.
	 */
	private static final int PERMISSION_REQUEST_LOCATION = 102;
	/**
	 * Minimum movement before requestLocationUpdates delivers another fix; it works together with
	 * the minimum time below.
	 */
	private static final int LOCATION_REFRESH_DISTANCE_METERS = 100; // Meters
	private static final int LOCATION_REFRESH_TIME_MILLIS = 60000; // 60 Seconds
	/**
	 * Converts the meters returned by distanceTo to miles, e.g. 1609 m gives about 1.0 mile and
	 * 8047 m about 5.0 miles.
	 */
	private static final float METERS_TO_MILES = 0.0006213712f; // Meters * this = Miles

	/**
	 * Set in onCreate from the intent extra; every other method assumes it is non-null.
	 */
	private Appointment appointment;
	/**
	 * Last GPS fix of the device; updateDistance is called only after this has been set, because
	 * setDistanceInfoFromLocation reads it.
	 */
	private Location currentLocation;
	/**
	 * Created each time the location grant path runs; kept so onStop can pass it to removeUpdates.
	 */
	private LocationListener locationListener;

	/**
	 * A point at latitude 0 and longitude 0 is treated as unknown, so if either the device or the
	 * practice is there, the label falls back to the short address. Otherwise it shows the
	 * distance with one decimal and the city.
	 */
	private void setDistanceInfoFromLocation(Location location) {
		TextView address = (TextView) findViewById(R.id.address_text);
		Subscriber subscriber = UserInformation.userInfo().subscriberFromSubscriberIdx(appointment.getSubscriberIdx());
		if ((currentLocation.getLatitude() == 0 && currentLocation.getLongitude() == 0) || (
				location.getLatitude() == 0 && location.getLongitude() == 0)) {
			address.setText(String.format("%s\n%s", subscriber.getPracticeName(), appointment.appointmentLocation().getShortAddress()));
		}
		else {
			// distanceTo gives meters, e.g. 4828 m times the factor is about 3.0, shown as "3.0
			// miles".
			float distance = location.distanceTo(currentLocation) * METERS_TO_MILES;
			// Only values above 1 take the plural, so exactly 1.0 and anything below it, such as
			// 0.6, read as "mile".
			if (distance > 1) {
				address.setText(String.format("%s\n%.01f miles, %s", subscriber.getPracticeName(),
						distance, appointment.appointmentLocation().getLocCity()));
			}
			else {
				address.setText(String.format("%s\n%.01f mile, %s", subscriber.getPracticeName(),
						distance, appointment.appointmentLocation().getLocCity()));
			}
		}
	}

	/**
	 * Switches the status panel to the confirmed style after a successful confirm: text, colour,
	 * checkmark badge and faint background, and it hides the confirm button. It does not change
	 * the panel's visibility.
	 */
	private void updateConfirmationStatus() {
		final TextView status = (TextView) findViewById(R.id.confirmation_text);
		final int confirmedColor = getResources().getColor(R.color.confirmed_appointment_text);
		status.setTextColor(confirmedColor);
		status.setText(getResources().getString(R.string.confirmed));

		final FrameLayout statusBg = (FrameLayout) findViewById(R.id.confirmation);
		statusBg.setBackgroundColor(confirmedColor);
		// Must follow setBackgroundColor, which replaces the background drawable; 25 of 255 leaves
		// the tint faint so text in the same colour stays readable.
		statusBg.getBackground().setAlpha(25);

		int imageSize = Math.round(getResources().getDimension(R.dimen.standard_icon_size));
		ImageView badge = (ImageView) findViewById(R.id.confirmation_badge);
		CommonHelpers.loadSVGImage(badge, "Checkmark.svg", imageSize, imageSize, confirmedColor);

		final Button confirmButton = (Button) findViewById(R.id.confirm_button);
		confirmButton.setVisibility(View.GONE);
	}

	/**
	 * Uses stored coordinates unless both are zero; only then does it geocode the address in the
	 * background, and the label is updated later from onPostExecute.
	 */
	private void updateDistance() {
		com.seltalia.patientreach.model.Location location = appointment.appointmentLocation();

		if (location.getLocLongitude() == 0 && location.getLocLatitude() == 0) {
			new GeocodeLocationTask().execute(location);
		}
		else {
			// Only latitude and longitude are set, which is all distanceTo reads.
			Location locationCoordinate = new Location("");
			locationCoordinate.setLatitude(location.getLocLatitude());
			locationCoordinate.setLongitude(location.getLocLongitude());

			setDistanceInfoFromLocation(locationCoordinate);
		}
	}

	@Override
	protected String actionBarTitle() {
		return getString(R.string.appointment);
	}

	@SuppressWarnings("unused")
	public void confirmAppointment(View v) {
		DisplayAppointmentConfirmDialogFragment dialogFragment = new DisplayAppointmentConfirmDialogFragment();
		Bundle bundle = new Bundle();
		bundle.putSerializable("appointment", appointment);
		dialogFragment.setArguments(bundle);

		dialogFragment.show(getFragmentManager(), "confirm");
	}

	@Override
	public void failure(RetrofitError error) {
		// When the shared helper reports it has handled the error, only the progress dialog is
		// closed.
		if (CommonHelpers.handleCommonErrors(this, error)) {
			CommonHelpers.dismissProgress();
		}
		else {
			// Kept because inside the listener below, this would refer to the listener, not the
			// activity.
			final AppointmentDetails appointmentActivity = this;
			// The error message is shown from the dismiss callback, so it appears only after the
			// progress dialog has closed.
			CommonHelpers.dismissProgress(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialogInterface) {
					CommonHelpers.showErrorMessage(appointmentActivity,
							getString(R.string.appointment_confirm_error));
				}
			});
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features have to be requested before content is added, so this comes before
		// super.onCreate and setContentView.
		getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.appointment_details);

		Bundle extras = getIntent().getExtras();
		// Precondition: the intent must carry a Serializable Appointment under "appointment";
		// without extras this line throws.
		appointment = (Appointment) extras.getSerializable("appointment");

		// Setup the view with the appointment details
		((TextView) findViewById(R.id.patient)).setText(appointment.getFirstName() + " " + appointment.getLastName());
		((TextView) findViewById(R.id.date)).setText(appointment.getAppointmentDateString());

		final FrameLayout status = (FrameLayout) findViewById(R.id.confirmation);
		final View statusDivider = findViewById(R.id.confirmation_divider);
		final TextView statusText = (TextView) findViewById(R.id.confirmation_text);
		final ImageView statusImage = (ImageView) findViewById(R.id.confirmation_badge);
		final Button confirmButton = (Button) findViewById(R.id.confirm_button);

		// Three states: not confirmable hides the status and its divider; unconfirmed shows the
		// unconfirmed style and the confirm button; confirmed shows the checkmark, hides the
		// button and makes the status tappable.
		if (appointment.canBeConfirmed()) {
			status.setVisibility(View.VISIBLE);
			statusDivider.setVisibility(View.VISIBLE);
			if (!appointment.isConfirmed()) {
				statusText.setText(PatientReach.getAppContext().getResources().getString(
						R.string.unconfirmed));
				int color = getResources().getColor(R.color.unconfirmed_appointment_text);
				statusText.setTextColor(color);
				status.setBackgroundColor(color);

				int imageSize = Math.round(getResources().getDimension(R.dimen.standard_icon_size));
				CommonHelpers.loadSVGImage(statusImage, "Unconfirmed.svg", imageSize, imageSize, color);

				confirmButton.setVisibility(View.VISIBLE);
			}
			else {
				statusText.setText(PatientReach.getAppContext().getResources().getString(
						R.string.confirmed));

				int color = getResources().getColor(R.color.confirmed_appointment_text);
				statusText.setTextColor(color);
				status.setBackgroundColor(color);

				int imageSize = Math.round(getResources().getDimension(R.dimen.standard_icon_size));
				CommonHelpers.loadSVGImage(statusImage, "Checkmark.svg", imageSize, imageSize, color);

				confirmButton.setVisibility(View.GONE);

				final BaseActivity appointmentDetailsActivity = this;
				status.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// The blurb names the current subscriber's practice, found through
						// UserInformation rather than through the appointment's subscriber index.
						new AlertDialog.Builder(appointmentDetailsActivity)
								.setMessage(String.format(getString(R.string.confirmed_blurb_format),
										UserInformation.userInfo().getCurrentSubscriber().getPracticeName()))
								.setPositiveButton(
										getString(R.string.no_patient_okay),
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog,
											                    int which) {
												dialog.dismiss();
											}
										}
								).show();
					}
				});
			}

			// Applies to whichever colour either branch set and has to come after
			// setBackgroundColor, as in updateConfirmationStatus.
			status.getBackground().setAlpha(25);

		}
		else {
			status.setVisibility(View.GONE);
			statusDivider.setVisibility(View.GONE);
		}

		ImageView imageView = (ImageView) findViewById(R.id.practice_image);
		Subscriber subscriber = UserInformation.userInfo().subscriberFromSubscriberIdx(appointment.getSubscriberIdx());
		UserInformation.userInfo().fillSubscriberImage(this, imageView, subscriber, appointment.appointmentLocation());

		TextView practiceNameLabel = (TextView) findViewById(R.id.address_text);
		// Initial label with the city only; setDistanceInfoFromLocation replaces it once a
		// location is known.
		practiceNameLabel.setText(String.format("%s\n%s", subscriber.getPracticeName(), appointment.appointmentLocation().getLocCity()));

		((TextView) findViewById(R.id.phone_text)).setText(appointment.appointmentLocation().getLocPhoneNumber());

		LinearLayout addToCalendarLayout = (LinearLayout) findViewById(R.id.add_to_calendar);
		View addToCalendarDivider = findViewById(R.id.add_to_calendar_divider);
		// isAfterNow compares with the current instant, so the calendar row is hidden for
		// appointments that have started or passed.
		if (appointment.getTime().isAfterNow()) {
			addToCalendarLayout.setVisibility(View.VISIBLE);
			addToCalendarDivider.setVisibility(View.VISIBLE);
		}
		else {
			addToCalendarLayout.setVisibility(View.GONE);
			addToCalendarDivider.setVisibility(View.GONE);
		}

		// Color.parseColor throws IllegalArgumentException if the theme colour is not a parseable
		// colour string such as "#RRGGBB".
		int tintColor = Color.parseColor(subscriber.getThemeColor());
		int imageSize = Math.round(getResources().getDimension(R.dimen.standard_icon_size));
		CommonHelpers.loadSVGImage((ImageView) findViewById(R.id.map_image),
				"Map.svg", imageSize, imageSize, tintColor);
		CommonHelpers.loadSVGImage((ImageView) findViewById(R.id.phone_image),
				"Phone.svg", imageSize, imageSize, tintColor);
		CommonHelpers.loadSVGImage((ImageView) findViewById(R.id.add_to_calendar_image),
				"AddToCalendar.svg", imageSize, imageSize, tintColor);

		// Setup the button handlers
		((LinearLayout) findViewById(R.id.address)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				Bundle bundle = new Bundle();
				bundle.putString("address", appointment.appointmentLocation().getDisplayAddress());
				DialogFragment dialogFragment = new DisplayMapDialogFragment();
				dialogFragment.setArguments(bundle);
				dialogFragment.show(getFragmentManager(), "map");
			}
		});

		((LinearLayout) findViewById(R.id.phone)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The number is read back from the label filled in onCreate, not from the
				// appointment.
				TextView phone = (TextView) findViewById(R.id.phone_text);

				Bundle bundle = new Bundle();
				bundle.putString("phone", phone.getText().toString());
				DialogFragment dialogFragment = new DisplayPhoneDialogFragment();
				dialogFragment.setArguments(bundle);
				dialogFragment.show(getFragmentManager(), "phone");
			}
		});

		((LinearLayout) findViewById(R.id.add_to_calendar)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DateTime startTime = appointment.getTime();
				// Calendar entries always last one hour, e.g. a 9:00 appointment becomes 9:00 to
				// 10:00.
				DateTime endTime = appointment.getTime().plusHours(1);

				Subscriber subscriber = UserInformation.userInfo().subscriberFromSubscriberIdx(appointment.getSubscriberIdx());
				// ACTION_INSERT on the events URI opens a calendar app's event editor prefilled
				// with these times, the practice name as title and busy availability.
				Intent intent = new Intent(Intent.ACTION_INSERT)
						.setData(CalendarContract.Events.CONTENT_URI)
						.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, startTime.getMillis())
						.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, endTime.getMillis())
						.putExtra(CalendarContract.Events.TITLE, subscriber.getPracticeName())
						.putExtra(CalendarContract.Events.AVAILABILITY, CalendarContract.Events.AVAILABILITY_BUSY);
				startActivity(intent);
			}
		});
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// onStart also calls this directly with a granted result; only the first grant result is
		// checked, and a denial leaves the address label as onCreate set it.
		if (requestCode == PERMISSION_REQUEST_LOCATION && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			locationListener = new LocationListener() {
				@Override
				public void onLocationChanged(Location location) {
					// Each new fix replaces the stored one and recomputes the distance label.
					currentLocation = location;
					updateDistance();
				}

				@Override
				public void onStatusChanged(String s, int i, Bundle bundle) {

				}

				@Override
				public void onProviderEnabled(String s) {
				}

				@Override
				public void onProviderDisabled(String s) {
				}
			};

			LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			// Exceptions from the location calls, for example when the GPS provider is absent,
			// land in the catch below.
			try {
				// Fixes arrive no more often than every 60 seconds and only after a 100 meter
				// move.
				locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, LOCATION_REFRESH_TIME_MILLIS, LOCATION_REFRESH_DISTANCE_METERS, locationListener);

				// May be null when the device has no GPS fix yet; the distance then waits for the
				// first update.
				currentLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
				if (currentLocation != null) {
					updateDistance();
				}
			}
			catch (Exception e) {
				// Location errors are ignored; the distance is simply not shown
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// Already granted: run the grant path directly, as no system dialog will answer.
		if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			onRequestPermissionsResult(PERMISSION_REQUEST_LOCATION, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
		}
		else if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			// The OK button has no listener of its own, so it just dismisses; the dismiss listener
			// then asks for the permission, which also happens if the dialog is dismissed in
			// another way.
			builder.setMessage(R.string.location_rationale)
					.setPositiveButton(R.string.okay_text, null);

			final AlertDialog dialog = builder.create();
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialogInterface) {
					ActivityCompat.requestPermissions(AppointmentDetails.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSION_REQUEST_LOCATION);
				}
			});
			dialog.show();
		}
		else {
			// No rationale needed: the system permission dialog is shown, or a denial is returned
			// at once if the user has blocked further requests.
			ActivityCompat.requestPermissions(AppointmentDetails.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSION_REQUEST_LOCATION);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// onStart requests the updates again, so none are held while the screen is hidden or gone.
		if (locationListener != null) {
			((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(locationListener);
		}
	}

	@Override
	public void success(Void aVoid, Response response) {
		CommonHelpers.dismissProgress(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialogInterface) {
				String message = getResources().getString(
						R.string.appointment_confirmed);
				Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();

				appointment.setConfirmed(true);
				updateConfirmationStatus();
			}
		});

		// Double-brace initialisation builds an anonymous HashMap subclass; null practice or user
		// names are left out instead of being put in as null.
		FlurryAgent.logEvent(CommonHelpers.kFlurryPracticeAppointmentConfirmation, new HashMap<String, String>() {{
			if (UserInformation.userInfo().getCurrentSubscriber().getPracticeName() != null) {
				put("practice", UserInformation.userInfo().getCurrentSubscriber().getPracticeName());
			}
			if (UserInformation.userInfo().getApiUser().getUserName() != null) {
				put("username", UserInformation.userInfo().getApiUser().getUserName());
			}

		}});
	}

	/**
	 * Runs the Geocoder lookup off the main thread; onPostExecute then updates the label on the
	 * main thread.
	 */
	private class GeocodeLocationTask extends AsyncTask<com.seltalia.patientreach.model.Location, Void, com.seltalia.patientreach.model.Location> {

		@Override
		protected com.seltalia.patientreach.model.Location doInBackground(com.seltalia.patientreach.model.Location... locations) {
			Geocoder geocoder = new Geocoder(getApplicationContext(), Locale.getDefault());
			List<Address> addresses = new ArrayList<>();
			// Only the first argument is used; updateDistance passes exactly one location.
			com.seltalia.patientreach.model.Location location = locations[0];

			try {
				// Asks for at most one match; an IOException, such as a failed network lookup,
				// leaves the list empty.
				addresses = geocoder.getFromLocationName(location.getGeocodingAddress(), 1);
			}
			catch (IOException e) {
				// See below error handling
			}

			// With no match the coordinates stay at zero, so setDistanceInfoFromLocation falls
			// back to the short address.
			if (addresses != null && addresses.size() != 0) {
				Address address = addresses.get(0);
				location.setLocLatitude(address.getLatitude());
				location.setLocLongitude(address.getLongitude());
			}
			return location;
		}

		@Override
		protected void onPostExecute(com.seltalia.patientreach.model.Location location) {
			// Only the coordinates are copied, as distanceTo needs nothing else.
			Location locationAndroid = new Location("");
			locationAndroid.setLatitude(location.getLocLatitude());
			locationAndroid.setLongitude(location.getLocLongitude());

			setDistanceInfoFromLocation(locationAndroid);
		}
	}
}
