/*
 * Retrofit interface for booking an appointment: it posts the request as JSON under the /prm path
 * of the scheduling endpoint, and PatientReachAPI's submit interceptor adds the Authorization
 * header.
 */
package com.seltalia.patientreach.api;

import com.seltalia.patientreach.model.OnlineSchedulingAppointmentRequest;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.POST;
import retrofit.http.Path;

public interface OnlineSchedulingSubmitService {
	@POST("/prm/subscriber/{subscriberid}/appointments?client=prmobile")
	void createAppointment(
			@Path("subscriberid") int subscriberId,
			@Body OnlineSchedulingAppointmentRequest requestBody,
			Callback<Void> callback);
}
