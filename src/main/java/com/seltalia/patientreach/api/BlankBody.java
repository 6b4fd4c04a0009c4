package com.seltalia.patientreach.api;

/**
 * Sent as the body of POST/PUT calls that need one but have nothing to carry.
 */
class BlankBody {
	//empty request body for POST/PUT calls that carry no data
}
