/*
 * Retrofit interface for the online scheduling lookups, built by PatientReachAPI on the scheduling
 * endpoint with an interceptor that adds only the Accept header. Every path fixes client=prmobile
 * in its query string. Retrofit leaves null Integer or String arguments out of the query, and that
 * is how callers drop a filter.
 */
package com.seltalia.patientreach.api;

import com.seltalia.patientreach.model.AppointmentTimeSlot;
import com.seltalia.patientreach.model.OnlineSchedulingAppointmentType;
import com.seltalia.patientreach.model.OnlineSchedulingLocation;
import com.seltalia.patientreach.model.OnlineSchedulingProvider;

import java.util.List;

import retrofit.Callback;
import retrofit.http.GET;
import retrofit.http.Path;
import retrofit.http.Query;

public interface OnlineSchedulingService {
	/**
	 * Asynchronous: Retrofit runs the request off the caller's thread and hands the list to the
	 * callback.
	 */
	@GET("/subscriber/{subscriberid}/appointments?client=prmobile")
	void appointmentTimeSlots(
			@Path("subscriberid") int subscriberId,
			@Query("typeCode") String appointmentTypeCode,
			@Query("providerIdx") Integer providerIdx,
			@Query("locationIdx") Integer locationIdx,
			@Query("month") Integer month,
			Callback<List<AppointmentTimeSlot>> callback);

	/**
	 * These three return their result directly, so they block the calling thread and throw
	 * RetrofitError on failure. Each expects a bare JSON array, since no keyed deserializer is
	 * registered for these list types.
	 */
	@GET("/subscriber/{subscriberid}/appointmentTypes?client=prmobile")
	List<OnlineSchedulingAppointmentType> constrainedAppointmentTypes(
			@Path("subscriberid") int subscriberId,
			@Query("providerIdx") Integer providerIdx,
			@Query("locationIdx") Integer locationIdx);

	@GET("/subscriber/{subscriberid}/locations?client=prmobile")
	List<OnlineSchedulingLocation> constrainedLocations(
			@Path("subscriberid") int subscriberId,
			@Query("providerIdx") Integer providerIdx,
			@Query("typeCode") String appointmentTypeCode);

	@GET("/subscriber/{subscriberid}/providers?client=prmobile")
	List<OnlineSchedulingProvider> constrainedProviders(
			@Path("subscriberid") int subscriberId,
			@Query("locationIdx") Integer locationIdx,
			@Query("typeCode") String appointmentTypeCode);
}
